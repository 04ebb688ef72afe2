/*
 * The shared scene state that the canvas hands out through getMenuState.
 */
public class Scene {
}

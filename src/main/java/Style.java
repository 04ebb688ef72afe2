/*
 * A sprite.
 */
public class Style {
}

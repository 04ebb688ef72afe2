/*
 * Posts one request to the game's server on a thread of its own, so the hub can poll getState each
 * frame: 0 idle, 1 busy, 2 reply ready in getResponse, 3 failed (no connection, an HTTP status
 * other than 200, or a body that does not decode). Request and reply bodies are both the encode
 * codec of a Hashtable, which also stores the FRAMEWORKDATA record: every value is a type byte
 * ('H' Hashtable, 'V' Vector, 'S' String, 'I' Integer, 'B' Boolean, 'i' Integer[], 's' String[],
 * 'N' null) followed by its data; containers and arrays give their size, then their members.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkClient implements Runnable {
    private final String language;
    private String url;
    private byte[] body;
    private Hashtable response;
    private volatile int state;

    public NetworkClient(String language) {
        this.language = language;
    }

    /**
     * Starts posting params to base + path and returns at once; the language goes in the
     * Accept-Language header.
     */
    public void send(String base, String path, Hashtable params) {
        url = base + path;
        body = encode(params);
        state = 1;
        new Thread(this).start();
    }

    public void run() {
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setRequestProperty("Accept-Language", language);
            OutputStream out = c.openOutputStream();
            out.write(body);
            out.close();
            if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = c.openInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0;) {
                    bytes.write(buf, 0, n);
                }
                in.close();
                response = decode(bytes.toByteArray());
            }
        } catch (Exception e) {
            // Any failure leaves no response, so the state below becomes 3.
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
        state = response != null ? 2 : 3;
    }

    public int getState() {
        return state;
    }

    public Hashtable getResponse() {
        return response;
    }

    /** Returns null when the table holds a value of another type. */
    public static byte[] encode(Hashtable table) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes), table);
        } catch (IOException e) {
            return null;
        }
        return bytes.toByteArray();
    }

    /** Returns null when the bytes are not one encoded Hashtable. */
    public static Hashtable decode(byte[] bytes) {
        try {
            return (Hashtable) read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            return null;
        } catch (ClassCastException e) {
            return null;
        }
    }

    private static void write(DataOutputStream out, Object o) throws IOException {
        if (o instanceof Hashtable) {
            Hashtable t = (Hashtable) o;
            out.writeByte('H');
            out.writeInt(t.size());
            for (Enumeration e = t.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                write(out, key);
                write(out, t.get(key));
            }
        } else if (o instanceof Vector) {
            Vector v = (Vector) o;
            out.writeByte('V');
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++) {
                write(out, v.elementAt(i));
            }
        } else if (o instanceof String) {
            out.writeByte('S');
            out.writeUTF((String) o);
        } else if (o instanceof Integer) {
            out.writeByte('I');
            out.writeInt(((Integer) o).intValue());
        } else if (o instanceof Boolean) {
            out.writeByte('B');
            out.writeBoolean(((Boolean) o).booleanValue());
        } else if (o instanceof Integer[] || o instanceof String[]) {
            Object[] a = (Object[]) o;
            out.writeByte(o instanceof Integer[] ? 'i' : 's');
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                write(out, a[i]);
            }
        } else if (o == null) {
            out.writeByte('N');
        } else {
            throw new IOException("cannot encode " + o.getClass().getName());
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        int type = in.readByte();
        if (type == 'H') {
            Hashtable t = new Hashtable();
            for (int n = in.readInt(); n > 0; n--) {
                Object key = read(in);
                t.put(key, read(in));
            }
            return t;
        } else if (type == 'V') {
            int n = in.readInt();
            Vector v = new Vector(n);
            for (int i = 0; i < n; i++) {
                v.addElement(read(in));
            }
            return v;
        } else if (type == 'S') {
            return in.readUTF();
        } else if (type == 'I') {
            return new Integer(in.readInt());
        } else if (type == 'B') {
            return new Boolean(in.readBoolean());
        } else if (type == 'i' || type == 's') {
            Object[] a = type == 'i' ? (Object[]) new Integer[in.readInt()] : new String[in.readInt()];
            for (int i = 0; i < a.length; i++) {
                a[i] = read(in);
            }
            return a;
        } else if (type == 'N') {
            return null;
        }
        throw new IOException("unknown type " + type);
    }
}

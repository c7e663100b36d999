import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads resources from the jar. Names without a leading slash are taken from the root, and a
 * numeric id names the resource of that number.
 */
public final class ResourceLoader {

    public static final InputStream openStream(String name) {
        if (!name.startsWith("/")) {
            name = new StringBuffer().append("/").append(name).toString();
        }
        return ResourceLoader.class.getResourceAsStream(name);
    }

    /**
     * Returns null when the resource is missing or cannot be read.
     */
    public static final byte[] readBytes(String name) {
        try {
            InputStream is = openStream(name);
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            is.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static final byte[] readBytes(int id) {
        return readBytes(String.valueOf(id));
    }
}

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Named resources: name is the classpath file "/" + name. preload keeps a resource's bytes in
 * memory until reset, and loadBytes answers from there first.
 */
public final class Resources {

	private static Hashtable preloaded = new Hashtable();

	/**
	 * Returns the bytes of the resource, or null when it is missing.
	 */
	public static final byte[] loadBytes(String name) {
		byte[] data = (byte[]) preloaded.get(name);
		if (data != null) return data;
		try {
			InputStream in = Resources.class.getResourceAsStream(new StringBuffer("/").append(name).toString());
			if (in == null) return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception ignored) {
			return null;
		}
	}

	public static final void reset() {
		preloaded.clear();
	}

	public static final void preload(String name) {
		byte[] data = loadBytes(name);
		if (data != null) preloaded.put(name, data);
	}
}

/**
 * Numbered resources: id N is the classpath file "/N.bin".
 */
public final class ResourceLoader {

	/**
	 * Returns the bytes of resource id, or null when it is missing.
	 */
	public static final byte[] loadResource(int id) {
		return Resources.loadBytes(new StringBuffer().append(id).append(".bin").toString());
	}
}

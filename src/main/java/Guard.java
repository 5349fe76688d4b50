/**
 * Holds eighteen constant int codes in one public static array.
 */
public final class Guard {
	public static final int[] codes = { 39211, 29144, 44962, 6176, 6234, 18319, 25037, 3047, 0x90b8, 0xaf6e, 0xbe7, 0x6feb, 0x42ae, 0x11c8, 54112, 52393, 27800, 64111 };
}

/**
 * Menu values and resources preloaded by MonkeyBallCanvas.setState(1).
 */
public final class GameData {

	/**
	 * Menu values; a menu row shows frame lookupValue(v) of image 12, the position of v here.
	 * Values 0-3 and 6-25 are looked up.
	 */
	public static final byte[] valueTable = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};

	/**
	 * Names of resources to keep in memory (Resources.preload); none.
	 */
	public static final String[] resources = new String[0];
}

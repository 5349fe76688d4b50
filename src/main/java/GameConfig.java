/**
 * Pixel offsets added when the player is drawn: body x, y (offsets 0, 1) and ball x, y (2, 3).
 */
public final class GameConfig {

	public static final int[] offsets = new int[]{0, 0, 0, 0};
}

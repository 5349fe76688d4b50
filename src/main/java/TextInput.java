import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Name entry (MonkeyBallCanvas.currentScreen 20). Digit keys 2 to 9 type upper-case letters by
 * multi-tap; a letter is committed by another key or after a second. Soft key 64 confirms, soft
 * key 128 deletes and, on an empty name, goes back to the character menu.
 */
public final class TextInput {
	/**
	 * The name, empty cells 0. Cells below textLength are committed; a letter being tapped sits
	 * at textLength.
	 */
	public static char[] textBuffer = new char[6];
	public static int textLength;

	private static final String[] keyLetters = new String[]{null, null, "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
	private static int tapKey = -1;
	private static int tapIndex;
	private static long tapTime;

	public static final void setText(String text) {
		for (int i = 0; i < textBuffer.length; i++) {
			textBuffer[i] = i < text.length() ? text.charAt(i) : 0;
		}
		textLength = Math.min(text.length(), textBuffer.length);
		tapKey = -1;
	}

	private static final void commit() {
		if (tapKey != -1) {
			tapKey = -1;
			textLength++;
		}
	}

	/**
	 * Handles this frame's keys; returns the trimmed name once it is confirmed, otherwise null.
	 */
	public static final String pollText() {
		if (tapKey != -1 && System.currentTimeMillis() - tapTime > 1000L) commit();

		if (MonkeyBallCanvas.wasKeyHeld(64)) {
			commit();
			String name = new String(textBuffer).trim();
			if (name.length() > 0) return name;
		} else if (MonkeyBallCanvas.wasKeyHeld(128)) {
			if (tapKey != -1) {
				tapKey = -1;
				textBuffer[textLength] = 0;
			} else if (textLength > 0) {
				textBuffer[--textLength] = 0;
			} else {
				MonkeyBallCanvas.instance.handleNavigation(100, -1);
			}
		} else if (MonkeyBallCanvas.consumeHeld()) {
			int key = MonkeyBallCanvas.lastKey - Canvas.KEY_NUM0;
			if (key >= 2 && key <= 9) {
				if (key == tapKey) {
					tapIndex = (tapIndex + 1) % keyLetters[key].length();
				} else {
					commit();
					if (textLength < textBuffer.length) {
						tapKey = key;
						tapIndex = 0;
					}
				}
				if (tapKey != -1) {
					textBuffer[textLength] = keyLetters[key].charAt(tapIndex);
					tapTime = System.currentTimeMillis();
				}
			}
		}
		return null;
	}

	/**
	 * Draws the name in font 0 from (x, y), top left, with a cursor under the letter being
	 * tapped or a blinking one after the name.
	 */
	public static final void paint(Graphics graphics, int x, int y) {
		String text = new String(textBuffer, 0, textLength);
		GameFont.drawText(0, graphics, new String(textBuffer).trim(), x, y, 20);
		int cursorX = x + GameFont.measure(0, text);
		int cursorY = y + GameFont.heights[0];
		graphics.setColor(16777215);
		if (tapKey != -1) {
			graphics.fillRect(cursorX, cursorY, GameFont.measure(0, String.valueOf(textBuffer[textLength])), 2);
		} else if (textLength < textBuffer.length && (MonkeyBallCanvas.frameCounter & 4) != 0) {
			graphics.fillRect(cursorX, cursorY, GameFont.measure(0, "W"), 2);
		}
	}
}

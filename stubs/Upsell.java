import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the trial/upsell module that is supplied separately and not part of this project.
 * It answers "not paid": the game runs as the trial. Only a test changes that, with setPaid(true).
 * Its screen (MonkeyBallCanvas.currentScreen 6) is a plain text that goes back to the main menu on
 * a key.
 */
public final class Upsell {
	private static boolean paid;

	public static void setPaid(boolean value) {
		paid = value;
	}

	public static boolean isAvailable() {
		return !paid;
	}

	public static boolean isUnlocked() {
		return !paid;
	}

	public static void start(int mode) {
	}

	public static void show(int code) {
		MonkeyBallCanvas.resetInput();
		MonkeyBallCanvas.currentScreen = 6;
	}

	public static void update() {
		if (MonkeyBallCanvas.consumeHeld()) {
			MonkeyBallCanvas.soundCommand(3, 0);
			MenuScreen.showMenu(0, true);
		}
	}

	public static void paint(Graphics g) {
		MonkeyBallCanvas.fillBackground(g, 0);
		g.setColor(0xffffff);
		g.drawString("Trial over", 88, 90, Graphics.HCENTER | Graphics.TOP);
		g.drawString("Press a key", 88, 110, Graphics.HCENTER | Graphics.TOP);
	}

	public static String optionLabel(int index) {
		return null;
	}

	public static void command(int id, String label) {
	}
}

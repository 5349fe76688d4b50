import static org.junit.Assert.fail;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet Main under MicroEmulator's Headless launcher (system class loader, so the test
 * sees the game's statics), presses keys through the display and waits for what the player sees.
 * The game keeps its state in statics: one JVM per test class (surefire reuseForks=false).
 */
public abstract class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
	/** URLs the MIDlet handed to platformRequest. */
	static final List<String> requests = new Vector<String>();
	/** Set when the MIDlet called notifyDestroyed. */
	static volatile boolean destroyed;
	static int shots;

	/**
	 * Writes a JAD: game.jad without the optional feature keys, then the given "Key: value" lines.
	 */
	static File jad(String... lines) throws Exception {
		File f = File.createTempFile("game", ".jad");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		BufferedReader r = new BufferedReader(new FileReader("game.jad"));
		for (String l; (l = r.readLine()) != null; )
			if (!l.matches("(ms-multiLang|ms-upSell|ms-upSellUrl|ms-highscoreUpload|ms-skPos|ProvisionX-Highscore-Url):.*")) w.write(l + "\n");
		r.close();
		for (String l : lines) w.write(l + "\n");
		w.close();
		return f;
	}

	/** Starts Main with the JAD made from lines and waits for its first menu. */
	static void start(String... lines) throws Exception {
		String[] args = {"Main", "--propertiesjad", jad(lines).getPath(), "--appclassloader", "system",
				"--resizableDevice", "176", "208", "--logCallLocation", "false", "--rms", "file"};
		if (System.getProperty("user.home").indexOf("gamehome") < 0) {
			File home = File.createTempFile("gamehome", "");
			home.delete();
			home.mkdirs();
			System.setProperty("user.home", home.getPath());
		}
		MonkeyBallCanvas.currentScreen = -1;
		destroyed = false;
		Headless.main(args);
		final MicroEmulator real = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameHarness.class.getClassLoader(),
				new Class[]{MicroEmulator.class}, (p, m, a) -> {
					if (m.getName().equals("platformRequest")) requests.add((String) a[0]);
					if (m.getName().equals("notifyDestroyed")) destroyed = true;
					return m.invoke(real, a);
				}));
		// on a start after an exit in this JVM, the old canvas's hideNotify reaches the shared
		// statics and shows the pause screen: any key goes on, as for the player
		waitFor("first menu", () -> {
			if (MonkeyBallCanvas.currentScreen == 4) press(FIRE);
			return MonkeyBallCanvas.currentScreen == 10;
		});
	}

	/** Starts the plain game and answers the sound prompt with yes; waits for the splash or title. */
	static void startToTitle(String... lines) throws Exception {
		start(lines);
		waitMenu(6);
		select(0);
		waitFor("title", () -> MonkeyBallCanvas.currentScreen == 2 && idle());
	}

	static void startToMainMenu(String... lines) throws Exception {
		startToTitle(lines);
		press(FIRE);
		waitMenu(0);
	}

	static boolean idle() {
		return !MonkeyBallCanvas.isTransitioning() && !MonkeyBallCanvas.loading;
	}

	static void press(int code) {
		waitFor("no transition", GameHarness::idle);
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(code);
		sleep(120);
		d.keyReleased(code);
		sleep(100);
	}

	static void waitMenu(final int id) {
		waitFor("menu " + id, () -> MonkeyBallCanvas.currentScreen == 10 && MenuScreen.current == id && idle());
	}

	/** Moves the highlight of the shown menu to row and presses fire. */
	static void select(int row) {
		moveTo(row);
		press(FIRE);
	}

	static void moveTo(final int row) {
		for (int i = 0; i < 40 && row() != row; i++) press(row() < row ? DOWN : UP);
		waitFor("row " + row, () -> row() == row);
	}

	/** Selects the row whose label is the given string of the strings file. */
	static void choose(int string) {
		String[] labels = MenuScreen.optionLists[MenuScreen.current];
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] == MonkeyBallCanvas.getString(string)) {
				select(i);
				return;
			}
		}
		fail("menu " + MenuScreen.current + " has no row with string " + string + ": " + java.util.Arrays.toString(labels));
	}

	static int row() {
		try {
			return ((int[]) field(MenuScreen.class, "rows"))[MenuScreen.current];
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String s(int index) {
		return MonkeyBallCanvas.getString(index);
	}

	/** A text with its line breaks and runs of spaces as single spaces. */
	static String norm(String text) {
		return text.replaceAll("\\s+", " ").trim();
	}

	/** The text of the message screen (menu 14), lines joined. */
	static String text() {
		return norm(String.join(" ", MenuScreen.optionLists[14]));
	}

	static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 30000, condition);
	}

	static void waitFor(String what, int ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; " + state() + " shot " + shot(what));
			sleep(20);
		}
	}

	static String state() {
		GameScene g = MonkeyBallCanvas.instance == null ? null : MonkeyBallCanvas.instance.stage;
		return "screen " + MonkeyBallCanvas.currentScreen + ", menu " + MenuScreen.current + ", transition "
				+ MonkeyBallCanvas.transitionState + (g == null ? "" : ", stage state " + g.state + "/" + g.stateArg);
	}

	/** Saves the screen as target/shots/N-name.png and returns the file name. */
	static String shot(String name) {
		try {
			BufferedImage b = screen();
			File f = new File("target/shots/" + (++shots) + "-" + name.replaceAll("\\W+", "_") + ".png");
			f.getParentFile().mkdirs();
			ImageIO.write(b, "png", f);
			return f.getPath();
		} catch (Throwable e) {
			return "none (" + e + ")";
		}
	}

	static BufferedImage screen() {
		Image img = ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		BufferedImage b = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(img, 0, 0, null);
		return b;
	}

	static Object field(Object owner, String name) throws Exception {
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	static GameScene stage() {
		return MonkeyBallCanvas.instance.stage;
	}

	/** Messages (title, first line) shown on the way into play. */
	static final List<String> messages = new Vector<String>();

	/** Answers the messages shown before play (achievements) with OK until the stage runs. */
	static GameScene play() {
		long end = System.currentTimeMillis() + 30000;
		while (!(MonkeyBallCanvas.currentScreen == 100 && idle())) {
			if (System.currentTimeMillis() > end) fail("no play screen; " + state() + " shot " + shot("play"));
			if (MonkeyBallCanvas.currentScreen == 10 && MenuScreen.current == 14 && MonkeyBallCanvas.messageType == 9 && idle()) {
				messages.add(text());
				press(FIRE);
			} else sleep(20);
		}
		return stage();
	}

	/**
	 * Skips title, flyover and countdown with fire and, while the ball rides a platform, holds left
	 * or right toward the goal until the ball lands on it.
	 */
	static GameScene toGoal() {
		GameScene g = play();
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		long end = System.currentTimeMillis() + 60000;
		int held = 0;
		try {
			while (g.state != 7) {
				if (g.state == 5 || g.state == 6 || System.currentTimeMillis() > end)
					fail("the ball did not land on the goal of stage " + g.stageCode + "; " + state() + " shot " + shot("goal"));
				if (g.state == 0) {
					int dx = g.goalSprite.position.x - g.playerSprite.position.x, want = 0;
					if (g.attachedSprite != null) want = dx < -2560 ? LEFT : dx > 2560 ? RIGHT : 0;
					if (want != held) {
						if (held != 0) d.keyReleased(held);
						if (want != 0) d.keyPressed(want);
						held = want;
					}
					sleep(20);
				} else if (skippable(g)) press(FIRE);
				else sleep(20);
			}
		} finally {
			if (held != 0) d.keyReleased(held);
		}
		return g;
	}

	/** Opens the pause menu (4 or 5) with the left soft key during the dive. */
	static void pause() {
		GameScene g = stage();
		long end = System.currentTimeMillis() + 30000;
		while (!(MonkeyBallCanvas.currentScreen == 10 && (MenuScreen.current == 4 || MenuScreen.current == 5) && idle())) {
			if (System.currentTimeMillis() > end) fail("no pause menu; " + state());
			if (g.state == 0 && MonkeyBallCanvas.currentScreen == 100 && idle()) press(SOFT_L);
			else if (skippable(g)) press(FIRE);
			else sleep(20);
		}
	}

	/**
	 * Gets back to the main menu from wherever a failed test left the game, so that the next test
	 * of the class can run.
	 */
	static void recover() {
		long end = System.currentTimeMillis() + 60000;
		while (!(MonkeyBallCanvas.currentScreen == 10 && MenuScreen.current == 0 && idle()) && System.currentTimeMillis() < end) {
			int screen = MonkeyBallCanvas.currentScreen, menu = MenuScreen.current;
			if (!idle()) sleep(50);
			else if (screen == 100) press(stage().state == 0 ? SOFT_L : FIRE);
			else if (screen == 20) press(SOFT_R);
			else if (screen != 10) press(FIRE);
			else if (menu == 4 || menu == 5) choose(2);
			else if (menu == 1) choose(MonkeyBallCanvas.confirmType == 1 ? 43 : 44);
			else if (menu == 14 && MenuScreen.targets[14] < 0) press(FIRE);
			else press(SOFT_R);
		}
	}

	/** Title, flyover or countdown that fire skips. */
	static boolean skippable(GameScene g) {
		return idle() && MonkeyBallCanvas.currentScreen == 100 && (g.state == 1 || g.state == 2 && g.stateArg == 1 || g.state == 3 && g.stateArg >= 2);
	}

	/** Presses fire through the result screens (states 7 and 8) until the stage moves on. */
	static void results(GameScene g) {
		long end = System.currentTimeMillis() + 30000;
		while ((g.state == 7 || g.state == 8) && MonkeyBallCanvas.currentScreen == 100) {
			if (System.currentTimeMillis() > end) fail("stuck on the results; " + state() + " shot " + shot("results"));
			if (idle() && (g.state == 8 || g.stateArg >= 2)) press(FIRE);
			else sleep(20);
		}
	}

	/** Drops the ball below the map during the dive (as if steered off it) and waits for the crash. */
	static void crash(final GameScene g) {
		long end = System.currentTimeMillis() + 30000;
		while (g.state != 0) {
			if (System.currentTimeMillis() > end) fail("no dive; " + state());
			if (skippable(g)) press(FIRE);
			else sleep(20);
		}
		g.playerSprite.setPosition(g.playerSprite.position.x, g.mapHeight + MonkeyBallCanvas.toFixed(400));
		waitFor("crash", 5000, () -> g.state == 5);
	}

	/** The saved record "monkeyball" #1 in the order saveRecordStore writes it. */
	static class Saved {
		boolean flag;
		String[][] names = new String[9][];
		int[][] values = new int[9][];
		boolean[] uploaded = new boolean[3];
		String user;
		String[] players = new String[5];
		int[] counts = new int[3];
		int[] run;
		boolean[] achievements = new boolean[5];
	}

	static Saved saved() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("monkeyball", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		Saved d = new Saved();
		d.flag = in.readBoolean();
		for (int i = 0; i < 9; i++) {
			int n = i % 3 == 0 ? 10 : GameScene.listedStages[i / 3].length;
			d.names[i] = new String[n];
			d.values[i] = new int[n];
			for (int j = 0; j < n; j++) {
				d.names[i][j] = in.readUTF();
				d.values[i][j] = in.readInt();
			}
		}
		for (int i = 0; i < 3; i++) d.uploaded[i] = in.readBoolean();
		d.user = in.readUTF();
		for (int i = 0; i < 5; i++) d.players[i] = in.readUTF();
		for (int i = 0; i < 3; i++) d.counts[i] = in.readInt();
		if (in.readBoolean()) {
			d.run = new int[7];
			for (int i = 0; i < 7; i++) d.run[i] = in.readInt();
		}
		for (int i = 0; i < 5; i++) d.achievements[i] = in.readBoolean();
		if (in.available() != 0) fail("record longer than its fields");
		return d;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}

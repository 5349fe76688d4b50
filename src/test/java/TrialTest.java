/*
 * Drives the trial through a single MIDlet run started once in startGame. Tests run in name order,
 * each beginning where the previous one left the game. The tests cover the first prompts and
 * title, help and about, options with a data reset, the stage limit leading to the upsell screen,
 * scoring within one stage, pause and interruption, and exit. MenuScreen and MonkeyBallCanvas
 * statics are read directly to follow which menu or screen is current.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The trial (the upsell stand-in answers unpaid), in one MIDlet run, in
 * name order: each test starts where the one before left the player (the main menu).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest extends GameHarness {
	@Rule
	public TestName name = new TestName();

	@Before
	public void backToMainMenu() {
		// recover() runs before every test except t1Start, which must see the freshly started game
		// still on menu 6.
		if (!name.getMethodName().startsWith("t1")) recover();
	}

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void t1Start() {
		// Menu 6 is the first menu shown. Its first entry leads to the splash screen (5), and FIRE
		// then leads to the title screen (2).
		waitMenu(6);
		assertEquals(s(42), MenuScreen.titles[6]);
		assertArrayEquals(new String[]{s(43), s(44)}, MenuScreen.optionLists[6]);
		select(0);
		waitFor("splash", () -> MonkeyBallCanvas.currentScreen == 5 && idle());
		press(FIRE);
		waitFor("title", () -> MonkeyBallCanvas.currentScreen == 2 && idle());
		assertTrue(MonkeyBallCanvas.musicOn);
		Set<Integer> prompt = new HashSet<Integer>();
		// Samples eight times, 70 ms apart, a full-width band one font height tall starting two
		// font heights down. More than one distinct hash means the band changed while idle.
		for (int i = 0; i < 8; i++, sleep(70)) {
			BufferedImage b = screen();
			prompt.add(Arrays.hashCode(b.getRGB(0, 2 * GameFont.heights[0], 176, GameFont.heights[0], null, 0, 176)));
		}
		press(RIGHT);
		waitMenu(0);
		assertTrue("blinking prompt", prompt.size() > 1);
		assertArrayEquals(new String[]{s(119), s(5), s(6), s(7), s(8)}, MenuScreen.optionLists[0]);
	}

	@Test
	public void t2HelpAndAbout() {
		choose(6);
		waitMenu(17);
		assertArrayEquals(new String[]{s(28), s(30), s(32), s(34)}, MenuScreen.optionLists[17]);
		select(3);
		waitMenu(14);
		assertEquals(s(34), MenuScreen.titles[14]);
		// The page text must equal the normalised join of five strings, so a missing or reordered
		// line fails.
		assertEquals(norm(s(37) + " " + s(38) + " " + s(39) + " " + s(40) + " " + s(41)), text());
		press(SOFT_R);
		waitMenu(17);
		select(0);
		waitMenu(14);
		assertEquals(s(28), MenuScreen.titles[14]);
		press(SOFT_R);
		waitMenu(17);
		press(SOFT_R);
		waitMenu(0);
		choose(7);
		waitMenu(14);
		assertEquals(s(7), MenuScreen.titles[14]);
		assertTrue(text(), text().contains("1.0.0") && text().contains(norm(s(1))));
		press(SOFT_R);
		waitMenu(0);
	}

	@Test
	public void t3Options() throws Exception {
		choose(5);
		waitMenu(7);
		assertArrayEquals(new String[]{s(18), s(22)}, MenuScreen.optionLists[7]);
		select(0);
		// Selecting the first entry toggles music and relabels it s(19). Selecting it again
		// restores music and the saved data must already exist after the first toggle.
		waitFor("music off", () -> !MonkeyBallCanvas.musicOn);
		assertEquals(s(19), MenuScreen.optionLists[7][0]);
		assertNotNull("saved", saved());
		select(0);
		waitFor("music on", () -> MonkeyBallCanvas.musicOn);
		choose(22);
		waitMenu(14);
		assertEquals(s(22), MenuScreen.titles[14]);
		press(FIRE);
		waitMenu(1);
		assertEquals(s(50), MenuScreen.titles[1]);
		choose(43);
		waitMenu(14);
		assertEquals(norm(s(79)), text());
		// After confirming the reset, the saved data holds "Aiai" with 0 first, no achievements
		// and no run in progress.
		Saved d = saved();
		assertEquals("Aiai", d.names[0][0]);
		assertEquals(0, d.values[0][0]);
		assertArrayEquals(new boolean[5], d.achievements);
		assertNull(d.run);
		press(FIRE);
		waitMenu(7);
		press(SOFT_R);
		waitMenu(0);
	}

	@Test
	public void t4TrialPlay() {
		choose(119);
		// The trial allows world 0 stages 0 and 1. After the second result, the upsell screen
		// appears instead of a third stage.
		GameScene g = toGoal();
		assertEquals(0, g.worldIndex);
		assertEquals(0, g.stageIndex);
		results(g);
		g = toGoal();
		assertEquals(1, g.stageIndex);
		results(g);
		waitFor("upsell screen", () -> MonkeyBallCanvas.currentScreen == 6 && idle());
		press(FIRE);
		waitMenu(0);
	}

	@Test
	public void t5PlayStage() {
		choose(119);
		final GameScene g = play();
		int code = g.stageCode;
		assertEquals(s(126 + code), g.stageTitle);
		// A stage passes through states 2, 3 and then 0. SOFT_R switches between 0 and free look
		// (4).
		waitFor("flyover", () -> g.state == 2);
		waitFor("countdown", () -> g.state == 3);
		waitFor("dive", () -> g.state == 0);
		press(SOFT_R);
		waitFor("free look", () -> g.state == 4);
		press(SOFT_R);
		waitFor("back to the dive", () -> g.state == 0);
		crash(g);
		int lives = g.playerLives[0];
		press(FIRE);
		waitFor("retry", () -> g.state == 3);
		// A crash costs exactly one life, and the retry keeps the same stage code.
		assertEquals(lives - 1, g.playerLives[0]);
		assertEquals(code, g.stageCode);
		waitFor("ball over the platform", () -> Arrays.asList(g.enemySprites).contains(g.attachedSprite));
		Sprite platform = g.attachedSprite;
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// The key is held down through the display itself until field 19 of the platform under the
		// ball changes, then released.
		d.keyPressed(RIGHT);
		waitFor("right turns the platform", 3000, () -> platform.values[19] != 0);
		d.keyReleased(RIGHT);
		int atDive = GameScene.scores[0];
		toGoal();
		waitFor("result", () -> g.stateArg == 2);
		assertTrue("coins on the way to the goal", g.coinsCollected > 0);
		// Each coin adds 100 during play, so 3 coins from 2000 give 2300.
		assertEquals("100 a coin", atDive + 100 * g.coinsCollected, GameScene.scores[0]);
		assertTrue(g.landingBonus == 0 || g.landingBonus == 1000 || g.landingBonus == 3000 || g.landingBonus == 5000);
		// The bonus is the landing bonus plus multiplier times level bonus, e.g. 1000 + 2 × 500 =
		// 2000. It reaches the score only when stateArg is 5.
		assertEquals(g.landingBonus + g.scoreMultiplier * g.levelBonus, g.bonusScore);
		int before = GameScene.scores[0];
		press(FIRE);
		press(FIRE);
		waitFor("score", () -> g.stateArg == 5);
		assertEquals(before + g.bonusScore, GameScene.scores[0]);
		results(g);
		// Crashes repeat until state 8 or negative lives. The game over must then have stateArg 1.
		while (g.playerLives[0] >= 0 && g.state != 8) {
			crash(g);
			press(FIRE);
			waitFor("retry or game over", () -> g.state == 3 || g.state == 8);
		}
		assertEquals(1, g.stateArg);
		press(FIRE);
		waitFor("upsell screen", () -> MonkeyBallCanvas.currentScreen == 6 && idle());
		press(FIRE);
		waitMenu(0);
	}

	@Test
	public void t6Pause() {
		choose(119);
		final GameScene g = play();
		pause();
		assertEquals(4, MenuScreen.current);
		assertArrayEquals(new String[]{s(16), s(5), s(6), s(2)}, MenuScreen.optionLists[4]);
		int elapsed = g.elapsedMs;
		sleep(500);
		// elapsedMs must stay the same over 500 ms while the pause menu 4 is shown.
		assertEquals("frozen while paused", elapsed, g.elapsedMs);
		choose(16);
		waitFor("play", () -> MonkeyBallCanvas.currentScreen == 100);
		Display display = Display.getDisplay(MonkeyBallCanvas.midlet);
		// Showing another Displayable moves the game to the pause screen. Making the canvas
		// current again keeps it there until FIRE.
		display.setCurrent(new Form("call"));
		waitFor("pause screen", () -> MonkeyBallCanvas.currentScreen == 4);
		display.setCurrent(MonkeyBallCanvas.instance);
		sleep(300);
		assertEquals(4, MonkeyBallCanvas.currentScreen);
		press(FIRE);
		waitFor("play again", () -> MonkeyBallCanvas.currentScreen == 100);
		pause();
		choose(2);
		waitMenu(1);
		assertEquals(s(45), MenuScreen.titles[1]);
		choose(43);
		waitFor("upsell screen", () -> MonkeyBallCanvas.currentScreen == 6 && idle());
		// Quitting from pause and confirming with 43 leads to the upsell screen with no stage
		// kept.
		assertNull(MonkeyBallCanvas.instance.stage);
		press(FIRE);
		waitMenu(0);
	}

	@Test
	public void t7Exit() throws Exception {
		// destroyed is reset here so that only this test's exit can set it. The first exit prompt
		// is declined with 44, and the second is confirmed with 43.
		destroyed = false;
		choose(8);
		waitMenu(1);
		assertEquals(s(46), MenuScreen.titles[1]);
		choose(44);
		waitMenu(0);
		choose(8);
		waitMenu(1);
		choose(43);
		waitFor("destroyed", () -> destroyed);
		assertFalse(MonkeyBallCanvas.running);
	}
}

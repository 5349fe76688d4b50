/*
 * Drives the whole game through the GameHarness helpers and checks game state after menu choices,
 * key presses and stage runs. All tests share one game run and its static state, so they depend on
 * their order. t3 stores the name "MEEMB" that t4, t6 and t7 expect, t2 must switch the cheat back
 * off before later stage lists are checked, and t7 compares the data that the earlier tests saved
 * with what is loaded after a restart.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runners.MethodSorters;

/**
 * The full version (the test sets the upsell stand-in paid) in one MIDlet run, in name
 * order; each test starts and ends on the main menu. The last one exits and starts again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FullGameTest extends GameHarness {
	@Rule
	public TestName name = new TestName();

	@Before
	public void backToMainMenu() {
		// t1Music starts straight after startGame while the splash or title is still up, and it
		// checks the title music itself. Recovering to the main menu first would skip that.
		if (!name.getMethodName().startsWith("t1")) recover();
	}

	@BeforeClass
	public static void startGame() throws Exception {
		// Set before start(), so the first run already sees the paid state.
		Upsell.setPaid(true);
		start();
		waitMenu(6);
		select(0);
		waitFor("splash or title", () -> MonkeyBallCanvas.currentScreen == 5 || MonkeyBallCanvas.currentScreen == 2);
	}

	static boolean playing(int track) throws Exception {
		// currentPlayer is private to MidiPlayer and is read by reflection. A track counts as
		// playing only when it is the pending track and its player is STARTED, so a null player
		// (music off) gives false.
		Player p = (Player) field(MidiPlayer.class, "currentPlayer");
		return MonkeyBallCanvas.pendingTrack == track && p != null && p.getState() == Player.STARTED;
	}

	/** Main menu, Play, a mode of menu 15, character row, name confirmed as it is offered. */
	static void newGame(int mode, int character) {
		// mode is a label string id of menu 15, the ids being 9, 10, 12 and 11 as t3 asserts.
		choose(3);
		waitMenu(15);
		choose(mode);
		waitMenu(9);
		select(character);
		waitFor("name entry", () -> MonkeyBallCanvas.currentScreen == 20 && idle());
		// Confirms whatever name is offered, e.g. "MEEMB" once t3 has saved it.
		press(SOFT_L);
	}

	/** Quits the running stage from the pause menu (4 or 5) to the main menu. */
	static void quit() {
		play();
		pause();
		choose(2);
		waitMenu(1);
		choose(43);
		waitMenu(0);
	}

	/** Names of the stages of area that the stage list offers without the cheat. */
	static String[] unlocked(int area) {
		// Without the cheat an area offers its first playCounts + 1 stages, capped at the list
		// length. For example, 1 play with 5 listed stages gives 2 names.
		String[] names = new String[Math.min(GameScene.listedStages[area].length, MonkeyBallCanvas.playCounts[area] + 1)];
		for (int i = 0; i < names.length; i++) names[i] = s(126 + GameScene.listedStages[area][i]);
		return names;
	}

	/** First line of a column of the message screen. */
	static String column(String name) throws Exception {
		// Null lines are skipped. The result is null only when every line is null.
		for (String line : (String[]) field(MenuScreen.class, name))
			if (line != null) return line;
		return null;
	}

	@Test
	public void t1Music() throws Exception {
		waitFor("title music", () -> MonkeyBallCanvas.currentScreen == 2);
		waitFor("title track started", 5000, () -> {
			try {
				// Any failure counts as not playing, so waitFor keeps polling until its 5000
				// timeout.
				return playing(0);
			} catch (Exception e) {
				return false;
			}
		});
		press(FIRE);
		waitMenu(0);
		assertArrayEquals(new String[]{s(3), s(4), s(5), s(6), s(7), s(8)}, MenuScreen.optionLists[0]);
		choose(5);
		waitMenu(7);
		select(0);
		// Row 0 of menu 7 toggles the music. Off clears the player, and on again restarts track 0.
		waitFor("music off", () -> !MonkeyBallCanvas.musicOn);
		assertNull(field(MidiPlayer.class, "currentPlayer"));
		select(0);
		waitFor("music on", () -> MonkeyBallCanvas.musicOn);
		assertTrue(playing(0));
		press(SOFT_R);
		waitMenu(0);
	}

	@Test
	public void t2Cheat() throws Exception {
		for (int i = 0; i < 3; i++) {
			for (int key : new int[]{UP, RIGHT, DOWN, LEFT}) press(key);
		}
		assertTrue(MonkeyBallCanvas.cheatEnabled);
		int area = 0;
		while (GameScene.listedStages[area].length <= MonkeyBallCanvas.playCounts[area] + 1) area++;
		newGame(10, 0);
		waitMenu(10);
		for (int i = 0; i < area; i++) press(RIGHT);
		// == works because the menu labels are the very String objects that s() returns.
		waitFor("all stages of area " + area, () -> MenuScreen.optionLists[10][0] == s(126 + GameScene.listedStages[MonkeyBallCanvas.instance.subMode][0]));
		assertEquals(GameScene.listedStages[area].length, MenuScreen.optionLists[10].length);
		select(MenuScreen.optionLists[10].length - 1);
		final GameScene g = play();
		final int next = g.nextStageValue(g.stageIndex);
		press(35);
		// nextStageValue gives -1 after the last stage, and then the scene must reach state 7
		// instead.
		waitFor("next stage or result", () -> next == -1 ? g.state == 7 : g.stageCode == next);
		results(g);
		quit();
		// The same sequence toggles the cheat back off, so later tests see the normal stage lists.
		for (int i = 0; i < 12; i++) press(new int[]{UP, RIGHT, DOWN, LEFT}[i % 4]);
		assertFalse(MonkeyBallCanvas.cheatEnabled);
	}

	@Test
	public void t3Challenge() throws Exception {
		choose(3);
		waitMenu(15);
		assertArrayEquals(new String[]{s(9), s(10), s(12), s(11)}, MenuScreen.optionLists[15]);
		choose(9);
		waitMenu(9);
		select(1);
		waitFor("name entry", () -> MonkeyBallCanvas.currentScreen == 20 && idle());
		// Two deletes give "MEEM". Key 50 (the 2 key) taps "A", and a second tap cycles to "B", so
		// confirming gives "MEEMB".
		assertEquals("MEEMEE", new String(TextInput.textBuffer));
		press(SOFT_R);
		press(SOFT_R);
		press(50);
		press(50);
		press(SOFT_L);
		waitMenu(11);
		assertEquals("MEEMB", MonkeyBallCanvas.playerNames[0]);
		select(0);
		waitMenu(10);
		select(0);
		final GameScene g = toGoal();
		assertEquals(0, GameScene.playMode);
		results(g);
		assertEquals(1, g.stageIndex);
		assertEquals(1, MonkeyBallCanvas.playCounts[0]);
		Saved d = saved();
		assertEquals("MEEMB", d.players[0]);
		assertEquals(1, d.counts[0]);
		assertEquals("character", 1, d.run[2]);
		assertEquals("area", 0, d.run[3]);
		assertEquals("stage", 1, d.run[4]);
		int health = g.playerHealth[0];
		// Crashes until the lives run out; each FIRE leads either to a retry (state 3) or, at the
		// end, to the continue menu 1.
		while (MonkeyBallCanvas.currentScreen == 100) {
			crash(g);
			press(FIRE);
			waitFor("retry or continue prompt", () -> g.state == 3 || MonkeyBallCanvas.currentScreen == 10 && idle());
		}
		waitMenu(1);
		// The continue title shows string 47 with the health left, one less than before.
		assertEquals(s(47) + " (" + (health - 1) + ")", MenuScreen.titles[1]);
		choose(43);
		assertSame(g, play());
		assertEquals(health - 1, g.playerHealth[0]);
		assertEquals(2, g.playerLives[0]);
		// Plays stage after stage until the message screen shows type 5, the final score table.
		do {
			results(toGoal());
			waitFor("next stage or score table", () -> idle() && (MonkeyBallCanvas.currentScreen == 100 || MenuScreen.current == 14));
		} while (!(MonkeyBallCanvas.currentScreen == 10 && MonkeyBallCanvas.messageType == 5));
		int score = GameScene.scores[0];
		assertTrue(score > 0);
		assertTrue(column("leftColumn").endsWith("MEEMB"));
		assertEquals("" + score, column("rightColumn"));
		assertEquals(score, saved().values[0][0]);
		// A finished challenge leaves no run to continue.
		assertNull(saved().run);
		press(FIRE);
		waitMenu(0);
	}

	@Test
	public void t4Practice() throws Exception {
		newGame(10, 0);
		waitMenu(10);
		assertArrayEquals(unlocked(0), MenuScreen.optionLists[10]);
		press(RIGHT);
		waitFor("area 1", () -> MenuScreen.optionLists[10][0] == s(126 + GameScene.listedStages[1][0]));
		assertArrayEquals(unlocked(1), MenuScreen.optionLists[10]);
		press(LEFT);
		waitFor("area 0", () -> MenuScreen.optionLists[10][0] == s(126 + GameScene.listedStages[0][0]));
		select(1);
		GameScene g = play();
		assertEquals(1, GameScene.playMode);
		assertEquals(GameScene.listedStages[0][1], g.stageCode);
		// The stage's theme chooses the track through musicTracks.
		assertTrue(playing(MonkeyBallCanvas.lookupByteTable(GameScene.musicTracks, g.stageTheme)));
		toGoal();
		results(g);
		waitFor("replay", () -> g.state == 1 || g.state == 2);
		Saved d = saved();
		// The practice best goes to table 1, slot 1.
		assertEquals("MEEMB", d.names[1][1]);
		assertEquals(g.finalScore, d.values[1][1]);
		quit();
	}

	@Test
	public void t5Multiplayer() throws Exception {
		choose(3);
		waitMenu(15);
		choose(12);
		waitMenu(12);
		select(1);
		for (int p = 0; p < 2; p++) {
			waitMenu(9);
			// Player p takes character row 2p, which is why the winner's name below is
			// characterNames[2 * first].
			select(2 * p);
			waitFor("name entry", () -> MonkeyBallCanvas.currentScreen == 20 && idle());
			press(SOFT_L);
		}
		waitMenu(10);
		select(0);
		for (int p = 0; p < 2; p++) {
			GameScene g = toGoal();
			assertEquals(3, GameScene.playMode);
			assertEquals(p, MonkeyBallCanvas.playerIndex);
			results(g);
		}
		waitMenu(14);
		assertEquals(s(117), MenuScreen.titles[14]);
		int[] times = MonkeyBallCanvas.instance.stage.bestTimes;
		// The lower best time ranks first, and a tie goes to player 0.
		int first = times[0] <= times[1] ? 0 : 1;
		assertTrue(column("leftColumn").endsWith(MonkeyBallCanvas.characterNames[2 * first].toUpperCase()));
		assertEquals(MonkeyBallCanvas.formatTime(times[first], true), column("rightColumn"));
		press(FIRE);
		waitFor("next round", () -> MonkeyBallCanvas.currentScreen == 100 && MonkeyBallCanvas.playerIndex == 0);
		quit();
	}

	@Test
	public void t6ScoreTables() throws Exception {
		choose(4);
		waitMenu(14);
		int slot = MonkeyBallCanvas.detailSlot;
		// RIGHT steps through the nine tables modulo 9, so nine presses return to the start. LEFT
		// from slot 0 goes to slot 8.
		for (int i = 0; i < 9; i++) {
			if (MonkeyBallCanvas.detailSlot == 0) {
				assertTrue(MenuScreen.titles[14].contains(MonkeyBallCanvas.fillPlaceholders(63, new String[]{s(24)})));
				assertTrue(column("leftColumn").endsWith("MEEMB"));
			}
			final int next = (MonkeyBallCanvas.detailSlot + 1) % 9;
			press(RIGHT);
			waitFor("table " + next, () -> MonkeyBallCanvas.detailSlot == next);
		}
		assertEquals(slot, MonkeyBallCanvas.detailSlot);
		press(LEFT);
		waitFor("table to the left", () -> MonkeyBallCanvas.detailSlot == (slot + 8) % 9);
		press(SOFT_R);
		waitMenu(0);
	}

	@Test
	public void t7SavedData() throws Exception {
		choose(3);
		waitMenu(15);
		choose(9);
		waitMenu(9);
		select(3);
		waitFor("name entry", () -> MonkeyBallCanvas.currentScreen == 20 && idle());
		press(SOFT_L);
		waitMenu(11);
		select(1);
		waitMenu(10);
		select(0);
		play();
		quit();
		// messages collects the texts shown during the run. Each family's text, string 37 + i,
		// must appear exactly when its flag is set.
		assertFalse("an object family was seen", messages.isEmpty());
		for (int i = 0; i < 5; i++)
			assertEquals("message on first sight of family " + i, MonkeyBallCanvas.achievementFlags[i], messages.contains(norm(s(37 + i))));
		Saved d = saved();
		choose(8);
		waitMenu(1);
		choose(43);
		waitFor("exit", () -> destroyed);
		// After the exit a fresh start must load the same names, counts, run, flags and scores
		// from storage.
		startToTitle();
		assertEquals(d.players[0], MonkeyBallCanvas.playerNames[0]);
		assertArrayEquals(d.counts, MonkeyBallCanvas.playCounts);
		assertArrayEquals(d.run, MonkeyBallCanvas.savedUnlocks);
		assertArrayEquals(d.achievements, MonkeyBallCanvas.achievementFlags);
		assertArrayEquals(d.values[0], ((int[][]) field(MonkeyBallCanvas.class, "scoreValues"))[0]);
		press(FIRE);
		waitMenu(0);
		choose(3);
		waitMenu(15);
		choose(9);
		// With a saved run, Challenge opens the continue menu 1 instead of the character menu.
		// Continuing restores world 1 and character 3 from t7's run.
		waitMenu(1);
		assertEquals(s(48), MenuScreen.titles[1]);
		choose(43);
		GameScene g = play();
		assertEquals(1, g.worldIndex);
		assertEquals(3, g.playerTypes[0]);
	}
}

/*
 * Runs the online score rows against HighscoreServer on a free local port. First the server is not
 * started, so row 52 gives error message s(59). With the server running, row 52 shows s(58). After
 * insertScore, row 53 brings up the online table holding that score, and a second try of row 53
 * shows s(57).
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

/** The online score table against the highscore server stand-in (full version). */
public class OnlineScoresTest extends GameHarness {
	@Test
	public void onlineScores() throws Exception {
		// Opening and closing a ServerSocket on port 0 yields a port that is free at that moment;
		// the JAD URL points there before anything listens.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Upsell.setPaid(true);
		startToMainMenu("ms-highscoreUpload: 1", "ProvisionX-Highscore-Url: http://127.0.0.1:" + port + "/highscore");
		choose(4);
		waitMenu(13);
		assertArrayEquals(new String[]{s(51), s(52), s(53)}, MenuScreen.optionLists[13]);
		choose(52);
		waitFor("error message", () -> MonkeyBallCanvas.messageType == 8 && MenuScreen.current == 14 && idle());
		assertEquals(norm(s(59)), text());
		press(SOFT_R);
		waitMenu(13);

		HighscoreServer.main(new String[]{"" + port});
		choose(52);
		waitMenu(14);
		assertEquals(norm(s(58)), text());
		press(SOFT_R);
		waitMenu(13);
		// The two-second pause checks that leaving with the right soft key stays on menu 13 and no
		// late answer opens a table.
		sleep(2000);
		assertEquals("cancelled: no table", 13, MenuScreen.current);

		MonkeyBallCanvas.insertScore(3, 4321, "TESTER7");
		choose(53);
		waitFor("online table", () -> MonkeyBallCanvas.messageType == 5 && MenuScreen.current == 14 && idle());
		assertEquals(10, MonkeyBallCanvas.detailSlot);
		assertTrue(text(), text().contains(s(61) + 1));
		String[] names = (String[]) field(MenuScreen.class, "leftColumn");
		String[] scores = (String[]) field(MenuScreen.class, "rightColumn");
		int row = 0;
		while (names[row] == null) row++;
		assertTrue(names[row], names[row].endsWith("TESTER"));
		while (scores[row] == null) row++;
		assertEquals("4321", scores[row]);
		press(SOFT_R);
		waitMenu(13);
		choose(53);
		waitMenu(14);
		assertEquals(norm(s(57)), text());
	}
}

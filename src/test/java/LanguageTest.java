/*
 * Checks the language list offered when the JAD sets ms-multiLang to 1. multi.dat holds an int
 * count n, then n labels, then n strings-file names, all read with readUTF. The test picks the
 * last language and checks the sound prompt and the main menu against that file.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** The language list of multi.dat (JAD ms-multiLang=1) and the chosen strings file. */
public class LanguageTest extends GameHarness {
	static String[] readUTFs(DataInputStream in, int n) throws Exception {
		String[] out = new String[n];
		for (int i = 0; i < n; i++) out[i] = in.readUTF();
		return out;
	}

	/**
	 * A strings file starts with an int count, followed by that many UTF strings.
	 */
	static String[] strings(String file) throws Exception {
		DataInputStream in = new DataInputStream(LanguageTest.class.getResourceAsStream("/" + file));
		return readUTFs(in, in.readInt());
	}

	@Test
	public void languageChoice() throws Exception {
		start("ms-multiLang: 1");
		waitMenu(16);
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/multi.dat"));
		int n = in.readInt();
		String[] labels = readUTFs(in, n), files = readUTFs(in, n);
		assertArrayEquals(labels, MenuScreen.optionLists[16]);
		String[] chosen = strings(files[n - 1]);
		// String 42 must differ from lang.dat's, or the check on the prompt title could not tell
		// the two files apart.
		assertNotEquals(strings("lang.dat")[42], chosen[42]);
		select(n - 1);
		waitMenu(6);
		assertEquals(chosen[42], MenuScreen.titles[6]);
		select(0);
		waitFor("title", () -> MonkeyBallCanvas.currentScreen == 2 && idle());
		press(FIRE);
		waitMenu(0);
		assertEquals(chosen[119], MenuScreen.optionLists[0][0]);
		assertEquals(chosen[8], MenuScreen.optionLists[0][4]);
	}
}

/*
 * With ms-upSell 2 and ms-upSellUrl set, the second main-menu entry opens a page. FIRE there must
 * request only that URL and destroy the MIDlet.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The menu entry for the full version (JAD ms-upSell=2 with ms-upSellUrl). */
public class UpsellUrlTest extends GameHarness {
	@Test
	public void getFullVersion() throws Exception {
		startToMainMenu("ms-upSell: 2", "ms-upSellUrl: http://example.com/full");
		assertEquals(s(121), MenuScreen.optionLists[0][1]);
		select(1);
		waitMenu(14);
		assertEquals(s(121), MenuScreen.titles[14]);
		assertEquals(norm(s(123)), text());
		press(FIRE);
		waitFor("exit", () -> destroyed);
		assertEquals(Arrays.asList("http://example.com/full"), requests);
	}
}

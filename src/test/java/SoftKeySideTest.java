/*
 * Checks that the JAD property ms-skPos set to 1, in the paid version, puts the OK icon in the
 * right corner and leaves the left soft key only going back. The matches method scores how well
 * the icon's pixels line up with a screenshot.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** JAD ms-skPos=1 swaps the soft keys and their icons (full version). */
public class SoftKeySideTest extends GameHarness {
	/** Pixels of the OK icon that match the screen with the icon's top-left at (x, y). */
	static int matches(BufferedImage screen, int x, int y) {
		// Draws the icon once over black and once over white. Only pixels that come out identical
		// both times are ones the icon covers fully, so only those are compared.
		Frame icon = MonkeyBallCanvas.hudSprites[0];
		int w = icon.width, h = icon.height, count = 0;
		int[][] px = new int[2][w * h];
		for (int i = 0; i < 2; i++) {
			Image img = Image.createImage(w, h);
			Graphics g = img.getGraphics();
			g.setColor(i == 0 ? 0 : 0xffffff);
			g.fillRect(0, 0, w, h);
			icon.draw(g, 0, 0);
			img.getRGB(px[i], 0, w, 0, 0, w, h);
		}
		for (int i = 0; i < w * h; i++)
			if (px[0][i] == px[1][i] && (px[0][i] & 0xffffff) == (screen.getRGB(x + i % w, y + i / w) & 0xffffff)) count++;
		return count;
	}

	@Test
	public void softKeySide() throws Exception {
		Upsell.setPaid(true);
		startToMainMenu("ms-skPos: 1");
		sleep(300);
		Frame icon = MonkeyBallCanvas.hudSprites[0];
		BufferedImage screen = screen();
		int y = 208 - icon.height - 1;
		// The right corner must match more icon pixels than the left one, each one pixel in from
		// the edges.
		assertTrue("OK icon on the right", matches(screen, 176 - icon.width - 1, y) > matches(screen, 1, y));
		press(SOFT_R);
		waitMenu(15);
		// Left goes back from menu 15 to menu 0. Pressed again on menu 0, it must leave the menu
		// unchanged.
		press(SOFT_L);
		waitMenu(0);
		press(SOFT_L);
		sleep(300);
		assertEquals("the left key does not select", 0, MenuScreen.current);
	}
}

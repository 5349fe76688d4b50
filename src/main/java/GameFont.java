import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in bold system fonts. Font id n uses the settings in GameScreen: the system font
 * GameScreen.fonts[fontStyles[2n]] in colour fontStyles[2n + 1]; ids with noOutline[n] == 0
 * (0 and 1) get a one-pixel outline in outlineColors[n] and a one-pixel margin around the text
 * for it. Ids 0 and 1 are the text fonts, 4 the loading text.
 *
 * The marks "> = <" (first, second and third place) draw as gold, silver and bronze discs, the
 * marks "{ } [" (score groups 0, 1 and 2) as green, blue and red squares, and "*" as the letter x
 * (the multiplication sign of the results).
 */
public final class GameFont {

	private static final String marks = "><={}[";
	private static final int[] markColors = new int[]{0xFFC800, 0xB06A28, 0xC0C0C0, 0x20B020, 0x2060E0, 0xE02020};

	/**
	 * The fonts made ready by loadFont, null before.
	 */
	public static Font[] fonts = new Font[5];

	/**
	 * Line height per font id, margins included.
	 */
	public static final int[] heights = new int[5];

	static {
		for (int i = 0; i < heights.length; i++) {
			heights[i] = fontOf(i).getHeight() + 2 * marginOf(i);
		}
	}

	private static Font fontOf(int font) {
		return GameScreen.fonts[GameScreen.fontStyles[2 * font]];
	}

	private static int marginOf(int font) {
		return GameScreen.noOutline[font] == 0 ? 1 : 0;
	}

	public static final void loadFont(int font) {
		fonts[font] = fontOf(font);
	}

	/**
	 * Width of s in font, margins included.
	 */
	public static final int measure(int font, String s) {
		Font f = fontOf(font);
		s = s.replace('*', 'x');
		int width = 2 * marginOf(font);
		for (int i = 0; i < s.length(); i++) {
			width += marks.indexOf(s.charAt(i)) >= 0 ? f.charWidth('0') : f.charWidth(s.charAt(i));
		}
		return width;
	}

	public static final void drawText(int font, Graphics g, String s, int x, int y, int anchor) {
		drawTextPlain(font, g, s, x, y, anchor, GameScreen.noOutline[font] == 0);
	}

	/**
	 * Draws s with the Graphics anchor bits HCENTER/LEFT/RIGHT and VCENTER/TOP/BASELINE/BOTTOM;
	 * outlined draws the outline of fonts that have one.
	 */
	public static final void drawTextPlain(int font, Graphics g, String s, int x, int y, int anchor, boolean outlined) {
		Font f = fontOf(font);
		int margin = marginOf(font);
		s = s.replace('*', 'x');
		if ((anchor & Graphics.HCENTER) != 0) x -= measure(font, s) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0) x -= measure(font, s);
		if ((anchor & Graphics.VCENTER) != 0) y -= heights[font] >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= heights[font];
		else if ((anchor & Graphics.BASELINE) != 0) y -= margin + f.getBaselinePosition();
		x += margin;
		y += margin;
		int outline = outlined && margin > 0 ? GameScreen.outlineColors[font] : -1;
		int color = GameScreen.fontStyles[2 * font + 1];
		g.setFont(f);
		int markSize = f.charWidth('0');
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			int mark = i < s.length() ? marks.indexOf(s.charAt(i)) : -1;
			if (mark < 0 && i < s.length()) continue;
			if (i > start) {
				drawRun(g, s, start, i - start, x, y, color, outline);
				x += f.substringWidth(s, start, i - start);
			}
			if (mark >= 0) {
				int markY = y + (f.getBaselinePosition() - markSize >> 1) + 1;
				g.setColor(markColors[mark]);
				if (mark < 3) g.fillArc(x, markY, markSize, markSize, 0, 360);
				else g.fillRect(x + 1, markY + 1, markSize - 2, markSize - 2);
				x += markSize;
			}
			start = i + 1;
		}
	}

	private static void drawRun(Graphics g, String s, int start, int length, int x, int y, int color, int outline) {
		if (outline != -1) {
			g.setColor(outline);
			for (int dx = -1; dx <= 1; dx++) {
				for (int dy = -1; dy <= 1; dy++) {
					g.drawSubstring(s, start, length, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		g.setColor(color);
		g.drawSubstring(s, start, length, x, y, Graphics.TOP | Graphics.LEFT);
	}
}

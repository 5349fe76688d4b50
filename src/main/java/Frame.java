import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or a cell of one. A cell shares its sheet's Image and draws only its own region.
 */
public final class Frame {

	public short width;
	public short height;

	private Image image;
	// top-left corner of the region inside image
	private int regionX;
	private int regionY;

	public Frame(int resourceId) {
		this(ResourceLoader.loadResource(resourceId));
	}

	public Frame(byte[] png) {
		image = Image.createImage(png, 0, png.length);
		width = (short) image.getWidth();
		height = (short) image.getHeight();
	}

	private Frame(Image image, int regionX, int regionY, int width, int height) {
		this.image = image;
		this.regionX = regionX;
		this.regionY = regionY;
		this.width = (short) width;
		this.height = (short) height;
	}

	/**
	 * n equal frames side by side: each width / n wide and of full height.
	 */
	public final Frame[] split(int n) {
		Frame[] cells = new Frame[n];
		int cellWidth = width / n;
		for (int i = 0; i < n; i++) {
			cells[i] = new Frame(image, regionX + i * cellWidth, regionY, cellWidth, height);
		}
		return cells;
	}

	/**
	 * Cells of w by h, left to right, then top to bottom.
	 */
	public final Frame[] split(short w, short h) {
		int columns = width / w;
		Frame[] cells = new Frame[columns * (height / h)];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new Frame(image, regionX + i % columns * w, regionY + i / columns * h, w, h);
		}
		return cells;
	}

	public final void draw(Graphics g, int x, int y) {
		draw(g, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void draw(Graphics g, int x, int y, int anchor) {
		draw(g, x, y, (byte) javax.microedition.lcdui.game.Sprite.TRANS_NONE, anchor);
	}

	/**
	 * transform is a MIDP Sprite transform (TRANS_NONE 0 ... TRANS_MIRROR_ROT90 7), the third byte
	 * of a SpriteBank animation entry. The anchor is resolved here and the region drawn from its
	 * top-left corner, because MicroEmulator places right, bottom and centre anchors of drawRegion
	 * one pixel off.
	 */
	public final void draw(Graphics g, int x, int y, byte transform, int anchor) {
		// Transforms 4 to 7 turn the region by 90 degrees, swapping its sides.
		int w = transform < 4 ? width : height;
		int h = transform < 4 ? height : width;
		if ((anchor & Graphics.HCENTER) != 0) x -= w >> 1;
		else if ((anchor & Graphics.RIGHT) != 0) x -= w;
		if ((anchor & Graphics.VCENTER) != 0) y -= h >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= h;
		g.drawRegion(image, regionX, regionY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}

import javax.microedition.lcdui.Graphics;

/**
 * Menus and the message screen (MonkeyBallCanvas.currentScreen 10). Menu ids 0 to 17 are defined
 * by MonkeyBallCanvas; id 14 is the message screen filled by showChoiceMenu and showMessage. A
 * command goes to MonkeyBallCanvas.handleCommand with the very label object it was defined with,
 * a back key to the recorded back target and then to MonkeyBallCanvas.handleNavigation.
 */
public final class MenuScreen {
	public static int current;
	/**
	 * Per id: the screen the back key shows, -1 for none. showMenu records the caller here for
	 * menus defined with back 1.
	 */
	public static int[] targets = new int[18];
	/**
	 * Per id: the screen OK shows on the message screen when flags[14] is not set, -1 for none.
	 */
	public static int[] confirmTargets = new int[18];
	/**
	 * flags[14] makes OK on the message screen call handleCommand(14, ..). Every new message
	 * clears it.
	 */
	public static boolean[] flags = new boolean[18];
	public static String[] titles = new String[18];
	/**
	 * Per id: the label array passed to defineMenu; for id 14 the centre column.
	 */
	public static String[][] optionLists = new String[18][];
	/**
	 * Pixels by which drawMenuRow pushes its arrows outward; eases back to 0 one pixel a frame.
	 */
	public static int bounce;
	/**
	 * 0 when a screen is shown, then counts up to 2 over frames with no key held.
	 */
	public static int idleFrames;

	// menu definitions: values are valueTable positions (icons of menuIcons), 100-103 hudIcons
	// frames 0-3 (characters), 200-207 ballSprites frames (areas: 202, 204, 206)
	private static int[][] values = new int[18][];
	private static boolean[] hasBack = new boolean[18];
	/**
	 * Option bits: 2 sends left/right to moveSelection, 8 keeps the row under the title free for
	 * drawMenuRow and centres the list on listY.
	 */
	private static int[] options = new int[18];
	private static int[] rows = new int[18];
	private static int firstRow;

	// message screen columns and margin
	private static String[] leftColumn;
	private static String[] rightColumn;
	private static int margin;

	static {
		for (int i = 0; i < 18; i++) {
			targets[i] = -1;
			confirmTargets[i] = -1;
		}
	}

	public static final void defineMenu(int id, String title, String[] labels, int[] menuValues, int back, int style, int opts) {
		titles[id] = title;
		optionLists[id] = labels;
		values[id] = menuValues;
		hasBack[id] = back == 1;
		options[id] = opts;
	}

	public static final void showMenu(int id, boolean reset) {
		show(id, reset ? 0 : rows[id], true);
	}

	public static final void showMenu(int id, boolean reset, boolean record) {
		show(id, reset ? 0 : rows[id], record);
	}

	public static final void showMenuAt(int id, int row) {
		show(id, row, true);
	}

	public static final void showMenuAt(int id, int row, boolean record) {
		show(id, row, record);
	}

	private static final void show(int id, int row, boolean record) {
		if (record) targets[id] = hasBack[id] ? current : -1;
		current = id;
		rows[id] = row < rowCount(id) ? row : 0;
		firstRow = 0;
		idleFrames = 0;
		MonkeyBallCanvas.currentScreen = 10;
	}

	/**
	 * Shows the message screen (id 14): three columns per line, left at margin, centred, right
	 * at 176 - margin. Any column may be null, and so may any of its lines.
	 */
	public static final void showChoiceMenu(String title, String[] left, String[] centre, String[] right, int textMargin, int back, int confirm) {
		titles[14] = title;
		leftColumn = left;
		optionLists[14] = centre;
		rightColumn = right;
		margin = textMargin;
		targets[14] = back;
		confirmTargets[14] = confirm;
		flags[14] = false;
		show(14, 0, false);
	}

	/**
	 * The text is wrapped to 176 - 3 * margin pixels in font 0.
	 */
	public static final void showMessage(String title, String text, int textMargin, int back, int confirm) {
		showChoiceMenu(title, null, MonkeyBallCanvas.wrapText(text, 176 - 3 * textMargin, 0), null, textMargin, back, confirm);
	}

	/**
	 * The back key: shows the back target, if any, and always tells handleNavigation.
	 */
	public static final void goBack() {
		int from = current;
		int dest = targets[from];
		if (dest >= 0) show(dest, rows[dest], false);
		MonkeyBallCanvas.instance.handleNavigation(from, dest);
	}

	public static final void update() {
		if (bounce > 0) bounce--;
		if (idleFrames < 2 && !MonkeyBallCanvas.isTransitioning() && !MonkeyBallCanvas.isKeyHeld(-1)) idleFrames++;

		int count = rowCount(current);
		if (MonkeyBallCanvas.isFirePressed() || MonkeyBallCanvas.wasKeyHeld(64)) {
			if (current == 14) {
				// "" matches no label the callers compare with
				if (flags[14]) MonkeyBallCanvas.instance.handleCommand(14, "", rows[14]);
				else if (confirmTargets[14] >= 0) show(confirmTargets[14], rows[confirmTargets[14]], false);
			} else if (count > 0) {
				MonkeyBallCanvas.instance.handleCommand(current, optionLists[current][rows[current]], rows[current]);
			}
			return;
		}
		if (MonkeyBallCanvas.wasKeyHeld(128)) {
			goBack();
			return;
		}
		if (current == 14 || (options[current] & 2) != 0) {
			MonkeyBallCanvas.instance.moveSelection(current);
			count = rowCount(current);
		}

		int step = 0;
		if (MonkeyBallCanvas.consumeKey(1)) step = -1;
		else if (MonkeyBallCanvas.consumeKey(2)) step = 1;
		if (step == 0 || count == 0) return;
		if (current == 14) {
			// the message scrolls by one line, the first line being rows[14]
			rows[14] = Math.max(0, Math.min(rows[14] + step, count - visibleCount(14)));
		} else {
			rows[current] = (rows[current] + step + count) % count;
		}
	}

	private static final int rowCount(int id) {
		if (id == 14) {
			int count = optionLists[14] != null ? optionLists[14].length : 0;
			if (leftColumn != null) count = Math.max(count, leftColumn.length);
			if (rightColumn != null) count = Math.max(count, rightColumn.length);
			return count;
		}
		return optionLists[id] != null ? optionLists[id].length : 0;
	}

	private static final int rowPitch(int id) {
		int pitch = GameFont.heights[0] + 3;
		if (id != 14 && values[id] != null) pitch = Math.max(pitch, MonkeyBallCanvas.menuIcons[0].height + 2);
		return pitch;
	}

	private static final int visibleCount(int id) {
		if (id == 14) return Math.max(1, MonkeyBallCanvas.visibleRows);
		int space = (options[id] & 8) != 0
				? 208 - MonkeyBallCanvas.buttonGap - MonkeyBallCanvas.rowEnd
				: 208 - MonkeyBallCanvas.footerY - MonkeyBallCanvas.headerBottom;
		return Math.max(1, space / rowPitch(id));
	}

	private static final Frame icon(int value) {
		if (value >= 0 && value < GameData.valueTable.length) return MonkeyBallCanvas.menuIcons[value];
		if (value >= 100 && value < 104) return MonkeyBallCanvas.hudIcons[value - 100];
		if (value >= 200 && value < 208) return MonkeyBallCanvas.ballSprites[value - 200];
		return null;
	}

	public static final void paint(Graphics graphics) {
		MonkeyBallCanvas.drawStripes(graphics);
		// title images exist only after setState(1)
		if (MonkeyBallCanvas.titleSprite != null) MonkeyBallCanvas.titleSprite.draw(graphics, MonkeyBallCanvas.titleX, MonkeyBallCanvas.titleY);
		if (MonkeyBallCanvas.backgroundSprite != null) MonkeyBallCanvas.backgroundSprite.draw(graphics, 1, 1);
		if (titles[current] != null) GameFont.drawText(0, graphics, titles[current], 88, MonkeyBallCanvas.menuY, 17);

		int count = rowCount(current);
		int pitch = rowPitch(current);
		int shown = Math.min(count, visibleCount(current));
		int row = rows[current];
		if (current == 14) {
			firstRow = row;
		} else {
			if (row < firstRow) firstRow = row;
			if (row >= firstRow + shown) firstRow = row - shown + 1;
			firstRow = Math.max(0, Math.min(firstRow, count - shown));
		}
		// rows are centred on rowY, or on listY below the reserved row
		int y = ((options[current] & 8) != 0 && current != 14 ? MonkeyBallCanvas.listY : MonkeyBallCanvas.rowY) - ((shown - 1) * pitch >> 1);

		for (int i = firstRow; i < firstRow + shown; i++) {
			if (current == 14) {
				if (leftColumn != null && leftColumn[i] != null) GameFont.drawText(0, graphics, leftColumn[i], margin, y, 6);
				if (optionLists[14] != null && optionLists[14][i] != null) GameFont.drawText(0, graphics, optionLists[14][i], 88, y, 3);
				if (rightColumn != null && rightColumn[i] != null) GameFont.drawText(0, graphics, rightColumn[i], 176 - margin, y, 10);
			} else {
				if (i == row) MonkeyBallCanvas.drawButton(graphics, 88, y - 1, 150, pitch - 2);
				Frame image;
				if (values[current] != null && (image = icon(values[current][i])) != null) image.draw(graphics, 16, y, 6);
				GameFont.drawText(0, graphics, optionLists[current][i], 88, y, 3);
			}
			y += pitch;
		}

		if (current == 14) {
			// hudSprites 3 and 4 mark more text above and below
			int firstY = y - shown * pitch - (pitch >> 1);
			if (firstRow > 0) MonkeyBallCanvas.hudSprites[3].draw(graphics, 88, firstY, 33);
			if (firstRow + shown < count) MonkeyBallCanvas.hudSprites[4].draw(graphics, 88, y - (pitch >> 1), 17);
		}
		MonkeyBallCanvas.instance.drawMenuRow(graphics, current, row);
		if (current != 14 || flags[14] || confirmTargets[14] >= 0) MonkeyBallCanvas.drawSoftKeys(graphics, 2);
		if (targets[current] >= 0) MonkeyBallCanvas.drawSoftKeys(graphics, 1);
	}
}

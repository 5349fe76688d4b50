/*
 * Runs the game's static rules inside a started game: score table order and insertion, record
 * store save and load, wrapping and %U filling, time formatting, fixed-point maths with 256 as
 * one, angle and sine tables, animation loop modes, key mapping, the stage format and the score
 * upload exchange. A local HttpServer stores each request body in bodies and replies with the
 * bytes in answer, so each upload test sets answer before calling upload. All tests share the
 * game's statics; tests that change strings, mirrorLayout or sprite slot 19 put them back in
 * finally blocks.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The rules the game rests on, run inside the started game (main menu reached), so the shipped
 * data, fonts and record store are the real ones.
 */
public class RulesTest extends GameHarness {
	static HttpServer server;
	/**
	 * Filled on the server's thread and read on the test thread, hence a synchronized Vector.
	 */
	static final List<byte[]> bodies = new Vector<byte[]>();
	/**
	 * Must be set before the game sends a request, since its length becomes the content length of
	 * the reply.
	 */
	static byte[] answer;

	@BeforeClass
	public static void startGame() throws Exception {
		// Port 0 lets the system choose a free port; the chosen port then goes into the highscore
		// URL of the JAD.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads the whole request body until read returns 0 or -1.
			for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, n);
			bodies.add(body.toByteArray());
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		startToMainMenu("ms-highscoreUpload: 1", "ProvisionX-Highscore-Url: http://127.0.0.1:" + server.getAddress().getPort() + "/hs");
		// one computer player, for the stages the tests build themselves
		MonkeyBallCanvas.playerCount = 1;
		MonkeyBallCanvas.playerIndex = 0;
		MonkeyBallCanvas.isMultiplayer = false;
		MonkeyBallCanvas.playerCharacters = new int[1];
	}

	static int[][] table() throws Exception {
		// Reads the private table by reflection; the first index is the table, the second the
		// rank.
		return (int[][]) field(MonkeyBallCanvas.class, "scoreValues");
	}

	static String[][] names() throws Exception {
		return (String[][]) field(MonkeyBallCanvas.class, "scoreNames");
	}

	@Test
	public void scoreTables() throws Exception {
		// Table 6 holds 900, 500 and 300 and then seven zeros, which count as empty.
		int[] top = {900, 500, 300, 0, 0, 0, 0, 0, 0, 0};
		for (int i = 0; i < 10; i++) MonkeyBallCanvas.setScore(6, i, "P" + i, top[i]);
		// 400 goes below 500 and above 300, so slot 2; a tie with 500 also lands at slot 2, below
		// the existing entry, and 1 takes the first empty slot, 3.
		assertEquals(2, MonkeyBallCanvas.findScoreSlot(6, 400));
		assertEquals("a tie goes below", 2, MonkeyBallCanvas.findScoreSlot(6, 500));
		assertEquals(0, MonkeyBallCanvas.findScoreSlot(6, 1000));
		assertEquals(3, MonkeyBallCanvas.findScoreSlot(6, 1));
		assertTrue(MonkeyBallCanvas.isNewScore(6, 1));
		assertFalse(MonkeyBallCanvas.isNewScore(6, 0));

		// Table 6 pairs with upload flag 2 here: inserting 400 at slot 2 leaves the flag set,
		// while 1000 at slot 0 clears it.
		MonkeyBallCanvas.scoreUploaded[2] = true;
		MonkeyBallCanvas.insertScore(6, 400, "NEW");
		assertArrayEquals(new int[]{900, 500, 400, 300, 0, 0, 0, 0, 0, 0}, table()[6]);
		assertEquals("NEW", names()[6][2]);
		assertEquals("P2", names()[6][3]);
		assertTrue("only a new best waits for upload", MonkeyBallCanvas.scoreUploaded[2]);
		// Inserts 50 to 58; ten slots remain, so only the six largest, 58 down to 53, stay behind
		// 300.
		for (int i = 0; i < 9; i++) MonkeyBallCanvas.insertScore(6, 50 + i, "X");
		assertArrayEquals("the last entries drop off", new int[]{900, 500, 400, 300, 58, 57, 56, 55, 54, 53}, table()[6]);
		MonkeyBallCanvas.insertScore(6, 1000, "BEST");
		assertEquals(1000, table()[6][0]);
		assertFalse(MonkeyBallCanvas.scoreUploaded[2]);
		// The value read back from record 1 shows that insertScore also saves the record store.
		assertEquals(1000, saved().values[6][0]);

		// times (kind 2): lower is better, 0 is empty
		MonkeyBallCanvas.setScore(8, 0, "T", 0);
		assertTrue(MonkeyBallCanvas.isQualifying(8, 0, 99999));
		MonkeyBallCanvas.setScore(8, 0, "T", 5000);
		assertTrue(MonkeyBallCanvas.isQualifying(8, 0, 4000));
		assertFalse(MonkeyBallCanvas.isQualifying(8, 0, 6000));
		// scores (kind 1): higher is better
		MonkeyBallCanvas.setScore(7, 0, "S", 5000);
		assertTrue(MonkeyBallCanvas.isQualifying(7, 0, 6000));
		assertFalse(MonkeyBallCanvas.isQualifying(7, 0, 4000));
	}

	@Test
	public void recordStoreRoundTrip() throws Exception {
		MonkeyBallCanvas.setScore(0, 0, "ROUND", 12345);
		MonkeyBallCanvas.setScore(2, 1, "TIME", 61230);
		MonkeyBallCanvas.playerNames[0] = "ANNA";
		MonkeyBallCanvas.playerNames[3] = "BEN";
		MonkeyBallCanvas.playCounts[2] = 1;
		MonkeyBallCanvas.savedUnlocks = new int[]{4, 1, 2, 1, 2, 3456, 1};
		MonkeyBallCanvas.achievementFlags = new boolean[]{false, false, false, true, false};
		MonkeyBallCanvas.scoreUploaded = new boolean[]{true, false, true};
		// The second call saves over the existing record and must also report success.
		assertTrue(MonkeyBallCanvas.saveRecordStore(0));
		assertTrue(MonkeyBallCanvas.saveRecordStore(0));

		// initScores clears the tables and names, so everything checked below comes from
		// loadRecordStore.
		MonkeyBallCanvas.instance.initScores();
		assertNull(MonkeyBallCanvas.playerNames[0]);
		MonkeyBallCanvas.instance.loadRecordStore(0);
		assertEquals("ROUND", names()[0][0]);
		assertEquals(12345, table()[0][0]);
		assertEquals("TIME", names()[2][1]);
		assertEquals(61230, table()[2][1]);
		assertArrayEquals(new String[]{"ANNA", null, null, "BEN", null}, MonkeyBallCanvas.playerNames);
		assertArrayEquals(new int[]{0, 0, 1}, MonkeyBallCanvas.playCounts);
		assertArrayEquals(new int[]{4, 1, 2, 1, 2, 3456, 1}, MonkeyBallCanvas.savedUnlocks);
		assertArrayEquals(new boolean[]{false, false, false, true, false}, MonkeyBallCanvas.achievementFlags);
		assertArrayEquals(new boolean[]{true, false, true}, MonkeyBallCanvas.scoreUploaded);
		// userId is not set by this test; the check is that it comes back from the record as it
		// was stored.
		assertEquals("PLAYER01", field(MonkeyBallCanvas.class, "userId"));
	}

	@Test
	public void wrapText() {
		String text = "aaa bbb ccc ddd eee fff ggg hhh iii jjj kkk";
		// The width is that of the first three words, and the greedy check below demands that no
		// line could take the next word as well.
		int width = GameFont.measure(0, "aaa bbb ccc");
		String[] lines = MonkeyBallCanvas.wrapText(text, width, 0);
		assertEquals(text, String.join(" ", lines));
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], GameFont.measure(0, lines[i]) <= width);
			if (i + 1 < lines.length)
				assertTrue("greedy", GameFont.measure(0, lines[i] + " " + lines[i + 1].split(" ")[0]) > width);
		}
		// The empty line between the two line breaks stays as an empty string, and at width 500
		// "cd ef" fits on one line.
		assertArrayEquals(new String[]{"ab", "", "cd ef"}, MonkeyBallCanvas.wrapText("ab\n\ncd ef", 500, 0));
		String word = "WWWWWWWWWWWWWWWWWWWW";
		// A single word wider than the limit is broken inside the word: 20 W at four W per line
		// needs five lines or more.
		width = GameFont.measure(0, "WWWW");
		lines = MonkeyBallCanvas.wrapText(word, width, 0);
		assertEquals(word, String.join("", lines));
		assertTrue(lines.length >= 5);
		for (String l : lines) assertTrue(GameFont.measure(0, l) <= width);
	}

	@Test
	public void fillPlaceholders() {
		// strings is shared by the whole game, so entry 23 is restored in finally.
		String saved = MonkeyBallCanvas.strings[23];
		try {
			MonkeyBallCanvas.strings[23] = "%U of %U";
			// Each %U takes the next argument in order; missing arguments leave %U as it is and
			// extra ones are ignored.
			assertEquals("3 of 9", MonkeyBallCanvas.fillPlaceholders(23, new String[]{"3", "9"}));
			assertEquals("3 of %U", MonkeyBallCanvas.fillPlaceholders(23, new String[]{"3"}));
			assertEquals("3 of 9", MonkeyBallCanvas.fillPlaceholders(23, new String[]{"3", "9", "7"}));
			MonkeyBallCanvas.strings[23] = "none";
			assertEquals("none", MonkeyBallCanvas.fillPlaceholders(23, new String[]{"3", "9"}));
		} finally {
			MonkeyBallCanvas.strings[23] = saved;
		}
		// These strings of the shipped file must carry a %U for their callers to fill.
		for (int i : new int[]{29, 35, 63, 64, 65, 66, 113, 115, 122})
			assertTrue("string " + i + " has %U", s(i).contains("%U"));
	}

	@Test
	public void formatTime() {
		// Times are in milliseconds: 83450 is 1 minute 23 seconds, and with the second flag the
		// hundredths, 45, are added after a colon.
		assertEquals("1:23", MonkeyBallCanvas.formatTime(83450, false));
		assertEquals("1:23:45", MonkeyBallCanvas.formatTime(83450, true));
		assertEquals("0:05:00", MonkeyBallCanvas.formatTime(5000, true));
		// 59999 gives 99 hundredths, so the value is cut, not rounded, and 600000 shows 10 minutes
		// with no hour field.
		assertEquals("0:59:99", MonkeyBallCanvas.formatTime(59999, true));
		assertEquals("10:00", MonkeyBallCanvas.formatTime(600000, false));
		assertEquals("0:00", MonkeyBallCanvas.formatTime(0, false));
	}

	@Test
	public void fixedPointMath() {
		Random r = new Random(1);
		for (int i = 0; i < 2000; i++) {
			// x stays within 2^19 and y within 2^15 in magnitude, so the product fits a long; the
			// expected value shifts the unsigned product and reapplies the sign, rounding toward
			// zero, so -1 times 1 must give 0, not -1.
			int x = r.nextInt(1 << 20) - (1 << 19), y = r.nextInt(1 << 16) - (1 << 15);
			long p = (long) Math.abs(x) * Math.abs(y) >> 8;
			assertEquals(x + "*" + y, (x < 0) != (y < 0) ? -p : p, MonkeyBallCanvas.multiplyFixed(x, y));
			assertEquals(x + "*" + y, (x < 0) != (y < 0) ? -p : p, MonkeyBallCanvas.multiplyLong(x, y));
		}
		// In units of 256, 3.0 divided by 2.0 is 1.5, so 384; -5.0 divided by 2.0 gives -2.5,
		// -640.
		assertEquals(384, MonkeyBallCanvas.divideFixed(768, 512));
		assertEquals(-640, MonkeyBallCanvas.divideFixed(-1280, 512));
		// 1024 is 4.0 and its root 2.0 is 512; 65536 is 256.0 and its root 16.0 is 4096.
		assertEquals(512, MonkeyBallCanvas.sqrtFixed(1024));
		assertEquals(4096, MonkeyBallCanvas.sqrtFixed(65536));
		// sqrtLong must stay within 1 of the root of v times 256, the same fixed-point root for
		// long inputs.
		for (long v : new long[]{256, 1 << 20, 123456789L, 1L << 30})
			assertEquals(Math.sqrt(v * 256.0), MonkeyBallCanvas.sqrtLong(v), 1.0);
		// 768 and 1024 are 3.0 and 4.0, so the hypotenuse is 5.0, 1280, whichever way the offsets
		// point.
		assertEquals(1280, MonkeyBallCanvas.distance(0, 0, 768, 1024), 1);
		assertEquals(1280, MonkeyBallCanvas.distance(1000, 2000, 1000 - 768, 2000 + 1024), 1);
		// (3, -4) scaled to unit length is (0.6, -0.8), that is 153.6 and -204.8 in units of 256.
		Vec2 v = MonkeyBallCanvas.normalize(new Vec2(3 * 256, -4 * 256));
		assertEquals(154, v.x, 2);
		assertEquals(-205, v.y, 2);
		// The result is never negative: -30 wraps to 330, 725 to 5 and -5 to 355.
		assertEquals(330, MonkeyBallCanvas.wrapMod(-30, 360));
		assertEquals(5, MonkeyBallCanvas.normalizeAngle(725));
		assertEquals(355, MonkeyBallCanvas.normalizeAngle(-5));
		assertEquals(-100, MonkeyBallCanvas.clampSigned(-500, 100));
	}

	@Test
	public void angleAndSineTables() {
		for (int d = 0; d < 360; d++) {
			// The point lies 1000 away in direction d, with 0 pointing up, toward negative y, and
			// angles growing toward positive x.
			int x = (int) Math.round(1000 * Math.sin(Math.toRadians(d))), y = (int) Math.round(-1000 * Math.cos(Math.toRadians(d)));
			int a = MonkeyBallCanvas.angle(500, 500, 500 + x, 500 + y);
			// The difference is wrapped into -180 to 179, so 359 against 0 counts as 1 apart, and
			// up to 6 degrees of error is allowed.
			assertEquals("angle " + d, 0, ((a - d) % 360 + 540) % 360 - 180, 6);
			// angleDelta must turn the clockwise angle from up into the counterclockwise angle
			// from the right: 0 becomes 90 and 90 becomes 0.
			assertEquals("angleDelta " + d, (450 - a) % 360, MonkeyBallCanvas.angleDelta(500, 500, 500 + x, 500 + y));
			assertEquals("sin " + d, 256 * Math.sin(Math.toRadians(d)), MonkeyBallCanvas.sin(d), 1.01);
			assertEquals("cos " + d, 256 * Math.cos(Math.toRadians(d)), MonkeyBallCanvas.cos(d), 1.01);
		}
		// Angles below -360 wrap as well: -690 must give the sine of 30.
		assertEquals(MonkeyBallCanvas.sin(30), MonkeyBallCanvas.sin(30 - 720));
	}

	@Test
	public void spriteBankLoopModes() throws Exception {
		// Makes sure slot 19 exists before its animation data is overwritten.
		SpriteBank.ensureLoaded(20);
		byte[][][] anims = (byte[][][]) field(SpriteBank.class, "animData");
		try {
			// Each record is a frame count, a loop mode, then per frame a duration, a frame number
			// and a third byte; here three frames of two ticks each, showing frames 0, 1 and 2.
			anims[19] = new byte[][]{
					{3, 1, 2, 0, 0, 2, 1, 0, 2, 2, 0},
					{3, 2, 2, 0, 0, 2, 1, 0, 2, 2, 0},
					{3, 3, 2, 0, 0, 2, 1, 0, 2, 2, 0}};
			int[][] frames = {{1, 2, 0, 1}, {1, 2, 2, 2}, {1, 2, 1, 0, 1, 2}};
			// Mode 1 wraps from 2 to 0 and flags that step; mode 2 holds the last frame and stays
			// flagged; mode 3 turns back at each end and flags each turning step.
			boolean[][] ends = {{false, false, true, false}, {false, false, true, true}, {false, false, true, false, true, false}};
			for (int mode = 0; mode < 3; mode++) {
				// One tick does not use up frame 0's two ticks, so the frame stays 0; each later
				// step of two ticks moves one frame on.
				int ref = SpriteBank.advanceAnim(19, SpriteBank.makeRef(mode), 1);
				assertEquals(0, SpriteBank.getFrameNumber(ref));
				for (int i = 0; i < frames[mode].length; i++) {
					ref = SpriteBank.advanceAnim(19, ref, 2);
					assertEquals("loop mode " + (mode + 1) + " step " + i, frames[mode][i], SpriteBank.getFrameNumber(ref));
					assertEquals("end flag, loop mode " + (mode + 1) + " step " + i, ends[mode][i], SpriteBank.isFinished(ref));
				}
			}
			anims[19] = new byte[][]{{1, 3, 2, 0, 0}};
			// A ping-pong over a single frame has nowhere to turn to, so after three ticks it
			// still shows frame 0.
			assertEquals("one-frame ping-pong", 0, SpriteBank.getFrameNumber(SpriteBank.advanceAnim(19, SpriteBank.makeRef(0), 3)));
			// shipped banks: loop mode 1-3 (ping-pong with two frames or more), durations 1-127, frames that exist
			for (int id = 28; id <= 47; id++) {
				assertTrue("bank resource " + id, SpriteBank.loadSprite(19, id));
				int count = ((Frame[][]) field(SpriteBank.class, "frames"))[19].length;
				for (byte[] a : anims[19]) {
					assertTrue("loop mode in " + id, a[1] >= 1 && a[1] <= 3 && (a[1] != 3 || a[0] >= 2));
					for (int f = 0; f < a[0]; f++)
						assertTrue("frame entry " + f + " of " + id, a[2 + 3 * f] > 0 && a[3 + 3 * f] >= 0 && a[3 + 3 * f] < count);
				}
			}
		} finally {
			// Reloads bank 37 into slot 19, since this test overwrote the slot's animation data.
			SpriteBank.loadSprite(19, 37);
		}
	}

	@Test
	public void keyToAction() {
		// Pairs of key code and action bit: digit keys use their character codes, such as 53 for
		// 5, and the negative codes are the arrow, fire and soft keys; both 2 and up give bit 1.
		int[][] keys = {{53, 65536}, {-6, 64}, {-7, 128}, {50, 1}, {56, 2}, {52, 4}, {54, 8}, {49, 256}, {51, 512}, {55, 1024},
				{57, 2048}, {42, 4096}, {35, 16384}, {48, 32768}, {-1, 1}, {-2, 2}, {-3, 4}, {-4, 8}, {-5, 16}};
		for (int[] k : keys) assertEquals("key " + k[0], k[1], MonkeyBallCanvas.instance.keyToAction(k[0]));
		// mirrorLayout swaps the two soft keys; it is a shared static and is reset in finally.
		MonkeyBallCanvas.mirrorLayout = true;
		try {
			assertEquals(128, MonkeyBallCanvas.instance.keyToAction(-6));
			assertEquals(64, MonkeyBallCanvas.instance.keyToAction(-7));
		} finally {
			MonkeyBallCanvas.mirrorLayout = false;
		}
	}

	/** Walks a stage record by the format and returns the object count per kind; every byte must be used. */
	static int[] walk(byte[] data) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int[] kinds = new int[16];
		// Skips the 7-byte stage header; a short object count follows.
		in.skipBytes(7);
		for (int n = in.readShort(); n > 0; n--) {
			int k = in.readByte();
			kinds[k]++;
			// These kinds carry a byte count of 4-byte points.
			if (k == 12 || k == 10 || k == 15) in.skipBytes(4 * in.readByte());
			else if (k == 3) {
				// Tracks: 5 bytes, then per stop 5 bytes and a flag; a set flag adds a rider kind,
				// 4 bytes and goal data for kind 7, platform data otherwise.
				in.skipBytes(5);
				for (int p = in.readByte(); p > 0; p--) {
					in.skipBytes(5);
					if (in.readBoolean()) {
						int rider = in.readByte();
						in.skipBytes(4);
						skipObject(in, rider == 7);
					}
				}
			} else if (k == 13) {
				// Roads: per part 9 bytes followed by platform data.
				for (int p = in.readByte(); p > 0; p--) {
					in.skipBytes(9);
					skipObject(in, false);
				}
			} else {
				// Other kinds up to 11 take 4 bytes; kinds 0 to 2 add platform data and kind 7
				// goal data.
				assertTrue("object kind " + k, k <= 11 && k != 3);
				in.skipBytes(4);
				if (k <= 2 || k == 7) skipObject(in, k == 7);
			}
		}
		assertEquals("bytes after the last object", 0, in.available());
		return kinds;
	}

	/** Goal data (count, codes) or platform data (a, b, (a + b) segments). */
	static void skipObject(DataInputStream in, boolean goal) throws Exception {
		// For a goal, a is the number of codes, each of which must sit at an even index of
		// tileData; for a platform, a and b are counts of at least 1 followed by a + b points of 4
		// bytes.
		int a = in.readByte();
		assertTrue(a >= 1);
		if (goal) {
			for (int i = 0; i < a; i++) assertTrue(MonkeyBallCanvas.indexOfByte(in.readByte(), GameScene.tileData) % 2 == 0);
		} else {
			int b = in.readByte();
			assertTrue(b >= 1);
			in.skipBytes(4 * (a + b));
		}
	}

	@Test
	public void stageParserOnShippedStages() throws Exception {
		for (int world = 0; world < 3; world++) {
			for (int i = 0; i < GameScene.stageOrder[world].length; i++) {
				int code = GameScene.stageOrder[world][i];
				// Stage code c is stored as resource 48 + c; walk checks its layout before the
				// game's own parser builds the stage.
				int[] kinds = walk(ResourceLoader.loadResource(48 + code));
				GameScene g = new GameScene(1, new int[1], world, i);
				String at = "stage " + code;
				assertEquals(at, code, g.stageCode);
				assertNotNull(at, g.playerSprite);
				assertNotNull(at, g.goalSprite);
				assertTrue(at, g.stageTheme >= 0 && g.stageTheme <= 3 && g.timeLimit > 0);
				assertTrue(at + " spawn in the map", g.spawnX > 0 && g.spawnX < g.mapWidth && g.spawnY > 0 && g.spawnY < g.mapHeight);
				// Bonus stages need no name; others take string 126 + code.
				if (!g.isBonus) assertNotNull(at + " name", s(126 + code));
				int[] types = new int[13];
				// Counts the built sprites by type along the nextSprite list.
				for (Sprite sp = g.firstSprite; sp != null; sp = sp.nextSprite) types[sp.type]++;
				// Kinds 4 and 5 both become coins of type 3, and kinds 8 and 9 launchers of type
				// 4.
				assertEquals(at + " coins", kinds[4] + kinds[5], types[3]);
				assertEquals(at + " bumpers", kinds[6], types[6]);
				assertEquals(at + " launchers", kinds[8] + kinds[9], types[4]);
				assertEquals(at + " walls", kinds[10], types[10]);
				assertEquals(at + " roads", kinds[13], types[11]);
				assertEquals(at + " tracks", kinds[3], types[8]);
			}
		}
	}

	@Test
	public void platformOutlineEndingAtItsOrigin() throws Exception {
		GameScene g = new GameScene(1, new int[1], 0, 0);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		// Platform data with a = 1 and b = 2, so three points of two shorts follow.
		out.writeByte(1);
		out.writeByte(2);
		for (int step : new int[]{90, 20, 270, 20, 90, 20}) out.writeShort(step);
		Sprite platform = Sprite.readPlatform(1, 100, 100, new DataInputStream(new ByteArrayInputStream(buf.toByteArray())));
		assertTrue(platform.states[2]);
		int[] outline = platform.arrays[0];
		// The outline's last point must be 0, 0, and collidePolygon must then complete with the
		// player sprite against it.
		assertEquals(0, outline[outline.length - 2] | outline[outline.length - 1]);
		g.collidePolygon(g.playerSprite, platform, 1);
	}

	static byte[] answer(int status, int rank, int groups, String name) throws Exception {
		return answer(status, rank, groups, name, 10);
	}

	/**
	 * Builds a server reply: a long, status, rank and group count, then per group a name, an entry
	 * count and name and score strings; entry i of group g scores 1000 g + 10 - i, so group 1
	 * entry 1 is 1009.
	 */
	static byte[] answer(int status, int rank, int groups, String name, int entries) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeLong(0);
		out.writeInt(status);
		out.writeInt(rank);
		out.writeInt(groups);
		for (int g = 0; g < groups; g++) {
			out.writeUTF("g" + g);
			out.writeInt(entries);
			for (int i = 0; i < entries; i++) {
				out.writeUTF(i == 0 ? name : "N" + i);
				out.writeUTF("" + (1000 * g + 10 - i));
			}
		}
		return buf.toByteArray();
	}

	static void upload(int type) throws Exception {
		// Clearing bodies and setting menu 0 first lets the wait below see only this upload's
		// request and its switch to menu 14.
		bodies.clear();
		MenuScreen.current = 0;
		Method m = MonkeyBallCanvas.class.getDeclaredMethod("uploadScores", int.class);
		m.setAccessible(true);
		m.invoke(MonkeyBallCanvas.instance, type);
		// Message type 5 is the table and 8 the error message.
		waitFor("upload", () -> MenuScreen.current == 14 && (MonkeyBallCanvas.messageType == 5 || MonkeyBallCanvas.messageType == 8));
	}

	@Test
	public void uploadRequestAndAnswer() throws Exception {
		MonkeyBallCanvas.insertScore(3, 777, "ZED");
		// Only flag 1 is left pending, from the score just inserted into table 3, so one request
		// is expected.
		MonkeyBallCanvas.scoreUploaded[0] = MonkeyBallCanvas.scoreUploaded[2] = true;
		answer = answer(3, 4, 3, "LONGNAME");
		upload(1);
		assertEquals(5, MonkeyBallCanvas.messageType);
		assertEquals(1, bodies.size());
		byte[] body = bodies.get(0);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		// The body starts in plain form with an int and two strings.
		assertEquals(1, in.readInt());
		assertEquals("LOCAL", in.readUTF());
		assertEquals("BALLDIVE", in.readUTF());
		byte[] key = "UPLOAD_KEY_PLACEHOLDER".getBytes();
		// The rest is XORed with the key bytes indexed by the offset from the start of the body;
		// XORing again in place restores it, and in reads the same array.
		for (int i = body.length - in.available(); i < body.length; i++) body[i] ^= key[i % key.length];
		StringBuilder pairs = new StringBuilder();
		while (in.available() > 0) pairs.append(in.readUTF()).append('=').append(in.readUTF()).append(' ');
		assertEquals("playerName=ZED scoreGroup=advanced score=777 ap-returnScoreGroup=All ep-ms-uid=PLAYER01 ", pairs.toString());
		assertTrue(MonkeyBallCanvas.scoreUploaded[1]);
		assertEquals(10, MonkeyBallCanvas.detailSlot);
		String[][] remote = (String[][]) field(MonkeyBallCanvas.class, "remoteNames");
		// Names from the reply are cut to six characters, LONGNAME becoming LONGNA.
		assertEquals("LONGNA", remote[1][0]);
		assertEquals(1009, ((int[][]) field(MonkeyBallCanvas.class, "remoteScores"))[1][1]);
		assertEquals(4, ((int[]) field(MonkeyBallCanvas.class, "scoreRanks"))[1]);

		answer = answer(3, 9, 3, "X");
		upload(2);
		assertEquals(5, MonkeyBallCanvas.messageType);
		// With every flag already set, type 2 still shows the table, and each rank reads -2.
		assertArrayEquals(new int[]{-2, -2, -2}, (int[]) field(MonkeyBallCanvas.class, "scoreRanks"));

		answer = answer(3, 1, 4, "X");
		upload(2);
		// Four groups for three tables must give the error message.
		assertEquals("more groups than tables: error message", 8, MonkeyBallCanvas.messageType);

		answer = answer(3, 1, 3, "FEW", 3);
		upload(2);
		assertEquals("fewer than ten entries: the table", 5, MonkeyBallCanvas.messageType);
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the highscore server behind the JAD property ProvisionX-Highscore-Url (plain Java SE,
 * not part of the game). Usage: java -cp target/classes HighscoreServer PORT
 *
 * Request (MonkeyBallCanvas.uploadScores / finishUpload): POST body = int type (1 submit, 2 fetch),
 * UTF portalCode, UTF gameCode, then UTF key/value pairs; every byte after the two codes is XORed
 * with MASK[offset % MASK.length], offset counted from the start of the body.
 * Answer: long time, int 3 (tables follow), int rank of the submitted score (0 for a fetch),
 * int 3, then per group UTF name, int 10, 10 x (UTF name, UTF score). Scores live in memory.
 */
public class HighscoreServer {
	static final byte[] MASK = "UPLOAD_KEY_PLACEHOLDER".getBytes();
	static final String[] GROUPS = {"beginner", "advanced", "expert"};
	static final Map<String, List<Object[]>> tables = new HashMap<>();

	public static void main(String[] args) throws Exception {
		for (String g : GROUPS) tables.put(g, new ArrayList<Object[]>());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", HighscoreServer::handle);
		server.start();
		System.out.println("highscore server on 127.0.0.1:" + args[0]);
	}

	static void handle(HttpExchange ex) throws java.io.IOException {
		byte[] body = readAll(ex.getRequestBody());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		int type = in.readInt();
		String portal = in.readUTF();
		String game = in.readUTF();
		for (int i = body.length - in.available(); i < body.length; i++) body[i] ^= MASK[i % MASK.length];
		in = new DataInputStream(new ByteArrayInputStream(body, body.length - in.available(), in.available()));
		Map<String, String> pairs = new HashMap<>();
		try {
			while (true) pairs.put(in.readUTF(), in.readUTF());
		} catch (EOFException end) { }
		System.out.println("type " + type + " portal " + portal + " game " + game + " " + pairs);

		int rank = 0;
		if (type == 1) {
			List<Object[]> table = tables.get(pairs.get("scoreGroup"));
			int score = Integer.parseInt(pairs.get("score"));
			while (rank < table.size() && (Integer) table.get(rank)[1] >= score) rank++;
			table.add(rank++, new Object[]{pairs.get("playerName"), score});
		}

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeLong(System.currentTimeMillis());
		out.writeInt(3);
		out.writeInt(rank);
		out.writeInt(GROUPS.length);
		for (String g : GROUPS) {
			List<Object[]> table = tables.get(g);
			out.writeUTF(g);
			out.writeInt(10);
			for (int i = 0; i < 10; i++) {
				out.writeUTF(i < table.size() ? (String) table.get(i)[0] : "-");
				out.writeUTF(i < table.size() ? String.valueOf(table.get(i)[1]) : "0");
			}
		}
		byte[] answer = buf.toByteArray();
		ex.sendResponseHeaders(200, answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
		return buf.toByteArray();
	}
}

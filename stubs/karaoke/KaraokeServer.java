/*
 * A plain stand-in for the karaoke venue's song server, not a full version of it: it serves the
 * song list from a text file, keeps a reservation queue and the customers' favorite lists in
 * memory, and moves the queue on remote-control keys, speaking the binary protocol that
 * CavsBackService writes and reads. It drives no player, and it always reports remote mode 0, so
 * the app's "Requires full version" check stays in force.
 *
 * Run from the project root: java stubs/karaoke/KaraokeServer.java [port] [songs file]
 * (defaults 3838 and stubs/karaoke/songs.txt; it binds 127.0.0.1 only). Each line typed on its
 * standard input goes to every connected client as a host message.
 */
package karaoke;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class KaraokeServer {

	static final int NAME_LENGTH = 20;
	static final int FAVORITES = 128;
	static final int MAX_WAITING = 11;
	static final int BATCH = 8;

	/** One song of the catalogue. */
	static class Song {
		final String code, number, title, artist;

		Song(String code, String number, String title, String artist) {
			this.code = code;
			this.number = number;
			this.title = title;
			this.artist = artist;
		}
	}

	/** One reserved song: the playing one or one that waits. */
	public static class Entry {
		public final int number;
		public int pitch, tempo;
		public final String name;

		Entry(int number, int pitch, int tempo, String name) {
			this.number = number;
			this.pitch = pitch;
			this.tempo = tempo;
			this.name = name;
		}
	}

	private final List<Song> songs = new ArrayList<>();
	private final long stamp;
	private final ServerSocket server;
	private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
	private final Map<String, int[]> favorites = new HashMap<>();
	private final List<Entry> waiting = new ArrayList<>();
	private final Map<Integer, Integer> requests = new HashMap<>();
	private Entry playing;

	public KaraokeServer(Path songsFile, int port) throws IOException {
		for (String line : Files.readAllLines(songsFile, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", 4);
			if (f.length == 4 && !line.startsWith("# ")) songs.add(new Song(f[0], f[1], f[2], f[3]));
		}
		stamp = Files.getLastModifiedTime(songsFile).toMillis();
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> serve(s), "karaoke-client");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "karaoke-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void close() throws IOException {
		server.close();
	}

	/** Sends a host message to every connected client, cut or zero-padded to 40 chars. */
	public void message(String text) {
		ByteBuffer b = packet(0x81000, 0, 80);
		putName(b, text, 40);
		for (OutputStream out : clients) {
			send(out, b);
		}
		log("message '" + text + "' -> " + clients.size() + " clients");
	}

	/** How many requests of this command the server has handled. */
	public synchronized int requests(int cmd) {
		return requests.getOrDefault(cmd, 0);
	}

	public synchronized Entry playing() {
		return playing;
	}

	public synchronized List<Entry> waiting() {
		return new ArrayList<>(waiting);
	}

	/** The favorite list of a customer, its songs in order, or null when the name has none. */
	public synchronized List<Integer> favorites(String name) {
		int[] list = favorites.get(name);
		if (list == null) return null;
		List<Integer> songs = new ArrayList<>();
		for (int n : list) {
			if (n > 0) songs.add(n);
		}
		return songs;
	}

	private void serve(Socket s) {
		OutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
			clients.add(out);
			while (true) {
				byte[] tag = new byte[4];
				in.readFully(tag);
				int cmd = in.readInt();
				int len = in.readInt();
				int resp = in.readInt();
				byte[] data = new byte[len];
				in.readFully(data);
				if (!"CAVS".equals(new String(tag, StandardCharsets.ISO_8859_1))) {
					log("bad tag, closing");
					break;
				}
				ByteBuffer reply = handle(cmd, resp, ByteBuffer.wrap(data), len);
				if (reply != null) send(out, reply);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			clients.remove(out);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private synchronized ByteBuffer handle(int cmd, int resp, ByteBuffer in, int len) {
		requests.merge(cmd, 1, Integer::sum);
		switch (cmd) {
		case 0x0110: {
			long clientStamp = in.getLong();
			ByteBuffer b = packet(0x8110, 0, 20);
			b.putInt(songs.size()).putLong(stamp);
			// pitch, tempo, sync, cancel, customer name; remote mode 0: not a full version
			b.put(new byte[] { 1, 1, 1, 1, 1, 0, 0, 0 });
			log("sync stamp " + clientStamp + " -> " + songs.size() + " songs, stamp " + stamp);
			return b;
		}
		case 0x0120:
			return update(in.getInt());
		case 0x0140: {
			int number = in.getInt(), pitch = in.getInt(), tempo = in.getInt();
			String name = getName(in);
			boolean ok = find(number) != null && waiting.size() < MAX_WAITING;
			if (ok) waiting.add(new Entry(number, pitch, tempo, name));
			ByteBuffer b = packet(0x8140, 0, 4 + 12 * 4);
			b.putInt(ok ? 1 : 0);
			List<Entry> queue = queue();
			for (int n = 0; n < 12; n++) {
				b.putInt(n < queue.size() && queue.get(n) != null ? queue.get(n).number : 0);
			}
			log("book " + number + " pitch " + pitch + " tempo " + tempo + " '" + name + "' -> "
					+ (ok ? "queued " + waiting.size() : "rejected"));
			return b;
		}
		case 0x0200: {
			String name = getName(in);
			int[] list = favorites.get(name);
			ByteBuffer b = packet(0x8200, list == null ? 1 : 0, FAVORITES * 4);
			for (int n = 0; n < FAVORITES; n++) {
				b.putInt(list == null ? 0 : list[n]);
			}
			log("favorites load '" + name + "' -> " + (list == null ? "no list" : favorites(name).size() + " songs"));
			return b;
		}
		case 0x0201: {
			String name = getName(in);
			boolean exists = favorites.containsKey(name);
			if (!exists) favorites.put(name, new int[FAVORITES]);
			log("favorites new '" + name + "' -> " + (exists ? "exists" : "created"));
			return packet(0x8201, exists ? 1 : 0, 0);
		}
		case 0x0202: {
			String name = getName(in);
			if (len - 512 > NAME_LENGTH * 2) getName(in); // password, not checked
			int[] list = favorites.get(name);
			for (int n = 0; n < FAVORITES; n++) {
				int number = in.getInt();
				if (list != null) list[n] = number;
			}
			log("favorites save '" + name + "' -> " + (list == null ? "no list" : favorites(name).size() + " songs"));
			return null;
		}
		case 0x0203:
		case 0x0204: {
			int number = in.getInt();
			String name = getName(in);
			if (cmd == 0x0204 && !favorites.containsKey(name)) favorites.put(name, new int[FAVORITES]);
			int[] list = favorites.get(name);
			String result = "no list";
			if (list != null) {
				result = "full";
				for (int n = 0; n < FAVORITES; n++) {
					if (list[n] == number) {
						result = "already there";
						break;
					}
					if (list[n] == 0) {
						list[n] = number;
						result = "added";
						break;
					}
				}
			}
			log("favorites add " + number + " '" + name + "' -> " + result);
			return packet(0x8203, list == null ? 1 : 0, 0);
		}
		case 0x0400:
			key(resp);
			return null;
		case 0x0420:
			return queueReply(0x8420, 12, false);
		case 0x0430:
			return queueReply(0x8430, 4, true);
		case 0x0410: {
			ByteBuffer b = packet(0x8410, 0, 32 * 4);
			List<Entry> queue = queue();
			for (int n = 0; n < 32; n++) {
				b.putInt(n < queue.size() && queue.get(n) != null ? queue.get(n).number : 0);
			}
			log("queue v1 -> " + waiting.size() + " waiting");
			return b;
		}
		default:
			log("unknown command 0x" + Integer.toHexString(cmd));
			return null;
		}
	}

	/** Up to BATCH songs from the given index; index -1 when there are none left. */
	private ByteBuffer update(int from) {
		int count = Math.max(0, Math.min(BATCH, songs.size() - from));
		int len = 4;
		for (int n = from; n < from + count; n++) {
			Song s = songs.get(n);
			len += 4 + 6 + 2 * (s.number.length() + s.title.length() + s.artist.length());
		}
		ByteBuffer b = packet(0x8124, count, len);
		b.putInt(count > 0 ? from : -1);
		for (int n = from; n < from + count; n++) {
			Song s = songs.get(n);
			b.put((byte) s.number.length()).put((byte) s.title.length()).put((byte) 0).put((byte) s.artist.length());
			putChars(b, s.code + s.number + s.title + s.artist);
		}
		log("update from " + from + " -> " + count + " songs");
		return b;
	}

	/** Entry 0 is the song playing (null when none), then the waiting songs in order. */
	private List<Entry> queue() {
		List<Entry> queue = new ArrayList<>();
		queue.add(playing);
		queue.addAll(waiting);
		return queue;
	}

	private ByteBuffer queueReply(int cmd, int size, boolean v3) {
		List<Entry> queue = queue();
		Entry[] e = new Entry[size];
		for (int n = 0; n < size && n < queue.size(); n++) {
			e[n] = queue.get(n);
		}
		ByteBuffer b = packet(cmd, 0, (v3 ? 8 : 0) + size * (4 + 1 + 1 + NAME_LENGTH * 2));
		if (v3) b.putInt(playing == null ? 0 : playing.tempo).putInt(playing == null ? 0 : playing.pitch);
		for (Entry x : e) b.putInt(x == null ? 0 : x.number);
		for (Entry x : e) b.put((byte) (x == null ? 0 : x.pitch));
		for (Entry x : e) b.put((byte) (x == null ? 0 : x.tempo));
		for (Entry x : e) putName(b, x == null ? "" : x.name, NAME_LENGTH);
		log("queue -> " + (playing == null ? "none playing" : "playing " + playing.number) + ", " + waiting.size() + " waiting");
		return b;
	}

	private void key(int code) {
		String name;
		switch (code) {
		case 0x100: name = "PREV"; break;
		case 0x101:
			name = "PLAY";
			if (playing == null && !waiting.isEmpty()) playing = waiting.remove(0);
			break;
		case 0x102:
			name = "STOP";
			playing = null;
			break;
		case 0x103:
			name = "NEXT";
			playing = waiting.isEmpty() ? null : waiting.remove(0);
			break;
		case 0x104:
			name = "DEL";
			if (!waiting.isEmpty()) waiting.remove(waiting.size() - 1);
			break;
		case 0x105: name = "PITCH_UP"; if (playing != null) playing.pitch = Math.min(12, playing.pitch + 1); break;
		case 0x106: name = "PITCH_DOWN"; if (playing != null) playing.pitch = Math.max(-12, playing.pitch - 1); break;
		case 0x107: name = "TEMPO_UP"; if (playing != null) playing.tempo = Math.min(10, playing.tempo + 1); break;
		case 0x108: name = "TEMPO_DOWN"; if (playing != null) playing.tempo = Math.max(-10, playing.tempo - 1); break;
		case 0x109: name = "CONTINUOUS"; break;
		case 0x10a: name = "VOCAL"; break;
		default:
			name = code >= 0x200 && code <= 0x209 ? "DIGIT_" + (code - 0x200) : "0x" + Integer.toHexString(code);
		}
		log("key " + name + " -> " + (playing == null ? "none playing"
				: "playing " + playing.number + " pitch " + playing.pitch + " tempo " + playing.tempo));
	}

	private Song find(int number) {
		for (Song s : songs) {
			if (Integer.parseInt(s.number) == number) return s;
		}
		return null;
	}

	private static ByteBuffer packet(int cmd, int resp, int len) {
		ByteBuffer b = ByteBuffer.allocate(16 + len);
		b.put("CAVS".getBytes(StandardCharsets.ISO_8859_1)).putInt(cmd).putInt(len).putInt(resp);
		return b;
	}

	private static String getName(ByteBuffer in) {
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < NAME_LENGTH; n++) {
			char c = in.getChar();
			if (c != 0 && sb.length() == n) sb.append(c);
		}
		return sb.toString();
	}

	private static void putName(ByteBuffer b, String s, int size) {
		for (int n = 0; n < size; n++) {
			b.putChar(n < s.length() ? s.charAt(n) : '\0');
		}
	}

	private static void putChars(ByteBuffer b, String s) {
		for (int n = 0; n < s.length(); n++) {
			b.putChar(s.charAt(n));
		}
	}

	/** Each reply goes out in one write: the client reads exactly the data it expects. */
	private static void send(OutputStream out, ByteBuffer b) {
		synchronized (out) {
			try {
				out.write(b.array(), 0, b.position());
				out.flush();
			} catch (IOException e) {
				// the reader thread notices the closed connection
			}
		}
	}

	private static void log(String line) {
		System.out.println("[karaoke] " + line);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3838;
		Path file = Paths.get(args.length > 1 ? args[1] : "stubs/karaoke/songs.txt");
		KaraokeServer server = new KaraokeServer(file, port);
		server.start();
		log("serving " + server.songs.size() + " songs on 127.0.0.1:" + server.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			server.message(line);
		}
		// no more input: keep serving until the process is stopped
		Thread.currentThread().join();
	}
}

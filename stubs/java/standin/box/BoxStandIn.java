// Stand-in for the family karaoke TV box: UDP announcement, TCP push channel and HTTP commands over loopback.
package standin.box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * A box on this machine: announces itself to 127.0.0.1:10000 every 5 s, pushes RemoteBean events
 * to the apps connected to its chat port, and answers family/command, courseware/command and
 * boxcenter requests from a queue and state kept in memory. Its files are served under files/.
 */
public class BoxStandIn {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static final int VOLUME_STEP = 5;

	private final HttpServer http;
	private final ServerSocket chat;
	private final DatagramSocket udp;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(BoxStandIn::daemon);
	private final ExecutorService pusher = Executors.newSingleThreadExecutor(BoxStandIn::daemon);
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private final File dir;
	private final String deviceId;

	private String name = "客厅的盒子";
	private String headPath;
	private final List<JSONObject> queue = new ArrayList<>(); // VodList rows, the first is playing
	private final List<JSONObject> sung = new ArrayList<>(); // {songVO: SongsEntity}
	private final List<JSONObject> cached = new ArrayList<>(); // SongsEntity
	private final List<JSONObject> videos = new ArrayList<>(); // recordings (VideoCopysModel)
	private final List<JSONObject> media = new ArrayList<>(); // BoxAlbumPhotoModel, newest first
	private final List<Integer> keys = new ArrayList<>();
	private JSONObject currentVideo;
	private boolean playing = true, original, camera, live, foreground = true, power = true;
	private int volume = 50, gifts, ids;

	private BoxStandIn() throws IOException {
		dir = Files.createTempDirectory("box-standin").toFile();
		http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
		http.createContext("/", this::serve);
		chat = new ServerSocket(0, 50, LOOPBACK);
		udp = new DatagramSocket();
		deviceId = "box-" + http.getAddress().getPort();
		seed();
	}

	public static BoxStandIn start() {
		try {
			BoxStandIn box = new BoxStandIn();
			box.http.start();
			daemon(box::accept).start();
			box.timer.scheduleAtFixedRate(box::announce, 0, 5, TimeUnit.SECONDS);
			return box;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + httpPort() + "/";
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int chatPort() {
		return chat.getLocalPort();
	}

	public String deviceId() {
		return deviceId;
	}

	public void stop() {
		timer.shutdownNow();
		pusher.shutdownNow();
		http.stop(0);
		udp.close();
		close(chat);
		for (Socket s : clients) {
			close(s);
		}
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	// Observers for tests

	public synchronized List<String> queue() {
		List<String> names = new ArrayList<>();
		for (JSONObject v : queue) {
			names.add(v.optString("songName"));
		}
		return names;
	}

	public synchronized int volume() {
		return volume;
	}

	public synchronized boolean playing() {
		return playing;
	}

	/** True while the original vocals play, false with the accompaniment alone. */
	public synchronized boolean original() {
		return original;
	}

	public synchronized boolean camera() {
		return camera;
	}

	public synchronized boolean live() {
		return live;
	}

	public synchronized String deviceName() {
		return name;
	}

	public synchronized List<Integer> keys() {
		return new ArrayList<>(keys);
	}

	public synchronized List<String> recordings() {
		return titles(videos);
	}

	public synchronized List<String> mediaFiles() {
		return titles(media);
	}

	public synchronized int gifts() {
		return gifts;
	}

	/** The head picture the app last pushed for its player (family/command/updateBoxHead). */
	public synchronized String headPath() {
		return headPath;
	}

	public int connections() {
		return clients.size();
	}

	/** Puts the box's karaoke program in front (true) or behind (false); behind, its commands answer 701. */
	public synchronized void setForeground(boolean front) {
		if (foreground != front) {
			foreground = front;
			push(16, 0, front ? 1 : 0, null);
			if (!front && live) {
				live = false;
				push(2, 0, -1, null);
			}
		}
	}

	// Discovery and push channel

	private synchronized JSONObject info() {
		return obj("address", "127.0.0.1", "port", httpPort(), "chatPort", chatPort(), "deviceId", deviceId,
				"deviceName", name, "qrCode", "ych=101@#@" + deviceId, "type", 1, "environment", 0);
	}

	private synchronized void announce() {
		try {
			if (power) {
				byte[] b = info().toString().getBytes(StandardCharsets.UTF_8);
				udp.send(new DatagramPacket(b, b.length, LOOPBACK, 10000));
			}
		} catch (IOException ignored) {
		}
	}

	private void accept() {
		while (!chat.isClosed()) {
			try {
				final Socket s = chat.accept();
				s.setTcpNoDelay(true);
				clients.add(s);
				daemon(() -> {
					try (InputStream in = s.getInputStream()) {
						byte[] buf = new byte[256];
						while (in.read(buf) >= 0) {
							// heartbeat "1": nothing to do
						}
					} catch (IOException ignored) {
					}
					clients.remove(s);
					close(s);
				}).start();
			} catch (IOException ignored) {
			}
		}
	}

	/** One JSON per write, spaced out so the app's reads never join two. */
	private void push(int type, int subType, int value, String msg) {
		final byte[] b = obj("items", obj("type", type, "subType", subType, "value", value, "msg", msg))
				.toString().getBytes(StandardCharsets.UTF_8);
		pusher.execute(() -> {
			for (Socket s : clients) {
				try {
					s.getOutputStream().write(b);
					s.getOutputStream().flush();
				} catch (IOException e) {
					clients.remove(s);
					close(s);
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
			}
		});
	}

	// HTTP

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().toString().replaceAll("^/+|\\?.*$", "");
		byte[] out;
		int code = 200;
		if (path.startsWith("files/")) {
			File f = new File(dir, path.substring(6));
			out = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			code = f.isFile() ? 200 : 404;
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "application/octet-stream");
		} else {
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			JSONObject reply;
			try {
				reply = handle(path, p);
			} catch (Exception e) {
				reply = fail(1, "参数错误");
			}
			if (reply == null) {
				code = 404;
				reply = fail(404, "unknown command");
			}
			out = reply.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private synchronized JSONObject handle(String path, Map<String, String> p) throws JSONException {
		if (path.startsWith("family/command/") && !path.endsWith("/boxStatus") && !path.endsWith("/openBoxProgram")
				&& !(foreground && power)) {
			return fail(701, "盒子端应用未开启");
		}
		switch (path) {
		case "family/command/boxStatus":
			return ok(new JSONArray().put(st(16, 0, foreground ? 1 : 0)).put(st(13, 0, camera ? 1 : 0))
					.put(st(2, 0, live ? 1 : -1)).put(st(6, 0, volume)).put(st(9, 7, playing ? 1 : 0))
					.put(st(9, 13, original ? 1 : 0)).put(st(14, 0, power ? 1 : 2)));
		case "family/command/openBoxProgram":
			setForeground(true);
			return ok(null);
		case "family/command/boxCommand":
			return boxCommand(num(p, "type", 0), p.get("body"));
		case "family/command/songCommand":
			return songCommand(new JSONObject(p.get("body")), p);
		case "family/command/vodSongCount":
			return ok(obj("count", queue.size()));
		case "family/command/getVodList":
			return ok(obj("list", page(queue, p)));
		case "family/command/currentVod":
			return ok(queue.isEmpty() ? new JSONObject() : queue.get(0));
		case "family/command/getSingingList":
			return ok(obj("list", page(sung, p)));
		case "family/command/getCachedVodList":
			return ok(obj("list", page(cached, p)));
		case "family/command/getBoxLive":
			return ok(obj("liveInfo", obj("deviceId", deviceId, "syncTime", String.valueOf(System.currentTimeMillis()),
					"liveCover", baseUrl() + "files/live.png", "status", live ? 1 : 0)));
		case "family/command/interaction":
		case "family/command/isInteraction":
			return ok(obj("type", 1, "info", info()));
		case "family/command/updateBoxHead":
			headPath = p.get("headPath");
			return ok(null);
		case "family/myMsg/updateBoxName":
			String n = p.get("name");
			if (n == null || n.trim().isEmpty()) {
				return fail(1, "盒子名称不能为空");
			}
			name = n.trim();
			push(15, 0, 0, name);
			return ok(null);
		case "family/command/getVideoList":
		case "courseware/command/getVideoList":
			int type = path.startsWith("courseware") ? 4 : num(p, "sourceType", 0);
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject v : videos) {
				if (v.optInt("sourceType") == type) {
					list.add(v);
				}
			}
			return ok(obj("list", page(list, p)));
		case "family/command/currentVideo":
			return ok(currentVideo == null ? new JSONObject() : currentVideo);
		case "family/command/deleteVideo":
		case "courseware/command/deleteVideo":
			return deleteVideo(p.get("uid"));
		case "family/command/sendGift":
			gifts++;
			return ok(null);
		case "family/command/snapshot":
			JSONArray shots = new JSONArray();
			long since = Long.parseLong(p.getOrDefault("starttime", "0"));
			for (int i = media.size() - 1; i >= 0 && shots.length() < num(p, "count", 500); i--) {
				JSONObject m = media.get(i);
				if (m.optInt("type") == 0 && m.optLong("lastModified") > since) {
					shots.put(obj("filePath", m.optString("shortFilePath"), "lastModifiedTime", m.optLong("lastModified")));
				}
			}
			return ok(shots);
		case "boxcenter/getMediaFileList":
			JSONArray files = new JSONArray();
			long before = Long.parseLong(p.getOrDefault("lastModified", "0"));
			for (JSONObject m : media) {
				if (m.optInt("type") == num(p, "type", 0) && (before == 0 || m.optLong("lastModified") < before)
						&& files.length() < num(p, "count", 20)) {
					files.put(m);
				}
			}
			return ok(obj("list", files));
		case "boxcenter/deleteMediaFile":
			int removed = 0;
			for (String id : p.getOrDefault("ids", "").split(",")) {
				JSONObject m = find(media, id);
				if (m != null) {
					media.remove(m);
					new File(dir, m.optString("shortFilePath").substring(6)).delete();
					removed++;
				}
			}
			return removed > 0 ? ok(null) : fail(1, "文件不存在");
		case "boxcenter/remotecontrol":
			return remote(num(p, "eventCode", 0));
		default:
			return null;
		}
	}

	/** type: 6 volume (body {type:-1|1|2, size}), 13 camera switch, 2 live switch. */
	private JSONObject boxCommand(int type, String body) throws JSONException {
		switch (type) {
		case 6:
			JSONObject v = new JSONObject(body);
			int t = v.optInt("type");
			setVolume(t == 2 ? v.optInt("size", v.optInt("volume")) : volume + t * VOLUME_STEP);
			break;
		case 13:
			camera = !camera;
			push(13, 0, camera ? 1 : 0, null);
			if (!camera && live) {
				live = false;
				push(2, 0, -1, null);
			}
			break;
		case 2:
			live = !live;
			push(2, 0, live ? 1 : -1, null);
			if (live && !camera) {
				camera = true;
				push(13, 0, 1, null);
			}
			break;
		default:
			return fail(1, "不支持的命令:" + type);
		}
		return ok(null);
	}

	/** body {type, item}: 1 add, 2 next, 3 replay, 4 mute, 5 top, 6 delete, 7 pause/resume, 8/9 playback on/off, 12 delete recording, 13 original/accompaniment. */
	private JSONObject songCommand(JSONObject body, Map<String, String> p) {
		JSONObject item = body.optJSONObject("item");
		String uid = item == null ? null : item.optString("uid");
		int i = find(queue, uid) == null ? -1 : queue.indexOf(find(queue, uid));
		switch (body.optInt("type")) {
		case 1:
			if (item == null || uid.isEmpty()) {
				return fail(1, "没有选择歌曲");
			}
			queue.add(obj("uid", "vod" + (++ids), "songId", uid, "songName", item.optString("songName"),
					"singerName", item.optString("singerName"), "lyricPath", item.optString("lyricPath"),
					"hasLyric", item.optString("lyricPath").isEmpty() ? 0 : 1, "filePath", item.optString("filePath"),
					"playerId", p.get("playerId"), "nickName", p.get("nickName"), "headPath", p.get("headPath"),
					"source", 1, "status", queue.isEmpty() ? 1 : 0, "isDownload", "1", "videoPath", "",
					"lastUpdateTime", System.currentTimeMillis(), "songVO", item));
			if (find(cached, uid) == null) {
				cached.add(item);
			}
			if (queue.size() == 1) {
				playing = true;
				push(9, 2, 0, null);
			}
			break;
		case 2:
			next();
			break;
		case 3:
			playing = true;
			push(9, 3, 0, null);
			break;
		case 4:
			setVolume(0);
			break;
		case 5:
			if (i < 0) {
				return fail(1, "歌曲不在列表中");
			}
			if (i > 1) {
				queue.add(1, queue.remove(i));
			}
			break;
		case 6:
			if (i < 0) {
				return fail(1, "歌曲不在列表中");
			}
			if (i == 0) {
				next();
			} else {
				queue.remove(i);
			}
			break;
		case 7:
			playing = !playing;
			push(9, 7, playing ? 1 : 0, null);
			break;
		case 8:
			currentVideo = find(videos, uid) != null ? find(videos, uid) : item;
			if (currentVideo == null) {
				return fail(1, "录像不存在");
			}
			push(9, 8, 0, null);
			break;
		case 9:
			if (currentVideo != null) {
				currentVideo = null;
				push(9, 9, 0, null);
			}
			break;
		case 12:
			return deleteVideo(uid);
		case 13:
			original = !original;
			push(9, 13, original ? 1 : 0, null);
			break;
		default:
			return fail(1, "不支持的命令:" + body.optInt("type"));
		}
		return ok(null);
	}

	private void next() {
		if (!queue.isEmpty()) {
			sung.add(0, obj("songVO", queue.remove(0).optJSONObject("songVO")));
		}
		if (!queue.isEmpty()) {
			try {
				queue.get(0).put("status", 1); // the next song is the one playing now
			} catch (JSONException ignored) {
			}
		}
		playing = !queue.isEmpty();
		push(9, 2, 0, null);
	}

	private JSONObject deleteVideo(String uid) {
		JSONObject v = find(videos, uid);
		if (v == null) {
			return fail(1, "录像不存在");
		}
		videos.remove(v);
		if (currentVideo != null && uid.equals(currentVideo.optString("uid"))) {
			currentVideo = null;
			push(9, 9, 0, null);
		}
		push(9, 15, 0, null);
		return ok(null);
	}

	/** 100 power, 101/102 volume up/down, 109 home (program goes behind); every code is kept in keys(). */
	private JSONObject remote(int code) {
		keys.add(code);
		if (code == 100) {
			power = !power;
			push(14, 0, power ? 1 : 2, null);
		} else if (code == 101 || code == 102) {
			setVolume(volume + (code == 101 ? VOLUME_STEP : -VOLUME_STEP));
		} else if (code == 109) {
			setForeground(false);
		}
		return ok(null);
	}

	private void setVolume(int v) {
		v = Math.max(0, Math.min(100, v));
		if (v != volume) {
			volume = v;
			push(6, 0, v, null);
		}
	}

	// Starting state: a playing queue, history, cached songs, recordings and album files

	private void seed() throws IOException {
		String[][] songs = {{"月亮代表我的心", "邓丽君"}, {"甜蜜蜜", "邓丽君"}, {"朋友", "周华健"}};
		for (int i = 0; i < songs.length; i++) {
			file("s" + i + ".mp3", 2048);
			JSONObject s = obj("uid", "song" + i, "songName", songs[i][0], "singerName", songs[i][1],
					"filePath", baseUrl() + "files/s" + i + ".mp3", "lyricPath", "", "fileSize", "2048");
			cached.add(s);
			if (i < 2) {
				songCommand(obj("type", 1, "item", s), new HashMap<>());
			}
			sung.add(obj("songVO", s));
		}
		int[] colors = {0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA};
		png("live.png", 0x546E7A);
		long now = System.currentTimeMillis();
		String[][] recs = {{"r0", "月亮代表我的心", "0"}, {"r1", "甜蜜蜜", "0"}, {"r2", "朋友", "1"}, {"r3", "英语第一课", "4"}};
		for (int i = 0; i < recs.length; i++) {
			file(recs[i][0] + ".mp4", 4096);
			png(recs[i][0] + ".png", colors[i]);
			videos.add(obj("uid", recs[i][0], "title", recs[i][1], "songName", recs[i][1], "songId", "song" + i,
					"videoPath", "files/" + recs[i][0] + ".mp4", "videoScreenShot", "files/" + recs[i][0] + ".png",
					"cover", "files/" + recs[i][0] + ".png", "sourceType", Integer.parseInt(recs[i][2]),
					"lastModify", now - i * 3600000L, "videoTime", 180000, "videoSize", 4096, "deviceId", deviceId));
		}
		for (int i = 0; i < 5; i++) {
			boolean photo = i < 3;
			String f = "m" + i + (photo ? ".png" : ".mp4");
			if (photo) {
				png(f, colors[i]);
			} else {
				file(f, 4096);
				png("m" + i + "s.png", colors[i]);
			}
			media.add(obj("uid", "m" + i, "title", f, "type", photo ? 0 : 1, "shortFilePath", "files/" + f,
					"videoScreenShot", photo ? "" : "files/m" + i + "s.png", "duration", photo ? "" : "00:10",
					"size", photo ? "1KB" : "4KB", "lastModified", now - i * 60000L));
		}
	}

	/**
	 * A plain 16x16 block of one colour stands in for every cover, screenshot and album photo.
	 */
	private void png(String file, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 256; i++) {
			img.setRGB(i % 16, i / 16, rgb);
		}
		ImageIO.write(img, "png", new File(dir, file));
	}

	/**
	 * Counting bytes fill the file, so the seeded .mp3 and .mp4 entries hold no playable audio or
	 * video, unlike a real box's media.
	 */
	private void file(String file, int size) throws IOException {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) i;
		}
		Files.write(new File(dir, file).toPath(), b);
	}

	// Helpers

	private static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	private static JSONObject st(int type, int subType, int value) {
		return obj("type", type, "subType", subType, "value", value);
	}

	private static JSONObject ok(Object items) {
		return obj("result", "success", "returnCode", 0, "returnMsg", "", "items", items);
	}

	private static JSONObject fail(int code, String msg) {
		return obj("result", "fail", "returnCode", code, "returnMsg", msg);
	}

	private static JSONObject find(List<JSONObject> list, String uid) {
		for (JSONObject o : list) {
			if (o.optString("uid").equals(uid)) {
				return o;
			}
		}
		return null;
	}

	private static List<String> titles(List<JSONObject> list) {
		List<String> t = new ArrayList<>();
		for (JSONObject o : list) {
			t.add(o.optString("title"));
		}
		return t;
	}

	private static JSONArray page(List<JSONObject> list, Map<String, String> p) {
		JSONArray a = new JSONArray();
		int start = num(p, "start", 0);
		for (int i = start; i < list.size() && i < start + num(p, "count", 20); i++) {
			a.put(list.get(i));
		}
		return a;
	}

	private static int num(Map<String, String> p, String key, int def) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "box-standin");
		t.setDaemon(true);
		return t;
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}
}

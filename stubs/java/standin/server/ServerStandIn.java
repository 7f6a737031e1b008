// Stand-in for the app's backend server (login, profile, albums, works, songs, uploads, CDN): in-memory state on a loopback port.
package standin.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.netease.nimlib.sdk.NIMClient;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's requests (form fields in, {result, returnCode, returnMsg, items} out) from state
 * kept in memory. Box commands go to the box set by setBoxUrl, or to a small box state of its own.
 */
public final class ServerStandIn {

	static final int ALBUM_PHOTO_LIMIT = 100, UPLOAD_PHOTO_LIMIT = 25;

	private final HttpServer http;
	private final ExecutorService pool;
	private final String base;
	private volatile String boxUrl;
	private final Catalogue cat = new Catalogue();
	private final BoxState box = new BoxState();
	private final Random random = new Random();
	private int seq = 1000;

	private final Map<String, JSONObject> players = new LinkedHashMap<>(); // playerId -> playerInfo
	private final Map<String, String> accounts = new HashMap<>(); // mobile or social key -> playerId
	private final Map<String, String> passwords = new HashMap<>(); // playerId -> password
	private final Map<String, String> tokens = new HashMap<>(); // token -> playerId
	private final Map<String, String> smsCodes = new HashMap<>(); // mobile -> code
	private final Map<String, String> msgTokens = new HashMap<>(); // msgUserId -> token
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Map<String, String> uploadTokens = new HashMap<>(); // upload token -> file name
	private final Map<String, List<String>> batches = new HashMap<>(); // requestId -> file names
	private final List<JSONObject> works = new ArrayList<>(); // compositions (tableType 1), sights (2)
	private final List<JSONObject> homeAlbums = new ArrayList<>();
	private final Map<String, JSONObject> albums = new LinkedHashMap<>();
	private final Map<String, List<JSONObject>> photos = new HashMap<>();

	private Integer latestCode;
	private String latestName;
	private boolean forceUpdate;

	private ServerStandIn() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "server-standin");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::serve);
		Map<String, byte[]> html = new LinkedHashMap<>();
		html.put("index.html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script src=\"@MAIN_JS@\"></script></head><body></body></html>".getBytes(UTF_8));
		files.put("html5.zip", Media.zip(html));
		String bar = "tablebar_v" + cat.data.optString("tablebarVersion");
		Map<String, byte[]> icons = new LinkedHashMap<>();
		for (int i = 1; i <= 5; i++) {
			icons.put(bar + "/tablebar" + i + "_a.png", Media.png(0xff8800, 48, 48));
			icons.put(bar + "/tablebar" + i + "_b.png", Media.png(0x999999, 48, 48));
		}
		files.put(bar + ".zip", Media.zip(icons));
		http.start();
	}

	public static ServerStandIn start() {
		try {
			return new ServerStandIn();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String baseUrl() {
		return base;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Where box commands that reach this server are relayed; null answers them from its own state. */
	public void setBoxUrl(String boxBaseUrl) {
		boxUrl = boxBaseUrl == null || boxBaseUrl.isEmpty() ? null : boxBaseUrl.endsWith("/") ? boxBaseUrl : boxBaseUrl + "/";
	}

	/** The SMS code last sent to a mobile number (what the user would read on the phone). */
	public synchronized String smsCode(String accountName) {
		return smsCodes.get(accountName);
	}

	/** Registers an account directly; returns its playerId. */
	public synchronized String addUser(String accountName, String password) {
		JSONObject u = newPlayer(accountName, accountName, 0);
		passwords.put(u.optString("playerId"), password);
		return u.optString("playerId");
	}

	/** The version the update check offers (default: System property funmily.latestVersion, else the asking client's own). */
	public synchronized void setLatestVersion(int versionCode, String versionName, boolean force) {
		latestCode = versionCode;
		latestName = versionName;
		forceUpdate = force;
	}

	/** A request: normalised path, query and form fields, headers. */
	static final class Req {
		final String path, method;
		final Headers headers;
		final byte[] body;
		final Map<String, String> p = new HashMap<>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			URI u = ex.getRequestURI(); // "//version/…" parses as authority "version"
			String raw = (u.getScheme() == null && u.getRawAuthority() != null ? u.getRawAuthority() + "/" : "") + u.getRawPath();
			path = raw.replaceAll("/+", "/").replaceFirst("^/", "");
			headers = ex.getRequestHeaders();
			body = ex.getRequestBody().readAllBytes();
			form(ex.getRequestURI().getRawQuery());
			if (!h("Content-Type").startsWith("multipart/")) {
				form(new String(body, UTF_8).trim());
			}
		}

		private void form(String q) {
			if (q == null || q.isEmpty()) {
				return;
			}
			for (String kv : q.split("&")) {
				int e = kv.indexOf('=');
				p.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
			}
		}

		String s(String k) {
			String v = p.get(k);
			return v == null || v.equals("null") ? "" : v;
		}

		int i(String k, int d) {
			return (int) l(k, d);
		}

		long l(String k, long d) {
			try {
				return Long.parseLong(s(k).trim());
			} catch (NumberFormatException e) {
				return d;
			}
		}

		String h(String k) {
			String v = headers.getFirst(k);
			return v == null ? "" : v;
		}
	}

	/** A refused request: becomes returnCode/returnMsg. */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			String p = r.path;
			if (p.equals("upload")) {
				upload(ex, r);
			} else if (r.method.equals("GET") && p.matches("(files|art|media|tpl|h5)/.+")) {
				content(ex, r);
			} else if (boxUrl != null && boxPath(p)) {
				relay(ex, r);
			} else {
				JSONObject reply;
				try {
					Object items;
					synchronized (this) {
						items = api(r);
					}
					reply = new JSONObject().put("result", "success").put("returnCode", 0).put("returnMsg", "").put("items", items);
				} catch (Fail f) {
					reply = fail(f.code, f.getMessage());
				}
				send(ex, reply.optInt("returnCode") == 404 ? 404 : 200, "application/json;charset=UTF-8", reply.toString().getBytes(UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "application/json;charset=UTF-8", ("{\"result\":\"fail\",\"returnCode\":500,\"returnMsg\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	private static boolean boxPath(String p) {
		return p.startsWith("family/command/") || p.startsWith("courseware/command/") || p.startsWith("boxcenter/") || p.equals("family/myMsg/updateBoxName");
	}

	private static JSONObject fail(int code, String msg) throws JSONException {
		return new JSONObject().put("result", "fail").put("returnCode", code).put("returnMsg", msg);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			ex.getResponseBody().write(data);
		}
	}

	private Object api(Req r) throws Exception {
		String p = r.path;
		if (boxPath(p)) {
			return box.handle(p.substring(p.lastIndexOf('/') + 1), r);
		}
		int start = r.i("start", 0), count = r.i("count", 20);
		switch (p) {
		// login/userHandler, socialHandler
		case "login/userHandler/getServerUrl":
			return serverUrl();
		case "login/userHandler/getMobileRegisterCode":
			return sms(r.s("accountName"), 0);
		case "login/userHandler/getMobileSignCode":
			return sms(r.s("accountName"), r.i("messageType", 0));
		case "login/userHandler/addUser": {
			String a = r.s("accountName");
			password(r);
			if (accounts.containsKey(a)) {
				throw new Fail(804, "该手机号已注册");
			}
			code(r);
			JSONObject u = newPlayer(a, a, 0);
			passwords.put(u.optString("playerId"), r.s("password"));
			return login(u, null);
		}
		case "login/userHandler/getUser": {
			String id = accounts.get(r.s("accountName"));
			if (id == null || !r.s("accountName").matches("1\\d{10}")) {
				throw new Fail(806, "账号不存在");
			}
			if (!Objects.equals(passwords.get(id), r.s("password"))) {
				throw new Fail(803, "密码错误");
			}
			return login(players.get(id), null);
		}
		case "login/userHandler/getPlayer":
			return login(me(r), tokens.containsKey(r.h("token")) ? r.h("token") : null);
		case "login/userHandler/mobilePasswordReset": {
			String id = accounts.get(r.s("accountName"));
			if (id == null) {
				throw new Fail(806, "账号不存在");
			}
			password(r);
			code(r);
			passwords.put(id, r.s("password"));
			return login(players.get(id), null);
		}
		case "login/userHandler/editPlayer": {
			JSONObject u = me(r);
			if (!r.s("nickName").trim().isEmpty()) {
				u.put("nickName", r.s("nickName").trim());
			}
			if (!r.s("headImgPath").isEmpty()) {
				u.put("headImgPath", r.s("headImgPath"));
			}
			if (r.i("gender", 0) == 1 || r.i("gender", 0) == 2) {
				u.put("gender", r.i("gender", 0));
			}
			break;
		}
		case "login/userHandler/modifyPlayerProperty":
			return property(me(r), r.i("key", -1), r.s("value"));
		case "login/userHandler/logInByQRCode":
			need(r, "boxId");
			me(r);
			break;
		case "login/userHandler/outLoginPlayer":
			tokens.remove(r.h("token"));
			break;
		case "login/userHandler/logoutBox":
		case "login/userHandler/validationPlayer":
			me(r);
			break;
		case "login/socialHandler/findRegistered": {
			String key = "social:" + r.i("type", 0) + ":" + need(r, "openId");
			String id = accounts.get(key);
			return login(id != null ? players.get(id) : newPlayer(key, "", r.i("type", 0)), null);
		}
		case "login/socialHandler/bindPhoneNumber":
		case "login/socialHandler/resetPhoneNumber": {
			JSONObject u = me(r);
			String a = r.s("accountName"), id = u.optString("playerId");
			mobile(a);
			if (accounts.containsKey(a) && !accounts.get(a).equals(id)) {
				throw new Fail(804, "该手机号已注册");
			}
			if (p.endsWith("bindPhoneNumber")) {
				password(r);
			}
			code(r);
			accounts.remove(u.optString("accountName"));
			accounts.put(a, id);
			u.put("accountName", a).put("isPhoneNumberBinded", 1);
			if (!r.s("password").isEmpty()) {
				passwords.put(id, r.s("password"));
			}
			break;
		}
		// common lists
		case "login/commonHandler/getSlideShow": {
			JSONArray ret = new JSONArray();
			for (JSONObject b : cat.list("banners")) {
				ret.put(new JSONObject().put("picUrl", base + "art/banner_" + b.optString("id") + ".png").put("linkType", b.optInt("linkType"))
						.put("linkUrl", base + "h5/banner/" + b.optString("id")).put("linkTitle", b.optString("linkTitle")));
			}
			return ret;
		}
		case "login/commonHandler/getHomePageSongButtons": {
			JSONArray ret = new JSONArray();
			for (JSONObject b : cat.list("songButtons")) {
				ret.put(new JSONObject(b.toString()).put("uid", b.optString("nodeCode")).put("nodeSourceType", 2)
						.put("nodeSource", base + "art/button_" + b.optString("nodeCode") + "_" + r.s("appServerType") + ".png"));
			}
			return ret;
		}
		case "login/commonHandler/getTablebar": {
			String v = cat.data.optString("tablebarVersion");
			return new JSONObject().put("version", v).put("zipUrl", base + "files/tablebar_v" + v + ".zip");
		}
		case "splash/splashScreenHandler/getSplashScreenInfo": {
			JSONObject s = cat.data.getJSONObject("splash");
			JSONArray pages = new JSONArray();
			for (int i = 0; i < s.getJSONArray("pages").length(); i++) {
				JSONObject pg = s.getJSONArray("pages").getJSONObject(i);
				String uid = pg.optString("uid");
				pages.put(new JSONObject(pg.toString()).put("imageUrl", base + "art/splash_" + uid + "_" + r.i("resolutionType", 0) + ".png")
						.put("shareUrl", base + "h5/splash/" + uid).put("forwardType", pg.optInt("forwardType"))
						.put("forwardUrl", pg.optInt("forwardType") == 0 ? "" : base + "h5/splash/" + uid).put("share", pg.optInt("share")));
			}
			return new JSONObject().put("version", s.optInt("version")).put("showTime", s.optInt("showTime")).put("skip", s.optInt("skip"))
					.put("expirationTime", System.currentTimeMillis() + 7 * 86400000L).put("pageInfo", pages);
		}
		case "family/myMsg/getCitys":
			return cat.cities(r.i("type", 0), r.s("parentCode"));
		case "family/myMsg/judgePlayerMagicId":
		case "family/myMsg/modifyPlayerMagicId": {
			JSONObject u = me(r);
			String m = need(r, "magicId").trim();
			for (JSONObject o : players.values()) {
				if (o != u && o.optString("magicId").equalsIgnoreCase(m)) {
					throw new Fail(802, "该虫虫号已存在");
				}
			}
			if (p.endsWith("modifyPlayerMagicId")) {
				if (u.optInt("magicIdFixCount") > 0) {
					throw new Fail(809, "虫虫号只能修改一次");
				}
				u.put("magicId", m).put("magicIdFixCount", 1);
			}
			break;
		}
		// upload tokens
		case "login/tokenHandler/getHomeAlbumToken":
		case "tokenHandler/getHomeAlbumToken":
			me(r);
			return upTokens(0, "", r.s("fileExt"), r.s("imageExts"));
		case "token/tokenHandler/getUploadToken":
			me(r);
			return upTokens(1, r.s("fileId"), r.s("fileExts"));
		case "token/tokenHandler/getMiniCompositionUploadToken":
			me(r);
			return new JSONObject().put("data", upTokens(2, r.s("fileId"), r.s("fileExts")));
		case "album/myalbumToken":
			me(r);
			return upTokens(0, "", r.s("imageExts"));
		// home albums
		case "home/album/listHomeAlbumTemplate": {
			JSONArray ret = new JSONArray();
			for (JSONObject t : cat.list("templates")) {
				String uid = t.optString("uid");
				ret.put(new JSONObject(t.toString()).put("jsPath", base + "tpl/" + uid + "/main.js")
						.put("jsonPath", base + "tpl/" + uid + "/config.json").put("coverPath", base + "art/template_" + uid + ".png"));
			}
			return ret;
		}
		case "home/album/getRecommandSongs": {
			JSONArray ret = new JSONArray();
			for (JSONObject s : cat.list("songs")) {
				if (s.optBoolean("rec")) {
					JSONObject e = cat.song(s);
					ret.put(new JSONObject().put("uid", e.get("uid")).put("songName", e.get("songName")).put("filePath", e.get("filePath"))
							.put("lyricPath", e.get("lyricPath")).put("duration", e.get("duration")));
				}
			}
			return ret;
		}
		case "home/album/getUserHomeAlbum":
			return new JSONObject().put("album", Catalogue.pick(Catalogue.page(Catalogue.of(homeAlbums, "playerId", pid(r)), start, count),
					"albumName", "uid", "coverPath", "createdDateMs", "shareCount", "defaultFlag", "htmlAddr"));
		case "home/album/saveHomeAlbum": {
			JSONObject u = me(r);
			if (r.s("coverPath").isEmpty()) {
				throw new Fail(807, "参数错误");
			}
			String uid = "h" + (++seq);
			JSONObject a = new JSONObject().put("uid", uid).put("playerId", u.optString("playerId"))
					.put("albumName", r.s("albumName").isEmpty() ? r.s("picTitle") : r.s("albumName")).put("createdDateMs", System.currentTimeMillis())
					.put("shareCount", 0).put("defaultFlag", 0).put("htmlAddr", base + "h5/album/" + uid);
			for (String k : new String[] { "picTitle", "mp3Name", "coverPath", "picFilePath", "mp3FilePath", "lyricFilePath", "templateId" }) {
				a.put(k, r.s(k));
			}
			homeAlbums.add(0, a);
			return new JSONObject().put("uid", uid);
		}
		case "home/album/deleteHomeAlbum": {
			String pid = me(r).optString("playerId");
			List<String> uids = List.of(r.s("uids").split("[,#\\s\\[\\]'\"]+"));
			if (!homeAlbums.removeIf(a -> a.optString("playerId").equals(pid) && uids.contains(a.optString("uid")))) {
				throw new Fail(808, "相册不存在");
			}
			break;
		}
		case "home/album/getDownloadUrl":
			return new JSONObject().put("downloadUrl", base + "files/html5.zip");
		// my albums
		case "album/userAlbumConfig":
			return new JSONObject().put("item", new JSONObject().put("albumPhotoCountLimit", ALBUM_PHOTO_LIMIT).put("uploadPhotoCountLimit", UPLOAD_PHOTO_LIMIT));
		case "album/createUserAlbum": {
			JSONObject u = me(r);
			String id = "a" + (++seq);
			albums.put(id, new JSONObject().put("myalbumId", id).put("playerId", u.optString("playerId"))
					.put("name", albumName(r, u.optString("playerId"))).put("photoCover", r.s("photoCover")).put("createTime", System.currentTimeMillis()));
			photos.put(id, new ArrayList<>());
			return new JSONObject().put("item", new JSONObject().put("myalbumId", id));
		}
		case "album/listUserAlbum": {
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject a : Catalogue.of(albums.values(), "playerId", pid(r))) {
				mine.add(0, new JSONObject(a.toString()).put("photoCount", photos.get(a.optString("myalbumId")).size()));
			}
			return new JSONObject().put("list", new JSONArray(Catalogue.page(mine, start, count)));
		}
		case "album/getUserAlbum":
			return new JSONObject().put("list", new JSONArray(Catalogue.page(photos.get(album(r, false).optString("myalbumId")), start, count)));
		case "album/editUserAlbumName": {
			JSONObject a = album(r, true);
			a.put("name", albumName(r, a.optString("playerId")));
			break;
		}
		case "album/editUserAlbumCover":
			album(r, true).put("photoCover", need(r, "coverPath"));
			break;
		case "album/deleteUserAlbum":
			photos.remove(album(r, true).optString("myalbumId"));
			albums.remove(r.s("myalbumId"));
			break;
		case "album/deleteUserAlbumPhoto": {
			List<String> ids = list(r.s("photoIds"));
			if (!photos.get(album(r, true).optString("myalbumId")).removeIf(f -> ids.contains(f.optString("photoId")))) {
				throw new Fail(808, "照片不存在");
			}
			break;
		}
		case "album/uploadUserAlbumPhoto": {
			JSONObject a = album(r, true);
			List<JSONObject> in = photos.get(a.optString("myalbumId"));
			List<String> add = list(r.s("photos"));
			if (add.isEmpty() || add.size() > UPLOAD_PHOTO_LIMIT) {
				throw new Fail(813, "每次可上传1到" + UPLOAD_PHOTO_LIMIT + "张照片");
			}
			if (in.size() + add.size() > ALBUM_PHOTO_LIMIT) {
				throw new Fail(813, "相册照片已达上限" + ALBUM_PHOTO_LIMIT + "张");
			}
			for (String path : add) {
				in.add(0, new JSONObject().put("photoId", "f" + (++seq)).put("photoPath", path).put("createTime", System.currentTimeMillis()));
			}
			if (a.optString("photoCover").isEmpty()) {
				a.put("photoCover", add.get(0));
			}
			break;
		}
		// compositions and sights
		case "composition/compositionHandler/createComposition": {
			JSONObject w = work(me(r), 1, need(r, "uid"), r);
			String video = "";
			JSONArray types = new JSONArray(r.s("fileTypesNames").startsWith("[") ? r.s("fileTypesNames") : "[]");
			for (int i = 0; i < types.length(); i++) {
				if ("2".equals(types.getJSONObject(i).optString("fileType"))) {
					video = types.getJSONObject(i).optString("fileName");
				}
			}
			w.put("boxDeviceId", r.s("boxDeviceId")).put("songId", r.s("songId")).put("songName", r.s("songName"))
					.put("songTitle", r.s("songTitle")).put("playCategory", r.i("playCategory", 0));
			uploaded(w, r.s("requestId"), video, r.s("frontCover"));
			return pickOne(w, "uid", "path", "frontCover");
		}
		case "miniComposition/miniCompositionHandler/saveMiniComposition": {
			JSONObject w = work(me(r), 2, need(r, "fileId"), r);
			w.put("songName", r.s("name")).put("songTitle", r.s("name"));
			uploaded(w, r.s("requestId"), r.s("path"), r.s("frontCover"));
			return new JSONObject().put("data", pickOne(w, "uid", "path", "frontCover"));
		}
		case "composition/compositionHandler/getCompositionById": {
			List<JSONObject> hit = Catalogue.of(works, "fileId", r.s("fileId"));
			hit.addAll(Catalogue.of(works, "uid", r.s("fileId")));
			return Catalogue.pick(hit, "uid", "songId", "songName", "songTitle", "path", "frontCover", "playerId");
		}
		case "composition/compositionHandler/getCompositionListByPlayer":
			return new JSONObject().put("list", Catalogue.pick(Catalogue.of(works, "boxDeviceId", need(r, "boxDeviceId")),
					"fileId", "songTitle", "frontCover", "path", "playerId", "playCategory"));
		case "composition/compositionHandler/getUploadedCompositionList": {
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject w : Catalogue.of(works, "playerId", pid(r))) {
				mine.add(shown(w));
			}
			return new JSONArray(Catalogue.page(mine, start, count));
		}
		case "composition/compositionHandler/getCompositionScrollBar": {
			long since = r.l("currentTime", 0), now = System.currentTimeMillis();
			JSONArray data = new JSONArray();
			for (JSONObject w : works) {
				if (w.optLong("createTime") > since && w.optLong("createTime") <= now && data.length() < 20) {
					data.put(shown(w).put("createTime", String.valueOf(w.optLong("createTime"))).put("playedTimes", String.valueOf(w.optLong("playedTimes"))));
				}
			}
			return new JSONObject().put("currentTime", now).put("data", data);
		}
		case "composition/compositionHandler/updateCompositionAttrs":
		case "miniComposition/miniCompositionHandler/updateMiniCompositionAttrs": {
			boolean sight = p.startsWith("mini");
			JSONObject w = find(me(r), sight ? 2 : 1, sight ? r.s("uid") : r.s("fileId"));
			String title = sight ? r.s("name") : r.s("title");
			if (!title.trim().isEmpty()) {
				w.put("songTitle", title.trim());
			}
			if (!r.s("frontCover").isEmpty()) {
				w.put("frontCover", url(r.s("frontCover")));
			}
			break;
		}
		case "miniComposition/miniCompositionHandler/deleteMiniComposition":
			works.remove(find(me(r), 2, r.s("uid")));
			break;
		case "sts/count/sendURLClick":
			for (JSONObject o : Catalogue.of(works, "uid", r.s("key"))) {
				o.put("playedTimes", o.optLong("playedTimes") + 1);
			}
			for (JSONObject o : Catalogue.of(homeAlbums, "uid", r.s("key"))) {
				o.put("shareCount", o.optLong("shareCount") + 1);
			}
			break;
		// chat
		case "msg/applyRoom": {
			String creator = need(r, "msgUserId"), roomId = String.valueOf(++seq);
			JSONObject room = new JSONObject().put("roomid", roomId).put("creator", creator).put("broadcasturl", base + "h5/live?room=" + roomId);
			NIMClient.registerRoom(roomId);
			return new JSONObject().put("roomInfo", room);
		}
		case "msg/getMessageToken": {
			String id = need(r, "msgUserId");
			return new JSONObject().put("tokenInfo", new JSONObject().put("msgUserId", id).put("msgToken", msgToken(id)));
		}
		// songs
		case "songs/getRecommendedSongs":
			return cat.songs(s -> s.optBoolean("rec"), start, count);
		case "songs/getSongsByCategory":
			return cat.songs(s -> Catalogue.in(s, "cats", r.s("categoryId")), start, count);
		case "songs/getSongsBySinger":
			return cat.songs(s -> s.optString("singer").equals(r.s("singerId")), start, count);
		case "songs/search":
			return cat.search(r.s("keyword"), start, count);
		case "songs/getSongCategories":
			return Catalogue.pick(Catalogue.page(Catalogue.of(cat.list("songCategories"), "type", String.valueOf(r.i("type", 0))), start, count), "uid", "name");
		case "songs/getSingerCategories":
			return Catalogue.pick(Catalogue.page(cat.list("singerCategories"), start, count), "uid", "name");
		case "songs/getSingersByCategoryAndAlphabet":
			return cat.singers(r.s("categoryId"), r.s("alphabet"), base);
		case "version/getLastVersionMsg": {
			int code = latestCode != null ? latestCode : Integer.getInteger("funmily.latestVersion", r.i("clientVersion", 0));
			String name = latestName != null ? latestName : System.getProperty("funmily.latestVersionName", String.valueOf(code));
			String file = "funmily-" + code + ".apk";
			byte[] apk = files.computeIfAbsent(file, k -> ("funmily " + code + " " + name).getBytes(UTF_8));
			return new JSONObject().put("version_code", code).put("version_name", name).put("version_note", "版本 " + name)
					.put("file_name", base + "files/" + file).put("md5", Media.md5(apk)).put("forceUpdate", forceUpdate ? 1 : 0);
		}
		default:
			throw new Fail(404, "未知请求:" + p);
		}
		return new JSONObject();
	}

	private JSONObject serverUrl() throws JSONException {
		String f = base + "files/";
		JSONObject ret = new JSONObject().put("domain", base.substring(0, base.length() - 1)).put("register", base + "h5/register")
				.put("media", base + "media").put("mp3Url", base + "media/").put("lrcUrl", base + "media/").put("songsDomain", base)
				.put("myAlbumServerUrl", base).put("cncUploadUrl", base + "upload").put("shareLinkForRecommended", base + "h5/share?id=")
				.put("liveShareUrl", base + "h5/live?deviceId=").put("livePullSDKUrl", base.replace("http:", "rtmp:") + "live/");
		for (String k : new String[] { "familyCncAudioURL", "familyCncImageURL", "familyCommonsCncImageURL", "familyCommonsCncVideoURL",
				"familyMiniCncImageURL", "familyMiniCncVideoURL", "myalbumPhotoPreUrl" }) {
			ret.put(k, f);
		}
		for (String k : new String[] { "shareInviteClassroom", "shareVideo", "shareCourseware", "shareUser", "shareEnApp" }) {
			ret.put(k, base + "h5/" + k);
		}
		return ret;
	}

	// ---- players

	private JSONObject newPlayer(String key, String accountName, int fromtype) {
		String id = "p" + (++seq);
		JSONObject u = new JSONObject();
		try {
			u.put("playerId", id).put("uid", id).put("accountName", accountName).put("magicId", String.valueOf(100000 + seq)).put("magicIdFixCount", 0)
					.put("nickName", accountName.length() > 4 ? "用户" + accountName.substring(accountName.length() - 4) : "用户" + seq)
					.put("headImgPath", base + "art/head_" + id + ".png").put("gender", 0).put("bornDate", 0).put("remark", "")
					.put("province", "").put("city", "").put("isFirstLogin", 1).put("fromtype", fromtype)
					.put("isPhoneNumberBinded", accountName.isEmpty() ? 0 : 1);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		players.put(id, u);
		accounts.put(key, id);
		return u;
	}

	/** The reply of every login: playerInfo (with token), tokenInfo, tokenInfo_RONG_NEW. */
	private JSONObject login(JSONObject u, String token) throws JSONException {
		String id = u.optString("playerId");
		if (token == null) {
			token = UUID.randomUUID().toString();
			tokens.put(token, id);
		}
		JSONObject info = new JSONObject(u.toString()).put("token", token);
		u.put("isFirstLogin", 0);
		return new JSONObject().put("playerInfo", info).put("tokenInfo", new JSONObject().put("msgUserId", id).put("msgToken", msgToken(id)))
				.put("tokenInfo_RONG_NEW", new JSONObject().put("msgToken", "rong-" + msgToken(id)));
	}

	private String msgToken(String msgUserId) {
		return msgTokens.computeIfAbsent(msgUserId, k -> UUID.randomUUID().toString());
	}

	/** Whose list: the playerId field, else the caller. */
	private String pid(Req r) {
		return r.s("playerId").isEmpty() ? me(r).optString("playerId") : r.s("playerId");
	}

	/** The caller: token header, else playerId header or field. */
	private JSONObject me(Req r) {
		String id = tokens.get(r.h("token"));
		if (id == null) {
			id = players.containsKey(r.h("playerId")) ? r.h("playerId") : r.s("playerId");
		}
		JSONObject u = players.get(id);
		if (u == null) {
			throw new Fail(801, "请先登录");
		}
		return u;
	}

	private static String need(Req r, String k) {
		if (r.s(k).trim().isEmpty()) {
			throw new Fail(807, "参数错误:" + k);
		}
		return r.s(k);
	}

	private static void mobile(String a) {
		if (!a.matches("1\\d{10}")) {
			throw new Fail(810, "请输入正确的手机号码");
		}
	}

	private static void password(Req r) {
		if (r.s("password").length() < 6 || r.s("password").length() > 16) {
			throw new Fail(807, "密码不符合规则");
		}
		if (r.p.containsKey("passwordConfirm") && !r.s("password").equals(r.s("passwordConfirm"))) {
			throw new Fail(811, "两次输入的密码不一致");
		}
	}

	/** messageType 0 register, 2 password, 4 bind: the number must be new, known, new. */
	private JSONObject sms(String a, int type) {
		mobile(a);
		boolean known = accounts.containsKey(a);
		if (type != 2 && known) {
			throw new Fail(804, "该手机号已注册");
		}
		if (type == 2 && !known) {
			throw new Fail(806, "该手机号未注册");
		}
		smsCodes.put(a, String.format("%06d", random.nextInt(1000000)));
		return new JSONObject();
	}

	private void code(Req r) {
		String c = smsCodes.get(r.s("accountName"));
		if (c == null || !c.equals(r.s("code").trim())) {
			throw new Fail(805, "验证码错误");
		}
		smsCodes.remove(r.s("accountName"));
	}

	private JSONObject property(JSONObject u, int key, String v) throws JSONException {
		switch (key) {
		case 0:
			if (v.trim().isEmpty()) {
				throw new Fail(807, "昵称不能为空");
			}
			u.put("nickName", v.trim());
			break;
		case 1:
			u.put("headImgPath", v);
			break;
		case 2:
			if (!v.equals("1") && !v.equals("2")) {
				throw new Fail(807, "性别错误");
			}
			u.put("gender", Integer.parseInt(v));
			break;
		case 3:
			if (!v.matches("-?\\d+")) {
				throw new Fail(807, "日期错误");
			}
			u.put("bornDate", Long.parseLong(v));
			break;
		case 4:
			String[] c = cat.city(v);
			if (c == null) {
				throw new Fail(807, "城市不存在");
			}
			u.put("province", c[0]).put("city", c[1]);
			break;
		case 5:
			u.put("remark", v);
			break;
		default:
			throw new Fail(807, "参数错误:key");
		}
		return new JSONObject();
	}

	// ---- albums, works, uploads

	private JSONObject album(Req r, boolean own) {
		JSONObject a = albums.get(r.s("myalbumId"));
		if (a == null || own && !a.optString("playerId").equals(me(r).optString("playerId"))) {
			throw new Fail(808, "相册不存在");
		}
		return a;
	}

	private String albumName(Req r, String pid) {
		String name = need(r, "name").trim();
		for (JSONObject a : albums.values()) {
			if (a.optString("playerId").equals(pid) && a.optString("name").equals(name) && !a.optString("myalbumId").equals(r.s("myalbumId"))) {
				throw new Fail(812, "相册名称已存在");
			}
		}
		return name;
	}

	/** A JSON array text (of strings, or objects with photoId/photoPath/url) or a comma list. */
	private static List<String> list(String text) {
		List<String> ret = new ArrayList<>();
		try {
			JSONArray a = new JSONArray(text);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				ret.add(o == null ? a.optString(i) : o.optString("photoId", o.optString("photoPath", o.optString("url"))));
			}
		} catch (JSONException e) {
			for (String s : text.split(",")) {
				if (!s.trim().isEmpty()) {
					ret.add(s.trim());
				}
			}
		}
		return ret;
	}

	/** The composition (1) or sight (2) of a recorded file, made if new. */
	private JSONObject work(JSONObject u, int table, String fileId, Req r) throws JSONException {
		for (JSONObject w : works) {
			if (w.optInt("tableType") == table && w.optString("fileId").equals(fileId)) {
				return w;
			}
		}
		JSONObject w = new JSONObject().put("uid", (table == 1 ? "w" : "s") + (++seq)).put("fileId", fileId).put("tableType", table)
				.put("playerId", u.optString("playerId")).put("createTime", System.currentTimeMillis()).put("playedTimes", 0)
				.put("duration", r.l("playedTimes", 0));
		works.add(0, w);
		return w;
	}

	private JSONObject find(JSONObject u, int table, String id) {
		for (JSONObject w : works) {
			if (w.optInt("tableType") == table && (w.optString("uid").equals(id) || w.optString("fileId").equals(id))
					&& w.optString("playerId").equals(u.optString("playerId"))) {
				return w;
			}
		}
		throw new Fail(808, "作品不存在");
	}

	/** Path and cover of a work: the files uploaded under requestId, else the names given. */
	private void uploaded(JSONObject w, String requestId, String video, String cover) throws JSONException {
		for (String n : batches.getOrDefault(requestId, List.of())) {
			if (n.matches(".*\\.(jpg|jpeg|png|gif)")) {
				cover = n;
			} else {
				video = n;
			}
		}
		w.put("path", url(video)).put("frontCover", url(cover));
	}

	private String url(String name) {
		return name.isEmpty() || name.contains("/") ? name : base + "files/" + name;
	}

	private JSONObject shown(JSONObject w) throws JSONException {
		JSONObject u = players.get(w.optString("playerId"));
		return new JSONObject().put("uid", w.get("uid")).put("songName", w.optString("songTitle").isEmpty() ? w.optString("songName") : w.optString("songTitle"))
				.put("mediaType", "video").put("audioPath", w.optString("path")).put("path", w.optString("path")).put("lyricPath", "")
				.put("playedTimes", w.optLong("playedTimes")).put("frontCover", w.optString("frontCover")).put("tableType", w.optInt("tableType"))
				.put("nickName", u == null ? "" : u.optString("nickName")).put("headPath", u == null ? "" : u.optString("headImgPath"));
	}

	private static JSONObject pickOne(JSONObject o, String... keys) throws JSONException {
		JSONObject ret = new JSONObject();
		for (String k : keys) {
			ret.put(k, o.opt(k));
		}
		return ret;
	}

	/**
	 * Upload tokens (TokenModel: status, requestId, token_list[{token, fileName}]), one per extension in
	 * the "#"-joined lists ("mp4#jpg" or "a.mp4#b.jpg"); status 2 when the work of fileId has its file.
	 */
	private JSONObject upTokens(int table, String fileId, String... lists) throws JSONException {
		String requestId = "q" + (++seq);
		boolean exists = false;
		for (JSONObject w : works) {
			exists |= !fileId.isEmpty() && w.optInt("tableType") == table && w.optString("fileId").equals(fileId) && !w.optString("path").isEmpty();
		}
		JSONArray list = new JSONArray();
		List<String> names = new ArrayList<>();
		for (String l : exists ? new String[0] : lists) {
			for (String part : l.split("#")) {
				String ext = part.substring(part.lastIndexOf('.') + 1).trim().toLowerCase();
				if (ext.isEmpty() || ext.equals("null")) {
					continue;
				}
				String name = requestId + "_" + names.size() + "." + ext, token = UUID.randomUUID().toString();
				uploadTokens.put(token, name);
				names.add(name);
				list.put(new JSONObject().put("token", token).put("fileName", name));
			}
		}
		batches.put(requestId, names);
		return new JSONObject().put("status", exists ? 2 : 1).put("requestId", requestId).put("token_list", list);
	}

	/** The WCS upload: multipart token + file; the file is kept under the token's name. */
	private void upload(HttpExchange ex, Req r) throws Exception {
		Map<String, Object[]> parts = Media.multipart(r.body, r.h("Content-Type"));
		Object[] t = parts.get("token"), f = parts.get("file");
		String name;
		synchronized (this) {
			name = t == null ? null : uploadTokens.get(new String((byte[]) t[1], UTF_8).trim());
		}
		JSONObject reply;
		int status = 200;
		if (name == null) {
			status = 401;
			reply = new JSONObject().put("code", 401).put("message", "invalid token");
		} else if (f == null) {
			status = 400;
			reply = new JSONObject().put("code", 400).put("message", "no file");
		} else {
			files.put(name, (byte[]) f[1]);
			reply = new JSONObject().put("key", name).put("url", base + "files/" + name);
		}
		send(ex, status, "application/json;charset=UTF-8", reply.toString().getBytes(UTF_8));
	}

	/** Files, generated art/media/template scripts and small web pages. */
	private void content(HttpExchange ex, Req r) throws Exception {
		String[] seg = r.path.split("/");
		String name = seg[seg.length - 1];
		byte[] data = null;
		String type = Media.type(name);
		synchronized (this) {
			switch (seg[0]) {
			case "files":
				data = files.get(name);
				break;
			case "art":
				data = Media.png(Media.colour(name), 96, 96);
				break;
			case "media":
				String uid = name.replaceAll("(_acc)?\\.\\w+$", "");
				if (cat.find("songs", "uid", uid) != null) {
					data = name.endsWith(".lrc") ? cat.lyric(uid).getBytes(UTF_8) : Media.wav();
					type = name.endsWith(".lrc") ? "text/plain;charset=UTF-8" : "audio/wav";
				}
				break;
			case "tpl":
				JSONObject t = cat.find("templates", "uid", seg[1]);
				if (t != null) {
					data = (name.endsWith(".js") ? "document.title = " + JSONObject.quote(t.optString("albumName")) + ";\n"
							+ "document.addEventListener('DOMContentLoaded', function () { document.body.style.background = '#"
							+ Integer.toHexString(Media.colour(seg[1])) + "'; });\n" : new JSONObject(t.toString()).toString()).getBytes(UTF_8);
				}
				break;
			default:
				data = page(seg, r);
				type = "text/html;charset=UTF-8";
			}
		}
		if (data == null) {
			send(ex, 404, "text/plain", ("not found: " + r.path).getBytes(UTF_8));
		} else {
			send(ex, 200, type, data);
		}
	}

	/** h5/album/<uid>, h5/share?id=<uid>, h5/banner/<id> and the other share links. */
	private byte[] page(String[] seg, Req r) {
		String id = seg.length > 2 ? seg[2] : r.s("id"), title = seg[1], body = "";
		for (JSONObject a : homeAlbums) {
			if (a.optString("uid").equals(id)) {
				title = a.optString("albumName");
				body = "<img src=\"" + a.optString("coverPath") + "\"><audio src=\"" + a.optString("mp3FilePath") + "\"></audio>";
			}
		}
		for (JSONObject w : works) {
			if (w.optString("uid").equals(id)) {
				title = w.optString("songTitle").isEmpty() ? w.optString("songName") : w.optString("songTitle");
				body = "<video poster=\"" + w.optString("frontCover") + "\" src=\"" + w.optString("path") + "\"></video>";
			}
		}
		JSONObject b = cat.find("banners", "id", id);
		if (b != null) {
			title = b.optString("linkTitle");
		}
		if (seg[1].matches("album|share|banner") && body.isEmpty() && b == null) {
			return null;
		}
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
				+ body + "</body></html>").getBytes(UTF_8);
	}

	/** Hands a box command to the box as it came; an unreachable box is 701 (box app not running). */
	private void relay(HttpExchange ex, Req r) throws Exception {
		String q = ex.getRequestURI().getRawQuery();
		HttpURLConnection c = (HttpURLConnection) URI.create(boxUrl + r.path + (q == null ? "" : "?" + q)).toURL().openConnection();
		c.setRequestMethod(r.method);
		c.setConnectTimeout(3000);
		c.setReadTimeout(15000);
		for (Map.Entry<String, List<String>> e : r.headers.entrySet()) {
			if (!e.getKey().matches("(?i)host|content-length|connection|transfer-encoding")) {
				for (String v : e.getValue()) {
					c.addRequestProperty(e.getKey(), v);
				}
			}
		}
		int status;
		byte[] out;
		try {
			if (r.body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(r.body);
			}
			status = c.getResponseCode();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			out = in == null ? new byte[0] : in.readAllBytes();
		} catch (IOException e) {
			status = 200;
			out = fail(701, "盒子程序未启动").toString().getBytes(UTF_8);
		}
		send(ex, status, c.getContentType() == null ? "application/json;charset=UTF-8" : c.getContentType(), out);
	}
}

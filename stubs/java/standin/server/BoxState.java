// Stand-in for the TV box behind the backend: the server's own minimal box state for box commands it cannot relay.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BoxState {

	/** Ordered songs as VodList entries; the first one is being sung. */
	private final List<JSONObject> queue = new ArrayList<>();
	/** Songs sung, newest first, and every song ordered (the box's cache). */
	private final List<JSONObject> sung = new ArrayList<>();
	private final Map<String, JSONObject> cached = new LinkedHashMap<>();
	private int foreground = 1, camera = 0, live = -1, volume = 8, playing = 1, original = 0;

	/** Answers one box command by its last path segment. */
	Object handle(String cmd, ServerStandIn.Req r) throws JSONException {
		int start = r.i("start", 0);
		switch (cmd) {
		case "boxStatus":
			return new JSONArray().put(st(16, 0, foreground)).put(st(13, 0, camera)).put(st(2, 0, live)).put(st(6, 0, volume))
					.put(st(9, 7, playing)).put(st(9, 13, original)).put(st(14, 0, 1));
		case "boxCommand":
			command(r.i("type", 0), r.s("body"));
			break;
		case "songCommand":
			song(new JSONObject(r.s("body").isEmpty() ? "{}" : r.s("body")), r);
			break;
		case "openBoxProgram":
			foreground = 1;
			break;
		case "vodSongCount":
			return new JSONObject().put("count", queue.size());
		case "getVodList":
			return new JSONObject().put("list", new JSONArray(Catalogue.page(queue, start, r.i("count", 100))));
		case "currentVod":
			return queue.isEmpty() ? new JSONObject().put("songName", "") : queue.get(0);
		case "getSingingList": {
			JSONArray list = new JSONArray();
			for (JSONObject s : Catalogue.page(sung, start, r.i("count", 20))) {
				list.put(new JSONObject().put("songVO", s));
			}
			return new JSONObject().put("list", list);
		}
		case "getCachedVodList":
			return new JSONObject().put("list", new JSONArray(Catalogue.page(new ArrayList<>(cached.values()), start, r.i("count", 20))));
		case "toggleLiveStatus":
			live = r.i("status", live);
			// fall through: both answer the live state
		case "getBoxLive":
			return new JSONObject().put("liveInfo", new JSONObject().put("deviceId", r.s("deviceId")).put("status", live)
					.put("syncTime", String.valueOf(System.currentTimeMillis())).put("liveCover", ""));
		case "updateBoxName":
			if (r.s("name").trim().isEmpty()) {
				throw new ServerStandIn.Fail(807, "名称不能为空");
			}
			break;
		case "getVideoList":
		case "getMediaFileList":
			// no recordings or photos without a real box
			return new JSONObject().put("list", new JSONArray());
		case "snapshot":
			return new JSONArray();
		default:
			break;
		}
		return new JSONObject();
	}

	private static JSONObject st(int type, int subType, int value) throws JSONException {
		return new JSONObject().put("type", type).put("subType", subType).put("value", value);
	}

	/** Volume (body {type: -1 down, 1 up, 2 set, size}) or a camera/live switch by its status type. */
	private void command(int type, String body) throws JSONException {
		if (body.startsWith("{")) {
			JSONObject b = new JSONObject(body);
			int dir = b.optInt("type");
			int size = b.optInt("size", b.optInt("volume", b.optInt("value", volume)));
			volume = Math.max(0, Math.min(15, dir == 2 ? size : volume + dir));
		} else if (type == 13) {
			camera = 1 - camera;
		} else if (type == 2) {
			live = -live;
		}
	}

	/** A song command body {"type":N,"item":…} as SongCommandBodyForOperateType numbers it. */
	private void song(JSONObject body, ServerStandIn.Req r) throws JSONException {
		JSONObject item = body.optJSONObject("item");
		String uid = item == null ? "" : item.optString("uid");
		switch (body.optInt("type")) {
		case 1:
			if (item == null || uid.isEmpty()) {
				throw new ServerStandIn.Fail(807, "参数错误");
			}
			queue.add(new JSONObject().put("uid", uid).put("songName", item.optString("songName"))
					.put("singerName", item.optString("singerName")).put("playerId", r.s("playerId"))
					.put("nickName", r.s("nickName")).put("headPath", r.s("headPath")).put("status", 1).put("isDownload", "1")
					.put("source", 1).put("hasLyric", item.optString("lyricPath").isEmpty() ? 0 : 1)
					.put("lyricPath", item.optString("lyricPath")).put("lastUpdateTime", System.currentTimeMillis())
					.put("song", item));
			cached.put(uid, item);
			break;
		case 2:
			if (!queue.isEmpty()) {
				sung.add(0, queue.remove(0).getJSONObject("song"));
			}
			break;
		case 5:
			JSONObject top = remove(uid);
			if (top != null) {
				queue.add(Math.min(1, queue.size()), top);
			}
			break;
		case 6:
			remove(uid);
			break;
		case 7:
			playing = 1 - playing;
			break;
		case 13:
			original = 1 - original;
			break;
		case 99:
			JSONArray all = body.optJSONArray("item");
			for (int i = 0; all != null && i < all.length(); i++) {
				song(all.getJSONObject(i), r);
			}
			break;
		default:
			break; // replay, mute and recorded-video switches change nothing kept here
		}
	}

	private JSONObject remove(String uid) {
		for (int i = 0; i < queue.size(); i++) {
			if (queue.get(i).optString("uid").equals(uid)) {
				return queue.remove(i);
			}
		}
		return null;
	}
}

// Stand-in for the backend's song library and fixed lists (songs, singers, categories, cities), read from standin/server-data.json.
package standin.server;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalogue {

	final JSONObject data;

	Catalogue() {
		try (InputStream in = Catalogue.class.getResourceAsStream("/standin/server-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("standin/server-data.json", e);
		}
	}

	List<JSONObject> list(String key) {
		List<JSONObject> ret = new ArrayList<>();
		JSONArray a = data.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			ret.add(a.optJSONObject(i));
		}
		return ret;
	}

	JSONObject find(String key, String field, String value) {
		for (JSONObject o : list(key)) {
			if (o.optString(field).equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** A song as SongsEntity reads it; file paths are relative to mp3Url/lrcUrl. */
	JSONObject song(JSONObject s) throws JSONException {
		String uid = s.getString("uid");
		JSONObject singer = find("singers", "uid", s.optString("singer"));
		long size = s.optLong("duration") * 16000;
		long time = 1500000000000L + uid.hashCode() * 1000L;
		return new JSONObject().put("uid", uid).put("songId", uid).put("songName", s.getString("songName"))
				.put("singerId", s.optString("singer")).put("singerName", singer == null ? "" : singer.optString("name"))
				.put("fileSize", String.valueOf(size)).put("filePath", "/songs/" + uid + ".mp3")
				.put("lyricPath", "/lrc/" + uid + ".lrc").put("duration", s.optLong("duration"))
				.put("date", time).put("updatedTime", time)
				.put("accompaniment", new JSONObject().put("filePath", "/songs/" + uid + "_acc.mp3").put("fileSize", size))
				.put("original", new JSONObject().put("filePath", "/songs/" + uid + ".mp3").put("fileSize", size));
	}

	JSONArray songs(Predicate<JSONObject> which, int start, int count) throws JSONException {
		List<JSONObject> hit = new ArrayList<>();
		for (JSONObject s : list("songs")) {
			if (which.test(s)) {
				hit.add(s);
			}
		}
		JSONArray ret = new JSONArray();
		for (JSONObject s : page(hit, start, count)) {
			ret.put(song(s));
		}
		return ret;
	}

	JSONArray search(String keyword, int start, int count) throws JSONException {
		String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
		return songs(s -> {
			JSONObject singer = find("singers", "uid", s.optString("singer"));
			return !k.isEmpty() && (s.optString("songName").toLowerCase(Locale.ROOT).contains(k)
					|| singer != null && singer.optString("name").toLowerCase(Locale.ROOT).contains(k));
		}, start, count);
	}

	static boolean in(JSONObject s, String key, String value) {
		JSONArray a = s.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			if (a.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	static <T> List<T> page(List<T> all, int start, int count) {
		int from = Math.max(0, Math.min(start, all.size()));
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(0, count))));
	}

	/** The entries whose field has the given text. */
	static List<JSONObject> of(Iterable<JSONObject> list, String field, String value) {
		List<JSONObject> ret = new ArrayList<>();
		for (JSONObject o : list) {
			if (o.optString(field).equals(value)) {
				ret.add(o);
			}
		}
		return ret;
	}

	/** Only the fields named, e.g. uid and name of a category. */
	static JSONArray pick(List<JSONObject> list, String... fields) throws JSONException {
		JSONArray ret = new JSONArray();
		for (JSONObject o : list) {
			JSONObject c = new JSONObject();
			for (String f : fields) {
				c.put(f, o.opt(f));
			}
			ret.put(c);
		}
		return ret;
	}

	/** Singers of one category grouped by the initials asked for ("A,B,…"); only initials with singers. */
	JSONObject singers(String categoryId, String alphabet, String base) throws JSONException {
		JSONObject ret = new JSONObject();
		List<String> found = new ArrayList<>();
		for (String letter : (alphabet == null ? "" : alphabet).split(",")) {
			JSONArray group = new JSONArray();
			for (JSONObject g : list("singers")) {
				if (g.optString("category").equals(categoryId) && g.optString("alphabet").equals(letter)) {
					group.put(new JSONObject().put("uid", g.optString("uid")).put("name", g.optString("name"))
							.put("alphabet", letter).put("avatar", base + "art/singer_" + g.optString("uid") + ".png"));
				}
			}
			if (group.length() > 0 && !found.contains(letter)) {
				found.add(letter);
				ret.put(letter, group);
			}
		}
		return ret.put("alphabet", String.join(",", found));
	}

	/** Provinces (type 1), one province's cities (type 2), or all provinces with cities (other). */
	JSONObject cities(int type, String parentCode) throws JSONException {
		JSONArray ret = new JSONArray();
		for (JSONObject p : list("cities")) {
			if (type == 2 && !p.optString("code").equals(parentCode)) {
				continue;
			}
			JSONObject o = new JSONObject().put("name", p.optString("name")).put("code", p.optString("code")).put("countryCode", "CN");
			if (type != 1) {
				JSONArray cs = new JSONArray();
				JSONArray a = p.optJSONArray("citys");
				for (int i = 0; i < a.length(); i++) {
					JSONObject c = a.getJSONObject(i);
					cs.put(new JSONObject().put("code", c.optString("code")).put("name", c.optString("name")).put("parentCode", p.optString("code")));
				}
				o.put("citys", cs);
			}
			ret.put(o);
		}
		return new JSONObject().put("province", ret);
	}

	/** {province name, city name} of a city code, or null. */
	String[] city(String code) {
		for (JSONObject p : list("cities")) {
			JSONArray a = p.optJSONArray("citys");
			for (int i = 0; a != null && i < a.length(); i++) {
				if (a.optJSONObject(i).optString("code").equals(code)) {
					return new String[] { p.optString("name"), a.optJSONObject(i).optString("name") };
				}
			}
		}
		return null;
	}

	/** Lyric text of a song, made from its own data. */
	String lyric(String uid) {
		JSONObject s = find("songs", "uid", uid);
		if (s == null) {
			return null;
		}
		JSONObject singer = find("singers", "uid", s.optString("singer"));
		String name = s.optString("songName"), by = singer == null ? "" : singer.optString("name");
		StringBuilder sb = new StringBuilder("[ti:" + name + "]\n[ar:" + by + "]\n");
		long d = s.optLong("duration");
		for (int i = 0; i * 10 < d; i++) {
			sb.append(String.format(Locale.ROOT, "[%02d:%02d.00]%s\n", i * 10 / 60, i * 10 % 60, i % 2 == 0 ? name : by));
		}
		return sb.toString();
	}
}

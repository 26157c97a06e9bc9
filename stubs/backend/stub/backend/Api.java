// Stand-in for the service's backend, which can't be reached from here: the answers of its resolve,
// client, media and content services, its images, streams and update files, computed from the data
// file and from what the app sent before (sessions, favourites, ratings, watched positions).
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Every call is answered under one lock: serve hands non-POST requests to get, which returns
 * generated PNGs, WAV tones, update XML and zip files, while a POST path's prefix is mapped to a
 * service name that call dispatches on. A session id made by login points at the per-user state
 * (favourites, ratings, watched positions, settings) that later guide and on-demand answers read
 * back. A schedule airing's id is computed from its day, channel and slot, so prog can rebuild it
 * from the id alone without storing it. A Refused answer carries its own status code, and any
 * other runtime error gives 400.
 */
final class Api {

	// ---- the data file ----
	static final class Data {
		String endPoint, imageTemplate;
		int archiveDays = 14;
		Map<String, Integer> mediaFormats = Map.of();
		JsonArray mediaZones = new JsonArray(), settings = new JsonArray();
		Update update = new Update();
		List<User> users = List.of();
		List<Genre> tvGenres = List.of(), arcGenres = List.of(), vodGenres = List.of();
		List<Channel> tvChannels = List.of(), arcChannels = List.of(), radioChannels = List.of();
		List<Series> arcSeries = List.of();
		List<Film> films = List.of();
	}

	static final class Update {
		String appVersion, appDate, firmwareVersion, firmwareDate;
		/** When set, offered in place of the stand-in's own APK address and of the firmware's real MD5. */
		String appUrl, firmwareMd5;
		boolean firmwarePopup, firmwareCritical;
		List<String> appChanges = List.of(), firmwareChanges = List.of(), systemIds = List.of();
	}

	static final class User {
		String login, password, pin, language, timeZoneName;
		int qualityPreset;
		Map<String, Integer> services = Map.of();
	}

	static final class Genre {
		long id, parentID;
		String name;
	}

	static final class Channel {
		int id, accessNum, advisory;
		String name;
		int[] genres = {};
		List<Slot> schedule = List.of();
		/** Records what is on air, so a program playing now is archived (can be watched from its start). */
		boolean startOver;
	}

	static final class Slot {
		String at, name, about = "";
		int min, advisory = -1;
		double rating;
		int[] genres = {};
	}

	static final class Series {
		int id, channel, advisory;
		String name, about = "";
		double rating;
		int[] genres = {};
		List<Episode> episodes = List.of();
	}

	static final class Episode {
		int id, daysAgo, min;
		String name, at, about;
	}

	static final class Film {
		int id, length, advisory, addedDaysAgo, views;
		String name, date, director, about = "";
		double rating;
		int[] genres = {};
		List<String> cast = List.of();
		List<Film> episodes;
	}

	// ---- what the app changed while this runs ----
	static final class UserState {
		final User user;
		final Set<String> favs = new LinkedHashSet<>();
		final Map<String, Integer> rates = new HashMap<>(), pos = new HashMap<>();
		String language, timeZoneName, shiftZone = "User";
		int quality;

		UserState(User user) {
			this.user = user;
			language = user.language;
			timeZoneName = user.timeZoneName;
			quality = user.qualityPreset;
		}
	}

	/** One airing: a slot of a channel's daily schedule on one day, an episode or a series (container). */
	static final class Prog {
		int id, chId, min, advisory, episodeNum;
		long start;
		String name, about;
		double rating;
		int[] genres;
		Series series;
	}

	/** An answer item with the keys it is sorted by. */
	static final class Item extends LinkedHashMap<String, Object> {
		long t;
		double rating;
		int views;
		String name;
	}

	static final class Refused extends RuntimeException {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply json(int code, Object o) {
			return new Reply(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
		}
	}

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final long MIN = 60_000L, DAY = 86_400_000L;
	static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");
	static final Pattern STREAM = Pattern.compile("/stream/(\\d+)/(-?\\d+)\\.wav");
	static final Map<String, String> SERVICES = Map.of(
			"/JsonResolveService.svc/json/", "resolve", "/Handlers/ClientService.ashx/json/", "login",
			"/JsonClientService.svc/json/", "client", "/JsonMediaService.svc/json/", "media",
			"/JsonContentService.svc/json/", "content", "/api/content/", "api");

	final Data d;
	final Map<String, UserState> users = new HashMap<>();
	final Map<String, UserState> sessions = new HashMap<>();
	final Map<String, Integer> views = new HashMap<>();
	final Map<Integer, Film> films = new HashMap<>();
	final Map<Integer, Film> parents = new HashMap<>();
	final Set<String> systemIds = new LinkedHashSet<>();
	final byte[] apk, firmware;
	final String firmwareMd5;

	static Api load() {
		String file = System.getProperty("stub.data", "stubs/backend/data.json");
		try {
			return new Api(GSON.fromJson(Files.readString(Paths.get(file)), Data.class));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	Api(Data data) {
		d = data;
		for (User u : d.users) {
			users.put(u.login, new UserState(u));
		}
		for (Film f : d.films) {
			films.put(f.id, f);
			for (Film ep : f.episodes == null ? List.<Film>of() : f.episodes) {
				films.put(ep.id, ep);
				parents.put(ep.id, f);
			}
		}
		systemIds.addAll(d.update.systemIds);
		apk = zip("AndroidManifest.xml", "stand-in application package, version " + d.update.appVersion + "\n");
		firmware = zip("version.txt", "stand-in firmware, version " + d.update.firmwareVersion + "\n");
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(firmware)) {
				hex.append(String.format("%02x", b));
			}
			firmwareMd5 = hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized Reply serve(String method, String path, Map<String, String> q, String body, boolean https, String agent) {
		try {
			if (!"POST".equals(method)) {
				return get(path, q, agent);
			}
			int slash = path.lastIndexOf('/') + 1;
			String service = SERVICES.get(path.substring(0, slash));
			if (service == null) {
				throw new Refused(404, "no such call: " + path);
			}
			JsonObject r = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
			return Reply.json(200, call(service + "/" + path.substring(slash), r, https));
		} catch (Refused e) {
			return Reply.json(e.code, Map.of("error", e.getMessage()));
		} catch (RuntimeException e) {
			return Reply.json(400, Map.of("error", String.valueOf(e)));
		}
	}

	private Object call(String name, JsonObject r, boolean https) {
		switch (name) {
			case "resolve/Init":
				for (JsonElement kv : arr(r, "deviceInfo")) {
					if ("android.sys_version".equals(s(kv.getAsJsonObject(), "key"))) {
						systemIds.add(s(kv.getAsJsonObject(), "value"));
					}
				}
				return List.of(map("key", "end_point", "value", d.endPoint));
			case "login/Login":
				return login(r, https);
			case "client/ClientLogout": {
				String sid = s(obj(obj(r, "cc"), "clientCredentials"), "sessionID");
				if (sid == null || sessions.remove(sid) == null) {
					throw new Refused(401, "unknown session");
				}
				return true;
			}
			case "client/GetSettings":
				return settings(user(r));
			case "client/SetSettings":
				return setSettings(user(r), obj(r, "cs"));
			case "media/GetCurrentUtcTime":
				optionalUser(r);
				return date(System.currentTimeMillis());
			case "media/GetMediaZoneInfo":
				optionalUser(r);
				return d.mediaZones;
			case "media/MediaImageUrlTemplate":
				optionalUser(r);
				return d.imageTemplate;
			case "media/GetClientStreamUri":
				return stream(user(r), obj(r, "mediaRequest"));
			case "content/GetClientChannels":
				user(r);
				return channels(obj(r, "request"));
			case "content/GetClientContentGenres":
				user(r);
				return genres(i(r, "type", 0));
			case "content/GetClientProgramGuide":
				return guide(user(r), obj(r, "request"), i(r, "type", 4));
			case "content/GetClientOnDemandContent":
				return onDemand(user(r), obj(r, "request"));
			case "content/GetClientRelatedProgramGuide":
				return related(user(r), obj(r, "request"), 8);
			case "content/GetClientRelatedOnDemandContent":
				return related(user(r), obj(r, "request"), 9);
			case "content/GetContributions":
				user(r);
				return contributions(obj(r, "item"));
			case "content/AddFavorites":
			case "content/DeleteFavorites": {
				UserState u = user(r);
				int changed = 0;
				for (JsonElement e : arr(r, "items")) {
					String key = key(e.getAsJsonObject());
					changed += (name.equals("content/AddFavorites") ? u.favs.add(key) : u.favs.remove(key)) ? 1 : 0;
				}
				return changed;
			}
			case "content/GetFavPrograms":
				return favPrograms(user(r), i(r, "type", 1), obj(r, "paging"));
			case "content/GetFavOnDemandContentFilter":
				return favFilms(user(r), obj(r, "vodRequest"));
			case "content/RequestItemProperties":
				return properties(user(r), r);
			case "content/RateItem": {
				UserState u = user(r);
				int rate = i(r, "rate", 0);
				u.rates.put(key(obj(r, "item")), rate);
				return (double) rate;
			}
			case "content/SetItemsWatchedPosition": {
				UserState u = user(r);
				int n = 0;
				for (JsonElement e : arr(r, "positions")) {
					u.pos.put(key(obj(e.getAsJsonObject(), "item")), i(e.getAsJsonObject(), "pos", 0));
					n++;
				}
				return n;
			}
			case "api/markaswatched":
				user(r).pos.put(key(obj(r, "request")), -4);
				return "ok";
			default:
				throw new Refused(404, "no such call: " + name);
		}
	}

	// ---- client service ----
	private Object login(JsonObject r, boolean https) {
		if (!https) {
			throw new Refused(403, "login only over https");
		}
		JsonObject cc = obj(r, "cc"), cred = obj(cc, "clientCredentials");
		UserState u = users.get(s(cred, "UserLogin"));
		if (u == null || !u.user.password.equals(s(cred, "UserPassword"))) {
			throw new Refused(401, "wrong login or password");
		}
		String sid = java.util.UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u);
		return map("clientCredentials", map("sessionID", sid, "clientIP", "127.0.0.1",
				"StbMacAddress", s(cred, "StbMacAddress"), "UserLogin", u.user.login,
				"UserSystemID", s(cred, "UserSystemID"), "UserSystemPassword", u.user.pin),
				"appSettings", cc.get("appSettings"));
	}

	private Object settings(UserState u) {
		List<Object> services = new ArrayList<>();
		u.user.services.forEach((ct, status) -> services.add(
				map("serviceContentType", Integer.parseInt(ct), "serviceStatus", status)));
		return map("language", u.language, "timeZoneName", u.timeZoneName, "adultEnabled", true,
				"clientServices", services, "settings", d.settings,
				"streamPreference", map("qualityPreset", u.quality, "shiftTimeZoneName", u.shiftZone));
	}

	private Object setSettings(UserState u, JsonObject cs) {
		u.language = s(cs, "language") != null ? s(cs, "language") : u.language;
		u.timeZoneName = s(cs, "timeZoneName") != null ? s(cs, "timeZoneName") : u.timeZoneName;
		if (cs.has("streamPreference")) {
			JsonObject sp = obj(cs, "streamPreference");
			u.quality = i(sp, "qualityPreset", u.quality);
			u.shiftZone = s(sp, "shiftTimeZoneName") != null ? s(sp, "shiftTimeZoneName") : u.shiftZone;
		}
		return true;
	}

	private UserState user(JsonObject r) {
		UserState u = sessions.get(s(r, "sessionID"));
		if (u == null) {
			throw new Refused(401, "unknown session");
		}
		return u;
	}

	private void optionalUser(JsonObject r) {
		if (s(r, "sessionID") != null) {
			user(r);
		}
	}

	// ---- media service ----
	private Object stream(UserState u, JsonObject mr) {
		JsonObject item = obj(mr, "item");
		int ct = i(item, "contentType", 0), id = i(item, "id", 0), offset = i(mr, "startOffset", 0);
		long now = System.currentTimeMillis();
		Prog p = ct == 1 || ct == 8 ? prog(id) : null;
		boolean known = ct == 4 ? find(d.tvChannels, id) != null
				: ct == 7 ? find(d.radioChannels, id) != null
				: ct == 1 ? p != null && find(d.tvChannels, p.chId) != null && p.start <= now
				: ct == 8 ? p != null && (p.series != null || find(d.arcChannels, p.chId) != null)
						&& p.start + p.min * MIN <= now
				: ct == 9 && films.containsKey(id) && films.get(id).episodes == null;
		if (!known) {
			throw new Refused(404, "no stream for item " + id + " of type " + ct);
		}
		Integer status = u.user.services.get(String.valueOf(ct));
		if (status == null || status > 2) {
			throw new Refused(403, "service " + ct + " not subscribed");
		}
		views.merge(key(ct, id), 1, Integer::sum);
		return map("URL", d.endPoint + "/stream/" + ct + "/" + id + ".wav" + (offset > 0 ? "?offset=" + offset : ""),
				"MediaFormatID", d.mediaFormats.getOrDefault(String.valueOf(ct), 4), "DAR", "16:9");
	}

	// ---- content service ----
	private Object channels(JsonObject req) {
		int type = i(req, "type", 4);
		List<Channel> list = type == 4 || type == 1 ? d.tvChannels : type == 8 ? d.arcChannels
				: type == 7 ? d.radioChannels : List.of();
		Set<Long> genres = genreFilter(obj(req, "filter"), type == 8 ? d.arcGenres : d.tvGenres);
		List<Map<String, Object>> items = new ArrayList<>();
		list.stream().sorted(Comparator.comparingInt(c -> c.accessNum)).forEach(c -> {
			if (genres == null || any(c.genres, genres)) {
				items.add(map("id", c.id, "contentType", type, "name", c.name, "accessNum", c.accessNum,
						"orderNum", c.accessNum, "advisory", c.advisory, "contentGenres", c.genres,
						"imageCount", 1, "visible", true, "arX", 16, "arY", 9));
			}
		});
		return page(items, obj(req, "paging"), "type", type);
	}

	private Object genres(int genreType) {
		List<Genre> list = genreType == 1 ? d.tvGenres : genreType == 2 ? d.vodGenres : genreType == 4 ? d.arcGenres : List.of();
		List<Object> out = new ArrayList<>();
		for (Genre g : list) {
			List<Long> children = new ArrayList<>();
			for (Genre c : list) {
				if (c.parentID == g.id && c.id != g.id) {
					children.add(c.id);
				}
			}
			out.add(map("id", g.id, "name", g.name, "parentID", g.parentID, "childrenIDs", children, "genreType", genreType));
		}
		return map("genres", out);
	}

	/** Programs of TV (type 4, DVR 1) or catch-up (8) channels: by channel and window, genre, list type or keyword. */
	private Object guide(UserState u, JsonObject req, int outerType) {
		JsonObject f = obj(req, "filter");
		int ct = i(req, "type", outerType), rt = i(req, "requestType", -1), chId = i(req, "channelID", 0);
		boolean arc = ct == 8;
		long now = System.currentTimeMillis(), today = Math.floorDiv(now, DAY) * DAY;
		Long from = date(f, "date"), till = date(f, "dateTill");
		if (rt >= 0 && rt <= 7) {
			from = today - rt * DAY;
			till = from + DAY;
		} else if (rt == 100 || rt == 106 || rt == 105 || rt == 103) {
			from = now - (rt == 105 ? 30 : rt == 103 ? 365 : 7) * DAY;
			till = now;
		}
		from = from != null ? from : arc ? now - d.archiveDays * DAY : today - 14 * DAY;
		till = till != null ? till : arc ? now : today + 8 * DAY;
		from = Math.max(from, till - 400 * DAY);
		Set<Integer> only = req.has("channelFilter") ? new HashSet<>() : null;
		for (JsonElement e : arr(req, "channelFilter")) {
			only.add(e.getAsInt());
		}
		List<Prog> progs = new ArrayList<>();
		for (Channel c : arc ? d.arcChannels : d.tvChannels) {
			if ((chId <= 0 || c.id == chId) && (only == null || only.contains(c.id))) {
				progs.addAll(progs(c, from, till));
			}
		}
		if (arc && chId <= 0) {
			for (Series s : d.arcSeries) {
				Prog p = prog(s.id);
				if (p != null && p.start >= from && p.start < till) {
					progs.add(p);
				}
			}
		}
		String kw = s(f, "keyWord");
		Set<Long> genres = genreFilter(f, arc ? d.arcGenres : d.tvGenres);
		List<Item> items = new ArrayList<>();
		for (Prog p : progs) {
			if ((!arc || p.start + p.min * MIN <= now) && matches(p.name, kw) && (genres == null || any(p.genres, genres))) {
				items.add(progItem(u, p, ct));
			}
		}
		// a channel's programmes in air order; other catch-up lists newest first
		items.sort(arc && chId <= 0 ? Comparator.comparingLong((Item it) -> it.t).reversed() : Comparator.comparingLong(it -> it.t));
		return page(order(items, rt, s(f, "orderBy")), obj(req, "paging"), "type", ct);
	}

	private Object onDemand(UserState u, JsonObject req) {
		JsonObject f = obj(req, "filter");
		int rt = i(req, "requestType", -1);
		String kw = s(f, "keyWord");
		Set<Long> genres = genreFilter(f, d.vodGenres);
		List<Item> items = new ArrayList<>();
		for (Film m : d.films) {
			int added = m.addedDaysAgo;
			boolean inList = rt >= 0 && rt <= 7 ? added == rt : rt == 100 ? added <= 7 : rt != 101 || added <= 30;
			if (inList && matches(m.name, kw) && (genres == null || any(m.genres, genres))) {
				items.add(filmItem(u, m));
			}
		}
		return page(order(items, rt, s(f, "orderBy")), obj(req, "paging"), "type", 9, "requestType", rt);
	}

	/** Episodes of a catch-up series (8) or of a VOD series (9). */
	private Object related(UserState u, JsonObject req, int ct) {
		int id = i(req, "id", 0);
		List<Item> items = new ArrayList<>();
		if (ct == 8) {
			for (Series s : d.arcSeries) {
				for (int k = 0; s.id == id && k < s.episodes.size(); k++) {
					items.add(progItem(u, prog(s.episodes.get(k).id), 8));
				}
			}
		} else if (films.containsKey(id) && films.get(id).episodes != null) {
			for (Film ep : films.get(id).episodes) {
				items.add(filmItem(u, ep));
			}
		}
		items.sort(Comparator.comparingLong(it -> it.t));
		return page(order(items, -1, s(obj(req, "filter"), "orderBy")), obj(req, "paging"), "type", ct);
	}

	private Object contributions(JsonObject item) {
		Film m = i(item, "contentType", 0) == 9 ? films.get(i(item, "id", 0)) : null;
		m = m != null && parents.containsKey(m.id) ? parents.get(m.id) : m;
		List<Object> out = new ArrayList<>();
		if (m != null) {
			List<String> names = new ArrayList<>();
			if (m.director != null) {
				names.add(m.director);
			}
			names.addAll(m.cast);
			for (int k = 0; k < names.size(); k++) {
				String[] n = names.get(k).split(" ", 2);
				boolean director = k == 0 && m.director != null;
				out.add(map("contributor", map("id", m.id * 100 + k, "firstName", n[0], "lastName", n.length > 1 ? n[1] : ""),
						"role", map("id", director ? 2 : 1, "name", director ? "Director" : "Actor")));
			}
		}
		return out;
	}

	private Object favPrograms(UserState u, int type, JsonObject paging) {
		int ct = type == 4 ? 1 : type;
		List<Item> items = new ArrayList<>();
		for (String fav : u.favs) {
			Prog p = fav.startsWith(ct + ":") && (ct == 1 || ct == 8) ? prog(Integer.parseInt(fav.substring(fav.indexOf(':') + 1))) : null;
			if (p != null) {
				items.add(progItem(u, p, ct));
			}
		}
		return page(items, paging, "type", type);
	}

	private Object favFilms(UserState u, JsonObject req) {
		List<Item> items = new ArrayList<>();
		for (String fav : u.favs) {
			Film m = fav.startsWith("9:") ? films.get(Integer.parseInt(fav.substring(2))) : null;
			if (m != null) {
				items.add(filmItem(u, m));
			}
		}
		return page(items, obj(req, "paging"), "type", 9, "requestType", -1);
	}

	private Object properties(UserState u, JsonObject r) {
		int ct = i(r, "ct", 1);
		long now = System.currentTimeMillis();
		List<Object> out = new ArrayList<>();
		for (JsonElement e : arr(r, "items")) {
			int id = e.getAsInt();
			Prog p = prog(id);
			List<Object> props = new ArrayList<>();
			for (JsonElement name : arr(r, "props")) {
				boolean on = "favorite".equals(name.getAsString()) ? u.favs.contains(key(ct, id))
						: "archived".equals(name.getAsString()) && p != null && archived(p, now);
				props.add(map("key", name.getAsString(), "value", on ? 1 : 0));
			}
			out.add(map("id", id, "properties", props));
		}
		return out;
	}

	// ---- programs and items ----
	/** Program ids: day since 1970 * 10000 + channel id * 100 + slot; episodes and series keep their data ids. */
	private List<Prog> progs(Channel c, long from, long till) {
		List<Prog> out = new ArrayList<>();
		for (long day = Math.floorDiv(from, DAY) - 1; day <= Math.floorDiv(till - 1, DAY); day++) {
			for (int s = 0; s < c.schedule.size(); s++) {
				Prog p = slot(c, day, s);
				if (p.start < till && p.start + p.min * MIN > from) {
					out.add(p);
				}
			}
		}
		return out;
	}

	private Prog slot(Channel c, long day, int s) {
		Slot sl = c.schedule.get(s);
		Prog p = new Prog();
		p.id = (int) (day * 10000 + c.id * 100 + s);
		p.chId = c.id;
		p.start = day * DAY + LocalTime.parse(sl.at).toSecondOfDay() * 1000L;
		p.min = sl.min;
		p.name = sl.name;
		p.about = sl.about;
		p.advisory = sl.advisory >= 0 ? sl.advisory : c.advisory;
		p.rating = sl.rating;
		p.genres = sl.genres;
		return p;
	}

	private Prog prog(int id) {
		Channel c = find(d.tvChannels, id % 10000 / 100);
		c = c != null ? c : find(d.arcChannels, id % 10000 / 100);
		if (id >= 1_000_000 && c != null && id % 100 < c.schedule.size()) {
			return slot(c, id / 10000, id % 100);
		}
		long today = Math.floorDiv(System.currentTimeMillis(), DAY) * DAY;
		for (Series s : d.arcSeries) {
			Prog p = null;
			for (int k = 0; k < s.episodes.size(); k++) {
				Episode e = s.episodes.get(k);
				long start = today - e.daysAgo * DAY + LocalTime.parse(e.at).toSecondOfDay() * 1000L;
				if (e.id == id || (s.id == id && (p == null || start > p.start))) {
					p = new Prog();
					p.id = id;
					p.start = start;
					p.min = e.min;
					p.name = s.id == id ? s.name : e.name;
					p.about = s.id == id || e.about == null ? s.about : e.about;
					p.episodeNum = s.id == id ? 0 : k + 1;
				}
			}
			if (p != null) {
				p.chId = s.channel;
				p.advisory = s.advisory;
				p.rating = s.rating;
				p.genres = s.genres;
				p.series = s;
				return p;
			}
		}
		return null;
	}

	/** Guide item; length in minutes for TV (4) and DVR (1), in seconds for catch-up (8). */
	private Item progItem(UserState u, Prog p, int ct) {
		long now = System.currentTimeMillis(), end = p.start + p.min * MIN;
		boolean container = p.series != null && p.id == p.series.id;
		Item it = item(u, key(ct, p.id), p.name, p.start, p.rating);
		it.put("id", p.id);
		it.put("contentType", ct);
		it.put("name", p.name);
		it.put("description", p.about);
		it.put("length", ct == 8 ? p.min * 60 : p.min);
		it.put("advisory", p.advisory);
		it.put("contentGenres", p.genres);
		it.put("item_date", date(p.start));
		it.put("imageCount", 1);
		it.put("isContainer", container);
		it.put("episodesCount", container ? p.series.episodes.size() : 0);
		it.put("episodeNum", p.episodeNum);
		it.put("recentAirTime", map("id", p.id, "startTime", date(p.start), "channelID", p.chId,
				"archived", archived(p, now), "playingNow", p.start <= now && now < end));
		return it;
	}

	/** VOD item; length in seconds. Episodes take their series' date plus their number in days. */
	private Item filmItem(UserState u, Film m) {
		Film parent = parents.get(m.id);
		Film base = parent != null ? parent : m;
		int num = parent != null ? parent.episodes.indexOf(m) + 1 : 0;
		long date = LocalDate.parse(base.date).toEpochDay() * DAY + num * DAY;
		Item it = item(u, key(9, m.id), m.name, date, m.rating > 0 ? m.rating : base.rating);
		it.views += base.views;
		it.put("id", m.id);
		it.put("contentType", 9);
		it.put("name", m.name);
		it.put("description", m.about.isEmpty() ? base.about : m.about);
		it.put("item_date", date(date));
		it.put("advisory", Math.max(m.advisory, base.advisory));
		it.put("contentGenres", base.genres);
		it.put("length", m.length);
		it.put("imageCount", 1);
		it.put("isContainer", m.episodes != null);
		it.put("episodesCount", m.episodes != null ? m.episodes.size() : 0);
		it.put("episodeNum", num);
		return it;
	}

	private Item item(UserState u, String key, String name, long t, double rating) {
		Item it = new Item();
		it.name = name;
		it.t = t;
		it.rating = u.rates.containsKey(key) ? u.rates.get(key) : rating;
		it.views = views.getOrDefault(key, 0);
		Integer pos = u.pos.get(key);
		it.put("rating", it.rating);
		it.put("bookmarked", u.favs.contains(key));
		it.put("startOffset", pos != null ? pos : 0);
		it.put("Watched", pos != null && pos == -4);
		return it;
	}

	/** Top lists (most watched, best rated, newest) keep their first 100; then orderBy ("field ASC|DESC"). */
	private static List<Item> order(List<Item> items, int rt, String orderBy) {
		Comparator<Item> top = rt == 103 || rt == 105 || rt == 106 ? Comparator.comparingInt((Item it) -> it.views)
				: rt == 104 ? Comparator.comparingDouble((Item it) -> it.rating)
				: rt == 101 || rt == 107 ? Comparator.comparingLong((Item it) -> it.t) : null;
		if (top != null) {
			items.sort(top.reversed());
			items = new ArrayList<>(items.subList(0, Math.min(100, items.size())));
		}
		if (orderBy != null && !orderBy.isBlank()) {
			String[] w = orderBy.trim().toLowerCase().split("\\s+");
			Comparator<Item> c = w[0].equals("name") ? Comparator.comparing((Item it) -> it.name.toLowerCase())
					: w[0].equals("rating") ? Comparator.comparingDouble((Item it) -> it.rating)
					: Comparator.comparingLong((Item it) -> it.t);
			items.sort(w.length > 1 && w[1].equals("desc") ? c.reversed() : c);
		}
		return items;
	}

	/** One page (pageNumber from 1) and its paging; without itemsOnPage, everything on one page. */
	private static Map<String, Object> page(List<?> all, JsonObject paging, Object... fields) {
		int total = all.size(), per = i(paging, "itemsOnPage", 0), num = Math.max(1, i(paging, "pageNumber", 1));
		if (per <= 0) {
			per = Math.max(1, total);
			num = 1;
		}
		Map<String, Object> out = map(fields);
		out.put("paging", map("itemsOnPage", per, "pageNumber", num, "totalItems", total, "totalPages", (total + per - 1) / per));
		out.put("items", all.subList((int) Math.min(total, (num - 1L) * per), (int) Math.min(total, (long) num * per)));
		return out;
	}

	private static Set<Long> genreFilter(JsonObject filter, List<Genre> tree) {
		long id = obj(filter, "contentGenre").has("id") ? obj(filter, "contentGenre").get("id").getAsLong() : 0;
		if (id == 0) {
			return null;
		}
		Set<Long> out = new HashSet<>(List.of(id));
		for (boolean grew = true; grew; ) {
			grew = false;
			for (Genre g : tree) {
				grew |= out.contains(g.parentID) && out.add(g.id);
			}
		}
		return out;
	}

	private static boolean any(int[] ids, Set<Long> set) {
		for (int id : ids) {
			if (set.contains((long) id)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(String name, String keyWord) {
		return keyWord == null || name.toLowerCase().contains(keyWord.trim().toLowerCase());
	}

	private boolean archived(Prog p, long now) {
		Channel c = find(d.tvChannels, p.chId);
		return p.start + p.min * MIN <= now || c != null && c.startOver && p.start <= now;
	}

	private static Channel find(List<Channel> list, int id) {
		for (Channel c : list) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	/** Favourites, ratings and positions of TV programmes are kept under DVR (1), as the app sends both. */
	private static String key(int ct, int id) {
		return (ct == 4 ? 1 : ct) + ":" + id;
	}

	private static String key(JsonObject protoItem) {
		return key(i(protoItem, "contentType", 0), i(protoItem, "id", 0));
	}

	// ---- plain GETs: probe, images, streams, updates ----
	private Reply get(String path, Map<String, String> q, String agent) {
		Matcher stream = STREAM.matcher(path);
		if (path.equals("/")) {
			return new Reply(200, "text/plain; charset=utf-8", StubBackend.API_RESP.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/image")) {
			int width = Math.max(8, Math.min(640, Integer.parseInt(q.getOrDefault("width", "160"))));
			return new Reply(200, "image/png", png(Integer.parseInt(q.get("id")), Integer.parseInt(q.get("type")), width));
		} else if (stream.matches()) {
			return new Reply(200, "audio/wav", wav(Integer.parseInt(stream.group(2))));
		} else if (path.equals("/update/app.xml")) {
			return new Reply(200, "text/xml; charset=utf-8", appXml(agent).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/update/system.xml") && d.update.firmwareVersion != null) {
			Update up = d.update;
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<firmware>\n <version>" + esc(up.firmwareVersion)
					+ "</version>\n <url>" + esc(d.endPoint) + "/update/firmware.zip</url>\n <releaseDate>" + esc(up.firmwareDate)
					+ "</releaseDate>\n <md5>" + (up.firmwareMd5 != null ? up.firmwareMd5 : firmwareMd5) + "</md5>\n <criticalUpdate>" + up.firmwareCritical
					+ "</criticalUpdate>\n <popup>" + up.firmwarePopup + "</popup>\n " + changes(up.firmwareChanges) + "\n</firmware>\n";
			return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/update/app.apk")) {
			return new Reply(200, "application/vnd.android.package-archive", apk);
		} else if (path.equals("/update/firmware.zip") && d.update.firmwareVersion != null) {
			return new Reply(200, "application/zip", firmware);
		}
		return Reply.json(404, Map.of("error", "not found: " + path));
	}

	/** One system element per system version known: from the data, from Init's deviceInfo and from the User-Agent. */
	private String appXml(String agent) {
		Set<String> systems = new LinkedHashSet<>(systemIds);
		if (agent != null && agent.contains(";")) {
			systems.add(agent.substring(agent.lastIndexOf(';') + 1).trim());
		}
		Update up = d.update;
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n");
		for (String s : systems) {
			x.append(" <system version=\"").append(esc(s)).append("\">\n  <application version=\"").append(esc(up.appVersion))
					.append("\" url=\"").append(esc(up.appUrl != null ? up.appUrl : d.endPoint + "/update/app.apk")).append("\" releaseDate=\"").append(esc(up.appDate))
					.append("\">\n   ").append(changes(up.appChanges)).append("\n  </application>\n </system>\n");
		}
		return x.append("</update>\n").toString();
	}

	private static String changes(List<String> lines) {
		StringBuilder x = new StringBuilder("<changes>");
		for (String line : lines) {
			x.append("<change lang=\"en\">").append(esc(line)).append("</change>");
		}
		return x.append("</changes>").toString();
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A solid PNG, 4:3, its colour taken from the id and the image type. */
	private static byte[] png(int id, int type, int width) {
		int height = Math.max(1, width * 3 / 4);
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(Math.floorMod(id * 47 + type * 13, 360) / 360f, 0.55f, 0.75f);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** Two seconds of a tone (8 kHz, 8 bit, mono), its pitch taken from the id. */
	private static byte[] wav(int id) {
		int rate = 8000, n = rate * 2;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
				.putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		double hz = 220 + Math.floorMod(id, 40) * 10;
		for (int k = 0; k < n; k++) {
			b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hz * k / rate)));
		}
		return b.array();
	}

	private static byte[] zip(String entry, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			z.putNextEntry(new ZipEntry(entry));
			z.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	// ---- JSON helpers ----
	/** A map of key, value pairs; null values are left out. */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k + 1 < kv.length; k += 2) {
			if (kv[k + 1] != null) {
				m.put((String) kv[k], kv[k + 1]);
			}
		}
		return m;
	}

	static JsonObject obj(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	static JsonArray arr(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	static String s(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static int i(JsonObject o, String key, int def) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? def : e.getAsInt();
	}

	/** "/Date(ms)/" as UTC ms; an offset suffix is left aside. */
	static Long date(JsonObject o, String key) {
		String v = s(o, key);
		if (v == null) {
			return null;
		}
		Matcher m = DATE.matcher(v);
		if (!m.matches()) {
			throw new Refused(400, "not a date: " + v);
		}
		return Long.parseLong(m.group(1));
	}

	static String date(long ms) {
		return "/Date(" + ms + ")/";
	}
}

// Replacement server: a stand-in for the outside servers the app and the tracking library call (vis.example,
// disaster.tvis.example, social.tvis.example, tvis.example, tracking.example, maps.googleapis.com), which cannot be reached
// from here. It answers each call in the shape the code's own responses parse (the README's Stand-ins section lists them),
// computed from the request and the small data files in stubs/server/data, and draws its media on request.
// Run with `java stubs/server/java/replacement/ReplacementServer.java` or call start().
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.*;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ReplacementServer {
	static final String MEDIA = "http://tvis.example/media/";
	static final double NEAR_KM = 10;
	static HttpServer server;
	static Path dataDir;
	static List<String[]> disasters, cameras, events, roads, places, shortcuts, routes;
	static final Map<String, String> labels = new HashMap<>();
	static final Map<String, String[]> users = new ConcurrentHashMap<>(); // username -> digest, name, lastname, phone, email, token
	static final Map<String, double[]> positions = new ConcurrentHashMap<>();
	static String cctvKey;

	public static synchronized void start() {
		if (server != null) return;
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
		try {
			load(Paths.get(System.getProperty("replacement.data", "stubs/server/data")));
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 80), 50);
			s.createContext("/", ReplacementServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "replacement-server"); t.setDaemon(true); return t; }));
			Thread t = new Thread(s::start); // the dispatcher thread inherits daemon status from this one
			t.setDaemon(true);
			t.start();
			t.join();
			server = s;
		} catch (java.net.BindException e) {
			// the port is already served, by an instance in another class loader or process
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Replacement server listening on http://127.0.0.1:80/ with data from " + dataDir.toAbsolutePath());
		Thread.currentThread().join();
	}

	static void load(Path dir) throws IOException {
		dataDir = dir;
		disasters = tsv("disasters"); cameras = tsv("cameras"); events = tsv("events"); roads = tsv("roads");
		places = tsv("places"); shortcuts = tsv("shortcuts"); routes = tsv("routes");
		for (String[] u : tsv("users")) users.putIfAbsent(u[0], Arrays.copyOfRange(u, 1, 7));
		StringBuilder camText = new StringBuilder();
		for (String[] d : disasters) { labels.put("disaster-" + d[0], d[6]); labels.put(d[3], d[3]); }
		for (String[] c : cameras) { labels.put("cam-" + c[0], c[5]); camText.append(String.join(",", c[0], c[1], c[2], c[3], c[5])).append('|'); }
		for (String[] e : events) { labels.put("event-" + e[0], e[8]); labels.put(e[4], e[4]); }
		for (String[] r : roads) labels.put("road-" + r[0], r[3]);
		for (String[] s : shortcuts) labels.put("shortcut-" + s[0], s[3]);
		cctvKey = "k" + Integer.toHexString(camText.toString().hashCode());
	}

	static List<String[]> tsv(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String l : Files.readAllLines(dataDir.resolve(name + ".tsv"), UTF_8))
			if (!l.isBlank() && !l.startsWith("#")) rows.add(l.split("\t", -1));
		return rows;
	}

	static void handle(HttpExchange x) {
		try {
			Map<String, String> p = params(x);
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = x.getRequestURI().getPath();
			switch (host + path) {
			case "vis.example/tvisuser/api.php": json(x, user(p)); break;
			case "tracking.example/api/api.php": json(x, tracking(p)); break;
			case "disaster.tvis.example/api/api.disaster.php":
				List<Object> ds = new ArrayList<>();
				for (String[] d : near(disasters, num(p, "latitude"), num(p, "longitude"), num(p, "rad"), (int) num(p, "limit"))) ds.add(disaster(d, km(p, "latitude", "longitude", d)));
				json(x, obj("status", "OK", "disasters", ds));
				break;
			case "social.tvis.example/getevent_social.php": json(x, obj("status", "OK", "disasters", eventList("social", p))); break;
			case "maps.googleapis.com/maps/api/geocode/json": json(x, geocode(p.getOrDefault("address", ""))); break;
			case "maps.googleapis.com/maps/api/directions/xml": xml(x, directions(point(p.get("origin")), point(p.get("destination")))); break;
			case "tvis.example/cctv/list.php":
				List<Object> cs = new ArrayList<>();
				for (String[] c : near(cameras, num(p, "lat"), num(p, "long"), num(p, "rad"), (int) num(p, "nimg"))) {
					Map<String, Object> o = camera(c);
					o.put("distance", fmt(km(p, "lat", "long", c)));
					cs.add(o);
				}
				json(x, obj("cctv", cs));
				break;
			case "tvis.example/cctv/api.php": json(x, cctv(p)); break;
			case "tvis.example/social/api.php": json(x, social(p)); break;
			case "tvis.example/social/list.php": json(x, obj("event", eventList("social", p))); break;
			case "tvis.example/state/list.php": json(x, obj("event", eventList("state", p))); break;
			case "tvis.example/traffic/roads.php":
				StringBuilder rs = new StringBuilder("<roads>");
				for (String[] r : near(roads, num(p, "lat"), num(p, "long"), 0, (int) num(p, "nroad"))) rs.append("<road>").append(el("roadid", r[0])).append(el("roadname", r[3])).append("</road>");
				xml(x, rs.append("</roads>").toString());
				break;
			case "tvis.example/traffic/now.php":
				StringBuilder now = new StringBuilder("<now>");
				for (String[] r : roads) if (r[0].equals(p.get("roadid")))
					now.append("<road>").append(el("roadid", r[0])).append(el("roadname", r[3])).append(el("image", MEDIA + "pic/road-" + r[0] + ".jpg"))
						.append(el("mp3", MEDIA + "sound/road-" + r[0] + ".mp3")).append("</road>");
				xml(x, now.append("</now>").toString());
				break;
			case "tvis.example/rain/map.php": send(x, 200, "text/html; charset=utf-8", rainPage(num(p, "lat"), num(p, "lon")).getBytes(UTF_8)); break;
			case "tvis.example/rain/animation.gif": send(x, 200, "image/gif", rainAnimation()); break;
			case "tvis.example/shortcut/list.php":
				List<Object> ss = new ArrayList<>();
				boolean all = "all".equals(p.get("scheme"));
				for (String[] s : near(shortcuts, num(p, "latitude"), num(p, "longitude"), all ? 0 : NEAR_KM, 0))
					ss.add(obj("images_id", s[0], "images_name", s[3], "thumbimage", MEDIA + "thumb/shortcut-" + s[0] + ".png", "fullimage", MEDIA + "pic/shortcut-" + s[0] + ".png"));
				json(x, obj("data", ss));
				break;
			case "tvis.example/shortcut/detail.php":
				List<Object> rt = new ArrayList<>();
				for (String[] r : routes) if (r[0].equals(p.get("image")))
					rt.add(obj("numsort", r[3], "name_main", r[4], "name_minor", r[5], "distants", fmt(km(p, "latitude", "longitude", r)), "latitude", r[1], "longitude", r[2]));
				json(x, obj("data", rt));
				break;
			case "tvis.example/tvisapi/getimageevent.php":
				String img = p.getOrDefault("imgname", "");
				xml(x, labels.containsKey(img) ? "<images><image>" + el("image_url", MEDIA + "pic/" + img + ".jpg") + "</image></images>" : "<images/>");
				break;
			default:
				if (host.equals("tvis.example") && path.startsWith("/media/")) media(x, path.substring(7), p);
				else send(x, 404, "text/plain; charset=utf-8", ("not here: " + host + path).getBytes(UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try { send(x, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8)); } catch (IOException | RuntimeException ignored) { }
		} finally {
			x.close();
		}
	}

	// ---- request helpers ----

	static Map<String, String> params(HttpExchange x) throws IOException {
		Map<String, String> p = new HashMap<>();
		String q = x.getRequestURI().getRawQuery();
		for (String s : ((q == null ? "" : q) + "&" + new String(x.getRequestBody().readAllBytes(), UTF_8)).split("&")) {
			if (s.isEmpty()) continue;
			int i = s.indexOf('=');
			p.putIfAbsent(decode(i < 0 ? s : s.substring(0, i)), i < 0 ? "" : decode(s.substring(i + 1)));
		}
		return p;
	}

	static String decode(String s) {
		try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
	}

	static double num(Map<String, String> p, String k) {
		try { return Double.parseDouble(p.get(k).trim()); } catch (RuntimeException e) { return 0; }
	}

	static double[] point(String s) {
		try { String[] a = s.split(","); return new double[] {Double.parseDouble(a[0].trim()), Double.parseDouble(a[1].trim())}; } catch (RuntimeException e) { return null; }
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double km(Map<String, String> p, String lat, String lng, String[] row) {
		return km(num(p, lat), num(p, lng), Double.parseDouble(row[1]), Double.parseDouble(row[2]));
	}

	/** Rows (lat, lng in columns 1, 2) within rad km of the point, nearest first, at most limit; 0 means no limit. */
	static List<String[]> near(List<String[]> rows, double lat, double lng, double rad, int limit) {
		List<String[]> l = new ArrayList<>();
		for (String[] r : rows) if (rad <= 0 || km(lat, lng, Double.parseDouble(r[1]), Double.parseDouble(r[2])) <= rad) l.add(r);
		l.sort(Comparator.comparingDouble(r -> km(lat, lng, Double.parseDouble(r[1]), Double.parseDouble(r[2]))));
		return limit > 0 && l.size() > limit ? l.subList(0, limit) : l;
	}

	static String fmt(double d) { return String.format(Locale.US, "%.3f", d); }

	static String now(String pattern) { return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern, Locale.US)); }

	// ---- endpoints ----

	static Map<String, Object> fail(String message) { return obj("status", "error", "message", message); }

	static Object user(Map<String, String> p) {
		String u = p.getOrDefault("username", "").trim(), pw = p.getOrDefault("password", "");
		switch (p.getOrDefault("method", "")) {
		case "register":
			for (String k : new String[] {"username", "password", "name", "lastname", "phone", "email"})
				if (p.getOrDefault(k, "").isBlank()) return fail("Missing " + k);
			if (!pw.matches("[0-9a-f]{40}")) return fail("Bad password digest");
			String[] rec = {pw, p.get("name"), p.get("lastname"), p.get("phone"), p.get("email"), p.getOrDefault("token", "")};
			return users.putIfAbsent(u, rec) == null ? obj("status", "ok") : fail("Username " + u + " is already taken");
		case "login":
			String[] r = users.get(u);
			if (r == null || !r[0].equals(pw)) return fail("Wrong username or password");
			if (!p.getOrDefault("token", "").isEmpty()) r[5] = p.get("token");
			return obj("status", "ok", "user", obj("username", u, "name", r[1], "lastname", r[2], "phone", r[3], "email", r[4], "verify", "1"));
		default:
			return fail("Unknown method");
		}
	}

	static Object tracking(Map<String, String> p) {
		String u = p.getOrDefault("username", "").trim();
		switch (p.getOrDefault("method", "")) {
		case "login":
			String[] r = users.get(u);
			return r != null && r[0].equals(p.get("password")) ? obj("status", "ok") : fail("Wrong username or password");
		case "updatelocation":
			if (u.isEmpty()) return fail("Missing username");
			double[] at = point(p.get("latitude") + "," + p.get("longitude"));
			if (at == null) return fail("Bad location");
			positions.put(u, at);
			return obj("status", "ok");
		default:
			return fail("Unknown method");
		}
	}

	static Map<String, Object> disaster(String[] d, double km) {
		List<Object> images = new ArrayList<>();
		for (int i = 1; i <= Integer.parseInt(d[9]); i++) images.add(MEDIA + "pic/disaster-" + d[0] + ".jpg?n=" + i);
		Map<String, Object> location = obj("name", d[6], "type", "point", "distance", Math.round(km * 1000) / 1000.0,
			"coordinates", List.of(obj("latitude", d[1], "longitude", d[2])));
		return obj("id", Integer.parseInt(d[0]), "description", d[10], "type", d[3], "violence", Integer.parseInt(d[4]), "icon_url", MEDIA + "icon/" + d[3] + ".png",
			"location", location, "images", images, "user", d[8], "user_edit", d[8], "province", d[7], "datetime", d[5]);
	}

	static Map<String, Object> camera(String[] c) {
		return obj("id", c[0], "camid", c[0], "name", c[5], "lastupdate", now("yyyy-MM-dd HH:mm:ss"),
			"image", MEDIA + "cam/cam-" + c[0] + (c[3].equals("stream") ? ".mjpg" : ".gif"), "thumbnail", MEDIA + "thumb/cam-" + c[0] + ".jpg",
			"source", "tvis", "lat", c[1], "long", c[2], "type", c[3], "sectime", String.valueOf(System.currentTimeMillis() / 1000));
	}

	static Object cctv(Map<String, String> p) {
		List<Object> alive = new ArrayList<>(), ids = new ArrayList<>(), data = new ArrayList<>();
		for (String[] c : cameras) {
			if (c[4].equals("1")) alive.add(c[0]);
			ids.add(c[0]);
			data.add(camera(c));
		}
		switch (p.getOrDefault("method", "")) {
		case "cctv.status": return obj("status", "success", "alive", alive);
		case "cctv.v4":
			if (cctvKey.equals(p.get("revoke_key"))) return obj("status", "success", "cctv_revoke", 0, "alive", alive);
			return obj("status", "success", "cctv_revoke", 1, "cctv_camid", ids, "cctv_data", data, "cctv_revoke_key", cctvKey, "alive", alive);
		default: return fail("Unknown method");
		}
	}

	static Map<String, Object> event(String[] e) {
		return obj("id", e[0], "name", e[7], "tweettext", e[8], "time", e[5], "type", e[4], "imageurl", MEDIA + "icon/" + e[4] + ".png", "source", "tvis",
			"rank", "1", "latitude", e[1], "longitude", e[2], "imgnews", e[6].equals("1") ? MEDIA + "pic/event-" + e[0] + ".jpg" : "");
	}

	static List<Object> eventList(String kind, Map<String, String> p) {
		List<String[]> rows = new ArrayList<>();
		for (String[] e : events) if (e[3].equals(kind)) rows.add(e);
		List<Object> l = new ArrayList<>();
		for (String[] e : near(rows, num(p, "lat"), num(p, "long"), num(p, "rad"), (int) num(p, "nevent"))) {
			Map<String, Object> o = event(e);
			o.put("distance", fmt(km(p, "lat", "long", e)));
			l.add(o);
		}
		return l;
	}

	static Object social(Map<String, String> p) {
		switch (p.getOrDefault("method", "")) {
		case "get_social":
			List<Object> l = new ArrayList<>();
			for (String[] e : events) if (e[3].equals("social")) l.add(event(e));
			return obj("status", "success", "data", l);
		case "get_social_id":
			for (String[] e : events) if (e[0].equals(p.get("id"))) {
				Map<String, Object> o = event(e);
				o.put("distance", fmt(km(p, "lat", "lng", e)));
				return obj("status", "success", "data", json(o));
			}
			return fail("No event " + p.get("id"));
		default:
			return fail("Unknown method");
		}
	}

	/**
	 * Unlike the Google geocoder, only names in the places data match, first exactly and then by
	 * substring in either direction. At most one result comes back, holding just a formatted
	 * address and a location. An empty address gives ZERO_RESULTS where Google answers
	 * INVALID_REQUEST.
	 */
	static Object geocode(String address) {
		String q = address.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
		for (int pass = 0; pass < 2 && !q.isEmpty(); pass++)
			for (String[] g : places) for (int i = 3; i < g.length; i++) {
				String n = g[i].toLowerCase(Locale.ROOT);
				if (pass == 0 ? n.equals(q) : n.contains(q) || q.contains(n))
					return obj("results", List.of(obj("formatted_address", g[3] + " (" + g[4] + ")", "geometry",
						obj("location", obj("lat", Double.parseDouble(g[1]), "lng", Double.parseDouble(g[2]))))), "status", "OK");
			}
		return obj("results", List.of(), "status", "ZERO_RESULTS");
	}

	/** A plain stand-in route: along the origin's longitude to the destination's latitude, then across. */
	static String directions(double[] a, double[] b) {
		// An origin or destination not given as two numbers gives INVALID_REQUEST here, while the
		// Google service also takes addresses.
		if (a == null || b == null) return "<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>";
		// For origin 13.76, 100.53 and destination 13.73, 100.58 the turn is at 13.73, 100.53, not
		// along roads as Google routes.
		double[][] pts = {a, {b[0], a[1]}, b};
		StringBuilder s = new StringBuilder("<DirectionsResponse><status>OK</status><route><leg>");
		// Steps carry only start, end, encoded polyline and distance value, without the durations,
		// instructions, distance text and leg totals of a Google response.
		for (int i = 0; i < 2; i++)
			s.append("<step><start_location>").append(latLng(pts[i])).append("</start_location><polyline><points>").append(polyline(pts[i], pts[i + 1]))
				.append("</points></polyline><end_location>").append(latLng(pts[i + 1])).append("</end_location><distance><value>")
				.append(Math.round(km(pts[i][0], pts[i][1], pts[i + 1][0], pts[i + 1][1]) * 1000)).append("</value></distance></step>");
		return s.append("</leg></route></DirectionsResponse>").toString();
	}

	static String latLng(double[] p) { return el("lat", p[0]) + el("lng", p[1]); }

	static String polyline(double[]... pts) { // Google encoded-polyline format
		StringBuilder s = new StringBuilder();
		long pLat = 0, pLng = 0;
		for (double[] q : pts) {
			long lat = Math.round(q[0] * 1e5), lng = Math.round(q[1] * 1e5);
			for (long v : new long[] {lat - pLat, lng - pLng}) {
				v = v < 0 ? ~(v << 1) : v << 1;
				for (; v >= 0x20; v >>= 5) s.append((char) ((0x20 | (v & 0x1f)) + 63));
				s.append((char) (v + 63));
			}
			pLat = lat; pLng = lng;
		}
		return s.toString();
	}

	static String rainPage(double lat, double lon) {
		String[] n = near(places, lat, lon, 0, 1).get(0);
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Rain radar</title></head><body><h3>Rain radar " + fmt(lat) + ", " + fmt(lon)
			+ "</h3><p>Nearest place: " + xmlText(n[3]) + " (" + fmt(km(lat, lon, Double.parseDouble(n[1]), Double.parseDouble(n[2]))) + " km)</p>"
			+ "<img src=\"http://tvis.example/rain/animation.gif\" alt=\"rain\" width=\"100%\"></body></html>";
	}

	/** Six frames of a rain cell crossing the map of the gazetteer places near Bangkok, one per ten minutes. */
	static byte[] rainAnimation() throws IOException {
		List<BufferedImage> frames = new ArrayList<>();
		List<String[]> bkk = near(places, 13.764971, 100.538245, 30, 0);
		for (int f = 0; f < 6; f++) {
			BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_BYTE_INDEXED);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(220, 235, 220));
			g.fillRect(0, 0, 240, 240);
			g.setColor(new Color(60, 110, 255));
			g.fillOval(20 + f * 30, 70 + f * 8, 90, 70);
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
			for (String[] p : bkk) {
				int px = (int) ((Double.parseDouble(p[2]) - 100.35) / 0.5 * 240), py = (int) ((14.0 - Double.parseDouble(p[1])) / 0.5 * 240);
				g.fillOval(px - 2, py - 2, 5, 5);
				g.drawString(p[0], px + 4, py + 4);
			}
			g.drawString(f == 5 ? "now" : "-" + (50 - f * 10) + " min", 6, 232);
			g.dispose();
			frames.add(img);
		}
		return gif(frames, 50);
	}

	// ---- media ----

	static void media(HttpExchange x, String file, Map<String, String> p) throws IOException {
		String[] s = file.split("/");
		int dot = s.length == 2 ? s[1].lastIndexOf('.') : -1;
		String kind = s[0], key = dot > 0 ? s[1].substring(0, dot) : "", ext = dot > 0 ? s[1].substring(dot + 1) : "";
		if (!labels.containsKey(key)) { send(x, 404, "text/plain; charset=utf-8", ("no media " + file).getBytes(UTF_8)); return; }
		int w = kind.equals("icon") ? 48 : kind.equals("thumb") ? 160 : 400, h = kind.equals("icon") ? 48 : w * 3 / 4;
		String sub = kind.equals("icon") ? null : p.containsKey("n") ? "image " + p.get("n") : now("HH:mm:ss");
		switch (ext) {
		case "png": send(x, 200, "image/png", encode(picture(key, w, h, BufferedImage.TYPE_INT_ARGB, sub), "png")); break;
		case "jpg": send(x, 200, "image/jpeg", encode(picture(key, w, h, BufferedImage.TYPE_INT_RGB, sub), "jpg")); break;
		case "gif": send(x, 200, "image/gif", gif(List.of(picture(key, w, h, BufferedImage.TYPE_BYTE_INDEXED, sub)), 0)); break;
		case "mjpg": mjpeg(x, key, w, h); break;
		case "mp3": send(x, 200, "audio/mpeg", mp3(2)); break;
		default: send(x, 404, "text/plain; charset=utf-8", ("no media " + file).getBytes(UTF_8));
		}
	}

	/** The item's name (or its key when the font has no glyphs for it) and a second line on a field coloured by the key. */
	static BufferedImage picture(String key, int w, int h, int type, String sub) {
		BufferedImage img = new BufferedImage(w, h, type);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((key.hashCode() & 255) / 255f, .6f, .75f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, Math.max(9, h / 9));
		g.setFont(font);
		String name = labels.get(key);
		if (font.canDisplayUpTo(name) != -1) name = key;
		FontMetrics m = g.getFontMetrics();
		while (name.length() > 1 && m.stringWidth(name) > w - 4) name = name.substring(0, name.length() - 1);
		g.drawString(name, (w - m.stringWidth(name)) / 2, sub == null ? (h + m.getAscent()) / 2 - 2 : h / 2 - 2);
		if (sub != null) g.drawString(sub, (w - m.stringWidth(sub)) / 2, h / 2 + m.getAscent());
		g.dispose();
		return img;
	}

	static byte[] encode(BufferedImage img, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	/** A GIF with one frame per image; several frames loop forever with the given delay (1/100 s). */
	static byte[] gif(List<BufferedImage> frames, int delay) throws IOException {
		ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
			w.setOutput(out);
			w.prepareWriteSequence(null);
			for (int i = 0; i < frames.size(); i++) {
				BufferedImage f = frames.get(i);
				IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(f), null);
				String format = meta.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
				IIOMetadataNode gce = child(root, "GraphicControlExtension");
				gce.setAttribute("disposalMethod", "none");
				gce.setAttribute("userInputFlag", "FALSE");
				gce.setAttribute("transparentColorFlag", "FALSE");
				gce.setAttribute("transparentColorIndex", "0");
				gce.setAttribute("delayTime", String.valueOf(delay));
				if (i == 0 && frames.size() > 1) {
					IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
					loop.setAttribute("applicationID", "NETSCAPE");
					loop.setAttribute("authenticationCode", "2.0");
					loop.setUserObject(new byte[] {1, 0, 0});
					child(root, "ApplicationExtensions").appendChild(loop);
				}
				meta.setFromTree(format, root);
				w.writeToSequence(new IIOImage(f, null, meta), null);
			}
			w.endWriteSequence();
		}
		w.dispose();
		return bytes.toByteArray();
	}

	static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++) if (root.item(i).getNodeName().equals(name)) return (IIOMetadataNode) root.item(i);
		IIOMetadataNode n = new IIOMetadataNode(name);
		root.appendChild(n);
		return n;
	}

	/** Endless MJPEG: a new JPEG part about every 300 ms until the client closes. */
	static void mjpeg(HttpExchange x, String key, int w, int h) throws IOException {
		x.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=tvisframe");
		x.getResponseHeaders().set("Cache-Control", "no-cache");
		x.sendResponseHeaders(200, 0);
		try (OutputStream out = x.getResponseBody()) {
			while (true) {
				byte[] jpeg = encode(picture(key, w, h, BufferedImage.TYPE_INT_RGB, now("HH:mm:ss.S")), "jpg");
				out.write(("--tvisframe\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(UTF_8));
				out.write(jpeg);
				out.write("\r\n".getBytes(UTF_8));
				out.flush();
				Thread.sleep(300);
			}
		} catch (IOException | InterruptedException closed) {
			// the client went away
		}
	}

	/** Silent MPEG-1 Layer III, 64 kbit/s, 44.1 kHz, mono: frame headers with zeroed side info and main data. */
	static byte[] mp3(int seconds) {
		int len = 208, frames = seconds * 44100 / 1152 + 1;
		byte[] b = new byte[len * frames];
		for (int i = 0; i < b.length; i += len) { b[i] = (byte) 0xFF; b[i + 1] = (byte) 0xFB; b[i + 2] = (byte) 0x50; b[i + 3] = (byte) 0xC0; }
		return b;
	}

	// ---- output ----

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) { out.write(body); }
	}

	static void json(HttpExchange x, Object o) throws IOException { send(x, 200, "application/json; charset=utf-8", json(o).getBytes(UTF_8)); }

	static void xml(HttpExchange x, String body) throws IOException {
		send(x, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(UTF_8));
	}

	static String el(String name, Object value) { return "<" + name + ">" + xmlText(String.valueOf(value)) + "</" + name + ">"; }

	static String xmlText(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** JSON text of maps, lists, numbers and strings; non-ASCII escaped as \\uXXXX. */
	static String json(Object o) {
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		StringJoiner j;
		if (o instanceof Map) {
			j = new StringJoiner(",", "{", "}");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(String.valueOf(e.getKey())) + ":" + json(e.getValue()));
			return j.toString();
		}
		if (o instanceof List) {
			j = new StringJoiner(",", "[", "]");
			for (Object v : (List<?>) o) j.add(json(v));
			return j.toString();
		}
		StringBuilder s = new StringBuilder("\"");
		for (char c : String.valueOf(o).toCharArray())
			s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return s.append('"').toString();
	}
}

/*
 * Stand-in for the app's backend, image hosts and upload host: one small HTTP/1.1 server on 127.0.0.1 port 80 (and
 * 8888, where the qiniu SDK tries first) that plays
 * http://api.example/index.php?s=... (HttpUtil), the image and file hosts (images.example, files.example, cdn.example
 * and the CDN host named in WriteTimeLineActivity), the contact pages and the qiniu form-upload host (upload.qiniu.com,
 * up.qiniu.com). stubs/hosts maps those names here (-Djdk.net.hosts.file=stubs/hosts). Every answer is computed from
 * the state below, which starts from stubs/server/seed.json. A raw ServerSocket is used on purpose: the qiniu SDK needs
 * a response header named exactly "X-Reqid".
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves a JSON API, file uploads and generated images from in-memory tables, and lets tests read
 * and reset those tables. start() loads the seed into db and binds the sockets; each accepted
 * connection runs serve() on its own thread, which parses one HTTP request, calls handle() while
 * holding LOCK and writes one response. handle() sends index.php calls to api(), which checks the
 * caller, answers the plain routes itself and passes numbered request codes to request(); ok, err,
 * list, pub, story, comment and date shape the replies. When another copy already owns the port,
 * remote is set and reset(), state() and file() reach that copy over HTTP through fetch().
 */
public class StubServer {
	/** Token and uid the app sends before login (UserBasicInfo.DEFAULAT_TOKENID / DEFAULAT_ID): may read, not write. */
	public static final String GUEST = "uef837ccdd";
	static final String IMAGES = "http://images.example/";
	/**
	 * Rows per page in page(): page 1 is rows 0 to 19, page 3 is rows 40 to 59.
	 */
	static final int PAGE = 20;
	/**
	 * L1 maps each byte to one char and back, so request lines, headers and multipart bodies can
	 * be cut with String indexes and turned back into the same bytes; U8 is used for JSON and text
	 * content.
	 */
	static final Charset L1 = StandardCharsets.ISO_8859_1, U8 = StandardCharsets.UTF_8;
	/**
	 * The order here fixes the key order of snapshot() and the order load() reads the seed in; t()
	 * looks tables up without a check, so every name used elsewhere must be listed here.
	 */
	static final String[] TABLES = {"users", "follows", "votes", "stories", "comments", "dates", "joins", "timeline",
			"messages", "questions", "answers", "adverts", "pushids", "codes", "files"};
	/** Profile fields every user entry carries (JSON null when unset, as the callers' "null" checks expect). */
	static final String[] PUB = {"id", "name", "realname", "gendar", "birthday", "tall", "live_city", "home_city",
			"profession_type", "signnote", "keynote", "status", "email", "graduated_school", "earn_money_per_month",
			"earn_money_per_year", "lat", "lng", "mobile", "qq", "weixin", "weibo", "credit", "avatar_small",
			"avatar_normal", "picture_default", "create_time", "is_vip", "is_show_home", "is_request_zhenhun"};
	/** Author fields joined onto stories, comments, dates and messages. */
	static final String[] AUTHOR = {"name", "realname", "avatar_normal", "birthday", "tall", "live_city"};
	/**
	 * The only keys User/modifyUserAttr accepts; one key outside this set rejects the whole update
	 * with 10004 before any field is written.
	 */
	static final Set<String> ATTRS = new HashSet<String>(Arrays.asList("realname", "credit", "live_city", "home_city",
			"signnote", "keynote", "status", "earn_money_per_month", "earn_money_per_year", "tall", "graduated_school",
			"profession_type", "qq", "weixin", "weibo", "email", "avatar_normal", "avatar_small", "picture_default",
			"birthday", "gendar", "lat", "lng", "mobile"));
	/** Calls a guest may not make. */
	static final Set<String> WRITES = new HashSet<String>(Arrays.asList("User1001", "User1003", "User1009", "User1010",
			"User1013", "User1014", "User1016", "User1020", "Story1000", "Story1003", "Story1005", "Story1008",
			"Story1009", "Story1010", "Date1000", "Date1001", "Date1004", "Date1008", "Talk1002", "Timeline1000"));

	/**
	 * Guards db, blobs and reqIds. serve() holds it around handle() and the public accessors take
	 * it too, so requests and test reads never see a half-applied change.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Table name to rows in creation order: add() gives each new row max id + 1 and appends it, so
	 * rev() of a table is newest first.
	 */
	private static final Map<String, List<JSONObject>> db = new HashMap<String, List<JSONObject>>();
	/**
	 * Uploaded bytes by key; load() clears it, so reset() drops uploads as well as rows.
	 */
	private static final Map<String, byte[]> blobs = new HashMap<String, byte[]>();
	/**
	 * Only the port-80 socket is kept; a non-null value makes start() return at once. The
	 * port-8888 socket is not stored.
	 */
	private static ServerSocket server;
	/** Set when another copy of this class (another class loader or process) already serves the port. */
	private static boolean remote;
	/**
	 * Counter for X-Reqid values, raised once per upload reply while LOCK is held.
	 */
	private static long reqIds;

	/**
	 * The accept and connection threads are daemons, so joining the main thread is what keeps the
	 * JVM up; in remote mode there is nothing to keep alive and main returns.
	 */
	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server on 127.0.0.1 port 80" + (remote ? " (already running elsewhere)" : ""));
		if (!remote) {
			Thread.currentThread().join();
		}
	}

	/**
	 * Loads the seed and serves 127.0.0.1:80 on daemon threads, and 127.0.0.1:8888 when free: the qiniu SDK posts to
	 * the upload host's address on port 8888 first and falls back to port 80 only after its connect retries.
	 * Idempotent.
	 */
	public static synchronized void start() {
		// Both flags count as started, so a second call neither reloads the seed nor binds again.
		if (server != null || remote) {
			return;
		}
		// The seed is loaded before the bind, so the first accepted request already sees the full
		// state.
		try {
			synchronized (LOCK) {
				load();
			}
			server = listen(80);
		} catch (BindException e) {
			// A BindException alone does not prove a stub is running: ping() must get a state
			// reply with a users table, otherwise start fails.
			if (!ping()) {
				throw new IllegalStateException("127.0.0.1:80 cannot be bound and no stub server answers there", e);
			}
			// From here on reset(), state() and file() go over HTTP to the copy that owns the
			// port.
			remote = true;
			return;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		try {
			// Port 8888 is optional: a bind failure is swallowed because the qiniu SDK falls back
			// to port 80 after its retries.
			listen(8888);
		} catch (IOException e) {
			// the SDK then reaches port 80 after its retries
		}
	}

	/**
	 * Binds to address(), the address stubs/hosts gives the API host, with a backlog of 64, and
	 * starts one daemon accept thread; every accepted socket gets its own daemon thread running
	 * serve().
	 */
	static ServerSocket listen(int port) throws IOException {
		final ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(address(), port), 64);
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket c = s.accept();
						Thread w = new Thread(new Runnable() {
							public void run() {
								serve(c);
							}
						}, "stub-server-conn");
						w.setDaemon(true);
						w.start();
					} catch (IOException e) {
						// accept() throws once the socket is closed, which ends this loop and its
						// thread.
						return;
					}
				}
			}
		}, "stub-server-" + port);
		t.setDaemon(true);
		t.start();
		return s;
	}

	/** Puts the state back to the seed. */
	public static void reset() {
		try {
			if (remote) {
				// The owning copy runs load() when it receives this path, see handle().
				fetch("/__stub/reset");
				return;
			}
			synchronized (LOCK) {
				load();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A copy of the whole state: {"users":[...], "follows":[...], "votes":[...], "stories":[...], "comments":[...],
	 * "dates":[...], "joins":[...], "timeline":[...], "messages":[...], "questions":[...], "answers":[...],
	 * "adverts":[...], "pushids":[...], "codes":[...], "files":[...]}. Users carry their password and token.
	 */
	public static JSONObject state() {
		// Serialising under LOCK and parsing the text again gives the caller new objects: changing
		// the result never touches db.
		try {
			if (remote) {
				return new JSONObject(new String(fetch("/__stub/state"), U8));
			}
			synchronized (LOCK) {
				return new JSONObject(snapshot());
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** One table of state(), e.g. table("stories"). */
	public static JSONArray table(String name) {
		// A table missing from the state gives an empty array instead of null.
		JSONArray a = state().optJSONArray(name);
		return a != null ? a : new JSONArray();
	}

	/** The stored record of a user (with password, token, ext_data), or null. */
	public static JSONObject user(int id) {
		// Each call takes a full state() copy and scans it, so the record returned is detached
		// from the server's row.
		JSONArray a = table("users");
		for (int i = 0; i < a.length(); i++) {
			if (a.optJSONObject(i).optInt("id") == id) {
				return a.optJSONObject(i);
			}
		}
		return null;
	}

	/** The bytes of an uploaded file, or null. */
	public static byte[] file(String key) {
		try {
			if (remote) {
				// handle() serves a blob by its key as the path; a missing key there answers 404,
				// which makes HttpURLConnection throw and this method return null.
				return fetch("/" + key);
			}
			synchronized (LOCK) {
				return blobs.get(key);
			}
		} catch (IOException e) {
			return null;
		}
	}

	// ---- state ----

	static String snapshot() {
		// Reads db without locking, so callers must hold LOCK: state() takes it, and handle() runs
		// inside serve()'s lock.
		JSONObject o = new JSONObject();
		try {
			for (String t : TABLES) {
				o.put(t, new JSONArray(db.get(t)));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}

	/**
	 * Every table gets a fresh list first, so tables the seed lacks come out empty rather than
	 * keeping rows from before a reset. Seed rows keep their own ids.
	 */
	static void load() throws Exception {
		for (String t : TABLES) {
			db.put(t, new ArrayList<JSONObject>());
		}
		blobs.clear();
		JSONObject seed = new JSONObject(seedText());
		for (String t : TABLES) {
			JSONArray a = seed.optJSONArray(t);
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				t(t).add(o);
				if (t.equals("users")) {
					prepareUser(o);
				}
			}
		}
		// A user's "answers" object maps question ids as strings to text; {"3":"yes"} becomes an
		// answers row with uid, question_id 3 and answer_content "yes", and the key leaves the
		// user record. These rows get ids after the seed's largest answer id.
		for (JSONObject u : new ArrayList<JSONObject>(t("users"))) {
			JSONObject ans = (JSONObject) u.remove("answers");
			for (Iterator<String> it = ans == null ? null : ans.keys(); it != null && it.hasNext();) {
				String q = it.next();
				add("answers", new JSONObject().put("uid", u.getInt("id")).put("question_id", Integer.parseInt(q))
						.put("answer_content", ans.getString(q)));
			}
		}
	}

	/**
	 * The stubserver.seed system property overrides the file path; when no such file exists,
	 * /seed.json on the classpath is used.
	 */
	static String seedText() throws IOException {
		File f = new File(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
		if (f.isFile()) {
			return new String(Files.readAllBytes(f.toPath()), U8);
		}
		InputStream in = StubServer.class.getResourceAsStream("/seed.json");
		if (in == null) {
			throw new IOException("seed.json not found (run from the project root or set -Dstubserver.seed)");
		}
		return new String(readAll(in), U8);
	}

	static void prepareUser(JSONObject u) throws Exception {
		int id = u.getInt("id");
		for (String f : new String[] {"gendar", "is_vip", "is_show_home", "is_request_zhenhun"}) {
			u.put(f, u.optInt(f));
		}
		if (u.isNull("avatar_normal")) {
			u.put("avatar_normal", IMAGES + "seed/u" + id + ".png");
		}
		if (u.isNull("avatar_small")) {
			u.put("avatar_small", u.get("avatar_normal"));
		}
		if (u.isNull("picture_default")) {
			u.put("picture_default", IMAGES + "seed/c" + id + ".png");
		}
		if (!u.has("ext_data")) {
			u.put("ext_data", new JSONArray());
		}
		if (!u.has("create_time")) {
			u.put("create_time", now());
		}
	}

	/**
	 * Returns null for a name that is not in TABLES.
	 */
	static List<JSONObject> t(String table) {
		return db.get(table);
	}

	/**
	 * Linear scan returning the first row whose id equals the one given, or null.
	 */
	static JSONObject find(String table, int id) {
		for (JSONObject o : t(table)) {
			if (o.optInt("id", -1) == id) {
				return o;
			}
		}
		return null;
	}

	/** Appends a row with the next id of its table and a create_time. */
	static JSONObject add(String table, JSONObject o) throws Exception {
		// The new id is one more than the largest present: ids 1, 2 and 5 give 6, and an empty
		// table gives 1. A create_time already set is kept.
		int id = 0;
		for (JSONObject x : t(table)) {
			id = Math.max(id, x.optInt("id"));
		}
		o.put("id", id + 1);
		if (!o.has("create_time")) {
			o.put("create_time", now());
		}
		t(table).add(o);
		return o;
	}

	/**
	 * JVM local time, second precision, the same format the seed and replies use.
	 */
	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	static <T> List<T> rev(List<T> l) {
		List<T> r = new ArrayList<T>(l);
		Collections.reverse(r);
		return r;
	}

	/** Records one vote of a kind (user, story_like, story_dislike, comment_like, comment_dislike) per user. */
	static void vote(String kind, int target, int uid) throws Exception {
		for (JSONObject v : t("votes")) {
			if (kind.equals(v.optString("kind")) && v.optInt("target") == target && v.optInt("uid") == uid) {
				return;
			}
		}
		add("votes", new JSONObject().put("kind", kind).put("target", target).put("uid", uid));
	}

	static int votes(String kind, int target) {
		int n = 0;
		for (JSONObject v : t("votes")) {
			if (kind.equals(v.optString("kind")) && v.optInt("target") == target) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Rows without the field read as -1, so they never match an id.
	 */
	static int count(String table, String field, int value) {
		int n = 0;
		for (JSONObject o : t(table)) {
			if (o.optInt(field, -1) == value) {
				n++;
			}
		}
		return n;
	}

	// ---- replies ----

	static JSONObject ok(Object data) throws Exception {
		// data is always present in the envelope: a null argument becomes JSON null.
		return new JSONObject().put("err_code", 0).put("err_msg", "success").put("data", data == null ? JSONObject.NULL : data);
	}

	/**
	 * Codes without a message of their own get "error".
	 */
	static JSONObject err(int code) throws Exception {
		String msg = code == 10000 ? "invite code error" : code == 10001 ? "token error" : code == 10002 ? "user error"
				: code == 10004 ? "invalid parameter" : code == 10006 ? "no data" : code == 10007 ? "user name duplicate" : "error";
		return new JSONObject().put("err_code", code).put("err_msg", msg).put("data", JSONObject.NULL);
	}

	/**
	 * An empty result is reported as 10006 "no data", not as an empty array.
	 */
	static JSONObject list(List<JSONObject> l) throws Exception {
		return l.isEmpty() ? err(10006) : ok(new JSONArray(l));
	}

	/**
	 * Pages are 1-based and anything below 1 counts as page 1; with 45 rows page 3 gives rows 40
	 * to 44 and page 4 an empty list. The result is a view of l.
	 */
	static <T> List<T> page(List<T> l, int page) {
		int from = Math.max(page - 1, 0) * PAGE;
		return from >= l.size() ? new ArrayList<T>() : l.subList(from, Math.min(l.size(), from + PAGE));
	}

	/**
	 * Only PUB keys are copied, so password, token and ext_data never leave through this; love_num
	 * counts "user" votes and the three *_admin_enable fields mirror the stored flags.
	 */
	static JSONObject pub(JSONObject u) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : PUB) {
			o.put(k, u.has(k) ? u.get(k) : JSONObject.NULL);
		}
		return o.put("love_num", votes("user", u.getInt("id"))).put("vip_admin_enable", u.optInt("is_vip"))
				.put("show_admin_enable", u.optInt("is_show_home")).put("zhenhun_admin_enable", u.optInt("is_request_zhenhun"));
	}

	static List<JSONObject> pubs(List<JSONObject> users) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject u : users) {
			l.add(pub(u));
		}
		return l;
	}

	/** A copy of row with the author fields of user uid. */
	static JSONObject withUser(JSONObject row, int uid) throws Exception {
		// The toString round trip copies the row, so adding author fields never changes the stored
		// row; an unknown uid gives null for every author field.
		JSONObject o = new JSONObject(row.toString());
		JSONObject u = find("users", uid);
		for (String k : AUTHOR) {
			o.put(k, u != null && u.has(k) ? u.get(k) : JSONObject.NULL);
		}
		return o;
	}

	static JSONObject story(JSONObject s) throws Exception {
		int id = s.getInt("id");
		// Counts go out as strings, e.g. "3", and are computed on every read, so they always match
		// the votes and comments tables.
		return withUser(s, s.getInt("uid")).put("love_nums", "" + votes("story_like", id))
				.put("dislike_nums", "" + votes("story_dislike", id)).put("comment_nums", "" + count("comments", "tid", id))
				.put("click_nums", "" + s.optInt("click_nums"));
	}

	static JSONObject comment(JSONObject c) throws Exception {
		int id = c.getInt("id");
		return withUser(c, c.getInt("uid")).put("love_nums", "" + votes("comment_like", id))
				.put("dislike_nums", "" + votes("comment_dislike", id));
	}

	/** date_status: 0 while nobody joined, 1 once someone did. */
	static JSONObject date(JSONObject d) throws Exception {
		// join_count is the number of joins rows for this date, counted on each read.
		int n = count("joins", "did", d.getInt("id"));
		return withUser(d, d.getInt("uid")).put("date_status", n > 0 ? 1 : 0).put("join_count", n);
	}

	// ---- the API ----

	static JSONObject api(String s, Map<String, Object> form) throws Exception {
		List<String> seg = new ArrayList<String>();
		for (String p : s.split("/")) {
			if (!p.isEmpty()) {
				seg.add(p);
			}
		}
		if (seg.size() < 2) {
			return err(10004);
		}
		String route = seg.get(0) + "/" + seg.get(1);
		Map<String, String> kv = new HashMap<String, String>();
		for (int i = 2; i + 1 < seg.size(); i += 2) {
			kv.put(seg.get(i), seg.get(i + 1));
		}
		if (route.equals("Index/getToken")) {
			return ok(new JSONObject().put("token", uploadToken()));
		} else if (route.equals("User/requiregeneratorCode")) {
			String mobile = str(form, "mobile").trim();
			if (!mobile.matches("\\d+")) {
				return err(10004);
			}
			// Six digits, 100000 to 999999; the code is stored unused and returned in the reply
			// itself.
			String code = String.valueOf(100000 + new Random().nextInt(900000));
			add("codes", new JSONObject().put("mobile", mobile).put("code", code).put("used", false));
			return ok(new JSONObject().put("code", code).put("mobile", mobile));
		} else if (route.equals("User/register")) {
			return register(new JSONObject(str(form, "invite_content_value")));
		} else if (route.equals("User/login")) {
			// name may be the user name or the mobile number; a token is created only when none is
			// stored, so repeated logins share it until loginout removes it.
			for (JSONObject u : t("users")) {
				String name = kv.get("name");
				if (name != null && (name.equals(u.optString("name")) || name.equals(u.optString("mobile")))
						&& u.optString("password").equals(kv.get("password"))) {
					if (u.isNull("token")) {
						u.put("token", UUID.randomUUID().toString().replace("-", ""));
					}
					return ok(pub(u).put("uid", "" + u.getInt("id")).put("token", u.getString("token")));
				}
			}
			return err(10002);
		}
		// me stays -1 for an unknown caller, is 0 when both token and uid equal GUEST, and
		// otherwise is the id of the user whose stored token equals the one sent.
		int me = -1;
		String token = kv.get("token"), uid = kv.get("uid");
		if (GUEST.equals(token) && GUEST.equals(uid)) {
			me = 0;
		} else if (uid != null && uid.matches("\\d+")) {
			JSONObject u = find("users", Integer.parseInt(uid));
			if (u != null && !u.isNull("token") && u.getString("token").equals(token)) {
				me = u.getInt("id");
			}
		}
		// Guests pass only read routes: any "/request" route and the search; the request codes
		// they may not use are refused further down.
		boolean read = route.endsWith("/request") || route.equals("Search/searchMobile");
		if (me < 0 || me == 0 && !read) {
			return err(10001);
		}
		if (route.equals("User/loginout")) {
			// Removing the token makes later calls with it fail with 10001, and the next login
			// issues a new one.
			find("users", me).remove("token");
			return ok(null);
		} else if (route.equals("User/modifyUserAttr")) {
			// user_attr looks like {"data":{"tall":170}}. The keys are checked in a first pass so
			// a rejected update leaves the user unchanged; avatar_normal also sets avatar_small.
			JSONObject d = new JSONObject(str(form, "user_attr")).getJSONObject("data"), u = find("users", me);
			for (Iterator<String> it = d.keys(); it.hasNext();) {
				if (!ATTRS.contains(it.next())) {
					return err(10004);
				}
			}
			for (Iterator<String> it = d.keys(); it.hasNext();) {
				String k = it.next();
				u.put(k, d.get(k));
				if (k.equals("avatar_normal")) {
					u.put("avatar_small", d.get(k));
				}
			}
			return ok(pub(u));
		} else if (route.equals("Search/searchMobile")) {
			// A user matches when the keyword equals their id or occurs in name, realname, mobile
			// or live_city; the caller is left out and an empty keyword matches nobody. pagecount
			// rounds up: 45 hits give 3.
			String kw = str(form, "key_word").trim();
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject u : t("users")) {
				boolean hit = !kw.isEmpty() && ("" + u.getInt("id")).equals(kw);
				for (String k : new String[] {"name", "realname", "mobile", "live_city"}) {
					hit |= !kw.isEmpty() && !u.isNull(k) && u.getString(k).contains(kw);
				}
				if (hit && u.getInt("id") != me) {
					l.add(u);
				}
			}
			List<JSONObject> p = page(l, kv.containsKey("page") ? Integer.parseInt(kv.get("page")) : 1);
			if (p.isEmpty()) {
				return err(10006);
			}
			return ok(new JSONObject().put("lists_count", l.size()).put("pagecount", (l.size() + PAGE - 1) / PAGE)
					.put("lists", new JSONArray(pubs(p))));
		} else if (!route.endsWith("/request")) {
			return err(10004);
		}
		// request_data looks like {"request_code":1009,"data":{...}}; with route "User/request"
		// the key becomes "User1009". The page comes from data and defaults to 1.
		JSONObject req = new JSONObject(str(form, "request_data"));
		JSONObject d = req.optJSONObject("data") != null ? req.getJSONObject("data") : new JSONObject();
		String key = seg.get(0) + req.getInt("request_code");
		// User1017 writes only when data carries is_request_value, so only that form is refused to
		// guests.
		if (me == 0 && (WRITES.contains(key) || key.equals("User1017") && d.has("is_request_value"))) {
			return err(10001);
		}
		return request(key, me, d, d.optInt("page", 1));
	}

	/**
	 * The invite code must be one issued by requiregeneratorCode and not yet used; when several
	 * unused rows share the value, the last one wins. The new user takes the code's mobile, and
	 * the code is marked used only after name and password pass.
	 */
	static JSONObject register(JSONObject req) throws Exception {
		JSONObject code = null;
		for (JSONObject c : t("codes")) {
			if (c.getString("code").equals(req.optString("invite_code")) && !c.getBoolean("used")) {
				code = c;
			}
		}
		if (code == null) {
			return err(10000);
		}
		JSONObject d = req.optJSONObject("data");
		String name = d == null ? "" : d.optString("name").trim();
		if (name.isEmpty() || d.optString("password").isEmpty()) {
			return err(10004);
		}
		for (JSONObject u : t("users")) {
			if (name.equals(u.optString("name"))) {
				return err(10007);
			}
		}
		JSONObject u = new JSONObject().put("name", name).put("mobile", code.get("mobile"))
				.put("token", UUID.randomUUID().toString().replace("-", ""));
		for (String k : new String[] {"password", "avatar_small", "avatar_normal", "signnote", "gendar", "birthday", "keynote"}) {
			if (!d.isNull(k)) {
				u.put(k, d.get(k));
			}
		}
		code.put("used", true);
		add("users", u);
		prepareUser(u);
		return ok(pub(u).put("uid", "" + u.getInt("id")).put("token", u.getString("token")));
	}

	/**
	 * Each case returns its own reply; l and o are scratch values shared across cases.
	 */
	static JSONObject request(String key, int me, JSONObject d, int page) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONObject o;
		int id;
		switch (key) {
		case "User1001": // follow ("care")
		case "User1020": // like
			// Targeting oneself gives 10004 and an unknown user 10002. A like records a vote and
			// returns the liked user's profile; a follow that already exists returns its row
			// unchanged.
			id = d.optInt("care_u_id");
			if (find("users", id) == null || id == me) {
				return err(id == me ? 10004 : 10002);
			}
			if (key.equals("User1020")) {
				vote("user", id, me);
				return ok(pub(find("users", id)));
			}
			for (JSONObject f : t("follows")) {
				if (f.getInt("uid") == me && f.getInt("care_u_id") == id) {
					return ok(f);
				}
			}
			return ok(add("follows", new JSONObject().put("uid", me).put("care_u_id", id)));
		case "User1003": // send a message
			id = d.optInt("to_uid");
			if (find("users", id) == null || d.optString("content").isEmpty()) {
				return err(find("users", id) == null ? 10002 : 10004);
			}
			// The timeline field carries the send time.
			return ok(add("messages", new JSONObject().put("from_uid", me).put("to_uid", id).put("content", d.getString("content"))
					.put("timeline", now())));
		case "User1017": // the new-user tab's pages, or (with is_request_value) the V request
			// Without is_request_value this is a page of the new-user tab; with it the case falls
			// through to the flag updates below, where key User1017 selects is_vip.
			if (!d.has("is_request_value")) {
				return users(me, d.optInt("type", 2), page);
			}
		case "User1009": // 推荐 (home page) request
		case "User1010": // 缘分 request
			o = find("users", me);
			// Any non-zero is_request_value stores 1, zero or a missing value stores 0.
			o.put(key.equals("User1009") ? "is_show_home" : key.equals("User1010") ? "is_request_zhenhun" : "is_vip",
					d.optInt("is_request_value") != 0 ? 1 : 0);
			return ok(pub(o));
		case "User1007":
			// type defaults to 0, the 推荐 tab, see users().
			return users(me, d.optInt("type"), page);
		case "User1008":
			// uid defaults to the caller; this is the only profile reply that carries ext_data.
			o = find("users", d.optInt("uid", me));
			return o == null ? err(10002) : ok(pub(o).put("ext_data", o.getJSONArray("ext_data")));
		case "User1011": // the users I care about
		case "User1012": // the users who care about me
			// Follows are read newest first. A row {uid:3, care_u_id:5} lists user 5 under
			// User1011 for uid 3 and user 3 under User1012 for uid 5.
			id = d.optInt("uid", me);
			for (JSONObject f : rev(t("follows"))) {
				boolean mine = key.equals("User1011");
				if (f.getInt(mine ? "uid" : "care_u_id") == id) {
					l.add(find("users", f.getInt(mine ? "care_u_id" : "uid")));
				}
			}
			return list(pubs(page(l, page)));
		case "User1013": { // threads: the last message with each other user, newest first
			// Removing before putting moves a partner to the end of the insertion order, so the
			// map ends ordered by each partner's latest message; inserting at index 0 below then
			// gives newest first. Each entry carries the other user's author fields.
			Map<Integer, JSONObject> last = new LinkedHashMap<Integer, JSONObject>();
			for (JSONObject m : t("messages")) {
				if (m.getInt("from_uid") == me || m.getInt("to_uid") == me) {
					int other = m.getInt("from_uid") == me ? m.getInt("to_uid") : m.getInt("from_uid");
					last.remove(other);
					last.put(other, m);
				}
			}
			for (Map.Entry<Integer, JSONObject> e : last.entrySet()) {
				l.add(0, withUser(e.getValue(), e.getKey()));
			}
			return list(l);
		}
		case "User1014": { // one conversation: "from" the other user, "to" the other user; an empty side is null
			// from holds messages the other user sent to me with their author fields, to holds
			// mine to them with my own fields.
			id = d.optInt("other_uid");
			JSONArray from = new JSONArray(), to = new JSONArray();
			for (JSONObject m : t("messages")) {
				if (m.getInt("from_uid") == id && m.getInt("to_uid") == me) {
					from.put(withUser(m, id));
				} else if (m.getInt("from_uid") == me && m.getInt("to_uid") == id) {
					to.put(withUser(m, me));
				}
			}
			return from.length() + to.length() == 0 ? err(10006) : ok(new JSONObject()
					.put("from", from.length() > 0 ? from : JSONObject.NULL).put("to", to.length() > 0 ? to : JSONObject.NULL));
		}
		case "User1015":
			return list(t("adverts"));
		case "User1016":
			// One pushids row per user: an existing row is updated in place, otherwise one is
			// added.
			for (JSONObject p : t("pushids")) {
				if (p.getInt("uid") == me) {
					return ok(p.put("pushchannel_id", d.opt("pushchannel_id")).put("pushuser_id", d.opt("pushuser_id")));
				}
			}
			return ok(add("pushids", new JSONObject().put("uid", me).put("pushchannel_id", d.opt("pushchannel_id"))
					.put("pushuser_id", d.opt("pushuser_id"))));

		case "Story1000":
			// subject defaults to the first 20 chars of content, so a 30-char content gives its
			// first 20; marker and image_0 are stored as null when absent.
			String content = d.optString("content");
			if (content.trim().isEmpty()) {
				return err(10004);
			}
			o = new JSONObject().put("uid", me).put("content", content).put("click_nums", 0)
					.put("subject", d.has("subject") ? d.get("subject") : content.substring(0, Math.min(20, content.length())));
			for (String k : new String[] {"marker", "image_0"}) {
				o.put(k, d.has(k) ? d.get(k) : JSONObject.NULL);
			}
			return ok(story(add("stories", o)));
		case "Story1003": // like
		case "Story1008": // dislike
			// Votes go through vote(), so repeating one changes nothing; the reply is the story
			// with its counts recomputed.
			o = find("stories", d.optInt("tid"));
			if (o == null) {
				return err(10004);
			}
			vote(key.equals("Story1003") ? "story_like" : "story_dislike", o.getInt("id"), me);
			return ok(story(o));
		case "Story1005": // comment
			o = find("stories", d.optInt("tid"));
			if (o == null || d.optString("content").isEmpty()) {
				return err(10004);
			}
			return ok(comment(add("comments", new JSONObject().put("tid", o.getInt("id")).put("uid", me)
					.put("content", d.getString("content")))));
		case "Story1006":
			// Every story, newest first, one page at a time.
			for (JSONObject s : page(rev(t("stories")), page)) {
				l.add(story(s));
			}
			return list(l);
		case "Story1007": // a story's comments, oldest first; the first page counts as a click
			o = find("stories", d.optInt("tid"));
			if (o == null) {
				return err(10004);
			}
			// Only page 1 counts a click, so paging through a long comment list counts one view.
			if (page == 1) {
				o.put("click_nums", o.optInt("click_nums") + 1);
			}
			for (JSONObject c : t("comments")) {
				if (c.getInt("tid") == o.getInt("id")) {
					l.add(c);
				}
			}
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject c : page(l, page)) {
				out.add(comment(c));
			}
			return list(out);
		case "Story1009": // like a comment
		case "Story1010": // dislike a comment
			o = find("comments", d.optInt("cid"));
			if (o == null) {
				return err(10004);
			}
			vote(key.equals("Story1009") ? "comment_like" : "comment_dislike", o.getInt("id"), me);
			return ok(comment(o));

		case "Date1000":
			int type = d.optInt("date_type");
			// date_topic and pay_type are only checked for presence. date_type 1 is aimed at one
			// user and needs an existing to_uid; other types store no to_uid.
			if (!d.has("date_topic") || !d.has("pay_type") || type == 1 && find("users", d.optInt("to_uid")) == null) {
				return err(10004);
			}
			o = new JSONObject().put("uid", me).put("date_type", type).put("date_topic", d.optInt("date_topic"))
					.put("pay_type", d.optInt("pay_type"));
			if (type == 1) {
				o.put("to_uid", d.optInt("to_uid"));
			}
			for (String k : new String[] {"date_time", "date_address", "detail_describe", "date_poster_image", "gift"}) {
				o.put(k, d.has(k) ? d.get(k) : JSONObject.NULL);
			}
			return ok(date(add("dates", o)));
		case "Date1001": // the dates I posted
			for (JSONObject x : rev(t("dates"))) {
				if (x.getInt("uid") == me) {
					l.add(date(x));
				}
			}
			return list(l);
		case "Date1004": // join
			o = find("dates", d.optInt("d_id"));
			// A user cannot join their own date; joining again returns the date without a second
			// row.
			if (o == null || o.getInt("uid") == me) {
				return err(10004);
			}
			for (JSONObject j : t("joins")) {
				if (j.getInt("did") == o.getInt("id") && j.getInt("uid") == me) {
					return ok(date(o));
				}
			}
			add("joins", new JSONObject().put("did", o.getInt("id")).put("uid", me).put("type", d.optInt("type")));
			return ok(date(o));
		case "Date1007": // open dates, plus those aimed at or posted by me
			for (JSONObject x : rev(t("dates"))) {
				// date_type 0 dates are open to everyone; others show only to their target and
				// their author.
				if (x.getInt("date_type") == 0 || x.optInt("to_uid", -1) == me || x.getInt("uid") == me) {
					l.add(x);
				}
			}
			List<JSONObject> dates = new ArrayList<JSONObject>();
			for (JSONObject x : page(l, page)) {
				dates.add(date(x));
			}
			return list(dates);
		case "Date1008": // the dates I joined
			// The caller's joins, newest join first, each with the joined date.
			for (JSONObject j : rev(t("joins"))) {
				if (j.getInt("uid") == me) {
					l.add(date(find("dates", j.getInt("did"))));
				}
			}
			return list(l);

		case "Talk1000":
			// A question_group_id of 0 or none at all lists every question.
			id = d.optInt("question_group_id");
			for (JSONObject q : t("questions")) {
				if (id == 0 || q.optInt("question_group_id") == id) {
					l.add(q);
				}
			}
			return list(l);
		case "Talk1001":
			id = d.optInt("uid", me);
			for (JSONObject a : t("answers")) {
				if (a.getInt("uid") == id) {
					l.add(a);
				}
			}
			return list(l);
		case "Talk1002":
			// One answer per user and question: answering again overwrites the text of the
			// existing row.
			id = d.optInt("question_id");
			if (find("questions", id) == null || !d.has("answer_content")) {
				return err(10004);
			}
			for (JSONObject a : t("answers")) {
				if (a.getInt("uid") == me && a.getInt("question_id") == id) {
					return ok(a.put("answer_content", d.getString("answer_content")));
				}
			}
			return ok(add("answers", new JSONObject().put("uid", me).put("question_id", id)
					.put("answer_content", d.getString("answer_content"))));

		case "Timeline1000":
			// A post needs text or a non-null image_0.
			if (d.optString("content").isEmpty() && d.isNull("image_0")) {
				return err(10004);
			}
			return ok(add("timeline", new JSONObject().put("uid", me).put("content", d.optString("content"))
					.put("image_0", d.has("image_0") ? d.get("image_0") : JSONObject.NULL)));
		case "Timeline1001":
			id = d.optInt("uid", me);
			for (JSONObject x : rev(t("timeline"))) {
				if (x.getInt("uid") == id) {
					// Copies get fixed "0" counts; the stored rows are not changed.
					l.add(new JSONObject(x.toString()).put("click_nums", "0").put("comment_nums", "0").put("love_nums", "0"));
				}
			}
			return list(l);
		default:
			return err(10004);
		}
	}

	/**
	 * The home tabs: type 0 推荐 (is_show_home, most liked first), 1 缘分 (is_request_zhenhun), 2 新人 (everyone, newest
	 * first). V users (is_vip) are left out of tabs 0 and 1 and go, on page 1, into the first entry's top_user_lists,
	 * next to new_user_lists (the five newest users).
	 */
	static JSONObject users(int me, int type, int page) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>(), top = new ArrayList<JSONObject>(), all = new ArrayList<JSONObject>();
		for (JSONObject u : t("users")) {
			if (u.getInt("id") == me) {
				continue;
			}
			// Inserting at index 0 makes all newest first; it feeds new_user_lists and leaves the
			// caller out.
			all.add(0, u);
			// Tab 2 keeps every other user in l; tabs 0 and 1 move V users to top and keep the
			// rest only when their tab flag is 1.
			if (type != 2 && u.getInt("is_vip") == 1) {
				top.add(u);
			} else if (type == 2 || u.getInt(type == 0 ? "is_show_home" : "is_request_zhenhun") == 1) {
				l.add(u);
			}
		}
		if (type == 2) {
			// Users are stored oldest first, so ids 1, 2, 3 come out as 3, 2, 1.
			Collections.reverse(l);
		}
		List<JSONObject> p = pubs(l);
		if (type == 0) {
			// Descending love_num; Collections.sort is stable, so ties keep the stored user order.
			Collections.sort(p, new java.util.Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return b.optInt("love_num") - a.optInt("love_num");
				}
			});
		}
		p = page(p, page);
		// Only the first entry of page 1 of tabs 0 and 1 carries the extra lists; an empty page
		// turns into 10006 in list().
		if (!p.isEmpty() && page == 1 && type != 2) {
			p.get(0).put("new_user_lists", new JSONArray(pubs(all.subList(0, Math.min(5, all.size())))))
					.put("top_user_lists", new JSONArray(pubs(top)));
		}
		return list(p);
	}

	static String uploadToken() throws Exception {
		// Three colon-separated parts, the last a URL-safe Base64 JSON policy with a scope and a
		// deadline one day ahead; tokenOk() later checks only the shape and the scope, not the
		// deadline.
		JSONObject policy = new JSONObject().put("scope", "stub-bucket").put("deadline", System.currentTimeMillis() / 1000 + 86400);
		return "stubak:stubsig:" + Base64.getUrlEncoder().encodeToString(policy.toString().getBytes(U8));
	}

	static String str(Map<String, Object> form, String name) {
		// A missing field or a file part (byte[]) gives "".
		Object v = form.get(name);
		return v instanceof String ? (String) v : "";
	}

	// ---- HTTP ----

	static final class Resp {
		final int status;
		final String type;
		final byte[] body;
		/**
		 * Extra headers, written after Content-Type, Content-Length and Connection in insertion
		 * order.
		 */
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Resp json(int status, JSONObject o) {
		return new Resp(status, "application/json; charset=utf-8", o.toString().getBytes(U8));
	}

	/**
	 * One request per connection, as the Connection: close reply tells the client; reads time out
	 * after 30 seconds. A request line without a method and a target closes the socket with no
	 * reply.
	 */
	static void serve(Socket c) {
		try (Socket s = c) {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String line = line(in);
			if (line == null || line.split(" ").length < 2) {
				return;
			}
			String[] rl = line.split(" ");
			Map<String, String> h = new HashMap<String, String>();
			for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) {
				int i = l.indexOf(':');
				if (i > 0) {
					// Header names are lower-cased for lookup; a repeated header keeps its last
					// value.
					h.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
				}
			}
			// Clients that send Expect: 100-continue wait for this before sending the body, so it
			// must be written before body() reads.
			if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(L1));
				out.flush();
			}
			// The body is read before LOCK is taken, so a slow upload does not hold up other
			// requests.
			byte[] body = body(in, h);
			Resp r;
			try {
				synchronized (LOCK) {
					r = handle(rl[0], rl[1], h, body);
				}
			} catch (Exception e) {
				// Any exception from handle() becomes a 500 whose body is the exception text.
				r = new Resp(500, "text/plain", String.valueOf(e).getBytes(U8));
			}
			StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(r.status)
					.append(r.status == 200 ? " OK" : r.status == 404 ? " Not Found" : " Error").append("\r\nContent-Type: ")
					.append(r.type).append("\r\nContent-Length: ").append(r.body.length).append("\r\nConnection: close\r\n");
			for (Map.Entry<String, String> e : r.headers.entrySet()) {
				sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			}
			out.write(sb.append("\r\n").toString().getBytes(L1));
			// A HEAD reply keeps the Content-Length of the body it does not send.
			if (!rl[0].equals("HEAD")) {
				out.write(r.body);
			}
			out.flush();
		} catch (IOException ignored) {
		}
	}

	static Resp handle(String method, String target, Map<String, String> h, byte[] body) throws Exception {
		if (target.startsWith("http://")) {
			target = target.indexOf('/', 7) < 0 ? "/" : target.substring(target.indexOf('/', 7));
		}
		int q = target.indexOf('?');
		// The path is percent-decoded here; the query stays raw so each parameter is decoded on
		// its own.
		String path = decode(q < 0 ? target : target.substring(0, q), false), query = q < 0 ? "" : target.substring(q + 1);
		String host = h.containsKey("host") ? h.get("host").replaceFirst(":.*", "") : "";
		// These two control paths answer on any host; remote copies reach them through fetch().
		if (path.equals("/__stub/reset")) {
			load();
			return json(200, ok(null));
		} else if (path.equals("/__stub/state")) {
			return json(200, new JSONObject(snapshot()));
		}
		Map<String, Object> form = form(h.get("content-type"), body);
		if (path.endsWith("/index.php")) {
			String s = "";
			// The last s= parameter wins, decoded without turning '+' into a space.
			for (String p : query.split("&")) {
				if (p.startsWith("s=")) {
					s = decode(p.substring(2), false);
				}
			}
			JSONObject r;
			try {
				r = api(s, form);
			} catch (Exception e) { // unparsable request_data, missing or mistyped fields
				// Parse failures come back as API error 10004 with HTTP 200, the envelope the app
				// reads.
				r = err(10004);
			}
			return json(200, r);
		} else if (path.endsWith(".php") || host.matches("(app|contact|site)\\.example")) {
			return new Resp(200, "text/html; charset=utf-8", "<html><body><h3>联系我们</h3><p>stub page</p></body></html>".getBytes(U8));
		} else if (method.equals("POST")) {
			// Every other POST, whatever its path, is taken as a qiniu form upload.
			return upload(form);
		}
		// The key of a stored file is the path without its leading "/"; the type is guessed from
		// its first bytes: the PNG signature, or FF D8 for JPEG.
		byte[] f = blobs.get(path.substring(1));
		if (f != null) {
			boolean png = f.length > 3 && f[1] == 'P' && f[2] == 'N', jpg = f.length > 1 && (f[0] & 0xff) == 0xff && (f[1] & 0xff) == 0xd8;
			return new Resp(200, png ? "image/png" : jpg ? "image/jpeg" : "application/octet-stream", f);
		} else if (path.startsWith("/seed/") && path.endsWith(".png")) {
			// The colour comes from the path's hash, so the same URL always gives the same image.
			return new Resp(200, "image/png", png(path.hashCode()));
		}
		return new Resp(404, "text/plain", "not found".getBytes(L1));
	}

	/** qiniu form upload: fields token, key (optional: else the content hash names the file), file. */
	static Resp upload(Map<String, Object> f) throws Exception {
		Object file = f.get("file"), key = f.get("key");
		Resp r;
		// A missing file part gives 400 and a rejected token 401.
		if (!(file instanceof byte[]) || !tokenOk(str(f, "token"))) {
			r = json(file instanceof byte[] ? 401 : 400, new JSONObject().put("error", file instanceof byte[] ? "bad token" : "file is missing"));
		} else {
			byte[] data = (byte[]) file;
			StringBuilder hash = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				hash.append(String.format("%02x", b & 0xff));
			}
			// With no key, the SHA-1 hex of the content names the file, so equal uploads share one
			// key.
			String k = key instanceof String && !((String) key).isEmpty() ? (String) key : hash.toString();
			// A files row is added only the first time a key appears; uploading to the same key
			// again replaces the bytes and keeps the row.
			if (!blobs.containsKey(k)) {
				add("files", new JSONObject().put("key", k).put("hash", hash.toString()).put("size", data.length)
						.put("mime", f.containsKey("file.type") ? f.get("file.type") : JSONObject.NULL));
			}
			blobs.put(k, data);
			r = json(200, new JSONObject().put("key", k).put("hash", hash.toString()));
		}
		// Set on every upload reply, errors included, since the qiniu SDK looks for this header.
		r.headers.put("X-Reqid", "stub" + (++reqIds));
		r.headers.put("X-Log", "stub");
		return r;
	}

	static boolean tokenOk(String token) {
		try {
			String[] p = token.split(":");
			// Accepts a token with three colon-separated parts whose last part is Base64 JSON
			// holding scope; the first two parts are not checked.
			return p.length == 3 && new JSONObject(new String(Base64.getUrlDecoder().decode(p[2]), U8)).has("scope");
		} catch (Exception e) {
			return false;
		}
	}

	/** Form fields as Strings; file parts as byte[] under their name, their content type under name + ".type". */
	static Map<String, Object> form(String type, byte[] body) {
		Map<String, Object> m = new HashMap<String, Object>();
		String ct = type == null ? "" : type.toLowerCase(Locale.ROOT);
		// Urlencoded bodies turn '+' into a space; pairs without '=' or with an empty name are
		// skipped.
		if (ct.startsWith("application/x-www-form-urlencoded")) {
			for (String p : new String(body, L1).split("&")) {
				int i = p.indexOf('=');
				if (i > 0) {
					m.put(decode(p.substring(0, i), true), decode(p.substring(i + 1), true));
				}
			}
		} else if (ct.startsWith("multipart/form-data")) {
			// The boundary may be quoted in the header; without one the delimiter is just "--".
			Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			String b = new String(body, L1), delim = "--" + (bm.find() ? bm.group(1) : "");
			// Stops at the closing delimiter, "--" directly after the boundary, or at a part whose
			// layout does not parse.
			for (int pos = b.indexOf(delim); pos >= 0 && !b.startsWith("--", pos + delim.length());) {
				// start is just past the delimiter line, next is the next delimiter with its
				// leading CRLF, which is not part of the content, and he ends the part headers.
				int start = b.indexOf("\r\n", pos) + 2, next = b.indexOf("\r\n" + delim, start), he = b.indexOf("\r\n\r\n", start);
				if (next < 0 || he < 0 || he > next) {
					break;
				}
				String heads = b.substring(start, he);
				byte[] content = b.substring(he + 4, next).getBytes(L1);
				// Requiring ';' or a space before name= keeps filename="..." from being read as
				// the field name.
				Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(heads), fn = Pattern.compile("filename=\"").matcher(heads);
				Matcher t = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(heads);
				if (n.find()) {
					String name = decode(n.group(1), false);
					if (fn.find()) {
						// A part with a filename is kept as raw bytes, its content type under name
						// + ".type"; other parts become UTF-8 text.
						m.put(name, content);
						if (t.find()) {
							m.put(name + ".type", t.group(1));
						}
					} else {
						m.put(name, new String(content, U8));
					}
				}
				// Points at the next delimiter, past the CRLF in front of it.
				pos = next + 2;
			}
		}
		return m;
	}

	/** Percent-decodes text whose chars are ISO-8859-1 bytes of UTF-8; '+' is a space in form bodies only. */
	static String decode(String s, boolean plus) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// '%' must be followed by two hex digits, otherwise it is kept as it is. "%E4%BD%A0"
			// writes three bytes that are read back as one UTF-8 char.
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				b.write(c == '+' && plus ? ' ' : c);
			}
		}
		return new String(b.toByteArray(), U8);
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		// Reads up to LF and drops every CR, so both CRLF and LF endings work.
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		// null only when the stream ends before any byte; an empty line gives "".
		return c < 0 && b.size() == 0 ? null : new String(b.toByteArray(), L1);
	}

	static byte[] body(InputStream in, Map<String, String> h) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Each chunk starts with a hex size, extensions after ';' ignored: "1a" means 26 bytes.
		// line(in) after the data eats the chunk's CRLF; the zero-size chunk ends the body and its
		// trailers are skipped.
		if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
			for (String l = line(in); l != null; l = line(in)) {
				int n = Integer.parseInt(l.split(";")[0].trim(), 16);
				if (n == 0) {
					for (String t = line(in); t != null && !t.isEmpty(); t = line(in)) {
						// trailers are ignored
					}
					break;
				}
				copy(in, b, n);
				line(in);
			}
		} else if (h.containsKey("content-length")) {
			// With neither chunked encoding nor Content-Length, the body is empty.
			copy(in, b, Integer.parseInt(h.get("content-length")));
		}
		return b.toByteArray();
	}

	static void copy(InputStream in, ByteArrayOutputStream b, int n) throws IOException {
		byte[] buf = new byte[8192];
		// Stops after n bytes or at end of stream, whichever comes first.
		for (int r; n > 0 && (r = in.read(buf, 0, Math.min(n, buf.length))) > 0; n -= r) {
			b.write(buf, 0, r);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Integer.MAX_VALUE as the limit means read until end of stream.
			copy(in, b, Integer.MAX_VALUE);
			return b.toByteArray();
		} finally {
			in.close();
		}
	}

	static byte[] fetch(String path) throws IOException {
		// Reaches this server's own address, which is where the port owner listens in remote mode;
		// a non-2xx reply throws from getInputStream().
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + address().getHostAddress() + path).openConnection();
		c.setConnectTimeout(3000);
		c.setReadTimeout(10000);
		return readAll(c.getInputStream());
	}

	/** The address stubs/hosts gives the API host (a loopback address), 127.0.0.1 without that file. */
	static InetAddress address() throws IOException {
		try {
			return InetAddress.getByName("api.example");
		} catch (UnknownHostException e) {
			return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		}
	}

	static boolean ping() {
		try {
			// True only when the answer parses as a JSON object with a users table, which only
			// this server's state reply has.
			return new JSONObject(new String(fetch("/__stub/state"), U8)).has("users");
		} catch (Exception e) {
			return false;
		}
	}

	/** A 96x96 PNG of one colour picked from seed. */
	static byte[] png(int seed) throws IOException {
		// OR-ing in 0x40 per channel keeps every channel at 0x40 or above.
		int rgb = (seed * 0x9E3779B1 >>> 8) | 0x404040, size = 96;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		for (int y = 0; y < size; y++) {
			// Each scanline starts with filter byte 0 (none) and then 96 RGB triples;
			// DeflaterOutputStream writes the zlib stream IDAT holds.
			z.write(0);
			for (int x = 0; x < size; x++) {
				z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
			}
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		new DataOutputStream(ihdr).writeInt(size);
		new DataOutputStream(ihdr).writeInt(size);
		// Bit depth 8, colour type 2 (RGB), then default compression, filter and no interlace.
		ihdr.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	/**
	 * Writes a PNG chunk: length, type, data, then CRC-32 over the type and data.
	 */
	static void chunk(OutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(L1));
		crc.update(data);
		d.writeInt(data.length);
		d.write(type.getBytes(L1));
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}

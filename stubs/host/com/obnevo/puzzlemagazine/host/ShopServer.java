/*
 * Stand-in for the shop and game server the app talks to: the "puzzleshop"
 * endpoint (catalog sync, catalog and magazine zips, covers, scores, bonuses, coin balances, purchase
 * check), the "pchamp" endpoint (championships, game puzzles, rank table, user stats) and the "pchallenge"
 * endpoint (challenge queue and games). It is a plain local HTTP server on 127.0.0.1 and a free
 * port, not the real server: it answers in the formats the app's code parses, from the sample data
 * under stubs/server-data/ (read again on every request, layout in its README.md) and from state it
 * keeps while it runs. Payloads go through the app's own DBUtil.encrypt/decrypt, so key and IV are
 * the app's. Zips are built here from the plain data folders.
 */
package com.obnevo.puzzlemagazine.host;

import com.obnevo.puzzlemagazine.DBUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ShopServer {

	/**
	 * One request as received. params holds the decoded query and form values; in d and h a space
	 * is turned back into '+', because the app puts Base64 into GET URLs without encoding it.
	 */
	public static final class Request {
		/** "puzzleshop", "pchamp" or "pchallenge". */
		public final String endpoint;
		public final String method;
		/** The e= value, or null. */
		public final String e;
		public final Map<String, String> params;
		/** d decrypted with DBUtil.decrypt; null when d is absent, sent plain (bs, sbs, smsc) or unreadable. */
		public final String data;

		Request(String endpoint, String method, String e, Map<String, String> params, String data) {
			this.endpoint = endpoint;
			this.method = method;
			this.e = e;
			this.params = Collections.unmodifiableMap(params);
			this.data = data;
		}

		/** data split at commas, empty fields kept; empty when there is no data. */
		public String[] fields() {
			return data == null ? new String[0] : data.split(",", -1);
		}

		@Override
		public String toString() {
			return endpoint + " " + e + " " + params + (data != null ? " d=" + data : "");
		}
	}

	private static final String SHOP = "puzzleshop";
	private static final String CHAMP = "pchamp";
	private static final String CHALLENGE = "pchallenge";
	/** Requests whose d is the plain user hash. */
	private static final Set<String> PLAIN_D = new HashSet<String>(Arrays.asList("bs", "sbs", "smsc"));
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final int SCORE = 100;
	private static final int BONUS_HINTS = 5;
	private static final int SMS_COINS = 20;
	/** The coins a paid challenge entry (pay type without the Free bit) costs: the "10 coins" of the app's bet. */
	private static final int ENTRY_FEE = 10;
	private static final int ELO_STEP = 10;
	private static final String PLAYER_NAME = "Player";
	private static final Pattern ROOT_TAG = Pattern.compile("<magazine\\b[^>]*>");
	private static final Pattern OBJECT_TAG = Pattern.compile("<object\\b[^>]*>");
	private static final Pattern ATTR = Pattern.compile("([\\w:]+)\\s*=\\s*\"([^\"]*)\"");

	private final File dataDir;
	private final HttpServer server;
	private final ExecutorService executor;
	private final long startTime = System.currentTimeMillis();
	private final List<Request> requests = new ArrayList<Request>();
	private volatile boolean purchaseAccepted;

	// State kept while running, guarded by this.
	private final Set<String> purchases = new HashSet<String>();              // hash|sku
	private final Map<String, Integer> scores = new HashMap<String, Integer>(); // hash|mid|objId
	private final Map<String, Integer> scoreTotals = new HashMap<String, Integer>();
	private final Set<String> bonuses = new HashSet<String>();                // hash|mid
	private final Map<String, Integer> gifts = new HashMap<String, Integer>();
	private final Set<String> smsSolved = new HashSet<String>();              // hash|mid_objId
	private final Map<String, Integer> smsCount = new HashMap<String, Integer>();
	private final Set<String> coinsForEmail = new HashSet<String>();
	private final Set<String> coinsForInfo = new HashSet<String>();
	private final Map<String, Integer> balances = new HashMap<String, Integer>(); // hash -> coins
	private final Set<String> registrations = new HashSet<String>();          // mid|hash
	private final Map<String, Queued> queue = new LinkedHashMap<String, Queued>(); // mid|hash
	private final List<Match> matches = new ArrayList<Match>();

	private ShopServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ShopServer");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	/** Starts a server on 127.0.0.1 and a free port, serving the data folder (e.g. stubs/server-data). */
	public static ShopServer start(File dataDir) throws IOException {
		ShopServer s = new ShopServer(dataDir);
		s.server.start();
		return s;
	}

	/** The URL for the pref current_url and the remote config server_ip: http://127.0.0.1:PORT/puzzleshop? */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + SHOP + "?";
	}

	/** Stops answering; after this the app sees the server as down. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Test hook: whether cpurchase answers "ok" (and records the purchase, which also lets dm serve
	 * a paid magazine for that sku). Off unless a test turns it on.
	 */
	public void setPurchaseAccepted(boolean accepted) {
		purchaseAccepted = accepted;
	}

	/** Every request received so far, in order. */
	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	/**
	 * Waits until at least count requests with this e= value have arrived, or timeoutMs passed, and
	 * returns those received.
	 */
	public List<Request> awaitRequests(String e, int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (requests) {
			while (true) {
				List<Request> found = new ArrayList<Request>();
				for (Request r : requests) {
					if (e.equals(r.e))
						found.add(r);
				}
				long left = end - System.currentTimeMillis();
				if (found.size() >= count || left <= 0)
					return found;
				requests.wait(left);
			}
		}
	}

	// ---------------------------------------------------------------- transport

	private static final class Reply {
		final int status;
		final byte[] body;
		final String type;

		Reply(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}
	}

	private static Reply text(String s) {
		return new Reply(200, s.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
	}

	private static Reply enc(String s) {
		return text(DBUtil.encrypt(s));
	}

	private static Reply bytes(byte[] b, String type) {
		return b == null ? null : new Reply(200, b, type);
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String endpoint = ex.getRequestURI().getPath().substring(1);
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseParams(ex.getRequestURI().getRawQuery(), "UTF-8", params);
			byte[] body = readAll(ex.getRequestBody());
			if (body.length > 0)
				parseParams(new String(body, StandardCharsets.ISO_8859_1), requestCharset(ex), params);
			for (String k : new String[] {"d", "h"}) {
				if (params.containsKey(k))
					params.put(k, params.get(k).replace(' ', '+'));
			}
			String e = params.get("e");
			String d = params.get("d");
			String data = d != null && d.length() > 0 && !PLAIN_D.contains(e) ? DBUtil.decrypt(d) : null;
			Request r = new Request(endpoint, ex.getRequestMethod(), e, params, data);
			synchronized (requests) {
				requests.add(r);
				requests.notifyAll();
			}
			synchronized (this) {
				if (SHOP.equals(endpoint))
					reply = shop(r);
				else if (CHAMP.equals(endpoint))
					reply = champ(r);
				else if (CHALLENGE.equals(endpoint))
					reply = challenge(r);
				else
					reply = null;
			}
		} catch (Exception err) {
			err.printStackTrace();
			reply = new Reply(500, new byte[0], "text/plain");
		}
		if (reply == null)
			reply = new Reply(404, new byte[0], "text/plain");
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(reply.body);
		os.close();
	}

	private static String requestCharset(HttpExchange ex) {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null) {
			Matcher m = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(ct);
			if (m.find())
				return m.group(1);
		}
		return "ISO-8859-1";
	}

	private static void parseParams(String s, String charset, Map<String, String> out) throws IOException {
		if (s == null || s.length() == 0)
			return;
		for (String pair : s.split("&")) {
			if (pair.length() == 0)
				continue;
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			out.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- puzzleshop

	private Reply shop(Request r) throws IOException {
		Map<String, String> p = r.params;
		String[] f = r.fields();
		if (r.e == null)
			return null;
		switch (r.e) {
			case "sync2":
				return text("" + catalogVersion("shop"));
			case "nmagname":
				return text(newMagazineNames());
			case "dl3":
				return bytes(catalogZip("shop", p.get("f")), "application/zip");
			case "champsync":
				return text("" + catalogVersion("champ"));
			case "dlchamp":
				return bytes(catalogZip("champ", p.get("f")), "application/zip");
			case "dm":
				return magazinePackage(p.get("f"), p.get("h"));
			case "cvr":
				return bytes(magazineFile(p.get("c")), "application/octet-stream");
			case "scr2":
				return score(f);
			case "bs":
				return bonus(p);
			case "sbs":
				return smsAnswer(p);
			case "smsc":
				return text("" + count(smsCount, p.get("d")));
			case "cpurchase":
				if (f.length < 2 || !purchaseAccepted)
					return text("-1");
				purchases.add(f[0] + "|" + f[1]);
				return text("ok");
			case "phints":
				return text("1");
			case "tm":
				return enc("" + System.currentTimeMillis());
			case "uin2":
				return coinsForUserInfo(f);
			case "coins":
				return coins(f);
		}
		return null;
	}

	/** scr2: d = hash,mid,objId,timeMs,lbRaw. Answers ENC(stamp|score|lbScore); a repeat gets stamp 1. */
	private Reply score(String[] f) {
		if (f.length < 5 || !user(f[0]))
			return text("-1");
		String key = f[0] + "|" + f[1] + "|" + f[2];
		Integer old = scores.get(key);
		long stamp = 1;
		if (old == null) {
			stamp = System.currentTimeMillis();
			scores.put(key, SCORE);
			scoreTotals.put(f[0], count(scoreTotals, f[0]) + SCORE);
		}
		return enc(stamp + "|" + scores.get(key) + "|" + count(scoreTotals, f[0]));
	}

	/** bs: b=1 hints bonus once per magazine; b=2 gifts taken (v=1 takes one). d is the plain hash. */
	private Reply bonus(Map<String, String> p) {
		String h = p.get("d");
		if ("1".equals(p.get("b")))
			return text(bonuses.add(h + "|" + p.get("i")) ? "" + BONUS_HINTS : "0");
		if ("2".equals(p.get("b"))) {
			int n = count(gifts, h);
			if ("1".equals(p.get("v")))
				gifts.put(h, ++n);
			return text("" + n);
		}
		return null;
	}

	/** sbs: i = mid_objId, v = the typed answer, checked against the smsanswer object's answer. */
	private Reply smsAnswer(Map<String, String> p) throws IOException {
		String i = p.get("i"), h = p.get("d"), typed = p.get("v");
		if (i == null || i.indexOf('_') < 0 || typed == null)
			return text("-1");
		String mid = i.substring(0, i.indexOf('_'));
		String objId = i.substring(i.indexOf('_') + 1);
		File dir = magazineDir(mid);
		if (dir == null)
			return text("-1");
		Matcher m = OBJECT_TAG.matcher(read(new File(dir, "magazine.xml")));
		while (m.find()) {
			Map<String, String> a = attrs(m.group());
			if ("smsanswer".equals(a.get("type")) && objId.equals(a.get("id"))) {
				if (a.get("answer") == null || !a.get("answer").trim().equalsIgnoreCase(typed.trim()))
					return text("-1");
				if (!smsSolved.add(h + "|" + i))
					return text("0");
				smsCount.put(h, count(smsCount, h) + 1);
				return text("" + SMS_COINS);
			}
		}
		return text("-1");
	}

	/** uin2: d = hash,email,name,age,sex. Answers "a,b": a=1 coins for the email, b=1 for age and sex, once each. */
	private Reply coinsForUserInfo(String[] f) {
		if (f.length < 5 || !user(f[0]))
			return text("0,0");
		boolean info = f[3].length() > 0 && f[4].length() > 0;
		int a = !info && f[1].length() > 0 && coinsForEmail.add(f[0]) ? 1 : 0;
		int b = info && coinsForInfo.add(f[0]) ? 1 : 0;
		return text(a + "," + b);
	}

	/** coins: d = hash asks for the balance; hash,delta,reason,info is a change the app made. Answers ENC(balance). */
	private Reply coins(String[] f) {
		if (f.length < 1 || !user(f[0]))
			return text("-1");
		return enc("" + credit(f[0], f.length > 1 ? toInt(f[1]) : 0));
	}

	/** Adds delta (may be negative) to the user's balance; returns the new balance. */
	private int credit(String hash, int delta) {
		int n = count(balances, hash) + delta;
		balances.put(hash, n);
		return n;
	}

	// ---------------------------------------------------------------- catalog and magazines

	/** version -> magazine ids, from <kind>/catalog.txt: lines "version id id ...", # comments. */
	private TreeMap<Integer, List<String>> catalog(String kind) throws IOException {
		TreeMap<Integer, List<String>> res = new TreeMap<Integer, List<String>>();
		File file = new File(dataDir, kind + "/catalog.txt");
		if (!file.isFile())
			return res;
		for (String line : read(file).split("\n")) {
			line = line.replaceAll("#.*", "").trim();
			if (line.length() == 0)
				continue;
			String[] t = line.split("\\s+");
			List<String> ids = new ArrayList<String>(Arrays.asList(t).subList(1, t.length));
			res.put(Integer.parseInt(t[0]), ids);
		}
		return res;
	}

	private int catalogVersion(String kind) throws IOException {
		TreeMap<Integer, List<String>> c = catalog(kind);
		return c.isEmpty() ? 0 : c.lastKey();
	}

	private String newMagazineNames() throws IOException {
		TreeMap<Integer, List<String>> c = catalog("shop");
		StringBuilder sb = new StringBuilder();
		if (!c.isEmpty()) {
			for (String id : c.lastEntry().getValue()) {
				File dir = magazineDir(id);
				if (dir == null)
					continue;
				sb.append(sb.length() > 0 ? ", " : "").append(rootAttrs(dir).get("name"));
			}
		}
		return sb.toString();
	}

	/**
	 * The dl3/dlchamp zip: f=0 every listed magazine, f=N those of version N, f=-YYYY those dated in
	 * that year. Entries are <id>/magazine.xml (the root tag only; the app stores it as
	 * magazine.info) and <id>/<cover>.
	 */
	private byte[] catalogZip(String kind, String f) throws IOException {
		int n;
		try {
			n = Integer.parseInt(f);
		} catch (Exception e) {
			return null;
		}
		TreeMap<Integer, List<String>> c = catalog(kind);
		List<String> ids = new ArrayList<String>();
		if (n > 0) {
			if (!c.containsKey(n))
				return null;
			ids.addAll(c.get(n));
		} else {
			for (List<String> l : c.values())
				ids.addAll(l);
		}
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		for (String id : ids) {
			File dir = new File(dataDir, kind + "/" + id);
			if (!new File(dir, "magazine.xml").isFile())
				continue;
			Map<String, String> root = rootAttrs(dir);
			if (n < 0) {
				String date = root.get("date");
				if (date == null || date.length() < 8 || 2000 + Integer.parseInt(date.substring(6, 8)) != -n)
					continue;
			}
			entries.put(id + "/magazine.xml", header(dir));
			String cover = root.get("cover");
			if (cover != null && new File(dir, cover).isFile())
				entries.put(id + "/" + cover, Files.readAllBytes(new File(dir, cover).toPath()));
		}
		return zip(entries, false);
	}

	/** dm: the whole magazine folder, names relative to it. A priced magazine needs a recorded purchase. */
	private Reply magazinePackage(String mid, String hash) throws IOException {
		File dir = magazineDir(mid);
		if (dir == null)
			return null;
		if (!"0".equals(rootAttrs(dir).get("price")) && !purchases.contains(hash + "|" + mid)
				&& !purchases.contains(hash + "|purchase_subscribe") && !purchases.contains(hash + "|purchase_subscribe_120"))
			return new Reply(403, new byte[0], "text/plain");
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		addFiles(dir, "", entries);
		return bytes(zip(entries, false), "application/zip");
	}

	/** cvr: c = <id>/<path>; <id>/magazine.info is the catalog header of magazine.xml. */
	private byte[] magazineFile(String c) throws IOException {
		if (c == null || c.indexOf('/') < 0)
			return null;
		File dir = magazineDir(c.substring(0, c.indexOf('/')));
		String rel = c.substring(c.indexOf('/') + 1);
		if (dir == null)
			return null;
		if ("magazine.info".equals(rel))
			return header(dir);
		File file = new File(dir, rel);
		if (!file.isFile() || !file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
			return null;
		return Files.readAllBytes(file.toPath());
	}

	/** shop/<id> or champ/<id> holding a magazine.xml. */
	private File magazineDir(String mid) {
		if (mid == null || !mid.matches("\\d+"))
			return null;
		for (String kind : new String[] {"shop", "champ"}) {
			File dir = new File(dataDir, kind + "/" + mid);
			if (new File(dir, "magazine.xml").isFile())
				return dir;
		}
		return null;
	}

	private Map<String, String> rootAttrs(File dir) throws IOException {
		Matcher m = ROOT_TAG.matcher(read(new File(dir, "magazine.xml")));
		return m.find() ? attrs(m.group()) : new HashMap<String, String>();
	}

	/** magazine.xml cut down to its root start tag, which is all a catalog entry needs. */
	private byte[] header(File dir) throws IOException {
		Matcher m = ROOT_TAG.matcher(read(new File(dir, "magazine.xml")));
		if (!m.find())
			return null;
		String tag = m.group();
		if (!tag.endsWith("/>"))
			tag = tag.substring(0, tag.length() - 1) + "/>";
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + tag + "\n").getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> attrs(String tag) {
		Map<String, String> res = new HashMap<String, String>();
		Matcher m = ATTR.matcher(tag);
		while (m.find()) {
			res.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
					.replace("&apos;", "'").replace("&amp;", "&"));
		}
		return res;
	}

	private static void addFiles(File dir, String prefix, Map<String, byte[]> out) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory())
				addFiles(file, prefix + file.getName() + "/", out);
			else
				out.put(prefix + file.getName(), Files.readAllBytes(file.toPath()));
		}
	}

	/** A zip of the entries; stored=true writes every entry uncompressed with sizes in its header. */
	private static byte[] zip(Map<String, byte[]> entries, boolean stored) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(out);
		for (Map.Entry<String, byte[]> en : entries.entrySet()) {
			ZipEntry ze = new ZipEntry(en.getKey());
			if (stored) {
				CRC32 crc = new CRC32();
				crc.update(en.getValue());
				ze.setMethod(ZipEntry.STORED);
				ze.setSize(en.getValue().length);
				ze.setCompressedSize(en.getValue().length);
				ze.setCrc(crc.getValue());
			}
			zos.putNextEntry(ze);
			zos.write(en.getValue());
			zos.closeEntry();
		}
		zos.close();
		return out.toByteArray();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- games (pchamp and pchallenge)

	/** An online game of one user against the opponent of games/<mid>/game.txt, on one round folder. */
	private static final class Match {
		int id;
		String mid;
		String hash;
		File round;
		String opponent;
		String opponentId;
		int opponentSec;
		int type;
		int state;          // 0 to play, 1 in progress, 2 done
		long created;
		long started;
		long finished;
		int seconds;

		int win() {
			return state == 2 && seconds < opponentSec ? 1 : 0;
		}

		int draw() {
			return state == 2 && seconds == opponentSec ? 1 : 0;
		}

		int lose() {
			return state == 2 && seconds > opponentSec ? 1 : 0;
		}
	}

	private static final class Queued {
		String mid;
		String hash;
		int types;
		int queueType;
		long tossAt;
		boolean paid;
	}

	/** Per-player totals in one magazine, folded from the finished matches. */
	private static final class Stat {
		final String key;
		final String playId;
		final String name;
		int games, wins, loses, draws, totalSec;

		Stat(String key, String playId, String name) {
			this.key = key;
			this.playId = playId;
			this.name = name;
		}

		int score() {
			return 3 * wins + draws;
		}

		int elo() {
			return 1500 + ELO_STEP * (wins - loses);
		}
	}

	private Reply champ(Request r) throws IOException {
		String[] f = r.fields();
		if (r.e == null)
			return null;
		if ("userstats".equals(r.e))
			return userStats(f);
		if (f.length < 2)
			return null;
		String hash = f[0], mid = f[1];
		Properties cfg = gameConfig(mid);
		switch (r.e) {
			case "champinfo": {
				if (cfg == null)
					return null;
				SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy");
				return enc(clean(cfg.getProperty("name", "")) + "," + df.format(new Date(regEnd(cfg))) + ","
						+ df.format(new Date(champEnd(cfg))) + "," + registered(mid).size() + ","
						+ (registrations.contains(mid + "|" + hash) ? 1 : 0));
			}
			case "champregister":
				if (!user(hash))
					return text("-1");
				if (cfg == null || registrations.contains(mid + "|" + hash) || System.currentTimeMillis() >= regEnd(cfg))
					return text("-3");
				registrations.add(mid + "|" + hash);
				newMatch(mid, hash, 0, cfg);
				return text("0");
			case "champstat":
				return cfg == null ? null : enc(champStat(mid, cfg));
			case "champstatfinal":
				return cfg == null ? null : enc(champStatFinal(mid, cfg));
			case "champgames":
				return enc(gamesTable(mid, hash));
			case "nextgame":
				return enc(nextGame(mid, hash, false));
			case "gpuzchmp":
				return bytes(puzzle(f), "application/octet-stream");
			case "startgame": {
				Match m = f.length > 2 ? match(mid, hash, f[2]) : null;
				if (m == null)
					return null;
				if (m.state == 0) {
					m.state = 1;
					m.started = System.currentTimeMillis();
				}
				return text("" + passed(m));
			}
			case "endgame":
				return endGame(f);
			case "plog":
				return text("1");
			case "rankz":
				return text(rankTable(mid));
			case "userrank": {
				Stat s = stats(mid).get(hash);
				if (s == null)
					return text("-1");
				StringBuilder sb = new StringBuilder();
				sb.append(place(mid, hash)).append(',').append(s.games).append(',').append(s.wins).append(',')
						.append(s.loses).append(',').append(s.draws).append(',').append(s.score()).append(",0,")
						.append(s.elo());
				for (int i = 0; i < 11; i++)
					sb.append(",0");
				sb.append(',').append(s.totalSec);
				return enc(sb.toString());
			}
		}
		return null;
	}

	private Reply challenge(Request r) throws IOException {
		String[] f = r.fields();
		if (r.e == null || f.length < 2)
			return null;
		String hash = f[0], mid = f[1];
		Properties cfg = gameConfig(mid);
		switch (r.e) {
			case "endgame":
				return endGame(f);
			case "challengegames":
				return enc(gamesTable(mid, hash));
			case "nextgame":
				return enc(nextGame(mid, hash, true));
			case "userrank": {
				Stat s = stats(mid).get(hash);
				if (s == null || s.games == 0)
					return text("0");
				return enc(s.games + "," + s.wins + "," + s.loses + "," + s.draws + "," + (float) s.elo());
			}
			case "queueinfo": {
				if (cfg == null || f.length < 5)
					return null;
				tosses(mid, cfg);
				int types = toInt(f[2]);
				Queued q = queue.get(mid + "|" + hash);
				int inQueue = 0, matching = 0;
				for (Queued o : queue.values()) {
					if (o.mid.equals(mid)) {
						inQueue++;
						if ((o.types & types) != 0)
							matching++;
					}
				}
				long toss = q != null ? Math.max(0, (q.tossAt - System.currentTimeMillis() + 999) / 1000)
						: toInt(cfg.getProperty("toss_seconds", "60"));
				return enc(inQueue + "," + matching + "," + toss + "," + (q != null ? 1 : 0) + ","
						+ (openMatch(mid, hash) != null ? 1 : 0) + "," + (q != null ? q.queueType : toInt(f[4])));
			}
			case "queueregister": {
				if (!user(hash))
					return enc("-2");
				if (queue.containsKey(mid + "|" + hash))
					return enc("-3");
				if (cfg == null || f.length < 5 || openMatch(mid, hash) != null)
					return enc("-5");
				boolean paid = (toInt(f[3]) & 1) == 0;
				if (paid && count(balances, hash) < ENTRY_FEE)
					return enc("-4");
				if (paid)
					credit(hash, -ENTRY_FEE);
				Queued q = new Queued();
				q.paid = paid;
				q.mid = mid;
				q.hash = hash;
				q.types = toInt(f[2]);
				q.queueType = toInt(f[4]);
				q.tossAt = System.currentTimeMillis() + 1000L * toInt(cfg.getProperty("toss_seconds", "60"));
				queue.put(mid + "|" + hash, q);
				// Queue type 1 (immediately) is matched at once; a toss waits for tossAt.
				if ((q.queueType & 1) != 0)
					matchQueued(q, cfg);
				return enc("1");
			}
			case "leavequeue":
				if (!user(hash))
					return enc("-2");
				if (openMatch(mid, hash) != null)
					return enc("-3");
				Queued left = queue.remove(mid + "|" + hash);
				if (left != null && left.paid)
					credit(hash, ENTRY_FEE);
				return enc("1");
		}
		return null;
	}

	/** endgame on either endpoint: d = hash,mid,gameId; answers the seconds the game took. */
	private Reply endGame(String[] f) throws IOException {
		Match m = f.length > 2 ? match(f[1], f[0], f[2]) : null;
		if (m == null)
			return text("-1");
		if (m.state != 2) {
			long now = System.currentTimeMillis();
			m.seconds = (int) Math.max(1, (now - (m.started > 0 ? m.started : m.created)) / 1000);
			m.state = 2;
			m.finished = now;
			// A championship goes on with its next round folder, if there is one.
			Properties cfg = gameConfig(m.mid);
			int next = Arrays.asList(rounds(m.mid)).indexOf(m.round) + 1;
			if (isChampionship(m.mid) && cfg != null && next < rounds(m.mid).length)
				newMatch(m.mid, m.hash, next, cfg);
		}
		return text("" + m.seconds);
	}

	private void tosses(String mid, Properties cfg) throws IOException {
		long now = System.currentTimeMillis();
		for (Queued q : new ArrayList<Queued>(queue.values())) {
			if (q.mid.equals(mid) && q.tossAt <= now)
				matchQueued(q, cfg);
		}
	}

	/** Pairs a queued user with the magazine's opponent when the game type asked for is the one it has. */
	private void matchQueued(Queued q, Properties cfg) throws IOException {
		int type = toInt(cfg.getProperty("type", "0"));
		File[] rounds = rounds(q.mid);
		if ((q.types & type) == 0 || rounds.length == 0)
			return;
		queue.remove(q.mid + "|" + q.hash);
		int played = 0;
		for (Match m : matches) {
			if (m.mid.equals(q.mid) && m.hash.equals(q.hash))
				played++;
		}
		Match m = newMatch(q.mid, q.hash, played % rounds.length, cfg);
		m.type = type;
	}

	private Match newMatch(String mid, String hash, int round, Properties cfg) throws IOException {
		File[] rounds = rounds(mid);
		if (round >= rounds.length)
			return null;
		Match m = new Match();
		m.id = matches.size() + 1;
		m.mid = mid;
		m.hash = hash;
		m.round = rounds[round];
		m.opponent = clean(cfg.getProperty("opponent", "Rival"));
		m.opponentId = clean(cfg.getProperty("opponent_id", ""));
		m.opponentSec = toInt(cfg.getProperty("opponent_seconds", "300"));
		m.type = toInt(cfg.getProperty("type", "0"));
		m.created = System.currentTimeMillis();
		matches.add(m);
		return m;
	}

	private Match match(String mid, String hash, String gameId) {
		for (Match m : matches) {
			if (("" + m.id).equals(gameId) && m.mid.equals(mid) && m.hash.equals(hash))
				return m;
		}
		return null;
	}

	private Match latestMatch(String mid, String hash) {
		Match res = null;
		for (Match m : matches) {
			if (m.mid.equals(mid) && m.hash.equals(hash))
				res = m;
		}
		return res;
	}

	private Match openMatch(String mid, String hash) {
		Match m = latestMatch(mid, hash);
		return m != null && m.state < 2 ? m : null;
	}

	private static int passed(Match m) {
		if (m.state == 1)
			return (int) ((System.currentTimeMillis() - m.started) / 1000);
		return m.state == 2 ? m.seconds : 0;
	}

	/** nextgame: the user's latest game as the 15 RankGame fields (17 with type and bet, 0: no paid games), or -1. */
	private String nextGame(String mid, String hash, boolean challenge) {
		Match m = latestMatch(mid, hash);
		if (m == null)
			return "-1";
		Map<String, Stat> stats = stats(mid);
		Stat me = stats.get(hash);
		Stat op = stats.get(opponentKey(m));
		String s = place(mid, hash) + "," + (me != null ? me.elo() : 1500) + "," + m.opponentId + "," + m.opponent
				+ "," + place(mid, opponentKey(m)) + "," + (op != null ? op.elo() : 1500) + ","
				+ new SimpleDateFormat("dd/MM/yy").format(new Date(m.created)) + "," + m.state + ","
				+ (m.state == 2 ? 2 : 0) + "," + (m.state == 2 ? m.seconds : 0) + ","
				+ (m.state == 2 ? m.opponentSec : 0) + "," + m.win() + "," + m.draw() + "," + m.id + "," + passed(m);
		return challenge ? s + "," + m.type + ",0" : s;
	}

	/** champgames/challengegames: the user's finished games, 9 fields each, joined by ~; or -1. */
	private String gamesTable(String mid, String hash) {
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy");
		for (Match m : matches) {
			if (!m.mid.equals(mid) || !m.hash.equals(hash) || m.state != 2)
				continue;
			int elo = ELO_STEP * (m.win() - m.lose());
			sb.append(sb.length() > 0 ? "~" : "").append(m.opponent).append(',').append((float) m.seconds).append(',')
					.append((float) m.opponentSec).append(',').append(m.win()).append(',').append(m.draw()).append(',')
					.append(df.format(new Date(m.finished))).append(',').append((float) elo).append(',')
					.append((float) -elo).append(',').append(m.opponent);
		}
		return sb.length() > 0 ? sb.toString() : "-1";
	}

	/** gpuzchmp: d = hash,mid,gameId; the round folder as a stored zip, sent as reverse(~zip[8:]). */
	private byte[] puzzle(String[] f) throws IOException {
		Match m = f.length > 2 ? match(f[1], f[0], f[2]) : null;
		if (m == null)
			return null;
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		addFiles(m.round, "", entries);
		byte[] z = zip(entries, true);
		byte[] out = new byte[z.length - 8];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) ~z[z.length - 1 - i];
		return out;
	}

	/** rankz: Base64(int32 LE length + gzip(text)); text 0 for no players, else 22-field rows joined by ~. */
	private String rankTable(String mid) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Stat s : ranked(mid)) {
			sb.append(sb.length() > 0 ? "~" : "").append(s.playId).append(',').append(s.score()).append(',')
					.append(s.games).append(',').append(s.wins).append(',').append(s.loses).append(',')
					.append(s.draws).append(",0");
			for (int i = 0; i < 11; i++)
				sb.append(",0");
			sb.append(',').append(s.name).append(',').append(s.name).append(',').append(s.elo()).append(',')
					.append(s.totalSec);
		}
		byte[] plain = (sb.length() > 0 ? sb.toString() : "0").getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(plain.length).array());
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(plain);
		gz.close();
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	private String champStat(String mid, Properties cfg) {
		long now = System.currentTimeMillis();
		int total = 0, today = 0;
		Match best = null, bestToday = null, bestYesterday = null;
		for (Match m : matches) {
			if (!m.mid.equals(mid) || m.state != 2)
				continue;
			total++;
			long days = day(now) - day(m.finished);
			if (days == 0)
				today++;
			best = faster(best, m);
			if (days == 0)
				bestToday = faster(bestToday, m);
			if (days == 1)
				bestYesterday = faster(bestYesterday, m);
		}
		String[] prizes = prizes(cfg);
		return registered(mid).size() + "," + toInt(cfg.getProperty("fund", "0")) + ","
				+ Math.floorDiv(champEnd(cfg) - now, DAY) + "," + total + "," + today + "," + best(best) + ","
				+ best(bestToday) + "," + best(bestYesterday) + "," + prizes[0] + "," + prizes[1] + "," + prizes[2];
	}

	private String champStatFinal(String mid, Properties cfg) {
		int total = 0;
		Match best = null;
		for (Match m : matches) {
			if (m.mid.equals(mid) && m.state == 2) {
				total++;
				best = faster(best, m);
			}
		}
		String[] prizes = prizes(cfg);
		StringBuilder winners = new StringBuilder();
		List<Stat> ranked = ranked(mid);
		for (int i = 0; i < ranked.size() && i < 3; i++)
			winners.append(i > 0 ? "~" : "").append(ranked.get(i).name).append(';').append(prizes[i]);
		return registered(mid).size() + "," + toInt(cfg.getProperty("fund", "0")) + "," + total + "," + best(best)
				+ "," + prizes[0] + "," + prizes[1] + "," + prizes[2] + "," + (winners.length() > 0 ? winners : "-;0");
	}

	/** userstats (pchamp): d = hash; -1 no user, -2 no online games, else elo,place,games,wins,losses,draws,winsInRow. */
	private Reply userStats(String[] f) {
		if (f.length < 1 || !user(f[0]))
			return enc("-1");
		String hash = f[0];
		Map<String, Stat> all = new HashMap<String, Stat>();
		int streak = 0;
		List<Match> mine = new ArrayList<Match>();
		for (Match m : matches) {
			if (m.state != 2)
				continue;
			add(all, m.hash, m.hash, PLAYER_NAME, m.seconds, m.win(), m.lose(), m.draw());
			add(all, opponentKey(m), m.opponentId, m.opponent, m.opponentSec, m.lose(), m.win(), m.draw());
			if (m.hash.equals(hash))
				mine.add(m);
		}
		Stat s = all.get(hash);
		if (s == null)
			return enc("-2");
		mine.sort((a, b) -> Long.compare(a.finished, b.finished));
		for (Match m : mine)
			streak = m.win() == 1 ? streak + 1 : 0;
		int place = 1;
		for (Stat o : all.values()) {
			if (o.elo() > s.elo())
				place++;
		}
		return enc((float) s.elo() + "," + place + "," + s.games + "," + s.wins + "," + s.loses + "," + s.draws + ","
				+ streak);
	}

	/**
	 * Players of a magazine: registered users first, then the other players' standings of
	 * games/<mid>/players.txt (lines "name,wins,losses,draws,seconds"), then everyone with a finished game.
	 */
	private Map<String, Stat> stats(String mid) {
		Map<String, Stat> res = new LinkedHashMap<String, Stat>();
		for (String hash : registered(mid))
			res.put(hash, new Stat(hash, hash, PLAYER_NAME));
		File players = new File(dataDir, "games/" + mid + "/players.txt");
		try {
			for (String line : players.isFile() ? read(players).split("\n") : new String[0]) {
				String[] t = (line.replaceAll("#.*", "").trim() + ",,,,").split(",", -1);
				if (t[0].trim().length() == 0)
					continue;
				Stat s = new Stat("~" + clean(t[0]), "", clean(t[0]));
				s.wins = toInt(t[1]);
				s.loses = toInt(t[2]);
				s.draws = toInt(t[3]);
				s.games = s.wins + s.loses + s.draws;
				s.totalSec = toInt(t[4]);
				res.put(s.key, s);
			}
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		for (Match m : matches) {
			if (!m.mid.equals(mid) || m.state != 2)
				continue;
			add(res, m.hash, m.hash, PLAYER_NAME, m.seconds, m.win(), m.lose(), m.draw());
			add(res, opponentKey(m), m.opponentId, m.opponent, m.opponentSec, m.lose(), m.win(), m.draw());
		}
		return res;
	}

	private static void add(Map<String, Stat> map, String key, String playId, String name, int sec, int win, int lose,
			int draw) {
		Stat s = map.get(key);
		if (s == null)
			map.put(key, s = new Stat(key, playId, name));
		s.games++;
		s.wins += win;
		s.loses += lose;
		s.draws += draw;
		s.totalSec += sec;
	}

	/** Opponents are kept apart from user hashes by a leading ~. */
	private static String opponentKey(Match m) {
		return "~" + m.opponent;
	}

	private List<Stat> ranked(String mid) {
		List<Stat> res = new ArrayList<Stat>(stats(mid).values());
		res.sort((a, b) -> a.score() != b.score() ? b.score() - a.score()
				: a.elo() != b.elo() ? b.elo() - a.elo() : a.totalSec - b.totalSec);
		return res;
	}

	private int place(String mid, String key) {
		int i = 1;
		for (Stat s : ranked(mid)) {
			if (s.key.equals(key))
				return i;
			i++;
		}
		return 0;
	}

	private List<String> registered(String mid) {
		List<String> res = new ArrayList<String>();
		for (String reg : registrations) {
			if (reg.startsWith(mid + "|"))
				res.add(reg.substring(mid.length() + 1));
		}
		Collections.sort(res);
		return res;
	}

	private static Match faster(Match a, Match b) {
		return a == null || b.seconds < a.seconds ? b : a;
	}

	private static String best(Match m) {
		return m == null ? ",0" : PLAYER_NAME + "," + m.seconds;
	}

	private static long day(long ms) {
		return Math.floorDiv(ms + java.util.TimeZone.getDefault().getOffset(ms), DAY);
	}

	private static String[] prizes(Properties cfg) {
		String[] p = (cfg.getProperty("prizes", "0,0,0") + ",0,0,0").split(",");
		return new String[] {"" + toInt(p[0]), "" + toInt(p[1]), "" + toInt(p[2])};
	}

	private long regEnd(Properties cfg) {
		return startTime + DAY * toInt(cfg.getProperty("reg_end_days", "3"));
	}

	private long champEnd(Properties cfg) {
		return startTime + DAY * toInt(cfg.getProperty("end_days", "30"));
	}

	private static boolean isChampionship(String mid) {
		int id = toInt(mid);
		return id >= 2000 && id <= 10000;
	}

	/** games/<mid>/game.txt (UTF-8 properties), or null. */
	private Properties gameConfig(String mid) throws IOException {
		if (mid == null || !mid.matches("\\d+"))
			return null;
		File file = new File(dataDir, "games/" + mid + "/game.txt");
		if (!file.isFile())
			return null;
		Properties p = new Properties();
		Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	/** The round folders games/<mid>/<n>/, in numeric order. */
	private File[] rounds(String mid) {
		File[] dirs = new File(dataDir, "games/" + mid).listFiles(file -> file.isDirectory() && file.getName().matches("\\d+"));
		if (dirs == null)
			return new File[0];
		Arrays.sort(dirs, (a, b) -> toInt(a.getName()) - toInt(b.getName()));
		return dirs;
	}

	private static boolean user(String hash) {
		return hash != null && hash.length() > 0 && !"null".equals(hash);
	}

	private static int count(Map<String, Integer> map, String key) {
		Integer n = map.get(key);
		return n == null ? 0 : n;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Names travel in comma, tilde and semicolon separated replies. */
	private static String clean(String s) {
		return s.replaceAll("[,~;|]", " ").trim();
	}
}

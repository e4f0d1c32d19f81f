// Replacement of the app's server for local runs and tests: HTTP, routing and the endpoints of API.md.
package com.alderia.stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.alderia.stubserver.Store.Account;
import com.alderia.stubserver.Store.Brand;
import com.alderia.stubserver.Store.Comment;
import com.alderia.stubserver.Store.Item;
import com.alderia.stubserver.Store.Photo;
import com.alderia.stubserver.Store.Post;
import com.alderia.stubserver.Store.Product;
import com.alderia.stubserver.Store.Tag;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import static com.alderia.stubserver.Views.err;
import static com.alderia.stubserver.Views.obj;
import static com.alderia.stubserver.Views.ok;

public final class ApiServer {
	private final NanoHTTPD http;
	private final Store st = new Store();
	private final Views views = new Views(st, this::url);

	public ApiServer(int port) {
		http = new NanoHTTPD("127.0.0.1", port) {
			@Override
			public Response serve(IHTTPSession session) {
				return handle(session);
			}
		};
	}

	public void start() throws IOException {
		http.start();
	}

	public void stop() {
		http.stop();
	}

	public int getPort() {
		return http.getListeningPort();
	}

	public String url() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public static void main(String[] args) throws Exception {
		ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("ApiServer listening on " + server.url());
		Thread.currentThread().join();
	}

	/** The form and query fields of one request; multipart text parts may arrive as temp files. */
	private static final class Req {
		final Map<String, List<String>> params;
		final Map<String, String> files = new HashMap<>();
		final String query;
		Account me;

		Req(IHTTPSession s) throws Exception {
			query = s.getQueryParameterString(); // parseBody replaces it with a form body
			if (s.getMethod() == NanoHTTPD.Method.POST) s.parseBody(files);
			params = s.getParameters();
		}

		String get(String k) throws IOException {
			if (files.containsKey(k)) return new String(bytes(k), StandardCharsets.UTF_8);
			List<String> v = params.get(k);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		String text(String k) throws IOException {
			String v = get(k);
			return v == null ? "" : v.trim();
		}

		int num(String k, int otherwise) throws IOException {
			int n = Store.num(text(k));
			return n < 0 ? otherwise : n;
		}

		byte[] bytes(String k) throws IOException {
			String f = files.get(k);
			return f.isEmpty() ? new byte[0] : Files.readAllBytes(Path.of(f));
		}

		/** Names of the uploads field[0], field[1], ... in index order (the HTTP library appends a counter to all but the first file). */
		List<String> uploads(String field) {
			Pattern p = Pattern.compile(Pattern.quote(field) + "\\[(\\d+)\\]\\d*");
			return files.keySet().stream().filter(k -> p.matcher(k).matches())
					.sorted(Comparator.comparingInt(k -> Store.num(k.substring(field.length() + 1, k.indexOf(']')))))
					.collect(Collectors.toList());
		}

		String fileName(String k) {
			List<String> v = params.get(k);
			return v == null || v.isEmpty() ? null : v.get(0);
		}
	}

	private Response handle(IHTTPSession s) {
		try {
			Req r = new Req(s);
			String[] seg = s.getUri().replaceAll("^/+", "").split("/");
			synchronized (st) {
				if (seg[0].equals("photos") || seg[0].equals("avatars")) {
					Response image = image(seg);
					if (image != null) return image;
				}
				// the photo upload path already carries a query, so a token may come twice: any valid one counts
				if (r.query != null) for (String kv : r.query.split("[&?]"))
					if (kv.startsWith("access_token=") && r.me == null)
						r.me = st.tokens.get(URLDecoder.decode(kv.substring(13), StandardCharsets.UTF_8));
				return json(seg.length > 1 && seg[0].equals("api") ? api(r, s.getMethod().name(), seg) : err(404, "not_found"));
			}
		} catch (Exception e) {
			return json(err(500, String.valueOf(e)));
		}
	}

	private static Response json(JSONObject o) {
		byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
		return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8",
				new ByteArrayInputStream(b), b.length);
	}

	/** /avatars/<key>.png (generated) and /photos/<n>/<name|sq600|or800>.<ext> (uploaded); null if none. */
	private Response image(String[] seg) {
		byte[] data = null;
		String mime = "image/png";
		if (seg[0].equals("avatars") && seg.length == 2 && seg[1].endsWith(".png")) data = Png.solid(seg[1]);
		Photo p = seg[0].equals("photos") && seg.length == 3 ? st.photos.get(Store.num(seg[1])) : null;
		if (p != null && Set.of(p.name + "." + p.ext, "sq600." + p.ext, "or800." + p.ext).contains(seg[2])) {
			data = p.data;
			mime = p.ext.equals("png") ? mime : p.ext.equals("gif") ? "image/gif" : "image/jpeg";
		}
		return data == null ? null
				: NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(data), data.length);
	}

	private JSONObject api(Req r, String method, String[] seg) throws Exception {
		String[] k = Arrays.copyOfRange(seg, 1, seg.length);
		String id = k.length > 1 ? k[1] : null, sub = k.length > 3 ? k[3] : null;
		if (k.length > 1 && !k[0].equals("auth") && !k[0].equals("me")) k[1] = "*";
		if (k.length > 3) k[3] = "*";
		String key = method + " " + String.join("/", k);
		if (key.equals("POST auth/token")) return login(r);
		if (key.equals("POST accounts")) return register(r);
		if (r.me == null) return err(401, "invalid_token");
		Account me = r.me;
		Item t = st.find(k[0], id);
		Function<Item, Object> view = it -> views.item(it, me);
		if (k.length > 1 && k[1].equals("*") && !k[0].equals("accounts") && t == null) return err(404, "not_found");
		switch (key) {
		case "POST accounts/*": return edit(r, id);
		case "GET me": return ok(views.user(me, me));
		case "GET users/*":
		case "GET brands/*":
		case "GET products/*":
		case "GET tags/*": return ok(views.item(t, me));
		case "GET newsfeed": {
			String c = r.text("country");
			return feed(r, p -> c.isEmpty() || c.equalsIgnoreCase(st.accounts.get(p.author).country));
		}
		case "GET me/newsfeed":
			return feed(r, p -> p.author == me.id || me.follows.contains(p.author) || p.feedObj == 1 && p.feedId == me.id);
		case "GET users/*/activities": return feed(r, p -> p.author == t.id || p.feedObj == 1 && p.feedId == t.id);
		case "GET brands/*/activities": return feed(r, p -> p.about(2, t.id));
		case "GET products/*/activities": return feed(r, p -> p.about(3, t.id));
		case "GET tags/*/activities": return feed(r, p -> p.about(4, t.id));
		case "GET users/*/followers":
			return page(r, Store.newest(st.accounts.values().stream().filter(a -> a.follows.contains(t.id))), view);
		case "GET users/*/following": return page(r, items("users", ((Account) t).follows), view);
		case "GET users": return page(r, Store.newest(st.accounts.values().stream().filter(a -> a != me)), view);
		case "GET brands": return page(r, new ArrayList<>(st.brands.values()), view);
		case "GET products": return page(r, new ArrayList<>(st.products.values()), view);
		case "GET tags": return page(r, new ArrayList<>(st.tags.values()), view);
		case "GET users/*/wish-list": return page(r, items("products", ((Account) t).wish), view);
		case "GET users/*/currently-using": return page(r, items("products", ((Account) t).using), view);
		case "GET notifications":
			return page(r, Store.newest(st.notes.values().stream().filter(n -> n.to == me.id)), n -> views.note(n, me));
		case "GET search": return search(r);
		case "GET posts/*": return ok(views.post((Post) t, me));
		case "POST posts": return post(r);
		case "GET posts/*/comments": return comments(r, (Post) t);
		case "POST posts/*/comment": {
			String text = r.text("comment");
			return text.isEmpty() ? err(400, "missing_parameters") : ok(views.comment(st.addComment(me, (Post) t, text), me));
		}
		case "POST posts/*/like":
		case "POST posts/*/comments/*/like": {
			Boolean on = status(r);
			Comment c = st.comments.get(Store.num(sub));
			if (on == null) return err(400, "missing_parameters");
			if (sub == null) st.likePost(me, (Post) t, on);
			else if (c == null || c.post != t.id) return err(404, "not_found");
			else st.likeComment(me, c, on);
			return ok(sub == null ? views.post((Post) t, me) : views.comment(c, me));
		}
		case "POST users/*/follow": return t == me ? err(400, "cannot_follow_self") : toggle(r, me.follows, t);
		case "POST brands/*/like": return toggle(r, me.brands, t);
		case "POST products/*/like": return toggle(r, me.products, t);
		case "POST products/*/wish": return toggle(r, me.wish, t);
		case "POST products/*/using": return toggle(r, me.using, t);
		case "POST products/*/used": return toggle(r, me.used, t);
		case "POST tags/*/subscribe": return toggle(r, me.tags, t);
		default: return err(404, "not_found");
		}
	}

	/** Items of a kind by the ids of a set, the last added first. */
	private List<Item> items(String kind, Set<Integer> ids) {
		return Store.newest(ids.stream().map(i -> st.find(kind, "" + i)));
	}

	private static Boolean status(Req r) throws IOException {
		String s = r.text("status");
		return s.equals("1") ? Boolean.TRUE : s.equals("0") ? Boolean.FALSE : null;
	}

	private JSONObject toggle(Req r, Set<Integer> set, Item t) throws IOException {
		Boolean on = status(r);
		if (on == null) return err(400, "missing_parameters");
		if (on) set.add(t.id);
		else set.remove(t.id);
		return ok(views.item(t, r.me));
	}

	/** One page of a list: results, page and pagination.total_pages (0 for an empty list). */
	private <T> JSONObject page(Req r, List<T> all, Function<? super T, Object> view) throws IOException {
		int size = Math.min(100, Math.max(1, r.num("results", 15))), page = Math.max(1, r.num("page", 1));
		int pages = (all.size() + size - 1) / size, from = (int) Math.min(all.size(), (page - 1L) * size);
		JSONArray out = new JSONArray();
		for (T x : all.subList(from, Math.min(all.size(), from + size))) out.put(view.apply(x));
		return obj("status_code", 200, "results", out, "page", page, "pagination", obj("total_pages", pages, "page", page));
	}

	private JSONObject feed(Req r, Predicate<Post> f) throws IOException {
		boolean photo = r.text("photo").equals("1");
		return page(r, st.postsWhere(p -> f.test(p) && (!photo || !p.photos.isEmpty())),
				p -> obj("post", views.post(p, r.me)));
	}

	private JSONObject comments(Req r, Post p) throws IOException {
		int before = r.text("prev").equals("1") ? r.num("id", Integer.MAX_VALUE) : Integer.MAX_VALUE;
		List<Comment> l = Store.newest(st.comments.values().stream().filter(c -> c.post == p.id && c.id < before));
		JSONArray out = new JSONArray();
		for (Comment c : l.subList(0, Math.min(10, l.size()))) out.put(views.comment(c, r.me));
		return obj("status_code", 200, "result_count", out.length(), "results", out);
	}

	/** E25: term matches names, full names, slugs and tag words; obj filters kinds; exact slugs come first. */
	private JSONObject search(Req r) throws IOException {
		String term = r.text("term").toLowerCase(Locale.ROOT);
		Set<Integer> kinds = new TreeSet<>();
		for (String v : r.params.getOrDefault("obj", List.of())) {
			for (String o : v.split(",")) if (Store.num(o) >= 1 && Store.num(o) <= 4) kinds.add(Store.num(o));
			if (v.contains(",")) kinds.add(4); // the app's "obj=1,2,3" search shows hashtags too (its obj 4 rows)
		}
		if (kinds.isEmpty()) kinds.addAll(List.of(1, 2, 3, 4));
		List<Item> exact = new ArrayList<>(), rest = new ArrayList<>();
		for (int kind : kinds)
			for (Item it : kind == 1 ? st.accounts.values() : kind == 2 ? st.brands.values()
					: kind == 3 ? st.products.values() : st.tags.values()) {
				String slug = it instanceof Tag ? it.name : it.slug;
				String names = it instanceof Account ? ((Account) it).fullName() : it.name;
				if (slug.equals(term)) exact.add(it);
				else if ((names + "\n" + slug).toLowerCase(Locale.ROOT).contains(term)) rest.add(it);
			}
		exact.addAll(rest);
		return page(r, exact, it -> {
			int kind = it instanceof Account ? 1 : it instanceof Brand ? 2 : it instanceof Product ? 3 : 4;
			return obj("obj", kind, "obj_id", "" + it.id, new String[] {"", "user", "brand", "product", "hashtag"}[kind],
					views.item(it, r.me));
		});
	}

	private JSONObject signedIn(Account a) {
		return ok(obj("account_id", "" + a.id, "access_token", st.signIn(a)));
	}

	/** E1: password or Facebook-id sign-in; errors are plain strings. */
	private JSONObject login(Req r) throws IOException {
		if (r.text("grant_type").equals("facebook")) {
			String fb = r.text("facebook_id");
			Account a = fb.isEmpty() ? null : st.byFacebook(fb);
			return fb.isEmpty() ? err(400, "missing_parameters") : a == null ? err(400, "facebook_id_invalid") : signedIn(a);
		}
		String email = r.text("email"), password = r.get("password");
		if (email.isEmpty() || password == null || password.isEmpty()) return err(400, "missing_parameters");
		Account a = st.byEmail(email);
		return a == null ? err(400, "email_invalid") : !a.password.equals(password) ? err(400, "password_invalid") : signedIn(a);
	}

	/** E2: registration; errors are an array of {field: message} in form order. */
	private JSONObject register(Req r) throws IOException {
		JSONArray e = new JSONArray();
		String email = r.text("email"), password = r.get("password"), fb = r.text("facebook_id");
		String gender = r.text("gender").toLowerCase(Locale.ROOT), country = r.text("country").toLowerCase(Locale.ROOT);
		if (password == null) password = "";
		if (email.isEmpty()) e.put(obj("email", "Email is required"));
		else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) e.put(obj("email", "Email is invalid"));
		else if (st.byEmail(email) != null) e.put(obj("email", "Email is already registered"));
		if (password.length() < 6) e.put(obj("password", "Password must be at least 6 characters"));
		if (!password.equals(r.get("retype_password"))) e.put(obj("retype_password", "Passwords do not match"));
		if (r.text("first_name").isEmpty()) e.put(obj("first_name", "First name is required"));
		if (r.text("last_name").isEmpty()) e.put(obj("last_name", "Last name is required"));
		if (!gender.equals("f") && !gender.equals("m")) e.put(obj("gender", "Gender is invalid"));
		String dob = dobError(r.num("dob_year", 0), r.num("dob_month", 0), r.num("dob_day", 0));
		if (dob != null) e.put(obj(dob, "Date of birth is invalid"));
		if (!st.countries.containsKey(country)) e.put(obj("country", "Country is invalid"));
		if (!fb.isEmpty() && st.byFacebook(fb) != null) e.put(obj("facebook_id", "Facebook account is already registered"));
		if (e.length() > 0) return err(400, e);
		return signedIn(st.addAccount(email, password, r.text("first_name"), r.text("last_name"), gender, country,
				fb.isEmpty() ? null : fb));
	}

	/** The field of a date of birth that is wrong (a real date in the past is needed), or null. */
	private static String dobError(int y, int m, int d) {
		LocalDate today = LocalDate.now();
		if (y < 1900 || y > today.getYear()) return "dob_year";
		if (m < 1 || m > 12) return "dob_month";
		if (d < 1 || d > LocalDate.of(y, m, 1).lengthOfMonth() || !LocalDate.of(y, m, d).isBefore(today)) return "dob_day";
		return null;
	}

	/** E3: own profile fields and picture; errors are an array of {field: message}. */
	private JSONObject edit(Req r, String id) throws IOException {
		Account me = r.me;
		if (!id.equals("" + me.id)) return err(403, "forbidden");
		String status = r.get("profile_status"), first = r.get("first_name"), last = r.get("last_name");
		String username = r.get("username"), contact = r.get("contact1");
		JSONArray e = new JSONArray();
		if (status != null && status.length() > 160) e.put(obj("profile_status", "Status can have at most 160 characters"));
		if (first != null && first.isBlank()) e.put(obj("first_name", "First name cannot be blank"));
		if (last != null && last.isBlank()) e.put(obj("last_name", "Last name cannot be blank"));
		if (username != null && !username.matches("[a-z0-9.-]{3,30}"))
			e.put(obj("username", "Username must be 3 to 30 lower-case letters, digits, '-' or '.'"));
		else if (username != null && st.slugTaken(username, me)) e.put(obj("username", "Username already taken"));
		if (e.length() > 0) return err(400, e);
		if (status != null) me.status = status.isBlank() ? null : status;
		if (first != null) me.first = first.trim();
		if (last != null) me.last = last.trim();
		if (username != null) me.slug = username;
		if (contact != null) me.contact = contact.isBlank() ? null : contact.trim();
		if (r.files.containsKey("picture")) me.picture = st.addPhoto(r.fileName("picture"), r.bytes("picture"));
		return ok(views.user(me, me));
	}

	/** E26: a post with photos[0..n] and attach_text, on one's own wall or on feed_obj/feed_obj_id. */
	private JSONObject post(Req r) throws IOException {
		Account me = r.me;
		int wall = r.num("feed_obj", 0), wallId = 0;
		if (wall > 4) return err(400, "feed_obj_invalid");
		if (wall > 0) {
			Item t = st.find(Store.KINDS[wall], r.text("feed_obj_id"));
			if (t == null) return err(400, "feed_obj_invalid");
			wallId = t.id;
			if (t == me) wall = 0;
		}
		String text = r.get("attach_text");
		List<String> uploads = r.uploads("photos");
		if ((text == null || text.isBlank()) && uploads.isEmpty()) return err(400, "missing_parameters");
		List<Integer> photos = new ArrayList<>();
		for (String k : uploads) photos.add(st.addPhoto(r.fileName(k), r.bytes(k)));
		return ok(obj("post", views.post(st.addPost(me, text, wall, wall == 0 ? 0 : wallId, photos), me)));
	}
}

// Replacement of the app's server for local runs and tests: the in-memory state and its rules.
package com.alderia.stubserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
	/** Wall and mention types of the API: 1 user, 2 brand, 3 product, 4 hashtag. */
	static final String[] KINDS = {"", "users", "brands", "products", "tags"};
	private static final Pattern TOKEN = Pattern.compile("@\\[([1-4]):(\\d+)\\]|#(\\w+)|https?://[^\\s<>\"]+");

	static class Item {
		int id;
		String name;
		String slug;
		long time = System.currentTimeMillis();
	}

	static final class Account extends Item {
		String email, password, first, last, gender, country, status, contact, facebookId;
		Integer picture;
		final Set<Integer> follows = new LinkedHashSet<>(), brands = new LinkedHashSet<>(),
				products = new LinkedHashSet<>(), wish = new LinkedHashSet<>(), using = new LinkedHashSet<>(),
				used = new LinkedHashSet<>(), tags = new LinkedHashSet<>();

		String fullName() {
			return first + " " + last;
		}
	}

	static final class Brand extends Item {
	}

	static final class Product extends Item {
		int brand;
		String description;
	}

	static final class Tag extends Item {
		String description;
	}

	static final class Post extends Item {
		int author, feedObj, feedId;
		String text, html;
		final List<Integer> photos = new ArrayList<>();
		final List<String> links = new ArrayList<>();
		final Set<String> refs = new HashSet<>();
		final Set<Integer> likes = new LinkedHashSet<>();

		/** Posted on that wall, or mentioning / tagging it. */
		boolean about(int kind, int target) {
			return feedObj == kind && feedId == target || refs.contains(kind + ":" + target);
		}
	}

	static final class Comment extends Item {
		int post, author;
		String text, html;
		final Set<Integer> likes = new LinkedHashSet<>();
	}

	static final class Note extends Item {
		int to, kind, post, source, comment;
	}

	static final class Photo {
		String name, ext;
		byte[] data;
	}

	final Map<Integer, Account> accounts = new LinkedHashMap<>();
	final Map<String, Account> tokens = new HashMap<>();
	final Map<Integer, Brand> brands = new LinkedHashMap<>();
	final Map<Integer, Product> products = new LinkedHashMap<>();
	final Map<Integer, Tag> tags = new LinkedHashMap<>();
	final Map<Integer, Post> posts = new LinkedHashMap<>();
	final Map<Integer, Comment> comments = new LinkedHashMap<>();
	final Map<Integer, Note> notes = new LinkedHashMap<>();
	final Map<Integer, Photo> photos = new HashMap<>();
	final Map<String, String> countries = new LinkedHashMap<>();
	final Set<String> admins = new HashSet<>();
	private final SecureRandom random = new SecureRandom();
	private int noteSeq;

	Store() {
		try (InputStream in = Store.class.getResourceAsStream("/stubserver/seed.json")) {
			JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			JSONObject c = seed.getJSONObject("countries");
			for (Iterator<String> it = c.keys(); it.hasNext();) {
				String k = it.next();
				countries.put(k, c.getString(k));
			}
			JSONArray a = seed.getJSONArray("admins");
			for (int i = 0; i < a.length(); i++) admins.add(a.getString(i).toLowerCase(Locale.ROOT));
			a = seed.getJSONArray("brands");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Brand b = new Brand();
				b.id = o.getInt("id");
				b.name = o.getString("name");
				b.slug = o.getString("slug");
				brands.put(b.id, b);
			}
			a = seed.getJSONArray("products");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Product p = new Product();
				p.id = o.getInt("id");
				p.brand = o.getInt("brand");
				p.name = o.getString("fullname");
				p.slug = o.getString("slug");
				p.description = o.optString("description", null);
				products.put(p.id, p);
			}
			a = seed.getJSONArray("hashtags");
			for (int i = 0; i < a.length(); i++) tagFor(a.getJSONObject(i).getString("tagword")).description =
					a.getJSONObject(i).optString("description", null);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read /stubserver/seed.json", e);
		}
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** The item of a kind ("users", "brands", "products", "tags", "posts") by id; tags also by word. */
	Item find(String kind, String id) {
		if (id == null) return null;
		switch (kind) {
		case "users": return accounts.get(num(id));
		case "brands": return brands.get(num(id));
		case "products": return products.get(num(id));
		case "posts": return posts.get(num(id));
		case "tags":
			for (Tag t : tags.values()) if (t.name.equalsIgnoreCase(id)) return t;
			return tags.get(num(id));
		default: return null;
		}
	}

	Tag tagFor(String word) {
		Tag t = (Tag) find("tags", word);
		if (t == null || !t.name.equalsIgnoreCase(word)) {
			t = new Tag();
			t.id = tags.size() + 1;
			t.name = word.toLowerCase(Locale.ROOT);
			tags.put(t.id, t);
		}
		return t;
	}

	Account byEmail(String email) {
		for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
		return null;
	}

	Account byFacebook(String id) {
		for (Account a : accounts.values()) if (id.equals(a.facebookId)) return a;
		return null;
	}

	boolean slugTaken(String slug, Account except) {
		for (Account a : accounts.values()) if (a != except && a.slug.equals(slug)) return true;
		return false;
	}

	Account addAccount(String email, String password, String first, String last, String gender, String country,
			String facebookId) {
		Account a = new Account();
		a.id = accounts.size() + 1;
		a.email = email;
		a.password = password;
		a.first = first;
		a.last = last;
		a.gender = gender;
		a.country = country;
		a.facebookId = facebookId;
		String base = Normalizer.normalize(first + "-" + last, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
				.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
		if (base.length() < 3) base = base.isEmpty() ? "user" : "user-" + base;
		a.slug = base;
		for (int i = 2; slugTaken(a.slug, null); i++) a.slug = base + "-" + i;
		accounts.put(a.id, a);
		return a;
	}

	String signIn(Account a) {
		byte[] b = new byte[20];
		random.nextBytes(b);
		String token = HexFormat.of().formatHex(b);
		tokens.put(token, a);
		return token;
	}

	int addPhoto(String fileName, byte[] data) {
		String n = fileName == null ? "" : fileName.substring(fileName.lastIndexOf('/') + 1);
		int dot = n.lastIndexOf('.');
		Photo p = new Photo();
		p.ext = dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
		if (!p.ext.matches("[a-z0-9]{1,5}")) p.ext = "jpg";
		p.name = (dot < 0 ? n : n.substring(0, dot)).replaceAll("[^A-Za-z0-9_-]", "");
		if (p.name.isEmpty() || p.name.equals("sq600") || p.name.equals("or800")) p.name = "photo";
		p.data = data;
		photos.put(photos.size() + 1, p);
		return photos.size();
	}

	/** HTML of a post or comment text; records mentions and tags in refs, URLs in links. */
	String render(String text, Set<String> refs, List<String> links) {
		StringBuilder out = new StringBuilder();
		Matcher m = TOKEN.matcher(text);
		int last = 0;
		while (m.find()) {
			out.append(escape(text.substring(last, m.start())));
			String href = null, label = null, whole = m.group();
			if (m.group(1) != null) {
				Item it = find(KINDS[num(m.group(1))], m.group(2));
				if (it != null) {
					label = it instanceof Account ? ((Account) it).fullName() : it instanceof Tag ? "#" + it.name : it.name;
					href = "http://vtandroid/" + m.group(1) + "/" + (it instanceof Tag ? it.name : it.id);
					refs.add(m.group(1) + ":" + it.id);
				}
			} else if (m.group(3) != null) {
				Tag t = tagFor(m.group(3));
				label = whole;
				href = "http://vtandroid/4/" + t.name;
				refs.add("4:" + t.id);
			} else {
				whole = whole.replaceAll("[.,!?;:)]+$", "");
				label = href = whole;
				links.add(whole);
			}
			last = m.start() + whole.length();
			out.append(href == null ? escape(whole) : "<a href=\"" + escape(href) + "\">" + escape(label) + "</a>");
		}
		return out.append(escape(text.substring(last))).toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	Post addPost(Account me, String text, int feedObj, int feedId, List<Integer> photoIds) {
		Post p = new Post();
		p.id = posts.size() + 1;
		p.author = me.id;
		p.feedObj = feedObj;
		p.feedId = feedId;
		p.photos.addAll(photoIds);
		if (text != null && !text.isBlank()) {
			p.text = text;
			p.html = render(text, p.refs, p.links);
		}
		posts.put(p.id, p);
		Set<Integer> told = new LinkedHashSet<>();
		if (feedObj == 1) told.add(feedId);
		for (String r : p.refs) if (r.startsWith("1:")) told.add(num(r.substring(2)));
		for (int to : told) notify(to, 1, p.id, me.id, 0, true);
		return p;
	}

	Comment addComment(Account me, Post p, String text) {
		Comment c = new Comment();
		c.id = comments.size() + 1;
		c.post = p.id;
		c.author = me.id;
		c.text = text;
		c.html = render(text, new HashSet<>(), new ArrayList<>());
		comments.put(c.id, c);
		notify(p.author, 3, p.id, me.id, c.id, true);
		return c;
	}

	void likePost(Account me, Post p, boolean on) {
		if (on ? p.likes.add(me.id) : p.likes.remove(me.id)) notify(p.author, 2, p.id, me.id, 0, on);
	}

	void likeComment(Account me, Comment c, boolean on) {
		if (on ? c.likes.add(me.id) : c.likes.remove(me.id)) notify(c.author, 4, c.post, me.id, c.id, on);
	}

	/** Adds a notification (never for one's own action), or withdraws it when the like is taken back. */
	private void notify(int to, int kind, int post, int source, int comment, boolean add) {
		if (to == source) return;
		if (!add) {
			notes.values().removeIf(n -> n.to == to && n.kind == kind && n.post == post && n.source == source
					&& n.comment == comment);
			return;
		}
		Note n = new Note();
		n.id = ++noteSeq;
		n.to = to;
		n.kind = kind;
		n.post = post;
		n.source = source;
		n.comment = comment;
		notes.put(n.id, n);
	}

	int commentsOf(Post p) {
		return (int) comments.values().stream().filter(c -> c.post == p.id).count();
	}

	/** How many times accounts (of the country, when given) hold one of ids in the chosen set. */
	int pairs(Function<Account, Set<Integer>> set, Collection<Integer> ids, String country) {
		int n = 0;
		for (Account a : accounts.values())
			if (country == null || country.equals(a.country)) for (int id : ids) if (set.apply(a).contains(id)) n++;
		return n;
	}

	List<Integer> productsOf(Brand b) {
		return products.values().stream().filter(p -> p.brand == b.id).map(p -> p.id).collect(Collectors.toList());
	}

	/** Items of the stream, newest (last added) first. */
	static <T> List<T> newest(Stream<T> items) {
		List<T> l = items.collect(Collectors.toList());
		Collections.reverse(l);
		return l;
	}

	List<Post> postsWhere(Predicate<Post> f) {
		return newest(posts.values().stream().filter(f));
	}
}

// Replacement of the app's server for local runs and tests: the JSON shapes the app reads (API.md section 5).
package com.alderia.stubserver;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.alderia.stubserver.Store.Account;
import com.alderia.stubserver.Store.Brand;
import com.alderia.stubserver.Store.Comment;
import com.alderia.stubserver.Store.Note;
import com.alderia.stubserver.Store.Photo;
import com.alderia.stubserver.Store.Post;
import com.alderia.stubserver.Store.Product;
import com.alderia.stubserver.Store.Tag;

final class Views {
	private final Store st;
	private final Supplier<String> base;

	Views(Store st, Supplier<String> base) {
		this.st = st;
		this.base = base;
	}

	/** A JSON object from key/value pairs; a Java null becomes JSON null (the key stays). */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static JSONObject err(int status, Object errors) {
		return obj("status_code", status, "errors", errors);
	}

	static JSONObject ok(Object results) {
		return obj("status_code", 200, "results", results);
	}

	/** A ready-to-show age: "just now", "5 minutes ago", "2 hours ago", "3 days ago", "12 Mar 2014". */
	static String when(long time) {
		long s = (System.currentTimeMillis() - time) / 1000;
		if (s < 60) return "just now";
		if (s < 3600) return ago(s / 60, "minute");
		if (s < 86400) return ago(s / 3600, "hour");
		if (s < 7 * 86400) return ago(s / 86400, "day");
		return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(new Date(time));
	}

	private static String ago(long n, String unit) {
		return n + " " + unit + (n == 1 ? "" : "s") + " ago";
	}

	private String image(String key) {
		return base.get() + "avatars/" + key + ".png";
	}

	private String photo(int id) {
		Photo p = st.photos.get(id);
		return base.get() + "photos/" + id + "/" + p.name + "." + p.ext;
	}

	/** The small account object of posts, comments and notifications. */
	JSONObject account(Account a) {
		return obj("id", "" + a.id, "full_name", a.fullName(), "profile", profile(a), "gender",
				a.gender.toUpperCase(Locale.ROOT), "slug", a.slug);
	}

	private String profile(Account a) {
		return a.picture == null ? image("u" + a.id) : photo(a.picture);
	}

	/** The full user profile (E4, E5, lists, search). */
	JSONObject user(Account a, Account me) {
		return obj("id", "" + a.id, "slug", a.slug, "email", a == me ? a.email : null, "first_name", a.first,
				"last_name", a.last, "full_name", a.fullName(), "gender", a.gender.toUpperCase(Locale.ROOT),
				"contact1", a.contact, "country", obj("country", st.countries.get(a.country), "alpha2", a.country),
				"profile", profile(a), "profile_status", a.status,
				"posts_count", st.posts.values().stream().filter(p -> p.author == a.id).count(),
				"followers_count", st.pairs(x -> x.follows, List.of(a.id), null), "following_count", a.follows.size(),
				"following", a == me ? null : me.follows.contains(a.id), "brand_likes_count", a.brands.size(),
				"product_likes_count", a.products.size(), "product_reviews_count", 0, "wish_list_count", a.wish.size(),
				"beauty_table_used_count", a.used.size(), "beauty_table_using_count", a.using.size(),
				"is_admin", st.admins.contains(a.email.toLowerCase(Locale.ROOT)) ? Boolean.TRUE : null);
	}

	/** The full brand profile (E6, lists, search); "...2" counts only accounts of the viewer's country. */
	JSONObject brand(Brand b, Account me) {
		List<Integer> ids = st.productsOf(b);
		JSONObject o = obj("id", "" + b.id, "slug", b.slug, "name", b.name, "logo_url", image("b" + b.id),
				"products_count", ids.size(), "like", me.brands.contains(b.id), "product_reviews_count", 0,
				"product_reviews_count2", 0);
		counts(o, "", null, b, ids);
		counts(o, "2", me.country, b, ids);
		return o;
	}

	private void counts(JSONObject o, String suffix, String country, Brand b, List<Integer> ids) {
		try {
			o.put("likes_count" + suffix, st.pairs(a -> a.brands, List.of(b.id), country));
			o.put("product_likes_count" + suffix, st.pairs(a -> a.products, ids, country));
			o.put("product_wish_list_count" + suffix, st.pairs(a -> a.wish, ids, country));
			o.put("product_beauty_table_used_count" + suffix, st.pairs(a -> a.used, ids, country));
			o.put("product_beauty_table_using_count" + suffix, st.pairs(a -> a.using, ids, country));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The full product profile (E7, lists, search). */
	JSONObject product(Product p, Account me) {
		List<Integer> id = List.of(p.id);
		String c = me.country;
		return obj("id", "" + p.id, "slug", p.slug, "fullname", p.name, "brand_id", "" + p.brand,
				"image_url", image("p" + p.id), "description", p.description,
				"likes_count", st.pairs(a -> a.products, id, null), "review_count", 0,
				"wish_list_count", st.pairs(a -> a.wish, id, null), "beauty_table_used_count", st.pairs(a -> a.used, id, null),
				"beauty_table_using_count", st.pairs(a -> a.using, id, null),
				"likes_count2", st.pairs(a -> a.products, id, c), "review_count2", 0,
				"wish_list_count2", st.pairs(a -> a.wish, id, c), "beauty_table_used_count2", st.pairs(a -> a.used, id, c),
				"beauty_table_using_count2", st.pairs(a -> a.using, id, c), "like", me.products.contains(p.id),
				"wish", me.wish.contains(p.id), "used", me.used.contains(p.id), "using", me.using.contains(p.id));
	}

	/** The full hashtag profile (E8, lists, search). */
	JSONObject tag(Tag t, Account me) {
		return obj("id", "" + t.id, "tagword", t.name, "image_url", image("t" + t.id), "description", t.description,
				"subscription", me.tags.contains(t.id), "subscribers", st.pairs(a -> a.tags, List.of(t.id), null),
				"posts_count", st.posts.values().stream().filter(p -> p.about(4, t.id)).count());
	}

	/** Any profile by its item type. */
	JSONObject item(Store.Item it, Account me) {
		if (it instanceof Account) return user((Account) it, me);
		if (it instanceof Brand) return brand((Brand) it, me);
		if (it instanceof Product) return product((Product) it, me);
		return tag((Tag) it, me);
	}

	private static String liked(Set<Integer> likes, Account me) {
		return likes.contains(me.id) ? "[{\"account_id\":\"" + me.id + "\"}]" : null;
	}

	/** The bare post object (E24; wrapped as {post:...} in feeds). */
	JSONObject post(Post p, Account me) {
		JSONArray likes = new JSONArray(), photos = new JSONArray(), links = new JSONArray();
		for (int id : Store.newest(p.likes.stream())) likes.put(obj("account", user(st.accounts.get(id), me)));
		for (int id : p.photos) photos.put(obj("image", photo(id)));
		for (String u : p.links) links.put(obj("title", title(u), "url", u, "description", null, "image", null));
		Store.Item wall = p.feedObj == 0 ? null : st.find(Store.KINDS[p.feedObj], "" + p.feedId);
		String when = when(p.time);
		return obj("id", "" + p.id, "account", account(st.accounts.get(p.author)), "created_when", when,
				"updated_when", when, "likes_count", p.likes.size(), "comments_count", st.commentsOf(p), "post", p.text,
				"post_html", p.html, "short_url", base.get() + "p/" + p.id, "feed_obj", p.feedObj == 0 ? null : p.feedObj,
				"feed_obj_id", p.feedObj == 0 ? null : "" + p.feedId, "feed", wall == null ? null : item(wall, me),
				"liked", liked(p.likes, me), "likes", likes, "photos_count", p.photos.size(), "photos", photos,
				"action", null, "action_html", null, "links_count", p.links.size(), "links", links);
	}

	private static String title(String url) {
		try {
			URI u = new URI(url);
			return u.getHost() + (u.getPath() == null ? "" : u.getPath());
		} catch (Exception e) {
			return url;
		}
	}

	JSONObject comment(Comment c, Account me) {
		String when = when(c.time);
		return obj("id", "" + c.id, "post_id", "" + c.post, "account", account(st.accounts.get(c.author)),
				"created_when", when, "updated_when", when, "likes_count", c.likes.size(), "comment", c.text,
				"comment_html", c.html, "liked", liked(c.likes, me));
	}

	/** A notification of API.md section 5: 1 wall post / mention, 2 post like, 3 comment, 4 comment like. */
	JSONObject note(Note n, Account me) {
		Post p = st.posts.get(n.post);
		JSONObject post = post(p, me), source = obj("account", account(st.accounts.get(n.source)));
		Comment c = st.comments.get(n.comment);
		try {
			// only a user wall makes "feed.id == me" mean "posted on your wall"
			if (p.feedObj != 1) post.put("feed", JSONObject.NULL);
			JSONObject o = obj("id", "" + n.id, "obj", n.kind, "obj_id", "" + (n.kind >= 3 ? n.comment : n.post),
					"post_id", "" + n.post, "created_when", when(n.time), "post", post);
			if (n.kind == 2) o.put("post_like", source);
			if (n.kind == 3) o.put("post_comment", comment(c, me).put("source_obj_id", "" + n.source));
			if (n.kind == 4) o.put("post_comment_like", source).put("post_comment", comment(c, me));
			return o;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}

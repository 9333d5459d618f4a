/*
 * Builds paths for the blog service, and request sends them with HttpURLConnection and returns the
 * body as text. getPosts and GetBlogPostById parse the JSON through parsePost, and send reduces a
 * write to true or false. The public calls never throw a failure to the caller; it becomes an
 * empty list, null or false. request and encode are package-level, and YoutubeApi uses them too.
 */
package com.pelsavik.coisasdediva.ws;

import android.content.Context;

import com.pelsavik.coisasdediva.basicas.BlogPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Calls to the blog's web service, over HTTP with JSON. They do network I/O, so callers run them
 * off the main thread.
 */
public class WSRequest {

	/**
	 * The blog service's address; it points at the service's stand-in on this machine.
	 */
	public static final String BASE_URL = "http://localhost:8089/";

	/**
	 * Applies to connecting and to each read, so a slow server can hold a call well past 15 s in
	 * total.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * The newest posts, 10 a page, page 1 first; an empty list when the request fails.
	 */
	public static ArrayList<BlogPost> GetBlogPostsByPageIndex(int pageIndex) {
		// Pages start at 1; PostagemSectionFragment derives the next one from how many posts it
		// has.
		return getPosts("posts?page=" + pageIndex);
	}

	/**
	 * Posts whose title or content holds the text, 10 a page; an empty list when the request fails.
	 */
	public static ArrayList<BlogPost> GetBlogPostsBySearch(String text, int pageIndex) {
		// Encoding keeps spaces and & in the text inside one parameter; "a b" becomes a+b.
		return getPosts("posts/search?text=" + encode(text) + "&page=" + pageIndex);
	}

	/**
	 * One post, or null when there is none or the request fails.
	 */
	public static BlogPost GetBlogPostById(int id) {
		try {
			// Any answer that isn't 2xx, a missing post included, is an IOException from request
			// and so returns null.
			return parsePost(new JSONObject(request("GET", "posts/" + id, null)));
		} catch (IOException | JSONException | ParseException e) {
			return null;
		}
	}

	public static boolean InsertAndroidDeviceToken(String token) {
		// The token goes in a form-encoded body; true means the service answered 2xx.
		return send("POST", "tokens", "token=" + encode(token));
	}

	public static boolean DeleteAndroidDeviceToken(String token, Context context) {
		return send("DELETE", "tokens?token=" + encode(token), null);
	}

	private static boolean send(String method, String path, String body) {
		try {
			// The body is read and dropped; only the status counts.
			request(method, path, body);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static ArrayList<BlogPost> getPosts(String path) {
		ArrayList<BlogPost> posts = new ArrayList<BlogPost>();
		try {
			// The answer must be a JSON array of post objects.
			JSONArray array = new JSONArray(request("GET", path, null));
			for (int i = 0; i < array.length(); i++) {
				posts.add(parsePost(array.getJSONObject(i)));
			}
		} catch (IOException | JSONException | ParseException e) {
			// One bad entry empties the whole page, so callers never get a partial page;
			// PostagemSectionFragment then treats the empty page as the last.
			posts.clear();
		}
		return posts;
	}

	private static BlogPost parsePost(JSONObject json) throws JSONException, ParseException {
		// The pattern has no zone, so the time is read in the device's zone; a new formatter per
		// post keeps SimpleDateFormat from being shared across threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		// id, title, content, link and publishDate are required and throw JSONException when
		// absent; writer and mainImage default to an empty string.
		return new BlogPost(json.getInt("id"), json.getString("title"), json.getString("content"),
				json.getString("link"), json.optString("writer", ""), json.optString("mainImage", ""),
				format.parse(json.getString("publishDate")));
	}

	/**
	 * Sends the request and returns the body of a 2xx answer; any other answer is an IOException.
	 */
	static String request(String method, String url, String body) throws IOException {
		// A path not starting with http is joined to BASE_URL; YoutubeApi passes full URLs, which
		// are used as they are.
		HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith("http") ? url : BASE_URL + url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (body != null) {
				connection.setDoOutput(true);
				// A body makes this a form post, and the header names UTF-8 to match the bytes
				// written below.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream output = connection.getOutputStream();
				output.write(body.getBytes("UTF-8"));
				output.close();
			}
			int code = connection.getResponseCode();
			// Example: a 404 or 500 throws with the method, url and code, so callers see it like a
			// network failure.
			if (code < 200 || code >= 300) {
				throw new IOException(method + " " + url + ": HTTP " + code);
			}
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// Reads 8 KB at a time until the end of the stream, then decodes all the bytes at
			// once, so a multibyte character split across chunks stays whole.
			while ((read = input.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			input.close();
			return bytes.toString("UTF-8");
		} finally {
			// Disconnects on every path, the non-2xx throw included.
			connection.disconnect();
		}
	}

	static String encode(String value) {
		try {
			// UTF-8 is always supported, so this can't fail in practice; the checked exception is
			// rethrown unchecked so callers need not catch it.
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Keeps the app's local data in one SQLite file through a single process-wide SQLiteOpenHelper.
 * favorite_post holds whole posts, content included; read_post holds one time per post id;
 * device_token holds a growing list of push tokens. Every public method is synchronized on the
 * instance, so worker threads and the main thread take turns. Queries copy rows into lists and
 * close the cursor before returning.
 */
package com.pelsavik.coisasdediva.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsavik.coisasdediva.basicas.BlogPost;

import java.util.ArrayList;
import java.util.Date;

/**
 * Local storage, one instance per process: favorite posts kept whole, read marks and the device
 * tokens in the order they were added.
 */
public class Database extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "blog.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * A read mark counts for this long after the post was opened.
	 */
	public static final long READ_RECENTLY_MILLIS = 7L * 24 * 60 * 60 * 1000;

	/**
	 * This order fixes the cursor indexes read in queryFavorites, from id at 0 to publish_date at
	 * 6; changing one means changing the other.
	 */
	private static final String[] FAVORITE_COLUMNS = { "id", "title", "content", "link", "writer", "main_image", "publish_date" };

	/**
	 * Built lazily by getInstance; the tests reset it to null by reflection.
	 */
	private static Database instance;

	/**
	 * Synchronized on the class, so two threads can't build two helpers; keeping the application
	 * context stops the static field from holding an Activity.
	 */
	public static synchronized Database getInstance(Context context) {
		if (instance == null) {
			instance = new Database(context.getApplicationContext());
		}
		return instance;
	}

	private Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// publish_date and added_at are epoch milliseconds, and added_at gives the newest-first
		// order of favorites.
		db.execSQL("CREATE TABLE favorite_post (id INTEGER PRIMARY KEY, title TEXT, content TEXT, link TEXT, "
				+ "writer TEXT, main_image TEXT, publish_date INTEGER, added_at INTEGER)");
		// id is the primary key, so a post has at most one read mark.
		db.execSQL("CREATE TABLE read_post (id INTEGER PRIMARY KEY, read_at INTEGER)");
		// AUTOINCREMENT makes _id grow with every insert and never reuses a deleted value, so the
		// highest _id is the newest token.
		db.execSQL("CREATE TABLE device_token (_id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized ArrayList<BlogPost> getAllFavoritePost() {
		return queryFavorites(null, null);
	}

	/**
	 * Favorites whose title contains the text, case aside.
	 */
	public synchronized ArrayList<BlogPost> getAllFavoritePostByTitle(String title) {
		// The text is a bound argument, so quotes in it need no escaping, but % and _ in it still
		// act as wildcards; SQLite's LIKE ignores case only for ASCII letters.
		return queryFavorites("title LIKE ?", new String[] { "%" + title + "%" });
	}

	private ArrayList<BlogPost> queryFavorites(String selection, String[] selectionArgs) {
		ArrayList<BlogPost> posts = new ArrayList<BlogPost>();
		// Newest favorite first; id breaks ties between inserts in the same millisecond.
		Cursor cursor = getReadableDatabase().query("favorite_post", FAVORITE_COLUMNS, selection, selectionArgs, null, null, "added_at DESC, id DESC");
		while (cursor.moveToNext()) {
			// The indexes follow FAVORITE_COLUMNS, and publish_date turns back from stored
			// milliseconds into a Date.
			posts.add(new BlogPost(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getString(5), new Date(cursor.getLong(6))));
		}
		cursor.close();
		return posts;
	}

	public synchronized boolean isFavoriteByPostIdentifier(int id) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM favorite_post WHERE id = ?", new String[] { String.valueOf(id) });
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	public synchronized void insertFavoritePost(BlogPost post) {
		ContentValues values = new ContentValues();
		values.put("id", post.getId());
		values.put("title", post.getTitle());
		values.put("content", post.getContent());
		values.put("link", post.getLink());
		values.put("writer", post.getWriter());
		values.put("main_image", post.getMainImage());
		// A post without a publish date throws NullPointerException here.
		values.put("publish_date", post.getPublishDate().getTime());
		values.put("added_at", System.currentTimeMillis());
		// CONFLICT_REPLACE rewrites an existing favorite with a new added_at, which moves it to
		// the top of the list.
		getWritableDatabase().insertWithOnConflict("favorite_post", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void deleteFavoritePostById(int id) {
		getWritableDatabase().delete("favorite_post", "id = ?", new String[] { String.valueOf(id) });
	}

	public synchronized void addReadPostByIdentifier(int id) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("read_at", System.currentTimeMillis());
		// Replacing the row renews read_at, so opening a post again restarts its seven days.
		getWritableDatabase().insertWithOnConflict("read_post", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * True for a read mark made within READ_RECENTLY_MILLIS.
	 */
	public synchronized boolean wasReadRecentlyByIdentifier(int id) {
		// The window is 604,800,000 ms. A post read 3 days ago has read_at after the cutoff and
		// counts; one read 8 days ago does not, though its row stays until deleted.
		long since = System.currentTimeMillis() - READ_RECENTLY_MILLIS;
		Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM read_post WHERE id = ? AND read_at >= ?",
				new String[] { String.valueOf(id), String.valueOf(since) });
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	public synchronized void deleteReadPostByIdentifier(int id) {
		getWritableDatabase().delete("read_post", "id = ?", new String[] { String.valueOf(id) });
	}

	public synchronized void addDeviceToken(String token) {
		ContentValues values = new ContentValues();
		values.put("token", token);
		// A plain insert: the same token added twice gets two rows, and deleteDeviceToken removes
		// both.
		getWritableDatabase().insert("device_token", null, values);
	}

	/**
	 * The token added last, or "" when there is none.
	 */
	public synchronized String getMostRecentToken() {
		ArrayList<String> tokens = getTokensNewestFirst();
		// Reads every token to return one; with tokens added a, b, c it returns c.
		return tokens.isEmpty() ? "" : tokens.get(0);
	}

	/**
	 * Every token but the most recent one.
	 */
	public synchronized ArrayList<String> getOldTokens() {
		ArrayList<String> tokens = getTokensNewestFirst();
		if (!tokens.isEmpty()) {
			// Dropping the newest leaves the tokens to be deleted; tokens added a, b, c give [b,
			// a].
			tokens.remove(0);
		}
		return tokens;
	}

	public synchronized void deleteDeviceToken(String token) {
		getWritableDatabase().delete("device_token", "token = ?", new String[] { token });
	}

	private ArrayList<String> getTokensNewestFirst() {
		ArrayList<String> tokens = new ArrayList<String>();
		// Descending _id is reverse insertion order, which getMostRecentToken and getOldTokens
		// both rely on.
		Cursor cursor = getReadableDatabase().query("device_token", new String[] { "token" }, null, null, null, null, "_id DESC");
		while (cursor.moveToNext()) {
			tokens.add(cursor.getString(0));
		}
		cursor.close();
		return tokens;
	}
}

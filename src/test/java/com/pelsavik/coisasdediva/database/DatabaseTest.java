/*
 * Tests Database directly. It covers the order of device tokens, the case-insensitive filter that
 * matches favourites by title only, and read marks that stop counting once they are older than
 * READ_RECENTLY_MILLIS.
 */
package com.pelsavik.coisasdediva.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsavik.coisasdediva.AppTestCase;
import com.pelsavik.coisasdediva.basicas.BlogPost;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

public class DatabaseTest extends AppTestCase {

	@Test
	public void tokensKeepTheirOrderAndTheMostRecentIsNotOld() {
		Database database = database();
		assertEquals("", database.getMostRecentToken());
		assertTrue(database.getOldTokens().isEmpty());

		// Tokens come back newest first. The newest is left out of the old list, and deleting it
		// promotes the one added before it.
		database.addDeviceToken("a");
		database.addDeviceToken("b");
		database.addDeviceToken("c");
		assertEquals("c", database.getMostRecentToken());
		assertEquals(Arrays.asList("b", "a"), database.getOldTokens());

		database.deleteDeviceToken("c");
		assertEquals("b", database.getMostRecentToken());
	}

	@Test
	public void titleFilterMatchesAnyPartOfTheTitleCaseAside() {
		Database database = database();
		database.insertFavoritePost(new BlogPost(1, "Batom Vermelho", "<p>x</p>", "l", "", "", new Date()));
		// The second post has the word only in its body, so the filter below proves that only
		// titles are searched.
		database.insertFavoritePost(new BlogPost(2, "Cabelos", "<p>batom</p>", "l", "", "", new Date()));

		assertEquals(1, database.getAllFavoritePostByTitle("vermelho").size());
		assertEquals(1, database.getAllFavoritePostByTitle("BATOM").get(0).getId());
		// An empty filter matches every favourite.
		assertEquals(2, database.getAllFavoritePostByTitle("").size());
	}

	@Test
	public void aReadMarkPastTheRecentWindowNoLongerCounts() {
		Database database = database();
		database.addReadPostByIdentifier(7);
		database.addReadPostByIdentifier(8);
		assertTrue(database.wasReadRecentlyByIdentifier(7));
		assertFalse(database.wasReadRecentlyByIdentifier(9));

		// The read time of post 8 is moved one second beyond the window directly in SQL, so the
		// post no longer counts as read.
		long past = System.currentTimeMillis() - Database.READ_RECENTLY_MILLIS - 1000;
		database.getWritableDatabase().execSQL("UPDATE read_post SET read_at = ? WHERE id = 8", new Object[] { past });
		assertFalse(database.wasReadRecentlyByIdentifier(8));
	}
}

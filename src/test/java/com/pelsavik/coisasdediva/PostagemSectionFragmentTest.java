/*
 * Tests the posts tab of MainActivity. Pages of posts load as the list is scrolled to its end, and
 * a tapped row opens the reader with origin 1 and an index into the shared list. The read badge
 * and favourite button follow the database, a pull-down drag reloads the first page, the menu
 * opens the search, and the offline layout appears. postsList, rowAt and scrollToEnd are reused by
 * the search and video tests.
 */
package com.pelsavik.coisasdediva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavik.coisasdediva.basicas.BlogPost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PostagemSectionFragmentTest extends AppTestCase {

	/**
	 * Finds the posts list and waits until it holds the given number of rows.
	 */
	static ListView postsList(MainActivity activity, int rows) {
		ListView list = (ListView) activity.findViewById(R.id.lvPostagens);
		waitForRows(list, rows);
		return list;
	}

	/**
	 * Only on-screen rows are children, so the adapter position is shifted by the first visible
	 * position. For example, position 3 with row 2 at the top is child 1. An off-screen position
	 * gives null.
	 */
	static View rowAt(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Selecting the last item brings the end of the list into view, which is what triggers loading
	 * the next page.
	 */
	static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
	}

	@Test
	public void postsTabPagesToTheEndAndARowOpensTheReaderOnThatPost() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = postsList(activity, 10);
		// List positions run one ahead of the shared list, so position 1 holds the first post.
		assertEquals("Dicas de 100% de hidratação", ((BlogPost) list.getAdapter().getItem(1)).getTitle());

		scrollToEnd(list);
		postsList(activity, 20);
		scrollToEnd(list);
		postsList(activity, 26);
		scrollToEnd(list);
		// After the last page nothing more is fetched, so the count can only be checked after
		// giving any load time to finish.
		for (int i = 0; i < 10; i++) waitFor(() -> true);
		assertEquals(28, list.getCount());

		shadowOf(list).performItemClick(3);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BlogPostActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("origem", -1));
		// Position 3 opens index 2 of the shared list, which holds post 24.
		assertEquals(2, intent.getIntExtra("currentIndexPost", -1));
		assertEquals(24, ((BlogApplication) activity.getApplication()).inicioBlogPost.get(2).getId());
	}

	@Test
	public void readBadgeAndFavouriteButtonFollowTheDatabase() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ListView list = postsList(activity, 10);
		View row = rowAt(list, 1);
		assertEquals(View.GONE, row.findViewById(R.id.btnPostLidoPostagens).getVisibility());

		shadowOf(list).performItemClick(1);
		// The reader is built while the tab is paused, and marks post 26 read. On resume, the tab
		// shows the read badge.
		controller.pause();
		Robolectric.buildActivity(BlogPostActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		controller.resume();
		waitFor(() -> rowAt(list, 1).findViewById(R.id.btnPostLidoPostagens).getVisibility() == View.VISIBLE);
		row = rowAt(list, 1);
		View badge = row.findViewById(R.id.btnPostLidoPostagens);
		// Tapping the badge clears the read mark and hides the badge.
		badge.performClick();
		assertEquals(View.GONE, badge.getVisibility());
		assertFalse(database().wasReadRecentlyByIdentifier(26));

		View favourite = row.findViewById(R.id.btnFavoritarPostagemRow);
		// The favourite button toggles the database row and swaps to the selected drawable.
		favourite.performClick();
		assertTrue(database().isFavoriteByPostIdentifier(26));
		assertEquals(R.drawable.btn_favoritar_selected, shadowOf(((android.widget.ImageButton) favourite).getDrawable()).getCreatedFromResId());
		favourite.performClick();
		assertFalse(database().isFavoriteByPostIdentifier(26));
	}

	@Test
	public void pullToRefreshReloadsTheFirstPageAndTheMenuOpensTheSearch() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = postsList(activity, 10);
		scrollToEnd(list);
		postsList(activity, 20);
		// The list must be back at its top for a downward drag to count as a pull.
		list.setSelection(0);
		waitFor(() -> list.getFirstVisiblePosition() <= 1);
		long now = android.os.SystemClock.uptimeMillis();
		// A press, a drag of 290 pixels down and a release, together, form the pull that reloads
		// the first page.
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 300, android.view.MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 400, android.view.MotionEvent.ACTION_UP, 100, 400, 0));
		waitFor(() -> list.getCount() == 12);

		shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.btnPesquisarPostagem, 0);
		assertEquals(PesquisarPostagens.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineThePostsTabShowsTheOfflineLayout() {
		// Going offline before the activity is created makes the first load fail straight away.
		goOffline();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSemInternetPostagens).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pbLoadingPostagens).getVisibility());
	}
}

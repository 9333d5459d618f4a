/*
 * Tests the favourites tab of MainActivity. Seeded posts are listed, the search action filters
 * them by title, and a tapped row opens the reader with origin 0. The tests also check the offline
 * banner and the hint shown when there are no favourites. The post, openTab and adapter helpers
 * are reused by the other tab tests.
 */
package com.pelsavik.coisasdediva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pelsavik.coisasdediva.basicas.BlogPost;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

public class FavoritosTest extends AppTestCase {

	/**
	 * Builds a post with the given id and title, a body made from the title, a link ending in the
	 * id, a fixed writer name, an empty string field and the current time.
	 */
	static BlogPost post(int id, String title) {
		return new BlogPost(id, title, "<p>" + title + "</p>", "http://localhost:8089/p/" + id, "Ana", "", new Date());
	}

	/**
	 * Selects the tab through the action bar, the same way a user tap does.
	 */
	static MainActivity openTab(int tab) {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ActionBar actionBar = activity.getActionBar();
		actionBar.selectTab(actionBar.getTabAt(tab));
		return activity;
	}

	static MainActivity.AppSectionsPagerAdapter adapter(MainActivity activity) {
		return (MainActivity.AppSectionsPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
	}

	@Test
	public void favouritesTabListsFiltersAndOpensTheTappedPost() {
		database().insertFavoritePost(post(1, "Batom vermelho"));
		database().insertFavoritePost(post(2, "Cabelos cacheados"));
		database().insertFavoritePost(post(3, "Batom nude"));
		MainActivity activity = openTab(MainActivity.TAB_INDEX_FAVORITOS);
		ListView list = (ListView) activity.findViewById(R.id.lvMeusCherries);
		// The list fills in the background, so the test waits both for it to become visible and
		// for all three rows.
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() == 3);
		assertEquals(View.GONE, activity.findViewById(R.id.layoutSemCherryMeusCherries).getVisibility());

		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.btnPesquisarFavoritos);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("batom", false);
		waitFor(() -> list.getCount() == 2);
		// The shadow creates no child rows until populateItems runs, and getChildAt needs those
		// rows.
		shadowOf(list).populateItems();
		assertEquals("Batom vermelho", ((TextView) list.getChildAt(1).findViewById(R.id.lblTitleBlogPostFavoritosRow)).getText().toString());

		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Building the reader from the started intent shows that the tapped position in the
		// filtered list picks the right favourite.
		BlogPostActivity reader = Robolectric.buildActivity(BlogPostActivity.class, intent).setup().get();
		assertEquals(0, intent.getIntExtra("origem", -1));
		assertTrue(shadowOf((WebView) reader.findViewById(R.id.wvContentBlogPost)).getLastLoadDataWithBaseURL().data.contains("<h1>Batom vermelho</h1>"));

		// Collapsing the search removes the filter, and all three posts return.
		search.collapseActionView();
		waitFor(() -> list.getCount() == 3);
	}

	@Test
	public void offlineTheFavouritesTabShowsTheOfflineLayout() {
		MainActivity activity = openTab(MainActivity.TAB_INDEX_FAVORITOS);
		View banner = activity.findViewById(R.id.layoutSemInternetMeusCherries);
		// The first load is allowed to finish and settle before going offline, so that the reload
		// below is the only one that runs offline.
		waitFor(() -> activity.findViewById(R.id.pbLoadingMeusCherries).getVisibility() == View.GONE);
		for (int i = 0; i < 10; i++) waitFor(() -> true);
		goOffline();
		// As MainActivity does on each selection of the tab, at a time when no layout is pending.
		adapter(activity).getFavoritosSectionFragment().loadFavoritosInBackground();
		// The banner must be laid out with a height as well as being visible.
		waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.getHeight() > 0);
	}

	@Test
	public void withNoFavouritesTheEmptyHintShows() {
		MainActivity activity = openTab(MainActivity.TAB_INDEX_FAVORITOS);
		// With no favourites, the empty hint replaces the list.
		waitFor(() -> activity.findViewById(R.id.layoutSemCherryMeusCherries).getVisibility() == View.VISIBLE);
	}
}

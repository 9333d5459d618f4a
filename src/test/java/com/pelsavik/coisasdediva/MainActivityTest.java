/*
 * Tests the MainActivity shell. It checks that there are five action-bar tabs and that selecting a
 * tab moves the ViewPager, sets the title, and swaps that tab's icon for its active variant while
 * the others return to plain. It also checks that selection logs one EasyTracker entry and that
 * the About page shows its text. A second test checks that, after the activity is recreated, tab
 * selections still reach the fragments that are actually on screen.
 */
package com.pelsavik.coisasdediva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppTestCase {

	@Test
	public void opensWithFiveTabsAndSelectingOneMovesThePagerAndSetsTitleAndIcon() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ActionBar actionBar = activity.getActionBar();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The title is set after setup, so the test waits for it before counting tabs.
		waitFor(() -> "Postagens".equals(activity.getTitle().toString()));
		assertEquals(5, actionBar.getTabCount());

		// Clears the log so that only the tracker entry made by this selection is counted.
		ShadowLog.clear();
		actionBar.selectTab(actionBar.getTabAt(MainActivity.TAB_INDEX_SOBRE));
		// Runs the work that the selection posted to the main looper before checking its effects.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(MainActivity.TAB_INDEX_SOBRE, pager.getCurrentItem());
		assertEquals("Sobre", activity.getTitle().toString());
		// The About tab now shows its active icon, and the posts tab has its plain one back.
		assertEquals(R.drawable.sobre_ativo, shadowOf(actionBar.getTabAt(3).getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.posts, shadowOf(actionBar.getTabAt(0).getIcon()).getCreatedFromResId());
		assertEquals(1, ShadowLog.getLogsForTag("EasyTracker").size());

		MainActivity.AppSectionsPagerAdapter adapter = (MainActivity.AppSectionsPagerAdapter) pager.getAdapter();
		// The pager creates the About fragment's view later, so the test waits for it.
		waitFor(() -> adapter.getSobreSectionFragment().getView() != null);
		assertTrue(shadowOf(adapter.getSobreSectionFragment().getView()).innerText().contains(activity.getString(R.string.sobre_texto)));
	}

	@Test
	public void afterARotationTheTabsReachTheFragmentsOnScreen() {
		// One favourite is seeded so that a count of 1 after recreation proves the data reached
		// the new fragment.
		database().insertFavoritePost(FavoritosTest.post(1, "Um"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ActionBar before = controller.get().getActionBar();
		before.selectTab(before.getTabAt(MainActivity.TAB_INDEX_FAVORITOS));
		waitFor(() -> true);
		// Recreation rebuilds the activity and its pager fragments, so the list must be looked up
		// again in the new activity.
		MainActivity activity = controller.recreate().get();
		ActionBar actionBar = activity.getActionBar();
		actionBar.selectTab(actionBar.getTabAt(MainActivity.TAB_INDEX_FAVORITOS));
		ListView list = (ListView) activity.findViewById(R.id.lvMeusCherries);
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() == 1);
	}
}

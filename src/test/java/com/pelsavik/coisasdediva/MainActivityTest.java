package com.pelsavik.coisasdediva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppTestCase {

	@Test
	public void opensWithFiveTabsAndSelectingOneMovesThePagerAndSetsTitleAndIcon() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ActionBar actionBar = activity.getActionBar();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		waitFor(() -> "Postagens".equals(activity.getTitle().toString()));
		assertEquals(5, actionBar.getTabCount());

		ShadowLog.clear();
		actionBar.selectTab(actionBar.getTabAt(MainActivity.TAB_INDEX_SOBRE));
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(MainActivity.TAB_INDEX_SOBRE, pager.getCurrentItem());
		assertEquals("Sobre", activity.getTitle().toString());
		assertEquals(R.drawable.sobre_ativo, shadowOf(actionBar.getTabAt(3).getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.posts, shadowOf(actionBar.getTabAt(0).getIcon()).getCreatedFromResId());
		assertEquals(1, ShadowLog.getLogsForTag("EasyTracker").size());

		MainActivity.AppSectionsPagerAdapter adapter = (MainActivity.AppSectionsPagerAdapter) pager.getAdapter();
		waitFor(() -> adapter.getSobreSectionFragment().getView() != null);
		assertTrue(shadowOf(adapter.getSobreSectionFragment().getView()).innerText().contains(activity.getString(R.string.sobre_texto)));
	}
}

/*
 * Tests the videos tab. Results page in by token as the list is scrolled, and rows show the title
 * and the formatted duration. A tapped row starts a view intent for the vnd.youtube scheme, or
 * opens the watch page in a browser when nothing handles that scheme. The tests also check the
 * offline reload, that the spinner stops when the request fails, and the conversion done by
 * formatDuration.
 */
package com.pelsavik.coisasdediva;

import static com.pelsavik.coisasdediva.PostagemSectionFragmentTest.rowAt;
import static com.pelsavik.coisasdediva.PostagemSectionFragmentTest.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavik.coisasdediva.ws.YoutubeApi;

import org.junit.Test;

public class VideoSectionFragmentTest extends AppTestCase {

	@Test
	public void videosTabPagesByTokenAndARowOpensTheVideo() {
		MainActivity activity = FavoritosTest.openTab(MainActivity.TAB_INDEX_VIDEOS);
		ListView list = (ListView) activity.findViewById(R.id.lvVideos);
		waitForRows(list, 10);
		waitFor(() -> rowAt(list, 1) != null);
		// Row 1 is the first video, and its duration has been formatted from the API form.
		assertEquals("Maquiagem rápida", ((TextView) rowAt(list, 1).findViewById(R.id.lblTitleVideoRow)).getText().toString());
		assertEquals("4:05", ((TextView) rowAt(list, 1).findViewById(R.id.lblDurationVideoRow)).getText().toString());

		// Each scroll to the end fetches the next page, growing the list to 20 and then 25.
		scrollToEnd(list);
		waitForRows(list, 20);
		scrollToEnd(list);
		waitForRows(list, 25);

		shadowOf(list).performItemClick(2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Position 2 is video vid002, opened through its app scheme.
		assertEquals("vnd.youtube:vid002", intent.getDataString());

		// With no app for vnd.youtube, a browser gets the watch page.
		android.content.ComponentName web = new android.content.ComponentName("com.example.web", "com.example.web.View");
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(web);
		android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("http");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(web, filter);
		// With checkActivities on, starting an intent that nothing resolves throws
		// ActivityNotFoundException. That makes the tap fall back to the http watch page, which
		// the registered handler accepts.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowOf(list).performItemClick(2);
		assertEquals("http://www.youtube.com/watch?v=vid002", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void offlineAReloadShowsTheOfflineLayout() {
		MainActivity activity = FavoritosTest.openTab(MainActivity.TAB_INDEX_VIDEOS);
		waitForRows((ListView) activity.findViewById(R.id.lvVideos), 10);
		View banner = activity.findViewById(R.id.layoutSemInternetVideos);
		// The first load is allowed to settle before going offline, so that only the reload runs
		// offline.
		for (int i = 0; i < 10; i++) waitFor(() -> true);
		goOffline();
		// As MainActivity does on each selection of the tab, at a time when no layout is pending.
		FavoritosTest.adapter(activity).getVideoSectionFragment().loadVideos();
		waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.getHeight() > 0);
	}

	@Test
	public void whenTheVideoRequestFailsTheSpinnerStops() {
		// Stopping the server makes the request fail, and the spinner must still be hidden.
		server.stop();
		server = null;
		MainActivity activity = FavoritosTest.openTab(MainActivity.TAB_INDEX_VIDEOS);
		waitFor(() -> activity.findViewById(R.id.pbLoadingVideos).getVisibility() == View.GONE);
	}

	@Test
	public void durationsShowAsMinutesAndSecondsOrHoursPastAnHour() {
		// ISO 8601 durations become minutes and two-digit seconds, with hours in front only when
		// the duration has hours. A missing part counts as zero, so PT5M gives 5:00.
		assertEquals("4:05", YoutubeApi.formatDuration("PT4M5S"));
		assertEquals("0:45", YoutubeApi.formatDuration("PT45S"));
		assertEquals("5:00", YoutubeApi.formatDuration("PT5M"));
		assertEquals("1:02:03", YoutubeApi.formatDuration("PT1H2M3S"));
		assertEquals("1:00:00", YoutubeApi.formatDuration("PT1H"));
	}
}

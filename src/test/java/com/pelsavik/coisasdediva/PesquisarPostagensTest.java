/*
 * Tests PesquisarPostagens. A query is submitted through the SearchView in the action bar, and
 * results arrive in pages as the list is scrolled to its end. A row opens BlogPostNotification
 * with the post id. The tests also check the offline layout and that a new query starts paging
 * again from its own first page. The row and scroll helpers come from PostagemSectionFragmentTest.
 */
package com.pelsavik.coisasdediva;

import static com.pelsavik.coisasdediva.BlogPostActivityTest.menu;
import static com.pelsavik.coisasdediva.PostagemSectionFragmentTest.rowAt;
import static com.pelsavik.coisasdediva.PostagemSectionFragmentTest.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

public class PesquisarPostagensTest extends AppTestCase {

	private Activity activity;
	private ListView list;

	/**
	 * Each test starts from a freshly opened search screen and keeps its result list.
	 */
	@Before
	public void openSearch() {
		activity = BlogPostActivityTest.open(PesquisarPostagens.class, new Intent(context(), PesquisarPostagens.class));
		list = (ListView) activity.findViewById(R.id.lvPesquisarPostagens);
	}

	private void search(String text) {
		((SearchView) menu(activity).findItem(R.id.btnPesquisarPostagens).getActionView()).setQuery(text, true);
	}

	@Test
	public void searchShowsPagesOfResultsAndARowOpensThatPost() {
		search("de");
		// The first page gives 10 rows, and row 1 shows the post's text excerpt.
		waitForRows(list, 10);
		waitFor(() -> rowAt(list, 1) != null);
		assertEquals("Água, máscara e óleo: 100% de brilho nos fios.",
				((TextView) rowAt(list, 1).findViewById(R.id.lblConteudoPostPesquisarPostgensRow)).getText().toString());

		// Each scroll to the end loads the next page. After the last page, the final child of the
		// list is hidden.
		scrollToEnd(list);
		waitForRows(list, 17);
		scrollToEnd(list);
		waitFor(() -> list.getChildAt(list.getChildCount() - 1).getVisibility() == View.GONE);
		// Submitting the same query again does not change the row count.
		search("de");
		for (int i = 0; i < 10; i++) waitFor(() -> true);
		assertEquals(19, list.getCount());

		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BlogPostNotification.class.getName(), intent.getComponent().getClassName());
		// Row 1 carries post id 26 to the single-post screen.
		assertEquals(26, intent.getIntExtra("blogPostId", -1));
	}

	@Test
	public void offlineASearchShowsTheOfflineLayout() {
		goOffline();
		search("de");
		// Offline, the layout appears and the spinner is hidden.
		waitFor(() -> activity.findViewById(R.id.layoutSemInternetPesquisarPostagens).getVisibility() == View.VISIBLE
				&& activity.findViewById(R.id.pbLoadingPesquisarPostagens).getVisibility() == View.GONE);
	}

	@Test
	public void aNewSearchPagesFromItsOwnFirstPage() {
		search("a");
		waitForRows(list, 10);
		scrollToEnd(list);
		waitForRows(list, 20);
		scrollToEnd(list);
		waitForRows(list, 26);
		// The new query restarts at its own first page instead of continuing the previous query's
		// paging, and a scroll then brings in its second page.
		search("o");
		waitFor(() -> list.getCount() == 12);
		scrollToEnd(list);
		waitForRows(list, 20);
	}
}

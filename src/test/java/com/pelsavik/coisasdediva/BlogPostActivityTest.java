/*
 * Exercises the post reader, BlogPostActivity, under Robolectric. Each test seeds the
 * application's shared post list, inicioBlogPost, from a page request and then opens the reader
 * with an origin and an index into that list. It checks the HTML handed to the WebView, the read
 * and favourite rows in the database, and the enabled state of the previous and next menu items.
 * The static helpers open, openReader, shown, menu and application are also imported by the other
 * test classes. The list must be seeded before the activity is built, because the last test shows
 * that the reader finishes during creation when the list is null.
 */
package com.pelsavik.coisasdediva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.pelsavik.coisasdediva.ws.WSRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BlogPostActivityTest extends AppTestCase {

	/**
	 * Runs the activity through create, start and resume, then waits until its options menu
	 * exists. Every caller presses menu items straight away, and those items do not exist before
	 * the menu is built.
	 */
	static Activity open(Class<? extends Activity> type, Intent intent) {
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		waitFor(() -> shadowOf(activity).getOptionsMenu() != null);
		return activity;
	}

	/**
	 * Origin 1 walks the shared post list and origin 0 walks the favourites, as the tabs' own
	 * tests assert. The index counts from 0 within that list.
	 */
	static Activity openReader(int origem, int index) {
		return open(BlogPostActivity.class, new Intent(context(), BlogPostActivity.class)
				.putExtra("origem", origem).putExtra("currentIndexPost", index));
	}

	static String shown(Activity activity) {
		// Reads the data of the last loadDataWithBaseURL call, which is the page the reader
		// rendered. If nothing has been loaded yet, the shadow returns null and dereferencing it
		// throws.
		return shadowOf((WebView) activity.findViewById(R.id.wvContentBlogPost)).getLastLoadDataWithBaseURL().data;
	}

	static Menu menu(Activity activity) {
		return shadowOf(activity).getOptionsMenu();
	}

	static BlogApplication application() {
		return (BlogApplication) context();
	}

	@Test
	public void readerRendersThePostMarksItReadAndMovesThroughTheList() {
		// Page 1 fills the shared list, and index 0 is its first post, id 26.
		application().inicioBlogPost = WSRequest.GetBlogPostsByPageIndex(1);
		Activity reader = openReader(1, 0);
		assertTrue(shown(reader).contains("<h1>Dicas de 100% de hidratação</h1>\n<p class=\"info\">Por Carla Lima - 26/01/2014</p>\n"
				+ "<div><p>Água, máscara e óleo: 100% de brilho nos fios.</p></div>\n"
				+ "<p><a href=\"http://localhost:8089/p/26\">Ver Post Original</a></p>"));
		assertTrue(database().wasReadRecentlyByIdentifier(26));
		// The first post has nothing before it, so previous is disabled.
		assertFalse(menu(reader).findItem(R.id.btnBlogPostAnterior).isEnabled());

		// Next moves to index 1, post 25, which enables previous.
		menu(reader).performIdentifierAction(R.id.btnBlogPostProximo, 0);
		assertTrue(shown(reader).contains("<h1>Bases para cada tipo de pele</h1>"));
		assertTrue(menu(reader).findItem(R.id.btnBlogPostAnterior).isEnabled());

		// The favourite item toggles: the first press stores post 25 and swaps in the active icon,
		// and the second press removes it.
		menu(reader).performIdentifierAction(R.id.btnBlogPostFavoritar, 0);
		assertTrue(database().isFavoriteByPostIdentifier(25));
		assertEquals(R.drawable.favorito_ativado, shadowOf(menu(reader).findItem(R.id.btnBlogPostFavoritar).getIcon()).getCreatedFromResId());
		menu(reader).performIdentifierAction(R.id.btnBlogPostFavoritar, 0);
		assertFalse(database().isFavoriteByPostIdentifier(25));

		WebView webView = (WebView) reader.findViewById(R.id.wvContentBlogPost);
		// A link tapped inside the post is not loaded in place; it starts the app's Browser
		// activity with the link in the url extra.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8089/p/25");
		Intent browser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://localhost:8089/p/25", browser.getStringExtra("url"));
	}

	@Test
	public void nearTheListsEndTheReaderFetchesTheNextPageAndGoesOnIntoIt() {
		application().inicioBlogPost = WSRequest.GetBlogPostsByPageIndex(1);
		// Index 8 is near the end of the first 10-post page, so the reader fetches page 2 and the
		// list grows to 20. Two presses of next then reach index 10, the first post of the new
		// page.
		Activity reader = openReader(1, 8);
		waitFor(() -> application().inicioBlogPost.size() == 20);
		menu(reader).performIdentifierAction(R.id.btnBlogPostProximo, 0);
		menu(reader).performIdentifierAction(R.id.btnBlogPostProximo, 0);
		assertTrue(shown(reader).contains("<h1>Moda praia da estação</h1>"));
	}

	@Test
	public void theEndsOfAFinishedListDisableTheirButtonsAndNoWriterMeansNoPorLine() {
		// Page 3 holds 6 posts and index 5 is its last, so next is disabled.
		application().inicioBlogPost = WSRequest.GetBlogPostsByPageIndex(3);
		Activity reader = openReader(1, 5);
		assertFalse(menu(reader).findItem(R.id.btnBlogPostProximo).isEnabled());
		menu(reader).performIdentifierAction(R.id.btnBlogPostAnterior, 0);
		assertTrue(menu(reader).findItem(R.id.btnBlogPostProximo).isEnabled());
		menu(reader).performIdentifierAction(R.id.btnBlogPostAnterior, 0);
		// The post at index 3 has no writer, so the info line has no "Por" part and starts with a
		// space before the date.
		assertTrue(shown(reader).contains("<p class=\"info\"> 03/01/2014</p>"));
		// Stepping back through a finished list fetches nothing more, so the list keeps its 6
		// posts.
		assertEquals(6, application().inicioBlogPost.size());

		database().insertFavoritePost(FavoritosTest.post(1, "Um"));
		// With a single favourite and origin 0, there is no neighbour in either direction.
		reader = openReader(0, 0);
		assertFalse(menu(reader).findItem(R.id.btnBlogPostAnterior).isEnabled());
		assertFalse(menu(reader).findItem(R.id.btnBlogPostProximo).isEnabled());
	}

	@Test
	public void withTheSharedListLostTheReaderCloses() {
		application().inicioBlogPost = null;
		// Only create is run, so the check is that onCreate itself ends the reader when the shared
		// list is null.
		Activity reader = Robolectric.buildActivity(BlogPostActivity.class, new Intent(context(), BlogPostActivity.class)
				.putExtra("origem", 1).putExtra("currentIndexPost", 3)).create().get();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void offlineTheReaderShowsTheOfflineLayout() {
		database().insertFavoritePost(FavoritosTest.post(1, "Um"));
		goOffline();
		Activity reader = openReader(0, 0);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.layoutSemInternetBlogPost).getVisibility());
		// Offline, the post is not marked read.
		assertFalse(database().wasReadRecentlyByIdentifier(1));
	}
}

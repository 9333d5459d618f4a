/*
 * Tests the in-app Browser activity, which is opened with a url extra. The test fills
 * ShadowWebView's history by hand and calls the activity's WebViewClient directly, standing in for
 * the engine's navigation. It then checks that back and forward follow that history, that refresh
 * reloads, that share wraps the page in a chooser, and that the offline layout appears.
 */
package com.pelsavik.coisasdediva;

import static com.pelsavik.coisasdediva.BlogPostActivityTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class BrowserTest extends AppTestCase {

	/**
	 * The start page, which is also where going back returns to.
	 */
	static final String PAGE = "http://localhost:8089/p/26";

	static Activity openBrowser() {
		return BlogPostActivityTest.open(Browser.class, new Intent(context(), Browser.class).putExtra("url", PAGE));
	}

	@Test
	public void loadsTheUrlFollowsHistoryReloadsAndShares() {
		Activity browser = openBrowser();
		WebView webView = (WebView) browser.findViewById(R.id.wvContentBrowser);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals(PAGE, shadow.getLastLoadedUrl());
		// There is no history yet, so back is disabled.
		assertFalse(menu(browser).findItem(R.id.btnBrowserVoltar).isEnabled());

		// The shadow keeps the history that the engine would; the client hears each page start.
		shadow.pushEntryToHistory(PAGE);
		shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8089/p/25");
		shadow.pushEntryToHistory("http://localhost:8089/p/25");
		// The menu is refreshed on page start, and by then the history holds two entries, so back
		// becomes enabled.
		shadow.getWebViewClient().onPageStarted(webView, "http://localhost:8089/p/25", null);
		assertTrue(menu(browser).findItem(R.id.btnBrowserVoltar).isEnabled());

		// Back calls goBack once. Replaying the page start for PAGE then leaves forward enabled
		// and back disabled.
		menu(browser).performIdentifierAction(R.id.btnBrowserVoltar, 0);
		shadow.getWebViewClient().onPageStarted(webView, PAGE, null);
		assertEquals(1, shadow.getGoBackInvocations());
		assertTrue(menu(browser).findItem(R.id.btnBrowserAvancar).isEnabled());
		assertFalse(menu(browser).findItem(R.id.btnBrowserVoltar).isEnabled());

		menu(browser).performIdentifierAction(R.id.btnBrowserRefresh, 0);
		assertEquals(1, shadow.getReloadInvocations());

		// Share starts a chooser that wraps a send intent whose text ends with a newline and the
		// page url.
		menu(browser).performIdentifierAction(R.id.btnBrowserShare, 0);
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + PAGE));
	}

	@Test
	public void offlineTheBrowserShowsTheOfflineLayout() {
		goOffline();
		Activity browser = openBrowser();
		assertEquals(View.VISIBLE, browser.findViewById(R.id.layoutSemInternetBrowser).getVisibility());
	}
}

/*
 * Tests BlogPostNotification, which shows one post chosen by the blogPostId extra rather than by a
 * position in a list. It reuses the helpers from BlogPostActivityTest. It covers rendering and the
 * read mark, the favourite toggle, an id with no post, where share and favourite do nothing, and
 * the share dialog. That dialog is built from the ACTION_SEND text/plain targets that
 * installShareTarget registers with Robolectric's package manager.
 */
package com.pelsavik.coisasdediva;

import static com.pelsavik.coisasdediva.BlogPostActivityTest.menu;
import static com.pelsavik.coisasdediva.BlogPostActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class BlogPostNotificationTest extends AppTestCase {

	/**
	 * Beyond what open waits for, this also waits until the WebView has received content, because
	 * the post arrives after the menu exists.
	 */
	static Activity openPost(int id) {
		Activity activity = BlogPostActivityTest.open(BlogPostNotification.class,
				new Intent(context(), BlogPostNotification.class).putExtra("blogPostId", id));
		waitFor(() -> shadowOf((android.webkit.WebView) activity.findViewById(R.id.wvContentBlogPost)).getLastLoadDataWithBaseURL() != null);
		return activity;
	}

	/**
	 * Registers a package whose nonLocalizedLabel becomes the row label in the share dialog. It
	 * also registers an activity named packageName + ".Share" with an ACTION_SEND text/plain
	 * filter, so that a query for text-share targets resolves to that activity.
	 */
	static void installShareTarget(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(context().getPackageManager()).installPackage(info);
		ComponentName component = new ComponentName(packageName, packageName + ".Share");
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		try {
			// addDataType declares a checked exception that this fixed, well-formed type cannot
			// raise, so the exception is rethrown as an AssertionError.
			filter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void opensThePostByIdAndTogglesItsFavourite() {
		Activity activity = openPost(18);
		assertTrue(shown(activity).contains("<h1>Maquiagem para noivas</h1>"));
		assertTrue(database().wasReadRecentlyByIdentifier(18));

		menu(activity).performIdentifierAction(R.id.btnBlogPostNotificacaoFavoritar, 0);
		// The favourite keeps the whole post, so its title can be read back from the stored list.
		assertEquals("Maquiagem para noivas", database().getAllFavoritePost().get(0).getTitle());
		assertEquals(R.drawable.favorito_ativado,
				shadowOf(menu(activity).findItem(R.id.btnBlogPostNotificacaoFavoritar).getIcon()).getCreatedFromResId());
		menu(activity).performIdentifierAction(R.id.btnBlogPostNotificacaoFavoritar, 0);
		assertFalse(database().isFavoriteByPostIdentifier(18));
	}

	@Test
	public void withNoPostLoadedShareAndFavouriteDoNothing() {
		installShareTarget("com.example.mail", "Mail");
		// Uses open, not openPost, because with no post loaded the wait for WebView content would
		// never be met.
		Activity activity = BlogPostActivityTest.open(BlogPostNotification.class,
				new Intent(context(), BlogPostNotification.class).putExtra("blogPostId", 999));
		menu(activity).performIdentifierAction(R.id.btnBlogPostNotificacaoShare, 0);
		menu(activity).performIdentifierAction(R.id.btnBlogPostNotificacaoFavoritar, 0);
		// With no post loaded, no dialog is shown and nothing is saved.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(database().getAllFavoritePost().isEmpty());
	}

	@Test
	public void shareListsTextTargetsAndStartsTheChosenOne() {
		installShareTarget("com.example.mail", "Mail");
		installShareTarget("com.facebook.katana", "Facebook");
		Activity activity = openPost(18);
		// Clears the log so that the first DataLayer entry read below is the one made by this
		// share.
		ShadowLog.clear();

		menu(activity).performIdentifierAction(R.id.btnBlogPostNotificacaoShare, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// The two installed targets give two rows, in the order they were installed.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Mail", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lblNameShareListRow)).getText().toString());

		// The first target receives an explicit intent aimed at its Share activity. The subject is
		// "Coisas de Diva - " plus the title, the text is the subject plus a newline plus the
		// link, and the share is logged with compartilhar_android.
		shadowOf(dialog).clickOnItem(0);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.mail", "com.example.mail.Share"), sent.getComponent());
		assertEquals("Coisas de Diva - Maquiagem para noivas", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Coisas de Diva - Maquiagem para noivas\nhttp://localhost:8089/p/18", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(ShadowLog.getLogsForTag("DataLayer").get(0).msg.contains("compartilhar_android"));

		menu(activity).performIdentifierAction(R.id.btnBlogPostNotificacaoShare, 0);
		// The second target is handled differently: its intent names only the package and no
		// component, and its text is the bare link.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.katana", sent.getPackage());
		assertNull(sent.getComponent());
		assertEquals("http://localhost:8089/p/18", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}

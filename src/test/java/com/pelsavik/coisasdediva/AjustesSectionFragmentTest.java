/*
 * Drives MainActivity under Robolectric against StubServer and checks push token handling.
 * Registration at launch stores a token in Database and sends it to the server; a changed
 * appVersion registers again and removes the old tokens; the notifications switch in the settings
 * tab sends or deletes the token and saves the choice in user_prefs. Each test starts from
 * AppTestCase's reset of the server's tokens and the database.
 */
package com.pelsavik.coisasdediva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push registration at launch and the settings tab. */
public class AjustesSectionFragmentTest extends AppTestCase {

	static SharedPreferences prefs() {
		// Reads the same preferences file the app uses; mode 0 is MODE_PRIVATE.
		return context().getSharedPreferences("user_prefs", 0);
	}

	static Switch openSettings() {
		MainActivity activity = FavoritosTest.openTab(MainActivity.TAB_INDEX_AJUSTES);
		// Waits for both the stored token and the switch's view, since the switch tests compare
		// that token with the server's list.
		waitFor(() -> !database().getMostRecentToken().isEmpty() && activity.findViewById(R.id.swtNotificacao) != null);
		return (Switch) activity.findViewById(R.id.swtNotificacao);
	}

	@Test
	public void firstLaunchRegistersAndSendsTheTokenAndALaterLaunchReusesIt() {
		// Notifications are on before launch, so registering also sends the token to the server.
		prefs().edit().putBoolean("notifications", true).commit();
		Robolectric.setupActivity(MainActivity.class);
		waitFor(() -> server.tokens.size() == 1);
		String token = database().getMostRecentToken();
		assertTrue(server.tokens.contains(token));
		// The saved appVersion becomes 1, so a later launch with the same value reuses the token.
		assertEquals(1, prefs().getInt("appVersion", 0));

		Robolectric.setupActivity(MainActivity.class);
		// Runs the looper ten more rounds so that any unwanted second registration would have time
		// to show before the checks.
		for (int i = 0; i < 10; i++) waitFor(() -> true);
		assertEquals(token, database().getMostRecentToken());
		assertTrue(database().getOldTokens().isEmpty());
	}

	@Test
	public void aNewVersionRegistersAgainAndDeletesTheOldTokens() {
		// Sets up a token from an older install, present both locally and on the server.
		database().addDeviceToken("old");
		server.tokens.add("old");
		prefs().edit().putBoolean("notifications", true).putInt("appVersion", 0).commit();
		Robolectric.setupActivity(MainActivity.class);
		// Done only when the new token is the server's only one, old is gone there, and no older
		// token remains locally.
		waitFor(() -> server.tokens.size() == 1 && !server.tokens.contains("old") && database().getOldTokens().isEmpty());
		assertNotEquals("old", database().getMostRecentToken());
	}

	@Test
	public void theNotificationsSwitchSendsOrDeletesTheTokenAndIsKept() {
		Switch notificacao = openSettings();
		String token = database().getMostRecentToken();
		// Starting from off, the first click turns notifications on and sends the stored token.
		notificacao.performClick();
		waitFor(() -> server.tokens.contains(token));
		assertTrue(prefs().getBoolean("notifications", false));

		notificacao.performClick();
		// The second click turns them off and deletes the token on the server.
		waitFor(() -> server.tokens.isEmpty());
		assertFalse(prefs().getBoolean("notifications", true));
	}

	@Test
	public void offlineTheSwitchIsRefusedAndPutBack() {
		Switch notificacao = openSettings();
		// Going offline after the tab is open leaves the switch in place while its click can't
		// reach the server.
		goOffline();
		notificacao.performClick();
		assertEquals("Sem Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(notificacao.isChecked());
		// No preference is written at all, so the refused click leaves nothing behind.
		assertFalse(prefs().contains("notifications"));
	}

	@Test
	public void rateOpensTheMarketAndContactAnEmailChooser() {
		MainActivity activity = FavoritosTest.openTab(MainActivity.TAB_INDEX_AJUSTES);
		waitFor(() -> activity.findViewById(R.id.layoutAvalieAjustes) != null);
		activity.findViewById(R.id.layoutAvalieAjustes).performClick();
		assertEquals("market://details?id=com.pelsavik.coisasdediva", shadowOf(activity).getNextStartedActivity().getDataString());

		activity.findViewById(R.id.layoutContatoAjustes).performClick();
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertEquals("contato@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// With no app store the tap does nothing.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.layoutAvalieAjustes).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}

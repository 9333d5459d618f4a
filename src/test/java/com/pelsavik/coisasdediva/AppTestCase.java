/*
 * Base for the Robolectric tests: before each test it makes sure the shared StubServer runs,
 * clears its tokens and drops the Database singleton, so the next database() call opens a new
 * helper. waitFor is how tests keep pace with the app's worker threads: it runs the main looper in
 * 20 ms steps until a condition holds or 10 seconds pass. The other helpers reach the application
 * context, the database and an offline state.
 */
package com.pelsavik.coisasdediva;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelsavik.coisasdediva.database.Database;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Runs each test against the stand-in servers, with a fresh database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Static, so one server serves every test in the run; it starts on first use and nothing here
	 * stops it.
	 */
	protected static StubServer server;

	@Before
	public void startServerAndResetDatabase() throws Exception {
		if (server == null) {
			server = StubServer.start(StubServer.DEFAULT_PORT);
		}
		server.tokens.clear();
		// Database exposes no reset, so the singleton is cleared by reflection; closing it first
		// releases the old connection.
		Field instance = Database.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			((Database) instance.get(null)).close();
		}
		instance.set(null, null);
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static Database database() {
		return Database.getInstance(context());
	}

	@SuppressWarnings("deprecation")
	protected static void goOffline() {
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes Utils.isConnected return false.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	/** Waits until the list shows at least this many rows, besides its header and footer. */
	protected static void waitForRows(ListView list, int rows) {
		// The extra 2 are the pull-to-refresh header and the loading footer, so 10 posts need a
		// count of 12.
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() >= rows + 2);
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline uses the wall clock, since the looper's clock moves only as waitFor
		// advances it.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Advances the clock a frame, so that layout passes run too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Checked after idling, so work that a worker thread posted to the main looper has
			// already run.
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			try {
				// A real sleep gives worker threads time, since idling the looper doesn't run
				// them.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

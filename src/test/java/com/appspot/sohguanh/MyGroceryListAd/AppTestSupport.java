/*
 * Base class for the Robolectric tests: it drives screens the way a user would and seeds rows
 * through MyGroceryListStore. Background tasks run inline, so after a click a test only calls
 * idle() to drain the main looper before it asserts. store() lazily opens one static store that
 * every helper shares, and closeStore() releases it after each test. startApp() and follow() chain
 * screens: a test clicks in one activity, then follow() builds whatever activity that click asked
 * to start.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Starts screens the way the app does and seeds the database through the app's own store. */
public abstract class AppTestSupport {
	private static MyGroceryListStore s_store;

	@Before
	public void runTasksInline() {
		// With Runnable::run as the executor, AsyncTask background work runs on the calling thread
		// during the click, so idle() only has to deliver what that work posts back to the main
		// looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void closeStore() {
		// Nulling the field as well as closing it makes the next store() call open a new store for
		// the next test.
		if (s_store != null) s_store.close();
		s_store = null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MyGroceryListStore store() {
		// The store is opened on the application context rather than on an activity, so it
		// outlives every screen a test starts or finishes.
		if (s_store == null || !s_store.isOpen()) s_store = new MyGroceryListStore(RuntimeEnvironment.getApplication());
		return s_store;
	}

	/** Starts the launcher activity that the manifest names. */
	static MyGroceryList startApp() {
		// The launch intent comes from the package manager, so the test starts whatever the
		// manifest declares as launcher; the cast below fails if that is not MyGroceryList.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.appspot.sohguanh.MyGroceryListAd");
		MyGroceryList main = (MyGroceryList) Robolectric.buildActivity(MyGroceryList.class, launch).setup().get();
		idle();
		return main;
	}

	/** Starts the activity that {@code from} asked for last, with the intent it sent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from) {
		// Reading the intent removes it from the shadow's queue; if nothing was started, next is
		// null and getComponent() throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
			// setup() takes the activity through create, start and resume, and idle() then runs
			// whatever the screen posted while loading.
			T activity = Robolectric.buildActivity(cls, next).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static long addCategory(String name) {
		// Rowid -1 and date 0 go in with the new category; the value putToCategory returns is what
		// the tests use as that category's rowid.
		return store().putToCategory(new Category(-1, name, 0L));
	}

	static long addItem(String descr, String qty, long catId, String... storesAndPrices) {
		ArrayList<StoreItem> stores = new ArrayList<StoreItem>();
		// Five store rows are always written, and missing pairs become empty store and price. Slot
		// i is dated 1000*(i+1), so addItem("Pear","",c,"Acme","2.00") gives ("Acme","2.00",1000)
		// and then four empty rows dated 2000 to 5000, while the item itself is dated 5000.
		for (int i = 0; i < 5; i++) {
			String store = 2 * i < storesAndPrices.length ? storesAndPrices[2 * i] : "";
			String price = 2 * i + 1 < storesAndPrices.length ? storesAndPrices[2 * i + 1] : "";
			stores.add(new StoreItem(-1, store, price, 1000L * (i + 1)));
		}
		store().putToStore(new Item(-1, descr, qty, 5000L, stores, catId));
		// The rowid is looked up by description, so if two items share a description this returns
		// whichever row the query yields first.
		return rowid("select rowid from item where item_descr=?", descr);
	}

	static long rowid(String sql, String... args) {
		android.database.Cursor c = store().getFromStoreRawQuery(sql, args);
		// A query with no rows gives -1, which the tests use to assert that a row is absent.
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return id;
	}

	/** The message of the last message dialog shown, passing over loading dialogs. */
	static String dialogMessage() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The loop walks from the newest dialog to the oldest; ProgressDialog extends AlertDialog,
		// so the second check passes over loading dialogs. If no message dialog was shown, the
		// method returns null.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
			}
		}
		return null;
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}

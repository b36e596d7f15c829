/*
 * Tests the new-item screen. It is opened from the main screen's New button, from the list's
 * long-press edit, or bare without an intent. Fields are filled by typing directly, and the
 * database is then read back through the shared store. Store and price fields can also open
 * MyGroceryEditDisplay, and its result is fed back by hand. Suggestions are checked by running
 * each autocomplete adapter's query directly.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyGroceryListNewItemTest extends AppTestSupport {
	/**
	 * The two arrays are parallel: index i in both refers to the same store slot.
	 */
	private static final int[] STORES = {R.id.edtStore1, R.id.edtStore2, R.id.edtStore3, R.id.edtStore4, R.id.edtStore5};
	private static final int[] PRICES = {R.id.edtStore1Price, R.id.edtStore2Price, R.id.edtStore3Price, R.id.edtStore4Price, R.id.edtStore5Price};

	private static MyGroceryListNewItem openNew() {
		MyGroceryList main = startApp();
		main.findViewById(R.id.btnNew).performClick();
		return follow(main);
	}

	private static void type(MyGroceryListNewItem screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String field(android.app.Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	private static List<String> column(String sql) {
		List<String> values = new ArrayList<String>();
		Cursor c = store().getFromStoreRawQuery(sql, null);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) values.add(c.getString(0));
		c.close();
		return values;
	}

	@Test
	public void createSavesItemAndItsFiveStores() {
		addCategory("Bakery");
		long fruit = addCategory("Fruit");
		MyGroceryListNewItem screen = openNew();
		type(screen, R.id.edtItemDescr, "Apple");
		type(screen, R.id.edtItemQty, "6");
		for (int i = 0; i < 5; i++) {
			type(screen, STORES[i], "Store" + i);
			type(screen, PRICES[i], "1." + i);
		}
		((Spinner) screen.findViewById(R.id.spCategory)).setSelection(2);
		// idle() lets the spinner's selection callback run before the save reads it.
		idle();
		screen.findViewById(R.id.btnSave).performClick();

		assertEquals(str(R.string.create_success), dialogMessage());
		long apple = rowid("select rowid from item where item_descr='Apple' and item_qty='6'");
		assertEquals(fruit, rowid("select cat_id from item where rowid=" + apple));
		assertEquals(List.of("Store0|1.0", "Store1|1.1", "Store2|1.2", "Store3|1.3", "Store4|1.4"),
				column("select store_descr||'|'||store_price from item_store where item_id=" + apple + " order by store_descr"));
	}

	@Test
	public void invalidOrDuplicateDescriptionWritesNothing() {
		// The seeded Apple supplies one item and five store rows, which are the counts expected
		// after the failed saves below.
		addItem("Apple", "", -1);
		MyGroceryListNewItem screen = openNew();
		type(screen, STORES[0], "Acme");
		screen.findViewById(R.id.btnSave).performClick();
		// A store without a description gives error1, a 256-character description gives error2,
		// and a duplicate description gives create_fail.
		assertEquals(str(R.string.error1), dialogMessage());

		type(screen, R.id.edtItemDescr, "x".repeat(256));
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals(str(R.string.error2), dialogMessage());

		type(screen, R.id.edtItemDescr, "Apple");
		screen.findViewById(R.id.btnSave).performClick();
		assertEquals(str(R.string.create_fail), dialogMessage());
		assertEquals(1, rowid("select count(*) from item"));
		assertEquals(5, rowid("select count(*) from item_store"));
		// No failed save writes anything, including the Acme store typed at the start.
		assertEquals(0, rowid("select count(*) from item_store where store_descr='Acme'"));
	}

	@Test
	public void editFromListFillsFieldsAndRenewsOnlyTouchedStoreDates() {
		long fruit = addCategory("Fruit");
		long apple = addItem("Apple", "6", fruit, "Acme", "1.10", "Zed Mart", "1.20");
		addItem("Banana", "", -1);
		MyGroceryList main = startApp();
		main.findViewById(R.id.btnSearch).performClick();
		MyGroceryListDisplay list = follow(main);
		// Row 1 is Apple, which follows Banana in the order the main search gives.
		list.getListAdapter().getView(1, null, list.getListView()).performLongClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		MyGroceryListNewItem screen = follow(list);

		assertEquals("Apple", field(screen, R.id.edtItemDescr));
		assertEquals("6", field(screen, R.id.edtItemQty));
		assertEquals("Acme", field(screen, STORES[0]));
		assertEquals("1.20", field(screen, PRICES[1]));
		assertEquals("Fruit", ((Spinner) screen.findViewById(R.id.spCategory)).getSelectedItem().toString());

		screen.findViewById(PRICES[1]).performClick();
		// Clicking the price field starts the editor, and this call discards that request so the
		// test can type into the field directly.
		shadowOf(screen).getNextStartedActivity();
		type(screen, PRICES[1], "0.99");
		type(screen, R.id.edtItemQty, "12");
		screen.findViewById(R.id.btnSave).performClick();

		assertEquals(str(R.string.update_success), dialogMessage());
		long saved = rowid("select item_date from item where item_descr='Apple' and item_qty='12'");
		// The saved item gets a new date, later than the seeded 5000.
		assertTrue(saved > 5000L);
		assertEquals(1000L, rowid("select store_date from item_store where store_descr='Acme'"));
		// Only the price that changed takes the item's new date; Acme keeps 1000 and the empty
		// slots keep 3000, 4000 and 5000.
		assertEquals(saved, rowid("select store_date from item_store where store_price='0.99'"));
		assertEquals(List.of("3000", "4000", "5000"), column("select store_date from item_store where store_descr='' and item_id=" + apple + " order by 1"));
		assertEquals(fruit, rowid("select cat_id from item where item_descr='Apple'"));
	}

	@Test
	public void storeFieldOpensEditorWithSuggestionsAndGetsItsText() {
		addItem("Apple", "", -1, "Acme", "1.10");
		addItem("Pear", "", -1, "Acme", "2.00", "Baker", "1.50");
		MyGroceryListNewItem screen = openNew();
		type(screen, STORES[2], "Ac");
		screen.findViewById(STORES[2]).performClick();
		Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
		// The request code also travels in the intent as the "code" extra.
		assertEquals(MyGroceryListNewItem.STORE_DESCR_3_REQ, request.getIntExtra("code", 0));
		MyGroceryEditDisplay editor = follow(screen);

		AutoCompleteTextView text = (AutoCompleteTextView) editor.findViewById(R.id.edtText);
		assertEquals("Ac", text.getText().toString());
		// Typing "c" offers Acme once, although two store rows hold it, and Baker is not offered.
		assertEquals(List.of("Acme"), suggestions(text, "c"));
		text.setText("Acme");
		editor.findViewById(R.id.btnExit).performClick();
		ShadowActivity shadowEditor = shadowOf(editor);
		assertEquals(1, shadowEditor.getResultCode());
		shadowOf(screen).receiveResult(request, shadowEditor.getResultCode(), shadowEditor.getResultIntent());
		assertEquals("Acme", field(screen, STORES[2]));

		screen.findViewById(PRICES[0]).performClick();
		request = shadowOf(screen).peekNextStartedActivityForResult().intent;
		editor = follow(screen);
		// Only 1.50 contains ".5"; 1.10 and 2.00 are left out.
		assertEquals(List.of("1.50"), suggestions((AutoCompleteTextView) editor.findViewById(R.id.edtText), ".5"));
		((EditText) editor.findViewById(R.id.edtText)).setText("2.25");
		// Leaving with Back still passes the edited text back, which the screen puts into the
		// price field.
		editor.onBackPressed();
		shadowOf(screen).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("2.25", field(screen, PRICES[0]));
	}

	private static List<String> suggestions(AutoCompleteTextView view, String typed) {
		CursorAdapter adapter = (CursorAdapter) view.getAdapter();
		// This runs the same filter query the autocomplete would run in the background, without
		// waiting for the UI.
		Cursor c = adapter.runQueryOnBackgroundThread(typed);
		List<String> values = new ArrayList<String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) values.add(adapter.convertToString(c).toString());
		c.close();
		return values;
	}

	@Test
	public void descriptionAndQuantitySuggestEarlierValuesQuoteIncluded() {
		addItem("Mom's bread", "2 loaves", -1);
		addItem("Moms cake", "2 loaves", -1);
		addItem("Milk", "1 l", -1);
		MyGroceryListNewItem screen = openNew();
		// "m's" with its quote matches Mom's bread but not Moms cake.
		assertEquals(List.of("Mom's bread"), suggestions((AutoCompleteTextView) screen.findViewById(R.id.edtItemDescr), "m's"));
		// The quantity "2 loaves" is stored twice but offered only once.
		assertEquals(List.of("2 loaves"), suggestions((AutoCompleteTextView) screen.findViewById(R.id.edtItemQty), "loa"));
	}

	@Test
	public void clearEmptiesFieldsAndExitReportsWhetherSaved() {
		MyGroceryListNewItem screen = openNew();
		type(screen, R.id.edtItemDescr, "Apple");
		type(screen, PRICES[4], "1");
		screen.findViewById(R.id.btnClear).performClick();
		assertEquals("", field(screen, R.id.edtItemDescr));
		assertEquals("", field(screen, PRICES[4]));
		screen.findViewById(R.id.btnExit).performClick();
		// Exit without a save reports result code 0; after a save the code is 1.
		assertEquals(0, shadowOf(screen).getResultCode());

		// Built without an intent, the screen starts in new-item mode.
		screen = Robolectric.buildActivity(MyGroceryListNewItem.class).setup().get();
		idle();
		type(screen, R.id.edtItemDescr, "Apple");
		screen.findViewById(R.id.btnSave).performClick();
		assertTrue(screen.getActionBar().isShowing());
		shadowOf(screen).clickMenuItem(0);
		assertEquals(str(R.string.aboutMsg), dialogMessage());
		screen.findViewById(R.id.btnExit).performClick();
		assertEquals(1, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}
}

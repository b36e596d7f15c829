/*
 * Tests the item list screen, which is opened either through the main screen's search button or
 * directly with the itemDescr, catId and orderBy extras. The seed is category Fruit holding Apple
 * (two stores) and Banana, plus Mom's bread with no category, which is selected. Row views are
 * built on demand from the list adapter, and the bottom bar is looked up by view id 1. The last
 * test follows the static interstitial counters in MyGroceryList.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyGroceryListDisplayTest extends AppTestSupport {
	private long m_fruit;
	private long m_apple;
	private long m_bread;
	private long m_banana;

	@Before
	public void seed() {
		// loadAdCnt is static, so it is reset here and the ad test counts from zero.
		MyGroceryList.loadAdCnt = 0;
		m_fruit = addCategory("Fruit");
		// Zed Mart is the first pair, dated 1000, and Acme the second, dated 2000.
		m_apple = addItem("Apple", "6", m_fruit, "Zed Mart", "1.20", "Acme", "1.10");
		m_bread = addItem("Mom's bread", "", -1, "Baker", "3.00");
		m_banana = addItem("Banana", "1 bunch", m_fruit);
		store().putToStoreSelected(m_bread);
	}

	private static MyGroceryListDisplay openList(String descr, long catId, String orderBy) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGroceryListDisplay.class);
		intent.putExtra("itemDescr", descr);
		intent.putExtra("catId", catId);
		intent.putExtra("orderBy", orderBy);
		MyGroceryListDisplay display = Robolectric.buildActivity(MyGroceryListDisplay.class, intent).setup().get();
		idle();
		return display;
	}

	private static View row(MyGroceryListDisplay display, int pos) {
		// A new view is built on each call, so it shows the adapter's current data; views fetched
		// earlier are not updated.
		return display.getListAdapter().getView(pos, null, display.getListView());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> descriptions(MyGroceryListDisplay display) {
		List<String> list = new ArrayList<String>();
		ListAdapter adapter = display.getListAdapter();
		// A screen without an adapter yields an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			list.add(text(row(display, i), R.id.txtItemDescr));
		}
		return list;
	}

	@Test
	public void searchFromMainListsSelectedFirstInGreyWithStores() {
		MyGroceryList main = startApp();
		main.findViewById(R.id.btnSearch).performClick();
		MyGroceryListDisplay display = follow(main);

		// The selected Mom's bread comes first and the rest follow in the order the main search
		// asks for.
		assertEquals(List.of("Mom's bread", "Banana", "Apple"), descriptions(display));
		View bread = row(display, 0);
		assertEquals(Color.LTGRAY, ((ColorDrawable) bread.getBackground()).getColor());
		// An empty quantity and store slots with empty names are hidden.
		assertEquals(View.GONE, bread.findViewById(R.id.txtItemQty).getVisibility());
		assertEquals("Baker", text(bread, R.id.txtItemStore1));
		assertEquals(View.GONE, bread.findViewById(R.id.txtItemStore2).getVisibility());
		View apple = row(display, 2);
		assertEquals(null, apple.getBackground());
		assertEquals("6", text(apple, R.id.txtItemQty));
		// named stores come in name order
		assertEquals("Acme", text(apple, R.id.txtItemStore1));
		assertEquals("1.10", text(apple, R.id.txtItemStore1Price));
		// Acme was the second pair, so its date is 2000.
		assertEquals(MyGroceryListStore.getDateFormat().format(2000L), text(apple, R.id.txtItemStore1Date));
		assertEquals("Zed Mart", text(apple, R.id.txtItemStore2));
		assertEquals(View.VISIBLE, apple.findViewById(R.id.txtItemStore2Date).getVisibility());
		assertEquals(View.GONE, apple.findViewById(R.id.txtItemStore3).getVisibility());
	}

	@Test
	public void filtersByCategoryAndDescriptionWithAQuote() {
		assertEquals(List.of("Apple", "Banana"), descriptions(openList("", m_fruit, "item_descr asc")));
		// The quote in "m's" must match Mom's bread; catId -1 applies no category filter.
		assertEquals(List.of("Mom's bread"), descriptions(openList("m's", -1, "item_descr asc")));
		// Even with description order, the selected item stays first.
		assertEquals(List.of("Mom's bread", "Apple", "Banana"), descriptions(openList("", -1, "item_descr asc")));
	}

	@Test
	public void tapTogglesSelection() {
		MyGroceryListDisplay display = openList("", -1, "item_descr asc");
		// Tapping Banana selects it and moves it to the top; tapping Mom's bread afterwards
		// deselects it, and it falls back into name order after Apple.
		row(display, 2).performClick();
		idle();
		assertEquals(List.of("Banana", "Mom's bread", "Apple"), descriptions(display));
		assertEquals(m_banana, rowid("select item_id from item_selected where item_id=?", "" + m_banana));

		row(display, 1).performClick();
		idle();
		assertEquals(List.of("Banana", "Apple", "Mom's bread"), descriptions(display));
		assertEquals(-1, rowid("select item_id from item_selected where item_id=?", "" + m_bread));
	}

	private static ViewGroup longPress(MyGroceryListDisplay display, int pos) {
		row(display, pos).performLongClick();
		// The popup is the application's latest PopupWindow; its children are edit, delete and
		// cancel, in that order.
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void longPressEditsDeletesOrCancels() {
		MyGroceryListDisplay display = openList("", -1, "item_descr asc");
		ViewGroup popup = longPress(display, 1);
		assertEquals(3, popup.getChildCount());
		popup.getChildAt(0).performClick();
		Intent edit = shadowOf(display).getNextStartedActivity();
		assertEquals(MyGroceryListNewItem.class.getName(), edit.getComponent().getClassName());
		// Row 1 is Apple, and the edit intent carries its rowid, category, description and stores,
		// with Acme as store 1 because of name order.
		assertEquals(m_apple, edit.getLongExtra("itemRowId", -1));
		assertEquals(m_fruit, edit.getLongExtra("itemCatId", 0));
		assertEquals("Apple", edit.getStringExtra("itemDescr"));
		assertEquals("Acme", edit.getStringExtra("itemStore1"));
		assertEquals(2000L, edit.getLongExtra("itemStore1Date", 0));

		// Cancel leaves all three rows in place.
		longPress(display, 2).getChildAt(2).performClick();
		assertEquals(3, descriptions(display).size());

		longPress(display, 1).getChildAt(1).performClick();
		// Until the reload ends, the shown list keeps the rows the ListView was told about.
		assertEquals(3, display.getListAdapter().getCount());
		idle();
		assertEquals(str(R.string.delete_success), dialogMessage());
		assertEquals(List.of("Mom's bread", "Banana"), descriptions(display));
		// Deleting Apple also removes its store rows.
		assertEquals(-1, rowid("select item_id from item_store where item_id=?", "" + m_apple));
	}

	private static View bottomButton(MyGroceryListDisplay display, int index) {
		// The bottom bar has view id 1, and its children are New, Delete all and Exit, in that
		// order.
		return ((ViewGroup) display.findViewById(1)).getChildAt(index);
	}

	@Test
	public void bottomBarNewRefreshesOnSaveAndDeleteAllAsksFirst() {
		MyGroceryListDisplay display = openList("", -1, "item_descr asc");
		bottomButton(display, 0).performClick();
		Intent newItem = shadowOf(display).getNextStartedActivity();
		assertEquals(MyGroceryListNewItem.class.getName(), newItem.getComponent().getClassName());
		// The item is added behind the screen's back; result code 1 makes the screen reload, so
		// the count goes up to 4.
		addItem("Cherry", "", -1);
		shadowOf(display).receiveResult(newItem, 1, null);
		idle();
		assertEquals(4, descriptions(display).size());

		bottomButton(display, 1).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.delete_all_msg), dialogMessage());
		assertEquals(4, rowid("select count(*) from item"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(str(R.string.delete_success), dialogMessage());
		assertEquals(0, rowid("select count(*) from item"));
		assertEquals(0, rowid("select count(*) from item_store"));
		// After delete all the bar stays visible, so New can still be reached.
		assertEquals(View.VISIBLE, display.findViewById(1).getVisibility());

		bottomButton(display, 2).performClick();
		assertTrue(display.isFinishing());
	}

	@Test
	public void deletingTheLastRowEmptiesTheListAndKeepsTheNewButton() {
		// An empty orderBy is accepted, and the description filter leaves Apple as the only row.
		MyGroceryListDisplay display = openList("Apple", -1, "");
		longPress(display, 0).getChildAt(1).performClick();
		idle();
		assertEquals(List.of(), descriptions(display));
		assertEquals(View.VISIBLE, display.findViewById(1).getVisibility());
		bottomButton(display, 0).performClick();
		assertEquals(MyGroceryListNewItem.class.getName(), shadowOf(display).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuShowsAboutAndExits() {
		MyGroceryListDisplay display = openList("", -1, "item_descr asc");
		// The menu opens from the action bar's overflow button.
		assertTrue(display.getActionBar().isShowing());
		shadowOf(display).clickMenuItem(0);
		assertEquals(str(R.string.aboutMsg), dialogMessage());
		assertFalse(display.isFinishing());
		shadowOf(display).clickMenuItem(1);
		assertTrue(display.isFinishing());
	}

	@Test
	public void interstitialIsOfferedAtMostMaxTimesAndSpanApart() {
		// The first open counts one interstitial load, and a second open straight after does not.
		openList("", -1, "");
		assertEquals(1, MyGroceryList.loadAdCnt);
		openList("", -1, "");
		assertEquals(1, MyGroceryList.loadAdCnt);

		// INTERSTITIAL_AD_SPAN is in minutes, so it is multiplied by 60*1000 to move the last load
		// time back by one full span in milliseconds.
		MyGroceryList.loadAdTime -= MyGroceryList.INTERSTITIAL_AD_SPAN * 60 * 1000L;
		openList("", -1, "");
		assertEquals(2, MyGroceryList.loadAdCnt);

		// With the count already at the maximum, a span later still gives no further load.
		MyGroceryList.loadAdCnt = MyGroceryList.INTERSTITIAL_AD_MAX;
		MyGroceryList.loadAdTime -= MyGroceryList.INTERSTITIAL_AD_SPAN * 60 * 1000L;
		openList("", -1, "");
		assertEquals(MyGroceryList.INTERSTITIAL_AD_MAX, MyGroceryList.loadAdCnt);
	}
}

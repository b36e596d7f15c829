/*
 * Tests the category screen reached from the main menu. Before each test it seeds Fruit and Dairy,
 * one item in each, and Salt with no category. Rows are the children of llCatList, and the first
 * child of each row holds its name; the selected row is the one with a light grey background.
 * Adding and editing go through MyGroceryListCatAdd, and the test passes its result code 1 back by
 * hand so that the list reloads.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyGroceryListCatTest extends AppTestSupport {
	private long m_fruit;
	private long m_dairy;

	@Before
	public void seed() {
		m_fruit = addCategory("Fruit");
		m_dairy = addCategory("Dairy");
		addItem("Apple", "", m_fruit);
		addItem("Milk", "", m_dairy);
		addItem("Salt", "", -1);
	}

	private static MyGroceryListCat openCategories() {
		MyGroceryList main = startApp();
		shadowOf(main).clickMenuItem(R.id.new_category);
		return follow(main);
	}

	private static ViewGroup rows(MyGroceryListCat screen) {
		return (ViewGroup) screen.findViewById(R.id.llCatList);
	}

	private static List<String> names(MyGroceryListCat screen) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows(screen).getChildCount(); i++) {
			names.add(((TextView) ((ViewGroup) rows(screen).getChildAt(i)).getChildAt(0)).getText().toString());
		}
		return names;
	}

	private static boolean grey(View row) {
		Drawable background = row.getBackground();
		// A row counts as selected only when its background is an LTGRAY ColorDrawable; any other
		// background counts as unselected.
		return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == Color.LTGRAY;
	}

	private static MyGroceryListCat select(MyGroceryListCat screen, int row) {
		rows(screen).getChildAt(row).performClick();
		return screen;
	}

	@Test
	public void listsByNameAndKeepsOneRowSelected() {
		MyGroceryListCat screen = openCategories();
		// Dairy comes before Fruit although Fruit was added first, so the list is in name order.
		assertEquals(List.of("Dairy", "Fruit"), names(screen));
		View dairy = rows(screen).getChildAt(0);
		View fruit = rows(screen).getChildAt(1);
		assertFalse(grey(dairy));

		select(screen, 0);
		assertTrue(grey(dairy));
		select(screen, 1);
		assertTrue(grey(fruit));
		assertFalse(grey(dairy));
		// Tapping the selected row again clears the selection, leaving no row grey.
		select(screen, 1);
		assertFalse(grey(fruit));
		assertFalse(grey(dairy));
	}

	private static void saveInCatAdd(MyGroceryListCat screen, String expectedText, String newText) {
		// peek rather than get leaves the intent in the queue for follow(), and the same intent is
		// handed to receiveResult so the screen can match it to its request.
		Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
		MyGroceryListCatAdd add = follow(screen);
		EditText name = (EditText) add.findViewById(R.id.edtText);
		assertEquals(expectedText, name.getText().toString());
		name.setText(newText);
		add.findViewById(R.id.btnExit).performClick();
		assertEquals(1, shadowOf(add).getResultCode());
		// Robolectric does not deliver the result by itself; passing code 1 back makes the screen
		// reload, and idle() lets that reload finish.
		shadowOf(screen).receiveResult(request, 1, null);
		idle();
	}

	@Test
	public void addAndEditSaveThroughCatAddAndReload() {
		MyGroceryListCat screen = openCategories();
		screen.findViewById(R.id.btnEdit).performClick();
		// Edit with nothing selected starts no activity.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());

		screen.findViewById(R.id.btnAdd).performClick();
		saveInCatAdd(screen, "", "Bakery");
		assertEquals(List.of("Bakery", "Dairy", "Fruit"), names(screen));

		// After the add the rows are Bakery, Dairy, Fruit, so row 2 is Fruit, and its current name
		// must appear in the edit field.
		select(screen, 2).findViewById(R.id.btnEdit).performClick();
		saveInCatAdd(screen, "Fruit", "Apples and pears");
		assertEquals(List.of("Apples and pears", "Bakery", "Dairy"), names(screen));
		// Renaming keeps the category's rowid.
		assertEquals(m_fruit, rowid("select rowid from category where cat_descr='Apples and pears'"));
	}

	@Test
	public void emptyNameShowsError1AndSavesNothing() {
		MyGroceryListCat screen = openCategories();
		screen.findViewById(R.id.btnAdd).performClick();
		MyGroceryListCatAdd add = follow(screen);
		add.findViewById(R.id.btnExit).performClick();
		assertEquals(str(R.string.error1), dialogMessage());
		// After an empty name the editor stays open behind the error1 dialog, and the category
		// count stays at the seeded 2.
		assertFalse(add.isFinishing());
		assertEquals(2, rowid("select count(*) from category"));
	}

	@Test
	public void deleteDetachesOnlyItsItemsAndDeleteAllDetachesEvery() {
		MyGroceryListCat screen = openCategories();
		// Delete with no row selected removes nothing.
		screen.findViewById(R.id.btnDelete).performClick();
		assertEquals(2, rowid("select count(*) from category"));

		select(screen, 0).findViewById(R.id.btnDelete).performClick();
		idle();
		assertEquals(str(R.string.delete_success), dialogMessage());
		assertEquals(List.of("Fruit"), names(screen));
		// Deleting Dairy detaches Milk from it, while Apple keeps its Fruit link.
		assertEquals(0, rowid("select count(*) from item where cat_id=" + m_dairy));
		assertEquals(m_fruit, rowid("select cat_id from item where item_descr='Apple'"));

		screen.findViewById(R.id.btnDeleteAll).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.delete_all_msg), dialogMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rowid("select count(*) from category"));
		assertEquals(0, rowid("select count(*) from item where cat_id is not null"));
		// Delete all removes every category but keeps all three items, now with no category.
		assertEquals(3, rowid("select count(*) from item"));
		assertEquals(List.of(), names(screen));

		assertTrue(screen.getActionBar().isShowing());
		// Menu item 0 shows the about message and item 1 closes the screen.
		shadowOf(screen).clickMenuItem(0);
		assertEquals(str(R.string.aboutMsg), dialogMessage());
		shadowOf(screen).clickMenuItem(1);
		assertTrue(screen.isFinishing());
	}
}

/*
 * Robolectric tests that drive the main grocery-search screen through its widgets and menu. Each
 * test seeds categories with addCategory before startApp and then checks one area: the spinner
 * contents, the clear and exit buttons, the banner rotation on the main looper's clock, the extras
 * the search intent carries, and which screens the menu opens. The category test chains screens
 * with follow and returns a result to the main screen through receiveResult.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyGroceryListTest extends AppTestSupport {

	/**
	 * Spinner labels are read through each adapter item's toString, so these asserts depend on
	 * that method giving the shown text.
	 */
	private static String spinnerText(Spinner spinner, int pos) {
		return spinner.getAdapter().getItem(pos).toString();
	}

	@Test
	public void startsWithNoneThenCategoriesByNameAndBothOrders() {
		addCategory("Fruit");
		addCategory("Bakery");
		MyGroceryList main = startApp();

		Spinner cats = (Spinner) main.findViewById(R.id.spinnerCategory);
		// Three entries means the "none" row plus the two added categories; Fruit was added first
		// but sorts after Bakery.
		assertEquals(3, cats.getAdapter().getCount());
		assertEquals("none", spinnerText(cats, 0));
		// The "none" entry is the only one with row id -1.
		assertEquals(-1L, ((CatItem) cats.getAdapter().getItem(0)).m_rowID);
		assertEquals("Bakery", spinnerText(cats, 1));
		assertEquals("Fruit", spinnerText(cats, 2));
		Spinner order = (Spinner) main.findViewById(R.id.spinnerItem);
		assertEquals(str(R.string.item_order_descr), spinnerText(order, 0));
		assertEquals(str(R.string.item_order_date), spinnerText(order, 1));
		// The form gets room on the screen under the empty banner slots.
		assertTrue(main.findViewById(R.id.scrollView).getHeight() > 0);
		assertTrue(main.findViewById(R.id.btnSearch).getHeight() > 0);
	}

	@Test
	public void clearEmptiesTheFormAndExitCloses() {
		MyGroceryList main = startApp();
		EditText descr = (EditText) main.findViewById(R.id.edtItemDescr);
		CheckBox asc = (CheckBox) main.findViewById(R.id.chkOrderItem);
		descr.setText("milk");
		asc.setChecked(true);

		main.findViewById(R.id.btnClear).performClick();
		assertEquals("", descr.getText().toString());
		assertTrue(!asc.isChecked());

		main.findViewById(R.id.btnExit).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void bannersSwapEveryFifteenSeconds() {
		MyGroceryList main = startApp();
		View adMob = main.findViewById(R.id.adView);
		View smaato = main.findViewById(R.id.adView2);
		assertEquals(View.VISIBLE, adMob.getVisibility());
		assertEquals(View.VISIBLE, smaato.getVisibility());

		// Advancing the paused main looper by 15 seconds runs the delayed rotation task. After the
		// first step only the Adcash slot is visible, and after the second step the original two
		// are visible again.
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertEquals(View.GONE, adMob.getVisibility());
		assertEquals(View.GONE, smaato.getVisibility());
		assertEquals(View.VISIBLE, adcashOf(main).getVisibility());

		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, adMob.getVisibility());
		assertEquals(View.VISIBLE, smaato.getVisibility());
		assertEquals(View.GONE, adcashOf(main).getVisibility());
	}

	/**
	 * The Adcash banner is found as the child at index 1 of rlTop, so reordering that layout's
	 * children breaks this lookup.
	 */
	private static View adcashOf(MyGroceryList main) {
		android.view.ViewGroup top = (android.view.ViewGroup) main.findViewById(R.id.rlTop);
		return top.getChildAt(1);
	}

	@Test
	public void searchSendsDescriptionCategoryAndOrder() {
		addCategory("Bakery");
		long fruit = addCategory("Fruit");
		MyGroceryList main = startApp();
		((EditText) main.findViewById(R.id.edtItemDescr)).setText(" app ");
		((Spinner) main.findViewById(R.id.spinnerCategory)).setSelection(2);
		((Spinner) main.findViewById(R.id.spinnerItem)).setSelection(1);
		((CheckBox) main.findViewById(R.id.chkOrderItem)).setChecked(true);
		idle();

		main.findViewById(R.id.btnSearch).performClick();
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(MyGroceryListDisplay.class.getName(), search.getComponent().getClassName());
		Bundle extras = search.getExtras();
		assertEquals("app", extras.getString("itemDescr"));
		assertEquals(fruit, extras.getLong("catId"));
		assertEquals("item_date asc", extras.getString("orderBy"));
	}

	@Test
	public void menuOpensScreensAndCategoryScreenReloadsSpinner() {
		MyGroceryList main = startApp();
		shadowOf(main).clickMenuItem(R.id.export);
		assertEquals(MyGroceryListExport.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.import2);
		assertEquals(MyGroceryListImport.class.getName(), shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		// The peek above leaves the import intent queued, so it is drained here so that the next
		// peek sees the category screen.
		shadowOf(main).getNextStartedActivity();

		shadowOf(main).clickMenuItem(R.id.new_category);
		// The intent is kept so that the same request can be answered through receiveResult below,
		// with result code 0 and no data.
		Intent catIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
		MyGroceryListCat cat = follow(main);
		cat.findViewById(R.id.btnAdd).performClick();
		MyGroceryListCatAdd add = follow(cat);
		((EditText) add.findViewById(R.id.edtText)).setText("Dairy");
		add.findViewById(R.id.btnExit).performClick();
		cat.finish();
		shadowOf(main).receiveResult(catIntent, 0, null);
		idle();

		Spinner cats = (Spinner) main.findViewById(R.id.spinnerCategory);
		// After the returned result, the spinner holds two entries, "none" and the newly added
		// Dairy.
		assertEquals(2, cats.getAdapter().getCount());
		assertEquals("Dairy", spinnerText(cats, 1));
	}
}

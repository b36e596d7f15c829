/*
 * Checks how the database comes out when the app first opens it. A fresh install gets the four
 * tables. A version-one file, built by hand at the path the app opens, keeps its item, store and
 * selection rows after the upgrade; its items end up with no category, and the new category table
 * starts empty.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyGroceryListDBHelperTest extends AppTestSupport {

	@Test
	public void newInstallCreatesTheFourTables() {
		startApp();
		assertEquals(4, rowid("select count(*) from sqlite_master where type='table' and name in "
				+ "('item','item_store','item_selected','category')"));
	}

	@Test
	public void versionOneDatabaseIsUpgradedOnOpenAndKeepsItsRows() {
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("MyGroceryList.db"), null);
		v1.execSQL("CREATE TABLE item (ITEM_DESCR TEXT PRIMARY KEY NOT NULL, ITEM_QTY TEXT, ITEM_DATE NUMERIC NOT NULL)");
		v1.execSQL("CREATE TABLE item_store (ITEM_ID NUMERIC NOT NULL, STORE_DESCR TEXT, STORE_PRICE TEXT, STORE_DATE NUMERIC NOT NULL)");
		v1.execSQL("CREATE TABLE item_selected (ITEM_ID NUMERIC NOT NULL)");
		v1.execSQL("INSERT INTO item VALUES ('Apple', '6', 5000)");
		v1.execSQL("INSERT INTO item_store VALUES (1, 'Acme', '1.10', 1000)");
		v1.execSQL("INSERT INTO item_selected VALUES (1)");
		// Setting version 1 is what makes the helper treat the file as old and upgrade it when
		// startApp() opens the store.
		v1.setVersion(1);
		v1.close();

		MyGroceryList main = startApp();
		// With the category table empty, the category spinner still holds exactly one entry.
		assertEquals(1, ((Spinner) main.findViewById(R.id.spinnerCategory)).getAdapter().getCount());
		assertEquals(1, rowid("select count(*) from item where item_descr='Apple' and item_qty='6' and cat_id is null"));
		assertEquals(1, rowid("select count(*) from item_store where store_descr='Acme'"));
		assertEquals(1, rowid("select item_id from item_selected"));
		assertEquals(0, rowid("select count(*) from category"));
	}
}

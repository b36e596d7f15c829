/*
 * Tests the export and import screens end to end against a temporary folder, with external storage
 * reported as mounted before each test. Each screen is reached from the main menu, and the folder
 * and file chooser dialog is driven by clicking its list entries and buttons. snapshot() flattens
 * items, their categories, selection flags and store rows into ordered text. The round-trip test
 * compares that text before the export and after a re-import into empty tables; the other tests
 * check which message each bad input produces.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest extends AppTestSupport {
	@Rule
	public TemporaryFolder m_temp = new TemporaryFolder();

	@Before
	public void mountStorage() {
		// Both screens answer with error3 when storage is not mounted, which the error tests check
		// by unmounting part way through; mounting first keeps the other paths reachable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static <T extends android.app.Activity> T openFromMenu(int menuId) {
		MyGroceryList main = startApp();
		shadowOf(main).clickMenuItem(menuId);
		return follow(main);
	}

	private static AlertDialog chooser() {
		// The chooser is whichever alert dialog was shown last, so it has to be fetched again
		// after every click that replaces it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> entries() {
		ListAdapter adapter = chooser().getListView().getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).toString());
		return names;
	}

	private static void pick(String name) {
		// Entries are matched by their shown text, so the go-up entry is picked by the text of its
		// string resource.
		shadowOf(chooser()).clickOnItem(entries().indexOf(name));
	}

	private static void press(int button) {
		// In these tests the negative button opens the picked folder and the positive button
		// accepts the pick; idle() lets the chooser show its new listing.
		chooser().getButton(button).performClick();
		idle();
	}

	/** Walks the chooser from the root down to {@code dir}, opening each folder on the way. */
	private static void openFolder(File dir) {
		// For a path such as /tmp/junit1 the leading slash is dropped, giving "tmp" and "junit1",
		// and each name is picked and then opened. This relies on the chooser first listing the
		// entries of the filesystem root.
		for (String name : dir.getPath().substring(1).split("/")) {
			pick(name);
			press(AlertDialog.BUTTON_NEGATIVE);
		}
	}

	private static String table(String sql) {
		StringBuilder rows = new StringBuilder();
		Cursor c = store().getFromStoreRawQuery(sql, null);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			// Columns are joined with "|" and each row ends with a newline; a null column is
			// appended as the text "null", so missing categories still show up in the comparison.
			for (int i = 0; i < c.getColumnCount(); i++) rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "\n");
		}
		c.close();
		return rows.toString();
	}

	private static String snapshot() {
		// Rows are ordered by description, and store rows also by date, never by rowid. A
		// re-import that assigns new rowids therefore still compares equal if descriptions,
		// quantities, dates, category links and selection flags come back. The left join keeps
		// items that have no category.
		return table("select i.item_descr,i.item_qty,i.item_date,c.cat_descr,c.cat_date,"
				+ "exists(select 1 from item_selected s where s.item_id=i.rowid) from item i left join category c on c.rowid=i.cat_id order by 1")
				+ table("select i.item_descr,s.store_descr,s.store_price,s.store_date from item_store s join item i on i.rowid=s.item_id order by 1,4");
	}

	@Test
	public void exportThenImportIntoEmptyDatabaseRestoresEverything() throws Exception {
		long fruit = addCategory("Fruit");
		addItem("Apple", "6", fruit, "Acme", "1.10");
		// The quotes in the description and the comma in the quantity check that CSV quoting
		// survives the round trip.
		long bread = addItem("Mom's \"best\" bread", "1, sliced", -1, "Baker", "3.00");
		addItem("Pear", "", fruit);
		store().putToStoreSelected(bread);
		String before = snapshot();

		MyGroceryListExport export = openFromMenu(R.id.export);
		// The suggested file name is today's date in yyyyMMdd form followed by .csv.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
		assertEquals(today + ".csv", ((EditText) export.findViewById(R.id.edtFile)).getText().toString());
		export.findViewById(R.id.btnGetFolder).performClick();
		openFolder(m_temp.getRoot());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(m_temp.getRoot().getPath(), ((TextView) export.findViewById(R.id.txtFolder)).getText().toString());
		export.findViewById(R.id.btnSave).performClick();
		idle();
		assertEquals(str(R.string.export_success), dialogMessage());
		List<String> lines = Files.readAllLines(new File(m_temp.getRoot(), today + ".csv").toPath());
		assertTrue(lines.get(0).contains("WARNING"));
		List<String> tags = new ArrayList<String>();
		// Each data line starts with its quoted table name, which is cut out between the first
		// quote and the next one.
		for (String line : lines.subList(1, lines.size())) tags.add(line.substring(1, line.indexOf('"', 1)));
		List<String> expected = new ArrayList<String>(Collections.nCopies(3, "item"));
		expected.addAll(Collections.nCopies(15, "item_store"));
		expected.addAll(List.of("item_selected", "category"));
		assertEquals(expected, tags);
		assertEquals("\"item_selected\",\"" + bread + "\"", lines.get(19));
		assertEquals("\"category\",\"" + fruit + "\",\"Fruit\",\"0\"", lines.get(20));

		// These two calls, each with "1" as the condition, are what leave the tables empty before
		// the import.
		store().deleteFromStore("1", null);
		store().deleteFromCategory("1", null);
		MyGroceryListImport imp = openFromMenu(R.id.import2);
		imp.findViewById(R.id.btnGetFile).performClick();
		openFolder(m_temp.getRoot());
		pick(today + ".csv");
		press(AlertDialog.BUTTON_POSITIVE);
		imp.findViewById(R.id.btnImport).performClick();
		idle();
		assertEquals(str(R.string.import_success), dialogMessage());
		// An equal snapshot means every item, store row, category and selection came back with its
		// text and dates.
		assertEquals(before, snapshot());
	}

	@Test
	public void exportErrors() {
		MyGroceryListExport export = openFromMenu(R.id.export);
		assertTrue(export.getActionBar().isShowing());
		// With no folder chosen yet, saving shows error4; an empty file name with a folder set
		// shows error4 as well.
		export.findViewById(R.id.btnSave).performClick();
		assertEquals(str(R.string.error4), dialogMessage());
		((TextView) export.findViewById(R.id.txtFolder)).setText(m_temp.getRoot().getPath());
		((EditText) export.findViewById(R.id.edtFile)).setText("");
		export.findViewById(R.id.btnSave).performClick();
		assertEquals(str(R.string.error4), dialogMessage());

		// An item without a quantity cannot be written; the category after it still can.
		store().putToStore(new Item(-1, "Milk", null, 5000L, new ArrayList<StoreItem>(), -1));
		addCategory("Dairy");
		((EditText) export.findViewById(R.id.edtFile)).setText("out.csv");
		export.findViewById(R.id.btnSave).performClick();
		idle();
		assertEquals(str(R.string.export_fail), dialogMessage());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		export.findViewById(R.id.btnGetFolder).performClick();
		// Once storage is unmounted, both the folder button and the save button show error3.
		assertEquals(str(R.string.error3), dialogMessage());
		export.findViewById(R.id.btnSave).performClick();
		assertEquals(str(R.string.error3), dialogMessage());
	}

	@Test
	public void importErrors() throws Exception {
		MyGroceryListImport imp = openFromMenu(R.id.import2);
		assertTrue(imp.getActionBar().isShowing());
		imp.findViewById(R.id.btnImport).performClick();
		// With no file chosen, importing shows error5; a path to a file that does not exist gives
		// import_fail.
		assertEquals(str(R.string.error5), dialogMessage());
		((EditText) imp.findViewById(R.id.edtFile)).setText(new File(m_temp.getRoot(), "missing.csv").getPath());
		imp.findViewById(R.id.btnImport).performClick();
		idle();
		assertEquals(str(R.string.import_fail), dialogMessage());

		// A row whose id is not a number fails the import instead of ending the app.
		Files.write(new File(m_temp.getRoot(), "bad.csv").toPath(), List.of("\"item\",\"x\",\"Milk\",\"1\",\"0\",\"5000\""));
		((EditText) imp.findViewById(R.id.edtFile)).setText(new File(m_temp.getRoot(), "bad.csv").getPath());
		imp.findViewById(R.id.btnImport).performClick();
		idle();
		assertEquals(str(R.string.import_fail), dialogMessage());
		// The bad row must leave no item behind.
		assertEquals(0, rowid("select count(*) from item"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		imp.findViewById(R.id.btnImport).performClick();
		assertEquals(str(R.string.error3), dialogMessage());
		imp.findViewById(R.id.btnGetFile).performClick();
		assertEquals(str(R.string.error3), dialogMessage());
	}

	@Test
	public void chooserListsSortedVisibleEntriesAndGoesUpAndDown() throws Exception {
		m_temp.newFile("b.csv");
		m_temp.newFile("A.csv");
		m_temp.newFile(".hidden");
		m_temp.newFolder("sub");
		m_temp.newFile("sub/c.csv");
		MyGroceryListImport imp = openFromMenu(R.id.import2);
		imp.findViewById(R.id.btnGetFile).performClick();
		// At the root the chooser offers no go-up entry.
		assertTrue(!entries().contains(str(R.string.go_up)));

		openFolder(m_temp.getRoot());
		String up = str(R.string.go_up);
		// The listing puts go-up first and then sorts names without regard to case (A.csv before
		// b.csv), shows folders, and omits the dot file.
		assertEquals(List.of(up, "A.csv", "b.csv", "sub"), entries());
		pick("sub");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of(up, "c.csv"), entries());
		pick(up);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of(up, "A.csv", "b.csv", "sub"), entries());
		pick("b.csv");
		press(AlertDialog.BUTTON_POSITIVE);
		// Accepting a file fills the file field with the folder path plus the file name.
		assertEquals(m_temp.getRoot().getPath() + "/b.csv", ((EditText) imp.findViewById(R.id.edtFile)).getText().toString());
	}
}

/*
 * Lets the user enter a category description and stores it, inserting a row when no rowid came in
 * and updating that row otherwise. init fills the field from saved state first, else from the
 * stored row, and wires the button to saveAndFinish. onSaveInstanceState keeps typed text across
 * recreation. getStore opens the store lazily, and onDestroy closes it.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import java.util.Calendar;

/**
 * Names a new category, or renames the one whose rowid comes as the long extra "rowID". A save
 * returns result code 1; Back cancels.
 */
public class MyGroceryListCatAdd extends Activity{
	private AutoCompleteTextView m_editText;
	private Button m_btnExit;
	private MyGroceryListStore m_store;
	private Resources m_resources;
	private long m_rowID;

	/**
	 * Makes a new store when there is none or the held one reports closed, so every caller gets an
	 * open store.
	 */
	private MyGroceryListStore getStore() {
		if (m_store == null || !m_store.isOpen()){
			m_store = new MyGroceryListStore(this);
		}
		return m_store;
	}
	private void init(Bundle savedInstanceState){
		m_resources = getResources();
		m_editText = (AutoCompleteTextView)findViewById(R.id.edtText);
		// -1 marks a new category; any other value is the rowid of the category to rename.
		m_rowID = getIntent().getLongExtra("rowID",-1);
		// Saved text takes priority over the database, so a recreated screen keeps what the user
		// had typed rather than the stored description.
		if (savedInstanceState != null){
			m_editText.setText(savedInstanceState.getString("text"));
		}else if (m_rowID != -1){
			Cursor cursor = getStore().getFromStoreRawQuery("select cat_descr from category where rowid=?",new String[] {String.valueOf(m_rowID)});
			// If no row matches the rowid, the field stays empty.
			if (cursor.moveToFirst()){
				m_editText.setText(cursor.getString(0));
			}
			cursor.close();
		}
		m_btnExit = (Button) findViewById(R.id.btnExit);
		m_btnExit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				saveAndFinish();
			}
		});
	}
	private void saveAndFinish(){
		String catDescr = m_editText.getText().toString();
		// Only an exact empty string is rejected; a description of spaces is saved. The activity
		// stays open so the user can retry.
		if ("".equalsIgnoreCase(catDescr)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(m_resources.getString(R.string.app_name));
			builder.setMessage(m_resources.getString(R.string.error1));
			builder.setCancelable(false);
			builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			return;
		}
		// A new category carries rowid -1. Either way the time is set to now.
		Category category = new Category(m_rowID,catDescr,Calendar.getInstance().getTimeInMillis());
		if (m_rowID == -1){
			getStore().putToCategory(category);
		}else{
			getStore().updateToCategory(category,"ROWID=?",new String[] {String.valueOf(m_rowID)});
		}
		// 1, not RESULT_OK, is what the category screen reloads on.
		setResult(1);
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_display);
		init(savedInstanceState);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("text",m_editText.getText().toString());
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The store exists only if getStore ran, so a screen that never touched the database has
		// nothing to close.
		if (m_store != null){
			m_store.close();
		}
	}
}

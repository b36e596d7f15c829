/*
 * Lets the user edit one text value and returns it to the calling activity. The launch intent
 * brings the starting text and a request code. The code decides whether AutoCompleteCursorAdapter
 * suggests store descriptions or store prices from MyGroceryListStore. The exit button and the
 * back key both send the current text back as the extra text with result code 1. onDestroy
 * releases the adapter's cursor and closes the store.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

public class MyGroceryEditDisplay extends Activity{
	private static String TAG = "MyGroceryEditDisplay";
	
	private AutoCompleteTextView m_editText;
	private Button m_btnExit;
	private MyGroceryListStore m_store;
	private Resources m_resources;
	/**
	 * Initialize the store immediately
	 * 
	 * @return reference to the store
	 */
	private MyGroceryListStore getStore() {
		// Creates a new store when none exists or the last one reports closed.
		if (m_store == null || !m_store.isOpen()){
			m_store = new MyGroceryListStore(this);
		}	 
		return m_store;
	}
	private void init(Bundle savedInstanceState){
		m_resources = getResources();
		m_editText = (AutoCompleteTextView)findViewById(R.id.edtText);	
		// On recreation the saved text is restored and no adapter is attached, so suggestions are
		// set up only on first launch.
		if (savedInstanceState != null){
			m_editText.setText(savedInstanceState.getString("text"));	
		}else{		
			String text = getIntent().getStringExtra("text");
			// A code that is none of the ten store description and price codes leaves the field
			// without suggestions.
			int code = getIntent().getIntExtra("code",0);
			if (code == MyGroceryListNewItem.STORE_DESCR_1_REQ || code == MyGroceryListNewItem.STORE_DESCR_2_REQ || code == MyGroceryListNewItem.STORE_DESCR_3_REQ || code == MyGroceryListNewItem.STORE_DESCR_4_REQ || code == MyGroceryListNewItem.STORE_DESCR_5_REQ){
				// Adapter code 2 filters store_descr and code 3 filters store_price as the user
				// types; the initial cursor lists every row's value.
				m_editText.setAdapter(new AutoCompleteCursorAdapter(this,getStore().getFromStoreRawQuery("select rowid as _id,store_descr from item_store",null),2,getStore()));
			}else if (code == MyGroceryListNewItem.STORE_PRICE_1_REQ || code == MyGroceryListNewItem.STORE_PRICE_2_REQ || code == MyGroceryListNewItem.STORE_PRICE_3_REQ || code == MyGroceryListNewItem.STORE_PRICE_4_REQ || code == MyGroceryListNewItem.STORE_PRICE_5_REQ ){
				m_editText.setAdapter(new AutoCompleteCursorAdapter(this,getStore().getFromStoreRawQuery("select rowid as _id,store_price from item_store",null),3,getStore()));
			}
			// Empty incoming text is skipped, leaving the field blank.
			if (text != null && !text.equalsIgnoreCase("")){
				m_editText.setText(text);
			}
		}
		m_editText.performClick();
		m_btnExit = (Button) findViewById(R.id.btnExit);
		m_btnExit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				setDataAndFinish();
			}
		});	
	}
	private void setDataAndFinish(){
		Intent intent = new Intent();
		intent.putExtra("text" , m_editText.getText().toString());
    	// Every exit, including the back key, returns result code 1 with the edited text.
    	setResult(1, intent);     
		finish();
	}
	@Override
	public void onBackPressed() {
		setDataAndFinish();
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
       // Saved under the same key that init restores from.
       outState.putString("text",m_editText.getText().toString());
    }
	@Override
	public void onStart(){
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the suggestions' cursor and the store opened for them.
		if (m_editText.getAdapter() != null)
			((AutoCompleteCursorAdapter) m_editText.getAdapter()).changeCursor(null);
		if (m_store != null)
			m_store.close();
	}
}

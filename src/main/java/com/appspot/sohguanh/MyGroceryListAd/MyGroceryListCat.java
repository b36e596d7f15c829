/*
 * Shows the grocery categories as a tappable list and lets the user add, edit, delete one, or
 * delete all of them. populate reads the category table on a background thread and builds one row
 * view per record, each with its own MyClickListener. The listeners share the activity's
 * m_aryListener list so that only one row at a time is in the selected state (toggle 2), and
 * getSelectedEvent finds that row for the Edit and Delete buttons. Add and Edit both open
 * MyGroceryListCatAdd and reload the list when it returns result code 1. The store is opened
 * lazily through getStore and closed in onDestroy.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class MyGroceryListCat extends Activity {
    public static String TAG = "MyGroceryListCat"; 
    /**
     * One request code is used for both the add and the edit launch, so onActivityResult handles
     * them the same way.
     */
    private static int NEW_CAT_REQUEST = 1;
    private Resources m_resources;
    private Button m_btnAdd;
    private Button m_btnEdit;
    private Button m_btnDelete;
    private Button m_btnDeleteAll;
    private LinearLayout m_catListLL;
    private ScrollView m_scrollview;
    private MyGroceryListStore m_store;
    /**
     * Stays null until the first background load finishes, so readers must check for null before
     * use.
     */
    private ArrayList<MyClickListener> m_aryListener;
    private ProgressDialog m_progressDialog;
    	
	/**
	 * Makes a new store when none exists yet or the cached one has been closed, so callers always
	 * get an open store.
	 */
	private MyGroceryListStore getStore()	{
		if (m_store == null || !m_store.isOpen())	{
			m_store = new MyGroceryListStore(this);	
		}
		return m_store;
	}
	
	private void populate(final Bundle savedInstanceState) {
		AsyncTask<Void,Void,Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			// Rows are read into a new list, which replaces the shown one only in onPostExecute,
			// so taps during a reload still act on the rows shown.
			private ArrayList<MyClickListener> m_rows = new ArrayList<MyClickListener>();

			@Override
				protected void onPreExecute() {
					// Shown on the UI thread before the query starts and dismissed in
					// onPostExecute; the user can also cancel it with back.
					m_progressDialog = ProgressDialog.show(MyGroceryListCat.this, null, m_resources.getString(R.string.loading));
					m_progressDialog.setIndeterminate(true);
					m_progressDialog.setCancelable(true);
				}		
			
			@Override
			protected Void doInBackground(Void... params) {
				// rowid is SQLite's implicit row key, because the category table declares no key
				// column; it becomes the ID used for editing and deleting.
				StringBuffer query = new StringBuffer("select rowid,cat_descr");
				query.append(" from " + MyGroceryListDBHelper.TABLE_NAME_4 + " order by cat_descr asc");
				Cursor cursor = getStore().getFromStoreRawQuery(query.toString(), null);
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					// Column 0 is the rowid and column 1 is the description, matching the order of
					// the select list.
					m_rows.add(new MyClickListener(cursor.getLong(0),cursor.getString(1),MyGroceryListCat.this));
				}
				cursor.close();
				return null;
			}		
				
			@Override
				protected void onPostExecute(Void result) {
					m_progressDialog.cancel();
					// Adopting the new list here means any old selection is lost, because each new
					// listener starts at toggle 0.
					m_aryListener = m_rows;
					m_catListLL.removeAllViews();
					
					if (!m_aryListener.isEmpty()) {
						Iterator<MyClickListener> itr = m_aryListener.iterator();
					
						while (itr.hasNext()) {
							MyClickListener obj = itr.next();
							LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
							// A zero width with a weight lets the weight set the width; with only
							// one weighted child, the text view gets all the spare width.
							llparams.width = 0;
							llparams.weight = 0.7f;
							LinearLayout ll = new LinearLayout(MyGroceryListCat.this);
							TextView txtViewName = new TextView(MyGroceryListCat.this);
							txtViewName.setTextColor(Color.BLACK);
							txtViewName.setText(obj.m_name);
							txtViewName.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
							txtViewName.setPadding(2,2,2,2);
							txtViewName.setTextSize(18.0f);
							
							ll.addView(txtViewName,llparams);
							obj.setTextView(ll);
							ll.setOnClickListener(obj);
							// Moves the new row from toggle 0 to 1, which records its original
							// background without changing the row's look, so the first real tap
							// selects it.
							ll.performClick();
							
							// Rows keep the list's full width but are only as tall as their text.
							m_catListLL.addView(ll,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						}
					}
					
				}	
		};	
		asyncTask.execute();
	}
	
	/**
	 * Three states per row: 0 before its first click, 1 not selected, 2 selected (light grey
	 * background).
	 */
	class MyClickListener implements OnClickListener {
		public MyClickListener(long rowID, String name, Context context) {
			m_rowID = rowID;
			m_name = name;
			m_toggle = 0;
			m_resources = context.getResources();
			m_context = (MyGroceryListCat) context;
		}
		
		public void setTextView(View view) {
			m_view = view;
		}

		public View getTextView() {
			return m_view;
		}
		
		public int getToggle() {
			return m_toggle;
		}
		
		private int m_toggle;
		public long m_rowID;
		public String m_name;
		public View m_view;
		private Resources m_resources;
		private Drawable m_origBackground;
		private MyGroceryListCat m_context;
	
		@Override
		public void onClick(View v) {
			if (m_toggle == 0) {
				// The saved background is set back straight away, so this first, synthetic click
				// leaves the row looking unchanged.
				m_origBackground = v.getBackground();
				v.setBackgroundDrawable(m_origBackground);
				m_toggle = 1;
			}
			else if (m_toggle == 1) {
				// Selecting this row clicks every other row still in state 2; that moves them back
				// to state 1 without recursing further. For example, if row A is selected and row
				// B is tapped, B turns grey and A is clicked back to its saved background.
				v.setBackgroundColor(Color.LTGRAY);
				m_toggle = 2;
				if (!m_context.m_aryListener.isEmpty()) {
					Iterator<MyClickListener> itr = m_context.m_aryListener.iterator();
					
					while (itr.hasNext()) {
						MyClickListener obj = itr.next();
						if (obj.getTextView() != v && obj.getToggle() == 2) {
							obj.getTextView().performClick();
						}
					}
				}
			}
			else if (m_toggle == 2) {
				// A tap on the selected row deselects it, so no row may be selected at all.
				v.setBackgroundDrawable(m_origBackground);
				m_toggle = 1;
			}
			
		}
		
	}
	
	/**
	 * Returns the first row in state 2, or null when nothing is selected or the list has not
	 * loaded yet; the Edit and Delete buttons then do nothing.
	 */
	private MyClickListener getSelectedEvent()	{
		MyClickListener selectedObj = null;
		if (m_aryListener != null && !m_aryListener.isEmpty())	{
			Iterator<MyClickListener> itr = m_aryListener.iterator();
			
			while (itr.hasNext()) {
				MyClickListener obj = itr.next();
				if (obj.getToggle() == 2) {
					selectedObj = obj;
					break;
				}
			}
		}
		return selectedObj;
	}
	
	public void deleteAll() {
		getStore().deleteFromCategory("1", null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(m_resources.getString(R.string.app_name));
		builder.setMessage(m_resources.getString(R.string.delete_success));
		builder.setCancelable(false);
		builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();		
		
		// Reloads straight away; the success dialog stays on top while the list is rebuilt behind
		// it.
		populate(null);
	}
	
	private void init(final Bundle savedInstanceState) {
		m_resources = this.getResources();
		
		m_store = getStore();
		
		m_scrollview = (ScrollView) this.findViewById(R.id.scrollView);
		
		m_catListLL = (LinearLayout) this.findViewById(R.id.llCatList);
		
		m_btnAdd = (Button) this.findViewById(R.id.btnAdd);
		m_btnAdd.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyGroceryListCat.this, MyGroceryListCatAdd.class);
				// With no rowID extra, the add screen is opened to create a new category.
				startActivityForResult(intent, NEW_CAT_REQUEST);
			}		
		});
		
		m_btnEdit = (Button) this.findViewById(R.id.btnEdit);
		m_btnEdit.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				MyClickListener selectedEvent = getSelectedEvent();
				if (selectedEvent != null) {
					Intent intent = new Intent();
					// Passing the rowid tells the same screen which category to edit.
					intent.putExtra("rowID", selectedEvent.m_rowID);
					intent.setClass(MyGroceryListCat.this, MyGroceryListCatAdd.class);
					startActivityForResult(intent, NEW_CAT_REQUEST);
				}
			}
		});	

		
		m_btnDelete = (Button) this.findViewById(R.id.btnDelete);
		m_btnDelete.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				MyClickListener selectedEvent = getSelectedEvent();
				if (selectedEvent != null) {
					// Both a where clause and the rowid are passed for the selected row.
					getStore().deleteFromCategory("ROWID=" + selectedEvent.m_rowID, null, selectedEvent.m_rowID);
					AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListCat.this);
					builder.setTitle(m_resources.getString(R.string.app_name));
					builder.setMessage(m_resources.getString(R.string.delete_success));
					builder.setCancelable(false);
					builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {		
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();		
					
					// The reload rebuilds every row, which also clears the selection.
					populate(null);
				}
			}		
		});
		
		m_btnDeleteAll = (Button) this.findViewById(R.id.btnDeleteAll);
		m_btnDeleteAll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListCat.this);
				builder.setTitle(m_resources.getString(R.string.app_name));
				builder.setMessage(m_resources.getString(R.string.delete_all_msg));
				builder.setCancelable(false);
				builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {		
					public void onClick(DialogInterface dialog, int which) {
						// Data is deleted only after the user confirms; cancel just closes the
						// dialog.
						deleteAll();
					}
				});		
				builder.setNegativeButton(m_resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {		
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
		
		populate(null);

        // Keeps the on-screen keyboard hidden when this screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}	
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       	// this sets the view to be desired xml file
        setContentView(R.layout.category);
        
        init(savedInstanceState);  
 	}        
		
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    }
    
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {	
		super.onStop();
	}
		
	@Override
	public void onDestroy() {	
		super.onDestroy();
		// m_store can be null if init never ran, so it is checked before closing.
		if (m_store != null)	{
			m_store.close();
		}
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)	{
		if (requestCode == NEW_CAT_REQUEST)	{
			// Only result code 1 triggers a reload; any other result leaves the shown list as it
			// is.
			if (resultCode == 1)	{
				populate(null);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)	{
		boolean res = super.onCreateOptionsMenu(menu);
		// Item ids 0 and 1 here must match the checks in onOptionsItemSelected.
		menu.add(0,0,0,m_resources.getString(R.string.about));
		menu.add(0,1,0,m_resources.getString(R.string.exit));
		return res;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)	{
		boolean res = super.onOptionsItemSelected(item);
		if (item.getItemId() ==  0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(m_resources.getString(R.string.app_name));
			builder.setMessage(m_resources.getString(R.string.aboutMsg));
			builder.setCancelable(false);
			builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();		
		}
		if (item.getItemId() ==  1)	{
			finish();
		}
		return res;
	}

}

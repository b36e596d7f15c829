/*
 * Supplies autocomplete suggestions from the grocery database to an AutoCompleteTextView. As the
 * user types, runQueryOnBackgroundThread picks one SQL query by m_code and returns a fresh cursor
 * whose column 1 holds distinct matching values. newView and bindView show that column, and
 * convertToString puts the same column into the field when a suggestion is picked. A filter query
 * provider, if one is set, replaces the built-in queries.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AutoCompleteCursorAdapter extends CursorAdapter implements Filterable {
	private MyGroceryListStore m_store;
	private ContentResolver m_content;
	private LayoutInflater m_inflater;
	private TextView m_name;
	/**
	 * Picks the query: 0 item descriptions, 1 item quantities, 2 store descriptions, and 3 or any
	 * other value store prices.
	 */
	private int m_code;

	public AutoCompleteCursorAdapter(Context context, Cursor c,int code,MyGroceryListStore store){
		super(context, c);
			// initialize content resolver to be used to talk to the store
			// content provider
	        m_content = context.getContentResolver();
	        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	        m_code = code;
	        m_store = store;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    LinearLayout ret = (LinearLayout)m_inflater.inflate(R.layout.auto_complete,null);  
        m_name = (TextView) ret.findViewById(R.id.txtName); 
        // Column 1 is the value column that every query aliases after _id.
        m_name.setText(cursor.getString(1));
        return ret;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		LinearLayout ret = (LinearLayout)view;
        // Assumes the name TextView is the first child of the auto_complete layout, since the
        // m_name field only points at the last inflated row.
        TextView name = (TextView)ret.getChildAt(0);
        name.setText(cursor.getString(1));
	}
	@Override
	public String convertToString(Cursor cursor) {
		// Returning column 1 means picking a suggestion inserts exactly the text shown in the row.
		return cursor.getString(1);
	}
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor=null;
		// A provider set from outside takes precedence, so none of the queries below run.
		if (getFilterQueryProvider() != null) {
			return getFilterQueryProvider().runQuery(constraint);
		}
		// escape single quotes so the typed text stays inside the SQL string literal
		String filter = constraint.toString().replace("'", "''");
			if (m_code == 0){
				// group by collapses duplicates so each value appears once, and rowid is aliased
				// to _id because CursorAdapter needs that column; typing mil gives like '%mil%',
				// which matches Milk and Oat milk.
				cursor = m_store.getFromStoreRawQuery("select rowid as _id,item_descr from item where item_descr like '%" + filter + "%' group by item_descr order by item_descr",null);
			}else if(m_code ==1){
				cursor = m_store.getFromStoreRawQuery("select rowid as _id,item_qty from item where item_qty like '%" + filter + "%' group by item_qty order by item_qty",null);
			}else if(m_code ==2){
				cursor = m_store.getFromStoreRawQuery("select rowid as _id,store_descr from item_store where store_descr like '%" + filter + "%' group by store_descr order by store_descr",null);
			}else if(m_code ==3){
				cursor = m_store.getFromStoreRawQuery("select rowid as _id,store_price from item_store where store_price like '%" + filter + "%' group by store_price order by store_price",null);
			}else{
				cursor = m_store.getFromStoreRawQuery("select rowid as _id,store_price from item_store where store_price like '%" + filter + "%' group by store_price order by store_price",null);
			}
		return cursor;
	}	 
}

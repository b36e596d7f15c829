/*
 * Wraps one SQLite database, opened through MyGroceryListDBHelper, that keeps grocery items
 * (item), their per-store prices (item_store), a selection list (item_selected) and categories
 * (category). Every write method first checks that the write handle is open and not read-only, and
 * otherwise returns 0 or -1 without touching the database. Reads go through getFromStoreRawQuery
 * on a separate read handle. Item deletes and updates cascade by hand in a fixed order:
 * item_selected, then item_store, then item. The import methods insert through a put method and
 * then take max(rowid) as the new row's id, so nothing else may insert into that table in between.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

//This class is responsible for storing in and retrieving out from sqlite database
public class MyGroceryListStore{
	/**
	 * Both handles come from the same helper; write methods use m_dbWrite and queries use
	 * m_dbRead.
	 */
	private SQLiteDatabase  m_dbWrite;
	private SQLiteDatabase  m_dbRead;
	private MyGroceryListDBHelper   m_sqlHelper;

	//Lazily created shared Calendar and SimpleDateFormat instances
	public static Calendar          s_cal;
	public static Calendar          s_currCal;
	public static SimpleDateFormat  s_sdf;

	/**
	 * Calendar.getInstance captures the current time once, so every later caller gets that same
	 * object with its time from the first call unless they set it themselves.
	 */
	public static Calendar getCalendar(){
		if(s_cal==null){
			s_cal = Calendar.getInstance();
		}
		return s_cal;
	}

	public static SimpleDateFormat getDateFormat(){
		if(s_sdf==null){
			// The pattern gives day, month and a two-digit year, each zero-padded and separated by
			// slashes.
			s_sdf = new SimpleDateFormat("dd/MM/yy",Locale.getDefault()); //getDefault() = get user phone set Locale
		}
		return s_sdf;
	}

	public MyGroceryListStore(Context ctx){
		try{
			m_sqlHelper      =  new MyGroceryListDBHelper(ctx);
			m_dbRead         =  m_sqlHelper.getReadableDatabase();
			m_dbWrite        =  m_sqlHelper.getWritableDatabase();
		}
		catch(SQLiteException e){
		}
	}

	/**
	 * True only when both the write and read handles are open.
	 */
	public boolean isOpen(){
		return (m_dbWrite.isOpen() && m_dbRead.isOpen());
	}

	/**
	 * Closes both handles before the helper that created them.
	 */
	public void close(){
		m_dbWrite.close();
		m_dbRead.close();
		m_sqlHelper.close();
	}

	/**
	 * Returns the number of item rows deleted, or 0 when the write handle is unusable. The first
	 * step passes "1" as the where clause, so it clears every row of item_selected, whatever
	 * p_where matches.
	 */
	public int deleteFromStore(String p_where, String[] p_value){
		int  	 retnCode = 0;
		if(m_dbWrite.isOpen() && m_dbWrite.isReadOnly()==Boolean.FALSE){
			//1st we remove item from item_selected
			deleteFromStoreSelected("1",null);
			//2nd we remove item from item_store
			m_dbWrite.delete("item_store",p_where,p_value);
			//3rd we remove item from item
			retnCode = m_dbWrite.delete("item",p_where,p_value);
		}
		return retnCode;
	}

	/**
	 * Unlike the overload above, the item_selected and item_store deletes are limited to rows
	 * whose ITEM_ID equals p_itemId; only the final delete on item uses p_where.
	 */
	public int deleteFromStore(String p_where, String[] p_value, long p_itemId){
		int  	 retnCode = 0;
		if(m_dbWrite.isOpen() && m_dbWrite.isReadOnly()==Boolean.FALSE){
			//1st we remove item from item_selected
			deleteFromStoreSelected(p_itemId);
			//2nd we remove item from item_store
			m_dbWrite.delete("item_store","ITEM_ID=" + p_itemId,p_value);
			//3rd we remove item from item
			retnCode = m_dbWrite.delete("item",p_where,p_value);
		}
		return retnCode;
	}

	/**
	 * Replaces the item's store rows wholesale: it updates the item, deletes all its item_store
	 * rows, then inserts one row per StoreItem. Returns 0 when not writable, the delete count when
	 * the list is empty, or otherwise the rowid of the last store insert (-1 if that insert
	 * failed).
	 */
	public long updateToStore(Item  item, String p_where, String[] p_value){
		long     retnCode = 0;
		ContentValues storeVal = null;
		if(m_dbWrite.isOpen() && m_dbWrite.isReadOnly()==Boolean.FALSE){
			ContentValues values = new ContentValues();
			values.put("ITEM_DESCR", item.m_itemDescr);
			values.put("ITEM_QTY", item.m_itemQty);
			values.put("CAT_ID",       new Long(item.m_catID));
			values.put("ITEM_DATE",    new Long(item.m_itemDate));
			//update item
			m_dbWrite.update("item", values, p_where, p_value);
			//1st remove all related store to this item
			retnCode   = m_dbWrite.delete("item_store","ITEM_ID=" + item.m_itemID,null);
			//2nd can safely put it with new one list
			for(StoreItem st : item.m_storeItem){
				storeVal = new ContentValues();
				// New store rows take the id carried in each StoreItem, not item.m_itemID used by
				// the delete above.
				storeVal.put("ITEM_ID",     new Long(st.m_itemID));
				storeVal.put("STORE_DESCR", st.m_storeDescr);
				storeVal.put("STORE_PRICE", st.m_storePrice);
				storeVal.put("STORE_DATE",  new Long(st.m_storeDate));
				retnCode = m_dbWrite.insert("item_store", null, storeVal);
			}
		}
		return retnCode;
	}

	/**
	 * Returns -1 when the database is not writable or the item insert fails (a description that
	 * already exists), and then writes no store rows. Otherwise returns the new item rowid, or the
	 * rowid of the last store insert when there are store items.
	 */
	public long putToStore(Item item){
		long         retnCode = -1l;
		Long		 itemID = 0l;
		ContentValues storeVal = null;

		if(m_dbWrite.isOpen() && m_dbWrite.isReadOnly()==Boolean.FALSE){
			ContentValues values = new ContentValues();
			values.put("ITEM_DESCR", item.m_itemDescr);
			values.put("ITEM_QTY", item.m_itemQty);
			values.put("CAT_ID",       new Long(item.m_catID));
			values.put("ITEM_DATE",    new Long(item.m_itemDate));
			//insert to item
			retnCode = m_dbWrite.insert("item", null, values);
			if(retnCode == -1) return retnCode;

			// The aggregate returns a single row, so the loop leaves itemID as the highest rowid,
			// the item just inserted.
			Cursor c = getFromStoreRawQuery("select max(rowid) from item",null);
			c.moveToFirst();
			while(!c.isAfterLast()){
				itemID = c.getLong(0);
				c.moveToNext();
			}
			c.close();

			//insert to item_store
			if(itemID > 0){
				for(StoreItem st : item.m_storeItem){
					storeVal = new ContentValues();
					// Store rows use the id found here, not the id carried in each StoreItem.
					storeVal.put("ITEM_ID",     new Long(itemID));
					storeVal.put("STORE_DESCR", st.m_storeDescr);
					storeVal.put("STORE_PRICE", st.m_storePrice);
					storeVal.put("STORE_DATE",  new Long(st.m_storeDate));
					retnCode = m_dbWrite.insert("item_store", null, storeVal);
				}
			}
		}
		return retnCode;
	}

	/**
	 * A null p_where deletes every row. Returns the number of rows removed.
	 */
	public int deleteFromStoreSelected(String p_where, String[] p_value){
		int 	retnCode = 0;
		if(m_dbWrite.isOpen() && m_dbWrite.isReadOnly()==Boolean.FALSE){
			retnCode = m_dbWrite.delete("item_selected",p_where,p_value);
		}
		return retnCode;
	}

	public int deleteFromStoreSelected(long p_itemId){
		int 	retnCode = 0;
		if(m_dbWrite.isOpen() && m_dbWrite.isReadOnly()==Boolean.FALSE){
			retnCode = m_dbWrite.delete("item_selected","ITEM_ID=" + p_itemId,null);
		}
		return retnCode;
	}

	/**
	 * Returns the new item_selected rowid, or -1 when not writable or the insert fails.
	 */
	public long putToStoreSelected(long itemID){
		long         retnCode = -1l;
		if(m_dbWrite.isOpen() && m_dbWrite.isReadOnly()==Boolean.FALSE){
			ContentValues values = new ContentValues();
			values.put("ITEM_ID", new Long(itemID));
			retnCode = m_dbWrite.insert("item_selected", null, values);
		}
		return retnCode;
	}

	/**
	 * Sets cat_id to null on every item, not just those in the categories matched by p_where,
	 * before deleting those categories.
	 */
	public int deleteFromCategory(String p_where, String[] p_value){
		int  	 retnCode = 0;
		if(m_dbWrite.isOpen() && m_dbWrite.isReadOnly()==Boolean.FALSE){
			m_dbWrite.execSQL("update item set cat_id = null");
			retnCode = m_dbWrite.delete("category",p_where,p_value);
		}
		return retnCode;
	}

	/**
	 * Only items in category p_catId lose their cat_id, and the category is deleted by rowid;
	 * p_where is not used.
	 */
	public int deleteFromCategory(String p_where, String[] p_value, long p_catId){
		int  	 retnCode = 0;
		if(m_dbWrite.isOpen() && m_dbWrite.isReadOnly()==Boolean.FALSE){
			m_dbWrite.execSQL("update item set cat_id = null where cat_id="+p_catId);
			retnCode = m_dbWrite.delete("category","ROWID=" + p_catId,p_value);
		}
		return retnCode;
	}

	/**
	 * Returns the number of category rows updated, or 0 when not writable.
	 */
	public long updateToCategory(Category  category, String p_where, String[] p_value){
		long     retnCode = 0;
		if(m_dbWrite.isOpen() && m_dbWrite.isReadOnly()==Boolean.FALSE){
			ContentValues values = new ContentValues();
			values.put("CAT_DESCR", category.m_catDescr);
			values.put("CAT_DATE",  new Long(category.m_catDate));
			retnCode = m_dbWrite.update("category", values, p_where, p_value);
		}
		return retnCode;
	}

	public long putToCategory(Category category){
		long         retnCode = -1l;
		if(m_dbWrite.isOpen() && m_dbWrite.isReadOnly()==Boolean.FALSE){
			ContentValues values = new ContentValues();
			values.put("CAT_DESCR", category.m_catDescr);
			values.put("CAT_DATE",  new Long(category.m_catDate));
			retnCode = m_dbWrite.insert("category", null, values);
		}
		return retnCode;
	}

	/**
	 * The return value of putToStore is not checked; selection marks the item with the highest
	 * rowid.
	 */
	public void putToItemImport(Item item,boolean itemSelected){
		long itemID = 0;

		putToStore(item);
		if(itemSelected){
			Cursor c = getFromStoreRawQuery("select max(rowid) from item",null);
			c.moveToFirst();
			while(!c.isAfterLast()){
				itemID = c.getLong(0);
				c.moveToNext();
			}
			c.close();
			putToStoreSelected(itemID);
		}
	}

	/**
	 * Links each rowid in itemIDs to the category just inserted, found as the highest category
	 * rowid.
	 */
	public void putToCategoryImport(Category category,ArrayList<Long> itemIDs){
		long categoryID = 0;
		putToCategory(category);
		if(itemIDs!=null && itemIDs.isEmpty()==Boolean.FALSE){
			Cursor c = getFromStoreRawQuery("select max(rowid) from category",null);
			c.moveToFirst();
			while(!c.isAfterLast()){
				categoryID = c.getLong(0);
				c.moveToNext();
			}
			c.close();
			if(categoryID > 0){
				// The transaction makes all the item updates commit together; if the loop throws,
				// endTransaction runs without setTransactionSuccessful and rolls them back.
				m_dbWrite.beginTransaction();
				try{
					// One compiled statement is rebound and run for each id.
					SQLiteStatement updStmt = m_dbWrite.compileStatement("update item set cat_id=? where rowid=?");
					for(Long id : itemIDs){
						updStmt.bindLong(1,categoryID);
						updStmt.bindLong(2,id);
						updStmt.execute();
					}
					m_dbWrite.setTransactionSuccessful();
				}
				finally{
					m_dbWrite.endTransaction();
				}
			}
		}
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getFromStoreRawQuery(String statement,String[] bindStatement){
		return m_dbRead.rawQuery(statement,bindStatement);
	}

}

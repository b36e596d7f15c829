/*
 * Creates and upgrades the app's SQLite database, which has four tables (items, per-store prices,
 * selected items and categories), each with an index. A fresh install runs onCreate at version 2.
 * An existing version 1 database goes through onUpgrade, which adds the category column and table
 * so that both paths end with the same tables.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyGroceryListDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "MyGroceryList.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade with the version stored on the
	 * device.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String TABLE_NAME = "item";
	public static final String TABLE_NAME_2 = "item_store";
	public static final String TABLE_NAME_3 = "item_selected";
	public static final String TABLE_NAME_4 = "category";


	/**
	 * ITEM_DESCR is the primary key, so two items with the same description cannot both be stored.
	 */
	private static final String DB_TABLE_CREATE =
	        "CREATE TABLE " + TABLE_NAME + " (" +
	        "ITEM_DESCR TEXT PRIMARY KEY NOT NULL, " +
	        "ITEM_QTY TEXT, " +
	        "CAT_ID NUMERIC NULL, " +
	        "ITEM_DATE NUMERIC NOT NULL" +
	        ");";

	private static final String DB_INDEX_CREATE =
			"CREATE INDEX IDX_1 ON " + TABLE_NAME + " (ITEM_DESCR);";
	
	private static final String DB_TABLE_CREATE_2 =
	        "CREATE TABLE " + TABLE_NAME_2 + " (" +
	        "ITEM_ID NUMERIC NOT NULL, " +
	        "STORE_DESCR TEXT, " +
	        "STORE_PRICE TEXT, " +
	        "STORE_DATE NUMERIC NOT NULL" +
	        ");";
	
	private static final String DB_INDEX_CREATE_2 =
			"CREATE INDEX IDX_2 ON " + TABLE_NAME_2 + " (ITEM_ID);";
	
	private static final String DB_TABLE_CREATE_3 =
	        "CREATE TABLE " + TABLE_NAME_3 + " (" +
	        "ITEM_ID NUMERIC NOT NULL" +
	        ");";
	
	private static final String DB_INDEX_CREATE_3 =
			"CREATE INDEX IDX_3 ON " + TABLE_NAME_3 + " (ITEM_ID);";
	
	/**
	 * Has no declared key; rows are found by SQLite's implicit rowid, as the category screen's
	 * query does.
	 */
	private static final String DB_TABLE_CREATE_4 = "CREATE TABLE " + TABLE_NAME_4 + " ("
			+ "CAT_DESCR TEXT, "
			+ "CAT_DATE NUMERIC NOT NULL"
			+ ");";
	
	private static final String DB_INDEX_CREATE_4 = "CREATE INDEX IDX_4 ON " + TABLE_NAME_4 + " (CAT_DESCR);";

	public MyGroceryListDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL(DB_TABLE_CREATE);
    	db.execSQL(DB_INDEX_CREATE);
    	db.execSQL(DB_TABLE_CREATE_2);
    	db.execSQL(DB_INDEX_CREATE_2);
    	db.execSQL(DB_TABLE_CREATE_3);
    	db.execSQL(DB_INDEX_CREATE_3);
    	db.execSQL(DB_TABLE_CREATE_4);
    	db.execSQL(DB_INDEX_CREATE_4);    	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Runs only for databases older than version 2, so an up-to-date database is never altered
		// twice.
		if (oldVersion<2) {	
	    	   db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN CAT_ID NUMERIC NULL;");
	    	   db.execSQL(DB_TABLE_CREATE_4);
	    	   db.execSQL(DB_INDEX_CREATE_4);	    	   
		}
	}
}

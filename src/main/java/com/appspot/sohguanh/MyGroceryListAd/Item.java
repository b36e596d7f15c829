/*
 * Plain holder for one grocery item: id, description, quantity as free text, a date as a long, its
 * per-store entries and its category id.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import java.util.ArrayList;

class Item {
	public long m_itemID;
	public String m_itemDescr;
	public String m_itemQty;
	public long m_itemDate;
	public ArrayList<StoreItem> m_storeItem;
	public long m_catID;

	public Item(long itemID, String itemDescr, String itemQty, long itemDate,
			ArrayList<StoreItem> storeItem, long catID) {
		m_itemID = itemID;
		m_itemDescr = itemDescr;
		m_itemQty = itemQty;
		m_itemDate = itemDate;
		m_storeItem = storeItem;
		m_catID = catID;
	}
}

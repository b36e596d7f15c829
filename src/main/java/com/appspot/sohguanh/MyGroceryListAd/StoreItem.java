/*
 * Holds one item_store row as MyGroceryListStore writes it: the item rowid, store description,
 * price kept as text, and a date as a long.
 */
package com.appspot.sohguanh.MyGroceryListAd;

//Class to store individual store price
class StoreItem{
	public          long    m_itemID;
	public          String  m_storeDescr;
	public          String  m_storePrice;
	public          long    m_storeDate;

	public StoreItem(long itemID, String storeDescr, String storePrice, long storeDate){
		m_itemID      = itemID;
		m_storeDescr  = storeDescr;
		m_storePrice  = storePrice;
		m_storeDate   = storeDate;
	}
}

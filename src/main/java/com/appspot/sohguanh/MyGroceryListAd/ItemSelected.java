/*
 * An Item plus a public flag for whether it is selected, set first at construction.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import java.util.ArrayList;

class ItemSelected extends Item {
	public boolean m_selected;

	public ItemSelected(long itemID, String itemDescr, String itemQty, long itemDate, 
									ArrayList<StoreItem> storeItem, long catID, boolean selected) {
		super(itemID, itemDescr, itemQty, itemDate,storeItem,catID);
		m_selected = selected;
	}
}

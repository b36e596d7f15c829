/*
 * Plain holder for a category row: id, description and a timestamp stored as a long.
 */
package com.appspot.sohguanh.MyGroceryListAd;

class Category {
	public long m_catID;
	public String m_catDescr;
	public long m_catDate;

	public Category(long catID,String catDescr,long catDate) {
		m_catID = catID;
		m_catDescr = catDescr;
		m_catDate = catDate;
	}
}

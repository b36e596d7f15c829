/*
 * Holds a category's row id and name; toString returns the name so list widgets show it.
 */
package com.appspot.sohguanh.MyGroceryListAd;

public class CatItem{
			 public long m_rowID;
			 public String m_catName;
			 
			public CatItem(long rowID,String catName){
				 m_rowID = rowID;
				 m_catName = catName;
				 
			 }
			 @Override
			  public String toString() {
				 return m_catName;
			}  
		 }

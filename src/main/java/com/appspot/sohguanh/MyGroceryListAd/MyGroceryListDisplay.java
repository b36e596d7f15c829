/*
 * Shows grocery items as a list, with the items present in item_selected first and the remaining
 * items after them, and lets the user select, edit, delete or clear items. onCreate builds a
 * layout with the list above a button bar, then populate runs an AsyncTask that queries the store
 * off the main thread and installs a MyListAdapter when it finishes. The click and long-click
 * listeners created for each row call back into the activity's getStore, refreshListView and
 * triggerNewItemIntent. refreshListView replaces m_list before it reloads, because the task only
 * appends to m_list. onCreate may also show an interstitial ad, limited by static counters held on
 * MyGroceryList.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyGroceryListDisplay extends ListActivity 
{
	
	/**
	 * Wraps the intent and saved state so the background task receives them as one argument.
	 * doInBackground reads only the intent's extras.
	 */
	class AsyncParam
	{
		public Intent m_intent;
		public Bundle m_bundle;
		
		public AsyncParam(Intent intent, Bundle bundle)
		{
			m_intent = intent;
			m_bundle = bundle;
		}
	}
	
	/**
	 * Sets the paint to white just before each draw, so any color set on the paint beforehand is
	 * overwritten.
	 */
	class MyShapeDrawable extends ShapeDrawable
	{
		public MyShapeDrawable() 
		{
			super();
		}
		
		public MyShapeDrawable(Shape s) 
		{
			super(s);
		}
		
		@Override
		protected void onDraw(Shape shape, Canvas canvas, Paint paint) 
		{	
			paint.setColor(Color.WHITE);
			super.onDraw(shape, canvas, paint);
		}
	}
	
	
	
	/**
	 * One instance is made per row view. It builds its popup on the first long click and reuses
	 * that popup afterwards, so edit and delete always act on the item captured at construction.
	 */
	class MyLongClickListener implements View.OnLongClickListener
	{
		private PopupWindow m_popupWindow;
		private Context m_context;
		private Resources m_resources;
		private ClipboardManager m_clipBoardMgr;
		private DisplayMetrics m_metrics;
		private MyGroceryListStore m_store;
		private View m_parentView;
		private ItemSelected m_item;
	
		/**
		 * Builds a vertical menu of three tappable texts: edit, delete and cancel. Each entry
		 * dismisses the popup after it acts.
		 */
		private void setupPopupWindow() 
		{
			LinearLayout ll = new LinearLayout(m_context);
			ll.setOrientation(LinearLayout.VERTICAL);
			TextView txtView1 = new TextView(m_context);
			txtView1.setTextSize(24.0f);
			txtView1.setTextColor(Color.BLACK);
			txtView1.setPadding(5, 5, 5, 5);
		
			// Descriptions longer than ten characters are cut. For example, "Bread and butter" has
			// 16 characters, so substring(0,10) gives "Bread and " and the label reads "Bread and
			// ...".
			if (m_item.m_itemDescr.length() > 10) {
				txtView1.setText(
						m_resources.getString(R.string.edit) + " " + m_item.m_itemDescr.substring(0, 10) + "...");
			} else {
				txtView1.setText(m_resources.getString(R.string.edit) + " " + m_item.m_itemDescr);
			}
			txtView1.setOnClickListener(new View.OnClickListener()
		{
			
				public void onClick(View v) 
				{
					((MyGroceryListDisplay)m_context).triggerNewItemIntent(m_item);	
					m_popupWindow.dismiss();
				}
		});
		TextView txtView2 = new TextView(m_context);
			txtView2.setTextSize(24.0f);
			txtView2.setTextColor(Color.BLACK);
			txtView2.setPadding(5, 5, 5, 5);
		
			if (m_item.m_itemDescr.length() > 10) {
				txtView2.setText(m_resources.getString(R.string.delete) + " " + m_item.m_itemDescr.substring(0, 10) + "...");
			} else {
				txtView2.setText(m_resources.getString(R.string.delete) + " " + m_item.m_itemDescr);
			}
			txtView2.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					// Deletes by the item's rowid through getStore, which reopens the store if it
					// was closed. The code treats any positive return as success.
					int retnCode =
						MyGroceryListDisplay.this.getStore().deleteFromStore("ROWID=" +
							m_item.m_itemID,
							null,
							m_item.m_itemID);
					// The popup is dismissed before the outcome is checked, so it closes on both
					// success and failure.
					m_popupWindow.dismiss();
					if (retnCode > 0) 
					{
						((MyGroceryListDisplay)(m_context)).refreshListView();
						AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListDisplay.this);
						builder.setTitle(m_resources.getString(R.string.app_name));
						builder.setMessage(m_resources.getString(R.string.delete_success));
						builder.setCancelable(false);
						builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() 
						{
				 			
							public void onClick(DialogInterface dialog, int which) 
							{
				 				dialog.dismiss();
							}
						});
						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListDisplay.this);
						builder.setTitle(m_resources.getString(R.string.app_name));
						builder.setMessage(m_resources.getString(R.string.delete_fail));
						builder.setCancelable(false);
						builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
				}
			});
			TextView txtView3 = new TextView(m_context);
			txtView3.setTextSize(24.0f);
			txtView3.setTextColor(Color.BLACK);
			txtView3.setPadding(5, 5, 5, 5);
			txtView3.setText(m_resources.getString(R.string.cancel));
			txtView3.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					m_popupWindow.dismiss();
				}
			});
			ll.addView(txtView1);
			ll.addView(txtView2);
			ll.addView(txtView3);
			ll.setBackgroundDrawable(m_resources.getDrawable(R.drawable.bkgrnd));
			// The 100x100 size is only a starting value; setWindowLayoutMode below makes the
			// window full width and as tall as its content.
			m_popupWindow = new PopupWindow(ll, 100, 100);
			m_popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			m_popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		public MyLongClickListener(Context context, View parent, ItemSelected item) 
		{
			m_context = context;
			m_resources = ((MyGroceryListDisplay)m_context).m_resources;
			m_clipBoardMgr = ((MyGroceryListDisplay)m_context).m_clipBoardMgr;
			m_metrics = ((MyGroceryListDisplay)m_context).m_metrics;
			m_store = ((MyGroceryListDisplay)m_context).m_store;
			m_parentView = parent;
			m_item = item;
		}
		
		
		/**
		 * Anchors the popup below the row, then moves it to x = screen width minus popup width and
		 * y = half the height left over. For a 480x800 screen and a popup 480 wide and 200 high,
		 * that gives x=0 and y=300. Passing -1 for width and height keeps the current size.
		 * Returning true consumes the long click, so this row's click listener does not also fire.
		 */
		public boolean onLongClick(View v) 
		{
			if (m_popupWindow == null) 
			{
				setupPopupWindow();
			}
			m_popupWindow.showAsDropDown(m_parentView);
			m_popupWindow.update(m_metrics.widthPixels - m_popupWindow.getWidth(), (m_metrics.heightPixels - m_popupWindow.getHeight()) / 2, -1, -1);		
			return true;		
		}	
	}

	/**
	 * Toggles whether the item is in item_selected. The full reload afterwards moves the item
	 * between the selected block at the top and the rest of the list.
	 */
	class MyClickListener implements View.OnClickListener
	{
		private PopupWindow m_popupWindow;
		private Context m_context;
		private Resources m_resources;
		private MyGroceryListStore m_store;
		private View m_parentView;
		private ItemSelected m_item;
		
		public MyClickListener(Context context, View parent, ItemSelected item) 
		{
			m_context = context;
			m_resources = ((MyGroceryListDisplay)m_context).m_resources;
			m_store = ((MyGroceryListDisplay)m_context).m_store;
			m_parentView = parent;
			m_item = item;
		}
		
		
		public void onClick(View v) 
		{
			// Counts the item_selected rows for this id. The cursor is closed at once so it is not
			// held across the reload.
			Cursor cursor = MyGroceryListDisplay.this.getStore().getFromStoreRawQuery
				("select item_id from item_selected where item_id=" + m_item.m_itemID, null);
			int count = cursor.getCount();
			cursor.close();
			// A count of exactly one removes the selection; any other count inserts one.
			if (count == 1)
				MyGroceryListDisplay.this.getStore().deleteFromStoreSelected(m_item.m_itemID);
			else
				MyGroceryListDisplay.this.getStore().putToStoreSelected(m_item.m_itemID);
			((MyGroceryListDisplay)m_context).refreshListView();
		}	
	}
	
	
	/**
	 * A raw ArrayAdapter whose type parameter is named Object, which hides java.lang.Object inside
	 * the class; that is what the annotation suppresses. Each row is built once and cached by
	 * position, and a new adapter is created on every reload, so the cache starts empty each time.
	 */
	@SuppressWarnings("hiding")
	class MyListAdapter<Object> extends ArrayAdapter implements ListAdapter
	{
		private Context m_context;
		private Resources m_resources;
		private List<ItemSelected> m_list;
		
		/**
		 * Maps each position to its built row. Entries are never invalidated, so they match the
		 * list only as it was first loaded.
		 */
		public Map<Integer, View> m_listLayout;
		
		public MyListAdapter(Context context, int textViewResourceId, List<ItemSelected> objects) 
		{
			super(context, textViewResourceId, objects);
			m_context = context;
			m_resources = MyGroceryListDisplay.this.getResources();
			m_list = objects;
			m_listLayout = new HashMap<Integer, View>();
		}
		
		
		
		public boolean areAllItemsEnabled()
		{
			return true;
		}
		
		public boolean isEnabled(int position)
		{
			return true;
		}
		
		/**
		 * Inflates list_item and fills it from the item at this position. The item must carry at
		 * least five store entries, because get(0) to get(4) are read without a size check. Store
		 * dates are read as epoch milliseconds and formatted with the store's shared date format.
		 */
		private View getView(int position)
		{
			View itemView=null;
			
			if (m_listLayout.get(position) == null)
			{
				itemView = getLayoutInflater().inflate(R.layout.list_item, null);
				ItemSelected item = m_list.get(position);
				
				TextView txtItemDescr = (TextView)itemView.findViewById(R.id.txtItemDescr);
				txtItemDescr.setText(item.m_itemDescr);
				
				TextView txtItemQty = (TextView)itemView.findViewById(R.id.txtItemQty);
				txtItemQty.setText(item.m_itemQty);
				// Quantity text is set first and then hidden when the quantity is null or empty.
				if (item.m_itemQty == null || "".equalsIgnoreCase(item.m_itemQty))
					txtItemQty.setVisibility(View.GONE);
				
				TextView txtItemStore1 = (TextView)itemView.findViewById(R.id.txtItemStore1);
				txtItemStore1.setText(item.m_storeItem.get(0).m_storeDescr);
				
				TextView txtItemStore1Price = (TextView)itemView.findViewById(R.id.txtItemStore1Price);
				txtItemStore1Price.setText(item.m_storeItem.get(0).m_storePrice);
				
				TextView txtItemStore1Date = (TextView)itemView.findViewById(R.id.txtItemStore1Date);
				txtItemStore1Date.setText(MyGroceryListStore.getDateFormat().format
					(Long.valueOf(item.m_storeItem.get(0).m_storeDate)).toString());

				// A store slot with both an empty name and an empty price hides all three of its
				// views; a slot with a price but no name stays visible. The sort in the loader
				// puts empty names last, so hidden slots end up at the bottom.
				if (item.m_storeItem.get(0).m_storeDescr.equalsIgnoreCase("") &&
						item.m_storeItem.get(0).m_storePrice.equalsIgnoreCase(""))
				{
					txtItemStore1.setVisibility(View.GONE);
					txtItemStore1Price.setVisibility(View.GONE);
					txtItemStore1Date.setVisibility(View.GONE);
				}
				
				TextView txtItemStore2 = (TextView)itemView.findViewById(R.id.txtItemStore2);
				txtItemStore2.setText(item.m_storeItem.get(1).m_storeDescr);
				
				TextView txtItemStore2Price = (TextView)itemView.findViewById(R.id.txtItemStore2Price);
				txtItemStore2Price.setText(item.m_storeItem.get(1).m_storePrice);
				
				TextView txtItemStore2Date = (TextView)itemView.findViewById(R.id.txtItemStore2Date);
				txtItemStore2Date.setText(MyGroceryListStore.getDateFormat().format
					(Long.valueOf(item.m_storeItem.get(1).m_storeDate)).toString());
				
				if (item.m_storeItem.get(1).m_storeDescr.equalsIgnoreCase("") &&
					item.m_storeItem.get(1).m_storePrice.equalsIgnoreCase(""))
				{
					txtItemStore2.setVisibility(View.GONE);
					txtItemStore2Price.setVisibility(View.GONE);
					txtItemStore2Date.setVisibility(View.GONE);
				}

				TextView txtItemStore3 = (TextView)itemView.findViewById(R.id.txtItemStore3);
				txtItemStore3.setText(item.m_storeItem.get(2).m_storeDescr);

				TextView txtItemStore3Price = (TextView)itemView.findViewById(R.id.txtItemStore3Price);
				txtItemStore3Price.setText(item.m_storeItem.get(2).m_storePrice);
				
				TextView txtItemStore3Date = (TextView)itemView.findViewById(R.id.txtItemStore3Date);
				txtItemStore3Date.setText(MyGroceryListStore.getDateFormat().format
					(Long.valueOf(item.m_storeItem.get(2).m_storeDate)).toString());
				
				if (item.m_storeItem.get(2).m_storeDescr.equalsIgnoreCase("") &&
					item.m_storeItem.get(2).m_storePrice.equalsIgnoreCase(""))
				{
					txtItemStore3.setVisibility(View.GONE);
					txtItemStore3Price.setVisibility(View.GONE);
					txtItemStore3Date.setVisibility(View.GONE);
				}
				
				TextView txtItemStore4 = (TextView)itemView.findViewById(R.id.txtItemStore4);
				txtItemStore4.setText(item.m_storeItem.get(3).m_storeDescr);

				TextView txtItemStore4Price = (TextView)itemView.findViewById(R.id.txtItemStore4Price);
				txtItemStore4Price.setText(item.m_storeItem.get(3).m_storePrice);
				
				TextView txtItemStore4Date = (TextView)itemView.findViewById(R.id.txtItemStore4Date);
				txtItemStore4Date.setText(MyGroceryListStore.getDateFormat().format
					(Long.valueOf(item.m_storeItem.get(3).m_storeDate)).toString());
				
				if (item.m_storeItem.get(3).m_storeDescr.equalsIgnoreCase("") &&
					item.m_storeItem.get(3).m_storePrice.equalsIgnoreCase(""))
				{
					txtItemStore4.setVisibility(View.GONE);
					txtItemStore4Price.setVisibility(View.GONE);
					txtItemStore4Date.setVisibility(View.GONE);
				}
				
				TextView txtItemStore5 = (TextView)itemView.findViewById(R.id.txtItemStore5);
				txtItemStore5.setText(item.m_storeItem.get(4).m_storeDescr);
				
				TextView txtItemStore5Price = (TextView)itemView.findViewById(R.id.txtItemStore5Price);
				txtItemStore5Price.setText(item.m_storeItem.get(4).m_storePrice);
				
				TextView txtItemStore5Date = (TextView)itemView.findViewById(R.id.txtItemStore5Date);
				txtItemStore5Date.setText(MyGroceryListStore.getDateFormat().format
					(Long.valueOf(item.m_storeItem.get(4).m_storeDate)).toString());
				
				if (item.m_storeItem.get(4).m_storeDescr.equalsIgnoreCase("") &&
					item.m_storeItem.get(4).m_storePrice.equalsIgnoreCase(""))
				{
					txtItemStore5.setVisibility(View.GONE);
					txtItemStore5Price.setVisibility(View.GONE);
					txtItemStore5Date.setVisibility(View.GONE);
				}
				
				// The row itself is both the click target and the popup anchor, and both listeners
				// capture this item.
				itemView.setOnLongClickListener(new MyLongClickListener(MyGroceryListDisplay.this, itemView, item));
				itemView.setOnClickListener(new MyClickListener(MyGroceryListDisplay.this, itemView, item));
				// Selected items get a light gray background; other rows keep the layout's
				// default.
				if (item.m_selected)
				{
					itemView.setBackgroundColor(Color.LTGRAY);
				}
				
				m_listLayout.put(Integer.valueOf(position), itemView);	
			}
			else
			{
				itemView = m_listLayout.get(Integer.valueOf(position));
			}			
			return itemView;
		}
		
		/**
		 * convertView is never reused; both branches return the cached or newly built row for this
		 * position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View itemView = null;
			if (convertView == null)
			{
				itemView = getView(position);
			} 
			else
			{
				itemView = getView(position);
			}
			return itemView;
		}
	}
	
	private static String TAG = "MyGroceryListDisplay";
	/**
	 * The same request code is used for both new and edit launches; onActivityResult reloads only
	 * when the result code is 1.
	 */
	private static int NEW_ITEM_REQUEST = 1;
	
	private Intent m_thisIntent;
	private Resources m_resources;
	private DisplayMetrics m_metrics;
	/**
	 * Shown in onPreExecute and cancelled in onPostExecute of the loading task.
	 */
	private ProgressDialog m_progressDialog;
	private Handler m_handler;
	private Runnable m_runnable;
	private MyGroceryListStore m_store;
	private ClipboardManager m_clipBoardMgr;

	private ListView m_listView;
	private MyListAdapter<ItemSelected> m_adapter;
	private LinearLayout m_bottomView;
	
	/**
	 * Shared between the loading task, which appends to it, and the adapter, which displays it.
	 * refreshListView replaces it rather than clearing it.
	 */
	private List<ItemSelected> m_list = new ArrayList<ItemSelected>();
	
	private InterstitialAd interstitial;
	private com.smaato.soma.interstitial.Interstitial smaatoInterstitial;
	
	/**
	 * Allows at most INTERSTITIAL_AD_MAX ads while the static counters on MyGroceryList keep their
	 * values. The first ad is allowed at once; each later ad needs at least INTERSTITIAL_AD_SPAN
	 * whole minutes since the last allowed one. The counter is incremented here, before showAd
	 * reads it.
	 */
	private boolean showInterstitialAd()
	{
		boolean rc = false;
		
		if (MyGroceryList.loadAdCnt < MyGroceryList.INTERSTITIAL_AD_MAX)
		{
			if (MyGroceryList.loadAdCnt == 0)
			{
				MyGroceryList.loadAdTime = System.currentTimeMillis();
				MyGroceryList.loadAdCnt++;
				rc = true;
			} else
			{
				long currentTime = System.currentTimeMillis();
				// Integer division floors to whole minutes. With a span of 5, an elapsed 4.9
				// minutes gives 4 and is refused, while 5.5 minutes gives 5 and is allowed.
				long timeDiff = (currentTime - MyGroceryList.loadAdTime) / (1000 * 60);
				if (timeDiff >= MyGroceryList.INTERSTITIAL_AD_SPAN)
				{
					MyGroceryList.loadAdTime = currentTime;
					MyGroceryList.loadAdCnt++;
					rc = true;
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * Alternates between the two interstitial classes by the parity of the already-incremented
	 * count. The first allowed ad makes the count 1, an odd number, so it uses Interstitial; the
	 * second makes it 2 and uses InterstitialAd. Each ad shows itself from its load callback, and
	 * only when it reports itself ready. Load failures are ignored.
	 */
	private void showAd(boolean canDisplayAd)
	{
		if (canDisplayAd)
		{
			if ((MyGroceryList.loadAdCnt % 2) == 0)
			{
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
				interstitial.setAdListener(new AdListener() 
				{
					public void onAdLoaded() 
					{
						if (interstitial.isLoaded()) 
						{
							interstitial.show();
						}
					}
					
					public void onAdFailedToLoad(int errorCode) {}
					public void onAdOpened() {}
					public void onAdClosed() {}
					public void onAdLeftApplication() {}
				});
			}
			else
			{
				smaatoInterstitial = new com.smaato.soma.interstitial.Interstitial(this);
				smaatoInterstitial.getAdSettings().setPublisherId(1100003701);
				smaatoInterstitial.getAdSettings().setAdspaceId(130019528);
				smaatoInterstitial.asyncLoadNewBanner();
				smaatoInterstitial.setInterstitialAdListener(new InterstitialAdListener() 
				{
					public void onReadyToShow() {
						if (smaatoInterstitial.isInterstitialReady()) {
							smaatoInterstitial.show();
						}
					}
					
					public void onWillShow() {}
					public void onWillOpenLandingPage() {}
					public void onWillClose() {}
					public void onFailedToLoadAd() {}
				});
			}
		}
	}
	
	/**
	 * Returns the cached store, creating a new one when none exists or when it is closed.
	 * onSaveInstanceState closes the store, so calls after that get a fresh one.
	 */
	private MyGroceryListStore getStore()
	{
		if (m_store == null || !m_store.isOpen())
			m_store = new MyGroceryListStore(this);
		return m_store;
	}
	
	/**
	 * Appends loaded items to whatever m_list currently is. Callers must therefore start with an
	 * empty list, as onCreate and refreshListView do, or items appear twice.
	 */
	private void populate(final Bundle savedInstanceState)
	{
		final AsyncTask<AsyncParam, Void, Void> asyncTask = 
			new AsyncTask<AsyncParam, Void, Void>()
		{
			
			// Runs on the main thread before the background query and shows an indeterminate
			// loading dialog.
			protected void onPreExecute() 
			{
	            m_progressDialog = ProgressDialog.show(MyGroceryListDisplay.this, null, 
	            		m_resources.getString(R.string.loading));
	            m_progressDialog.setIndeterminate(true);
	            m_progressDialog.setCancelable(true);
			}
			
			// Selects items that have a row in item_selected, joining item_selected to item with
			// rowid exposed as item_id, and narrows the result with optional extras. For example,
			// catId 3 and itemDescr "tea" append " and b.cat_id=3 and (item_descr like '%tea%')".
			// For each item it then loads that item's item_store rows, sorts them and adds a
			// selected ItemSelected to m_list.
			private void formulateQuerySelected(Bundle extras)
			{
				StringBuffer selection = new StringBuffer
				("select b.item_id,b.item_descr,b.item_qty,b.cat_id,b.item_date" + 
				" from item_selected as a," + 
				"(select rowid as item_id,* from item) as b" + 
				" where a.item_id=b.item_id"); 
				
				// getLong returns 0 when the key is absent, so a missing or zero catId applies no
				// category filter.
				long catId = extras.getLong("catId");
				if (catId > 0)
				{
					selection.append(" and b.cat_id=" + catId);
				}
				String itemDescrName = extras.getString("itemDescr");
				if (itemDescrName != null && !"".equalsIgnoreCase(itemDescrName))
				{
					// quotes are doubled so the text stays inside the SQL literal
					selection.append(" and (item_descr like '%" + itemDescrName.replace("'", "''") + "%')");
				}
				String orderBy = extras.getString("orderBy");
				if (orderBy != null && !"".equalsIgnoreCase(orderBy))
				{
					// The orderBy extra is appended verbatim as the ORDER BY clause.
					selection.append(" order by " + orderBy);
				}
				
				m_store = MyGroceryListDisplay.this.getStore();
				Cursor cursor = m_store.getFromStoreRawQuery(selection.toString(), null);
				// On an empty result, moveToFirst leaves the cursor after the last row, so the
				// loop body never runs.
				cursor.moveToFirst();
				StringBuffer storeQuery = new StringBuffer
					("select * from item_store where item_id=");
				while (!cursor.isAfterLast())
				{
					Cursor storeCursor = m_store.getFromStoreRawQuery(storeQuery.toString() + cursor.getLong(0), null);
					ArrayList<StoreItem> storeArray = new ArrayList<StoreItem>();
					storeCursor.moveToFirst();
					while (!storeCursor.isAfterLast())
					{
						// Reads the first four columns of select * in table order, so this depends
						// on item_store's column layout.
						storeArray.add(new StoreItem(
								storeCursor.getLong(0), 
								storeCursor.getString(1),
								storeCursor.getString(2),
								storeCursor.getLong(3)));
						storeCursor.moveToNext();
					}
					storeCursor.close();
					// named stores first, in name order; empty ones last
					Collections.sort(storeArray, new Comparator() 
					{
						
						// Names are compared case-sensitively, so "Zoo" sorts before "apple"
						// because 'Z' comes before 'a'. A null name would throw.
						public int compare(Object object1, Object object2) 
						{
							StoreItem obj1 = (StoreItem) object1;
							StoreItem obj2 = (StoreItem) object2;
							String value1 = obj1.m_storeDescr;
							String value2 = obj2.m_storeDescr;
							if (value1.equalsIgnoreCase("") && value2.equalsIgnoreCase(""))
							{
								return 0;
							} else if (value1.equalsIgnoreCase("") && !value2.equalsIgnoreCase(""))
							{
								return 1;
							} else if (!value1.equalsIgnoreCase("") && value2.equalsIgnoreCase(""))
							{
								return -1;
							} else
							{
								return value1.compareTo(value2);		
							}
						}
					}
					);
					// The select lists id, descr, qty, cat_id and date, but the constructor takes
					// date (column 4) before the stores and cat_id (column 3) after them.
					ItemSelected node = new ItemSelected(
						cursor.getLong(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getLong(4),
						storeArray,
						cursor.getLong(3),
						true);
					m_list.add(node);
					cursor.moveToNext();
				}
				cursor.close();
			}
			
			// Uses the same filters and per-item store loading as formulateQuerySelected, but
			// selects items with no item_selected row and marks each one as not selected.
			private void formulateQuery(Bundle extras)
			{
				StringBuffer selection = new StringBuffer
				("select a.item_id,a.item_descr,a.item_qty,a.cat_id,a.item_date" + 
				" from (select rowid as item_id,* from item) as a" + 
				" where not exists (select 1 from item_selected where item_id=a.item_id)"); 
				
				long catId = extras.getLong("catId");
				if (catId > 0)
				{
					selection.append(" and a.cat_id=" + catId);
				}
				String itemDescrName = extras.getString("itemDescr");
				if (itemDescrName != null && !"".equalsIgnoreCase(itemDescrName))
				{
					// quotes are doubled so the text stays inside the SQL literal
					selection.append(" and (item_descr like '%" + itemDescrName.replace("'", "''") + "%')");
				}
				String orderBy = extras.getString("orderBy");
				if (orderBy != null && !"".equalsIgnoreCase(orderBy))
				{
					selection.append(" order by " + orderBy);
				}
				
				m_store = MyGroceryListDisplay.this.getStore();
				Cursor cursor = m_store.getFromStoreRawQuery(selection.toString(), null);
				cursor.moveToFirst();
				StringBuffer storeQuery = new StringBuffer
				("select * from item_store where item_id=");
				
				while (!cursor.isAfterLast())
				{
					Cursor storeCursor = m_store.getFromStoreRawQuery(storeQuery.toString() + cursor.getLong(0), null);
					ArrayList<StoreItem> storeArray = new ArrayList<StoreItem>();
					storeCursor.moveToFirst();
					while (!storeCursor.isAfterLast())
					{
						storeArray.add(new StoreItem(
								storeCursor.getLong(0), 
								storeCursor.getString(1),
								storeCursor.getString(2),
								storeCursor.getLong(3)));
						storeCursor.moveToNext();
					}
					storeCursor.close();
					// named stores first, in name order; empty ones last
					Collections.sort(storeArray, new Comparator() 
					{
						
						public int compare(Object object1, Object object2) 
						{
							StoreItem obj1 = (StoreItem) object1;
							StoreItem obj2 = (StoreItem) object2;
							String value1 = obj1.m_storeDescr;
							String value2 = obj2.m_storeDescr;
							if (value1.equalsIgnoreCase("") && value2.equalsIgnoreCase(""))
							{
								return 0;
							} else if (value1.equalsIgnoreCase("") && !value2.equalsIgnoreCase(""))
							{
								return 1;
							} else if (!value1.equalsIgnoreCase("") && value2.equalsIgnoreCase(""))
							{
								return -1;
							} else
							{
								return value1.compareTo(value2);
							}
						}
					}
					);
					ItemSelected node = new ItemSelected(
						cursor.getLong(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getLong(4),
						storeArray,
						cursor.getLong(3),
						false);
					m_list.add(node);
					cursor.moveToNext();
				}
				cursor.close();
			}
			
			// Loads selected items first and unselected items second, which is why the selected
			// block appears at the top. When the intent has no extras, nothing is loaded and the
			// list stays empty.
			protected Void doInBackground(AsyncParam... params) 
			{
				Bundle extras = params[0].m_intent.getExtras();
				if (extras != null)
				{
					formulateQuerySelected(extras);
					formulateQuery(extras);
				}
				return null;
			}
			
			// Runs on the main thread. A non-empty result gets a new adapter, which discards the
			// old row cache. For an empty result, clearing the previous adapter empties the old
			// list it was built on, not the new m_list.
			protected void onPostExecute(Void result) 
			{
				m_progressDialog.cancel();
				if (!m_list.isEmpty())
				{
					m_adapter = new MyListAdapter<ItemSelected>(
						MyGroceryListDisplay.this, R.layout.list_item, m_list);
					MyGroceryListDisplay.this.setListAdapter(m_adapter);
				} else
				{
					if (m_adapter != null)
					{
						m_adapter.clear();
					}
					// the bar stays, so a new item can still be added
					m_bottomView.setVisibility(View.VISIBLE);
				}
			}
		};
		asyncTask.execute(new AsyncParam[] { new AsyncParam(m_thisIntent, savedInstanceState) });
	}
	
	protected void refreshListView()
	{
		// A new list is filled, so the one the shown adapter holds is not changed under it
		m_list = new ArrayList<ItemSelected>();
		// No saved state is passed on a reload.
		populate(null);
	}

	private void init(Bundle savedInstanceState)
	{
		populate(savedInstanceState);
	}
	
	
	/**
	 * The where clause "1" is true for every row. On success, m_list is cleared in place, and
	 * since the adapter holds that same list, notifyDataSetChanged empties the screen without a
	 * reload.
	 */
	public void deleteAll()
	{
		int retnCode = getStore().deleteFromStore("1", null); 
		if (retnCode > 0)
		{
			m_list.clear();
			m_adapter.notifyDataSetChanged();
			m_bottomView.setVisibility(View.VISIBLE);
			AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListDisplay.this);
			builder.setTitle(m_resources.getString(R.string.app_name));
			builder.setMessage(m_resources.getString(R.string.delete_success));
			builder.setCancelable(false);
			builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
	 			
				public void onClick(DialogInterface dialog, int which) 
				{
	 				dialog.dismiss();
				}
			});
			builder.show();
		} else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListDisplay.this);
			builder.setTitle(m_resources.getString(R.string.app_name));
			builder.setMessage(m_resources.getString(R.string.delete_fail));
			builder.setCancelable(false);
			builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}	
	
	
	/**
	 * Builds three buttons that share one LayoutParams with weight 1, so they split the bar's
	 * width equally. The New button opens MyGroceryListNewItem with no extras, which gives a blank
	 * entry; editing passes the item's extras instead.
	 */
	private View getBottomView()
	{
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT);
		lllp.gravity = Gravity.BOTTOM | Gravity.CENTER;
		lllp.weight = 1.0f;
		
		Button newBtn = new Button(this);
		newBtn.setText(m_resources.getString(R.string.new_item));
		newBtn.setTextSize(16f);
		newBtn.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				Intent newItemIntent = new Intent();
				newItemIntent.setClass(MyGroceryListDisplay.this, MyGroceryListNewItem.class);
				startActivityForResult(newItemIntent, MyGroceryListDisplay.NEW_ITEM_REQUEST);
			}
		});
		newBtn.setLayoutParams(lllp);
		
		Button delAllBtn = new Button(this);
		delAllBtn.setText(m_resources.getString(R.string.delete_all));
		delAllBtn.setTextSize(16f);
		delAllBtn.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				// On an empty list the tap does nothing; otherwise the user must confirm before
				// deleteAll runs.
				if(!m_list.isEmpty())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListDisplay.this);
					builder.setTitle(m_resources.getString(R.string.app_name));
					builder.setMessage(m_resources.getString(R.string.delete_all_msg));
					builder.setCancelable(false);
					builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() 
					{

						
						public void onClick(DialogInterface dialog, int which) 
						{
							deleteAll();
						}
					});
					builder.setNegativeButton(m_resources.getString(R.string.cancel), new DialogInterface.OnClickListener() 
					{

						
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					});
					builder.show();
				}
			}
		});
		delAllBtn.setLayoutParams(lllp);
		
		Button exitBtn = new Button(this);
		exitBtn.setText(m_resources.getString(R.string.exit));
		exitBtn.setTextSize(16f);
		exitBtn.setLayoutParams(lllp);
		exitBtn.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				MyGroceryListDisplay.this.finish();
			}
		});
		exitBtn.setLayoutParams(lllp);
		m_bottomView = new LinearLayout(this);
		// The fixed id lets onCreate place the list ABOVE the bar, so this must run before the
		// list's layout rules are built.
		m_bottomView.setId(1);
		m_bottomView.addView(newBtn);
		m_bottomView.addView(delAllBtn);
		m_bottomView.addView(exitBtn);
		return m_bottomView;
	}
	
	private View getListSubView()
	{
		// ListActivity needs a ListView with id android.R.id.list in its content; the ListView
		// found here is the one setListAdapter fills.
		View subView = getLayoutInflater().inflate(R.layout.display, null);
		m_listView = (ListView)subView.findViewById(android.R.id.list);
		return subView;
	}
	
	
	/**
	 * Resources, store and metrics are set up before any views that use them. setContentView comes
	 * before init, because the task's onPostExecute sets the list adapter and may change the bar.
	 * Every creation evaluates showInterstitialAd, which can advance the static ad counters.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        m_thisIntent = getIntent();
        m_resources = getResources();
    	m_store = new MyGroceryListStore(this);
    	m_clipBoardMgr = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
    	
    	m_metrics = new DisplayMetrics(); 
		this.getWindowManager().getDefaultDisplay().getMetrics(m_metrics);
		View bottomView = getBottomView(); 
		RelativeLayout mainView = new RelativeLayout(this);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
		(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ABOVE, bottomView.getId());
		
		mainView.addView(getListSubView(), lp);
		
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams
		(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainView.addView(bottomView, lp1);
		setContentView(mainView);
        init(savedInstanceState);
        showAd(showInterstitialAd());
	}

	
	/**
	 * Copies the item's fields and the five store slots into extras, so it needs at least five
	 * store entries. Using the same request code as New means a save refreshes the list.
	 */
	public void triggerNewItemIntent(ItemSelected item)
	{
		Intent editItemIntent = new Intent();
		editItemIntent.setClass(this, MyGroceryListNewItem.class);
		editItemIntent.putExtra("itemCatId", item.m_catID);
		editItemIntent.putExtra("itemRowId", item.m_itemID);
		editItemIntent.putExtra("itemDescr", item.m_itemDescr);
		editItemIntent.putExtra("itemQty", item.m_itemQty);
		editItemIntent.putExtra("itemDate", item.m_itemDate);
		editItemIntent.putExtra("itemStore1", item.m_storeItem.get(0).m_storeDescr);
		editItemIntent.putExtra("itemStore1Price", item.m_storeItem.get(0).m_storePrice);
		editItemIntent.putExtra("itemStore1Date", item.m_storeItem.get(0).m_storeDate);
		editItemIntent.putExtra("itemStore2", item.m_storeItem.get(1).m_storeDescr);
		editItemIntent.putExtra("itemStore2Price", item.m_storeItem.get(1).m_storePrice);
		editItemIntent.putExtra("itemStore2Date", item.m_storeItem.get(1).m_storeDate);
		editItemIntent.putExtra("itemStore3", item.m_storeItem.get(2).m_storeDescr);
		editItemIntent.putExtra("itemStore3Price", item.m_storeItem.get(2).m_storePrice);
		editItemIntent.putExtra("itemStore3Date", item.m_storeItem.get(2).m_storeDate);
		editItemIntent.putExtra("itemStore4", item.m_storeItem.get(3).m_storeDescr);
		editItemIntent.putExtra("itemStore4Price", item.m_storeItem.get(3).m_storePrice);
		editItemIntent.putExtra("itemStore4Date", item.m_storeItem.get(3).m_storeDate);
		editItemIntent.putExtra("itemStore5", item.m_storeItem.get(4).m_storeDescr);
		editItemIntent.putExtra("itemStore5Price", item.m_storeItem.get(4).m_storePrice);
		editItemIntent.putExtra("itemStore5Date", item.m_storeItem.get(4).m_storeDate);
    	startActivityForResult(editItemIntent, MyGroceryListDisplay.NEW_ITEM_REQUEST);
	}
	
	/**
	 * Closes the store but writes nothing to outState; getStore reopens the store on its next use.
	 */
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (m_store != null)
			m_store.close();
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		//don't need to do anything here else
	}

	
	public void onStart()
	{
		super.onStart();
	  }

	  public void onPause()
	  {
	    super.onPause();
	  }

	  public void onResume()
	  {
	    super.onResume();
	  }

	  public void onStop()
	  {
	    super.onStop();
	  }

	  /**
	   * Removes pending callbacks when a handler exists, then closes the store after the
	   * superclass teardown.
	   */
	  public void onDestroy()
	  {
		if (m_handler != null)
			m_handler.removeCallbacks(m_runnable);
		super.onDestroy();
		if (m_store != null)
			m_store.close();
	  }
	
    /**
     * Only result code 1 triggers a reload; any other result, such as a cancel, leaves the list as
     * it is.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == MyGroceryListDisplay.NEW_ITEM_REQUEST &&
    		resultCode == 1)
    	{
    		//item was saved so refresh the list
    		refreshListView();
    	}
    }
    
    /**
     * Adds menu ids 0 for About and 1 for Exit, which onOptionsItemSelected matches.
     */
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	boolean res = super.onCreateOptionsMenu(menu);
    	menu.add(0, 0, 0, this.m_resources.getString(R.string.about));
    	menu.add(0, 1, 0, this.m_resources.getString(R.string.exit));
    	return res;
    }
    
    

	/**
	 * Shows the About dialog for id 0 and finishes the activity for id 1, and returns the
	 * superclass's result in both cases.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean res = super.onOptionsItemSelected(item);
		if (item.getItemId() == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(m_resources.getString(R.string.app_name));
			builder.setMessage(m_resources.getString(R.string.aboutMsg));
			builder.setCancelable(false);
			builder.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
	 			
				public void onClick(DialogInterface dialog, int which) 
				{
	 				dialog.dismiss();
				}
			});
			builder.show();
		} else if (item.getItemId() == 1)
		{
			this.finish();
		}
		return res;
	}
    
}

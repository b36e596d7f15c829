/*
 * Search screen for stored items. The user types part of an item description and picks a sort
 * field, a sort direction and a category, and the search button packs these into extras and opens
 * the display screen. Categories load from the store's category table on a background task, with a
 * leading none entry, and the spinner listener turns the chosen position into the category row id
 * held in m_catId. Two banner slots each hold a pair of ad views, and a Handler runnable swaps
 * which one is visible every 15 seconds until onDestroy removes it. Form state is saved under
 * fixed bundle keys and read back in init and after the category list loads.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.adcash.mobileads.AdcashBannerView;
import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.smaato.soma.BannerView;

import java.util.ArrayList;

public class MyGroceryList extends ActionBarActivity
{
  private static String TAG = "MyGroceryList";
  private static int NEW_CAT_REQUEST = 1; //request code for the category and import screens

  private EditText m_editItemDescrName;
  private Spinner m_spinnerItem;
  private CheckBox m_chkOrderItem;
  private Button m_btnSearch;
  private Button m_btnClear;
  private Button m_btnNew;
  private Button m_btnExit;
  private int m_selectedItem; // item or date
  private ScrollView m_scrollview;
  private AdView adView; //AdMob adView
  private BannerView adView2; // Smaato adView
  private AppBrainBanner adView3; //AppBrain adView
  private com.facebook.ads.AdView adView4; // Facebook ad view
  private AdcashBannerView adView5; // Adcash ad view
  private int m_selCategory;
  private Spinner m_spinnerCategory;
  private ArrayAdapter<CatItem> m_adapter;
  private MyGroceryListStore m_store;
  private ProgressDialog m_progressDialog;
  private Resources m_resources;
  private long m_catId;

  public static int INTERSTITIAL_AD_MAX = 5;
  public static int INTERSTITIAL_AD_SPAN = 15;
  public static int loadAdCnt = 0;
  public static long loadAdTime;
  
  private Handler m_handler;
  private Runnable m_runnable;
  
  /**
   * Reopens the store lazily: a new MyGroceryListStore is built when none exists or the held one
   * reports it is closed, so callers such as the background category query get an open instance.
   * onDestroy closes the last one.
   */
  private MyGroceryListStore getStore()
  {
    if (m_store == null || !m_store.isOpen())
    {
      m_store = new MyGroceryListStore(this);
    }//if
    return m_store;
  }//getStore

  /**
   * Reloads the category spinner without blocking the UI thread. The bundle passes through the
   * task unchanged so onPostExecute can restore the saved spinner position; null means no position
   * is restored.
   */
  private void populateCat(Bundle savedInstanceState)
  { 
    //use asyncTask as do not want to block display
    AsyncTask<Bundle, Void, Bundle> asyncTask = new AsyncTask<Bundle, Void, Bundle>() 
    {
      private ArrayList<CatItem> aryList;
      
      @Override
      protected void onPreExecute()
      {
        // Shown on the UI thread before the query starts and cancelled in onPostExecute; being
        // cancelable lets the user dismiss it while loading continues.
        m_progressDialog = ProgressDialog.show(MyGroceryList.this, null, m_resources.getString(R.string.loading));
        m_progressDialog.setIndeterminate(true);
        m_progressDialog.setCancelable(true);
      }//onPreExecute

      @Override
      protected Bundle doInBackground(Bundle... params)
      {
        if (aryList == null) aryList = new ArrayList<CatItem>();
        // Position 0 is always a none entry with row id -1, so selecting it sets m_catId to -1,
        // which startSearch passes on as catId.
        aryList.add(new CatItem(-1, m_resources.getString(R.string.none)));
        StringBuffer query  = new StringBuffer("select rowid,cat_descr");
        query.append(" from category order by cat_descr asc");
        Cursor cursor = getStore().getFromStoreRawQuery(query.toString(), null);
        // With an empty category table, moveToFirst leaves the cursor after the last row, so the
        // loop adds nothing and only the none entry is returned.
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
          aryList.add(new CatItem(cursor.getLong(0), cursor.getString(1)));
          cursor.moveToNext();
        }//while
        cursor.close();
        // Hands the saved bundle on unchanged so it reaches onPostExecute on the UI thread.
        return params[0];
      }//doInBackground

      @Override
      protected void onPostExecute(Bundle savedInstanceState)
      {
        m_progressDialog.cancel();
        // Clearing before refilling keeps a reload, after returning from the category or import
        // screens, from duplicating entries.
        m_adapter.clear();
        for (CatItem i : aryList) m_adapter.add(i);
        m_adapter.notifyDataSetChanged();
        // The saved position can only be applied here, after the list is filled; catPos is a
        // spinner position, not a row id.
        if (savedInstanceState != null) m_spinnerCategory.setSelection(savedInstanceState.getInt("catPos"));
      }//onPostExecute
    };//asyncTask

    asyncTask.execute(new Bundle[] { savedInstanceState });
  }//populateCat
  
  private void startSearch()
  {
    Intent displayIntent = new Intent();
    displayIntent.setClass(this,MyGroceryListDisplay.class);
    Bundle extras = new Bundle();
    String itemDescrName = m_editItemDescrName.getText().toString().trim();
    
    extras.putString("itemDescr", itemDescrName);
    // The checkbox picks the direction: checked gives asc, unchecked gives desc. For example, the
    // date entry (m_selectedItem 2) with the box unchecked yields orderBy item_date desc.
    String sort = "asc";
    if (!m_chkOrderItem.isChecked()) {
      sort = "desc";
    }//if
    // m_selectedItem is the spinner position plus one, so 0 means the listener has not fired yet;
    // that case sorts by description ascending and ignores the checkbox.
    if (m_selectedItem == 0) {
      extras.putString("orderBy", "item_descr asc");
    }
    else if (m_selectedItem == 1) {
      extras.putString("orderBy", "item_descr " + sort);
    } else if (m_selectedItem == 2) {
      extras.putString("orderBy", "item_date " + sort);
    } 
      
    // m_catId stays 0 until a category is selected, and is -1 for the none entry.
    extras.putLong("catId", m_catId);
    displayIntent.putExtras(extras);
    //passing the parameters to MyGroceryListDisplay
    startActivity(displayIntent); 
  }//startSearch
    
  private boolean validate()
  {
    boolean rc = true;
    
    return rc;
  }//validate

  private void init(Bundle savedInstanceState)
  {
    m_resources = getResources();

    m_scrollview = (ScrollView)findViewById(R.id.scrollView);
    m_editItemDescrName = (EditText)findViewById(R.id.edtItemDescr);
    if (savedInstanceState != null) m_editItemDescrName.setText(savedInstanceState.getString("partialName"));
    m_spinnerItem = (Spinner)findViewById(R.id.spinnerItem);
    // Position 0 is the description ordering and position 1 the date ordering; startSearch depends
    // on this order through m_selectedItem.
    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_view, new String[] { m_resources.getString(R.string.item_order_descr), m_resources.getString(R.string.item_order_date) }); 
    adapter.setDropDownViewResource(R.layout.spinner_view_dropdown);
    m_spinnerItem.setAdapter(adapter);
    m_spinnerItem.setOnItemSelectedListener(new SelectedDropDown(this, 0));
    // order1 holds m_selectedItem, which is the position plus one, so one is subtracted to get
    // back to the spinner position.
    if (savedInstanceState != null) m_spinnerItem.setSelection(savedInstanceState.getInt("order1") - 1);
    m_chkOrderItem = (CheckBox)findViewById(R.id.chkOrderItem);
    if (savedInstanceState != null) m_chkOrderItem.setChecked(savedInstanceState.getBoolean("chkOrder1"));
    
    m_btnNew = (Button)findViewById(R.id.btnNew);
    m_btnNew.setOnClickListener(new View.OnClickListener() 
    {
      public void onClick(View view) 
      {
        Intent newItemIntent = new Intent();
        newItemIntent.setClass(MyGroceryList.this, MyGroceryListNewItem.class);
        startActivity(newItemIntent);
      }//onClick
    }); //m_btnNew
    m_btnClear = (Button)findViewById(R.id.btnClear);
    m_btnClear.setOnClickListener(new View.OnClickListener() 
    {
      public void onClick(View view) 
      {
        //clear all existing
        m_editItemDescrName.setText("");
        // Only the text and the checkbox are reset; the sort and category spinners keep their
        // selections.
        m_chkOrderItem.setChecked(false);
      }//onClick
    }); //m_btnClear

    m_btnSearch = (Button)findViewById(R.id.btnSearch);
    m_btnSearch.setOnClickListener(new View.OnClickListener() 
    {
      public void onClick(View view) 
      {
        if (validate()) {
          startSearch();
        }//if
      }//onClick
    }); //m_btnSearch
    m_btnExit = (Button)findViewById(R.id.btnExit);
    m_btnExit.setOnClickListener(new View.OnClickListener() 
    {
      public void onClick(View view) 
      {
        finish();
      }//onClick
    }); //m_btnExit
    
    // adView and adView2 come from the layout, while adView5 and adView4 are built here and added
    // centered to rlTop and rlBottom. Each slot starts with its layout ad visible and its added ad
    // hidden.
    adView = (AdView)findViewById(R.id.adView);
    adView2 = (BannerView)findViewById(R.id.adView2);
    adView3 = new AppBrainBanner(this);
    adView4 = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
    adView5 = (AdcashBannerView)getLayoutInflater().inflate(R.layout.adcash, null);
    adView5.setAdUnitId("YOUR_ADCASH_AD_UNIT_ID"); 
    RelativeLayout rlTop = (RelativeLayout)findViewById(R.id.rlTop);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    rlTop.addView(adView5, params);
    RelativeLayout rlBottom = (RelativeLayout)findViewById(R.id.rlBottom);
    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    params1.addRule(RelativeLayout.CENTER_IN_PARENT);
    rlBottom.addView(adView4, params1);
    adView.setVisibility(View.VISIBLE);
    adView5.setVisibility(View.GONE);
    adView2.setVisibility(View.VISIBLE);
    adView4.setVisibility(View.GONE);
    // All four ads are requested up front, including the ones that start hidden.
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);  // show google ad first i.e. AdMob
    adView2.asyncLoadNewBanner();   //... followed by Smaato ad
    adView4.loadAd();               //... followed by Facebook ad                            
    adView5.loadAd();               //... followed by Adcash ad                                     
    //rotate the top and bottom banners every 15 seconds
    m_handler = new Handler();
    // Each run swaps the visible ad in both slots, adView with adView5 and adView2 with adView4,
    // then reposts itself 15 seconds later. A NullPointerException is swallowed, and because the
    // repost sits inside the try, rotation then stops.
    m_runnable = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          if (adView.getVisibility() == View.VISIBLE)
          {
            adView.setVisibility(View.GONE);
            adView5.setVisibility(View.VISIBLE);
          }
          else if (adView5.getVisibility() == View.VISIBLE)
          {
            adView5.setVisibility(View.GONE);
            adView.setVisibility(View.VISIBLE);
          }//if
          if (adView2.getVisibility() == View.VISIBLE)
          {
            adView2.setVisibility(View.GONE);
            adView4.setVisibility(View.VISIBLE);
          }
          else if (adView4.getVisibility() == View.VISIBLE)
          {
            adView4.setVisibility(View.GONE);
            adView2.setVisibility(View.VISIBLE);
          }//if
          m_handler.postDelayed(m_runnable, 15 * 1000L);
        }
        catch (NullPointerException e) { }
      }//run
    };
    // The first swap comes 15 seconds after init; onDestroy removes whatever run is still pending.
    m_handler.postDelayed(m_runnable, 15 * 1000L);
    
    
    //populate categories drop down
    m_adapter = new ArrayAdapter<CatItem>(this, R.layout.spinner_view, new ArrayList<CatItem>());
    m_adapter.setDropDownViewResource(R.layout.spinner_view_dropdown);
    m_spinnerCategory = (Spinner)findViewById(R.id.spinnerCategory);
    m_spinnerCategory.setAdapter(m_adapter);
    // Mode 1 makes the listener record both the position and the row id of the chosen category.
    m_spinnerCategory.setOnItemSelectedListener(new SelectedDropDown(this, 1));
    populateCat(savedInstanceState);
    // Keeps the soft keyboard hidden when the window first appears.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);  
    
    //appbrain init
    AppBrain.init(this);
  }//init

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    init(savedInstanceState);
  }//onCreate
  
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // The keys written here must match those read in init (partialName, order1, chkOrder1) and in
    // populateCat's onPostExecute (catPos).
    super.onSaveInstanceState(outState); //Note super being called
    outState.putString("partialName", m_editItemDescrName.getText().toString());
    outState.putInt("order1", m_selectedItem);
    outState.putBoolean("chkOrder1", m_chkOrderItem.isChecked());
    outState.putInt("catPos", m_selCategory);
  }//onSaveInstanceState

  @Override
  public void onStart()
  {
    super.onStart();
  }//onStart

  @Override
  public void onStop()
  {
    super.onStop();
  }//onStop

  @Override
  public void onPause() {
    // Only the AdMob view is paused here, and onResume resumes it.
    adView.pause();
    super.onPause();
  }//onPause

  @Override
  public void onResume() {
    super.onResume();
    adView.resume();
  }//onResume

  @Override
  public void onDestroy() {
    // Removing the pending runnable first stops the rotation from touching views after
    // destruction.
    if (m_handler != null) m_handler.removeCallbacks(m_runnable);
    adView.destroy();
    // isFinishing is false when the activity is destroyed for a configuration change, so the
    // interstitial appears only on a real exit, such as the Exit button's finish().
    if (isFinishing()) AppBrain.getAds().showInterstitial(this);  //show interstitial ad using AppBrain if exiting activity
    super.onDestroy();
    // The store is closed after super.onDestroy; getStore would open a new one if called again.
    if (m_store != null) m_store.close();
  }//onDestroy
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The category and import screens both use NEW_CAT_REQUEST, so returning from either reloads
    // the categories whatever the result code. Passing null means no saved position is reapplied.
    if(requestCode == NEW_CAT_REQUEST) {
        populateCat(null);
    }
  }
  
  /**
   * Accepts only input made entirely of digits: returning null keeps the source as typed, and
   * returning an empty string drops it.
   */
  class MyFilter implements InputFilter 
  {
    public MyFilter()
    {
    }//MyFilter
    
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
        Spanned dest, int dstart, int dend) 
    {
      try {
        // If the subsequence is not a String, the cast throws ClassCastException, which is caught
        // below, so that input is dropped.
        String s = (String)source.subSequence(start, end);
        // An empty source, as on a deletion, fails the + quantifier and returns an empty string,
        // which matches the empty replacement and leaves the deletion in effect.
        if (s.matches("^\\d+$")) return null; //numeric value return null to indicate not to intercept any key
        return "";
      }
      catch (IndexOutOfBoundsException e) { }
      catch (NullPointerException e)      { }
      catch (ClassCastException e)        { }
      catch (Exception e)                 { }
      return "";  //filter this character
    }//filter
  }//MyFilter

  /**
   * One listener class serves both spinners: mode 0 is the sort spinner and mode 1 the category
   * spinner. The context must be this activity because it is cast back to MyGroceryList.
   */
  class SelectedDropDown implements AdapterView.OnItemSelectedListener
  {
    private Context m_context;
    private int m_mode;
    
    public SelectedDropDown(Context context, int mode)
    {
      m_context = context;
      m_mode = mode;
    }//SelectedDropDown
      
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
      // Storing pos plus one lets startSearch tell a real choice (1 or 2) from no choice yet (0).
      if (m_mode == 0) {
        ((MyGroceryList)m_context).m_selectedItem = pos + 1;
      }
      else if (m_mode == 1) {
        ((MyGroceryList)m_context).m_selCategory = pos;
        // The null check leaves m_catId at its previous value if no item comes back for this
        // position.
        CatItem item = ((MyGroceryList)m_context).m_adapter.getItem(pos);
        if (item != null) m_catId = item.m_rowID;
      }//if
    }//onItemSelected

    public void onNothingSelected(AdapterView<?> parent)
    {
      //nothing
    }//onNothingSelected
         
  }//SelectedDropDown

  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.main_menu, menu);
      return super.onCreateOptionsMenu(menu);
  }//onCreateOptionsMenu

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    boolean rc = true;
    // Handled items return true; any other item goes to the base class and its result is returned.
    switch (item.getItemId()) 
    {
      case R.id.new_category:
        // create new category
        Intent newCategoryIntent = new Intent();
        newCategoryIntent.setClass(this, MyGroceryListCat.class);
        startActivityForResult(newCategoryIntent, NEW_CAT_REQUEST);
        break;
      case R.id.export:
        Intent exportIntent = new Intent();
        exportIntent.setClass(this, MyGroceryListExport.class);
        startActivity(exportIntent);
        break;
      case R.id.import2:
        Intent importIntent = new Intent();
        importIntent.setClass(this, MyGroceryListImport.class);
        // Import shares NEW_CAT_REQUEST so that categories are reloaded when it returns.
        startActivityForResult(importIntent, NEW_CAT_REQUEST);
        break;
      default:  
        rc = super.onOptionsItemSelected(item);
        break;
    }//switch
    return rc;
  }//onOptionsItemSelected
}//MyGroceryList

/*
 * Form screen for creating or editing one grocery item: a description, a quantity, a category
 * chosen from a spinner, and five store description and price pairs. init reads the launching
 * intent, where an itemRowId other than -1 selects edit mode. After recreation, values from the
 * saved bundle take priority over the intent. In portrait, each store field opens
 * MyGroceryEditDisplay under its own request code, and onActivityResult copies the returned text
 * back. Categories load on a background task that then sets the spinner, and the spinner listener
 * keeps m_itemCatId current. Save validates the description, writes the Item through
 * MyGroceryListStore and sets m_action to 1, which Exit and the menu exit return to the caller.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;

public class MyGroceryListNewItem extends Activity
{

  //=======================
  // My Resources
  //=======================
  private Resources m_resources;
 
  /**
   * Request codes for the ten store fields: descriptions use 1 to 5 and prices use 11 to 51, which
   * is the store number followed by 1. Each one is sent both as the request code and as the "code"
   * extra. onActivityResult tells the fields apart by this value alone, so all ten must stay
   * distinct.
   */
  public  static int STORE_DESCR_1_REQ = 1;
  public  static int STORE_PRICE_1_REQ = 11;
  public  static int STORE_DESCR_2_REQ = 2;
  public  static int STORE_PRICE_2_REQ = 21;
  public  static int STORE_DESCR_3_REQ = 3;
  public  static int STORE_PRICE_3_REQ = 31;
  public  static int STORE_DESCR_4_REQ = 4;
  public  static int STORE_PRICE_4_REQ = 41;
  public  static int STORE_DESCR_5_REQ = 5;
  public  static int STORE_PRICE_5_REQ = 51;

  //=======================
  // My Views
  //=======================
  private AutoCompleteTextView  m_editItemDescr;
  /**
   * Suggestions for this field come from item_qty across all item rows, in the same way as for the
   * description field.
   */
  private AutoCompleteTextView  m_editItemQty;
  /**
   * Parallel arrays of length 5 built in init, where index i holds store i+1; the save loop and
   * onActivityResult rely on this mapping.
   */
  private EditText              m_editStoreDescr[];
  private EditText              m_editStorePrice[];
  private Button                m_btnSave;
  private Button                m_btnClear;
  private Button                m_btnExit;
  private Spinner               m_spCategory;

  private ScrollView            m_scrollview;
  /**
   * Shown in onPreExecute while categories load and cancelled in onPostExecute.
   */
  private ProgressDialog        m_progressDialog;
  /**
   * Filled only by populateCat. Position 0 is always the "none" entry with row id -1, and the
   * others follow in cat_descr order.
   */
  private ArrayAdapter<CatItem> m_adapter; //For category
  /**
   * Opened in init, reopened by getStore if it has been closed, and closed in onDestroy.
   */
  private MyGroceryListStore    m_store;
  /**
   * Spinner position last reported by SelectedDropDown, saved under "catPos" so the same position
   * can be selected again after recreation.
   */
  private int                   m_selCategory;
  
  //=======================
  // My other vars
  //=======================
  private int  m_action = Activity.RESULT_CANCELED; //use for storing what operation the activity perform e.g. save or exit
  /**
   * -1 means create mode; any other value is the item row to update and also switches on filling
   * the fields from the intent.
   */
  private long m_itemRowId;
  /**
   * Category row id, taken first from the intent and then replaced by every spinner selection; -1
   * matches the "none" entry.
   */
  private long m_itemCatId;
  /**
   * Store timestamps: 0 means no date is kept. An edit-mode save writes the current time for any
   * store whose value is 0. Example: store 2 arrives with date 1000; if its fields are never
   * opened it is saved with 1000, and if either field is opened the trigger sets it to 0, so the
   * save writes the current time.
   */
  private long m_itemStore1Date = 0; // need reset after each storex ui triggered
  private long m_itemStore2Date = 0; // need reset after each storex ui triggered
  private long m_itemStore3Date = 0; // need reset after each storex ui triggered
  private long m_itemStore4Date = 0; // need reset after each storex ui triggered
  private long m_itemStore5Date = 0; // need reset after each storex ui triggered
    
  /**
   * Reads all categories on a background thread, then fills m_adapter and sets the spinner on the
   * UI thread. The bundle travels through doInBackground unchanged so that onPostExecute gets it
   * back.
   */
  private void populateCat(Bundle savedInstanceState)
  {
    AsyncTask<Bundle,Void,Bundle> asyncTask = new AsyncTask<Bundle,Void,Bundle>()
    {
      // Written only in doInBackground and read in onPostExecute, which AsyncTask runs afterwards,
      // so the list is complete when the adapter copies it.
      ArrayList<CatItem> aryList;

      protected void onPreExecute()
      {
        // The dialog can be cancelled, but cancelling hides it without stopping the query.
        m_progressDialog = ProgressDialog.show(MyGroceryListNewItem.this, null, m_resources.getString(R.string.loading));
        m_progressDialog.setIndeterminate(true);
        m_progressDialog.setCancelable(true);
      }

      protected Bundle doInBackground(Bundle... params)
      {
        // Adding "none" first keeps spinner position 0 tied to row id -1, whatever the table
        // holds.
        if ( aryList == null ) aryList = new ArrayList<CatItem>();
        aryList.add(new CatItem(-1,m_resources.getString(R.string.none)));        
        StringBuffer query = new StringBuffer();
        query.append("select rowid,cat_descr");
        query.append(" from category order by cat_descr asc");             
        // The order of positions follows cat_descr ascending. A saved "catPos" points at the right
        // category only while that order stays the same.
        Cursor cursor = getStore().getFromStoreRawQuery(query.toString(), null);
        // On an empty table, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and only "none" remains.
        cursor.moveToFirst();
        while( !cursor.isAfterLast() )
        {
          aryList.add(new CatItem(cursor.getLong(0),cursor.getString(1)));
          cursor.moveToNext();
        }
        cursor.close();
        // The bundle may be null on a first launch; onPostExecute uses that to choose between
        // restore and edit mode.
        return params[0];
      }

      protected void onPostExecute(Bundle savedInstanceState)
      {
        m_progressDialog.cancel();
        m_adapter.clear();
        // editPos is the list position whose row id equals m_itemCatId, or 0 ("none") if none
        // matches. Example: none(-1), Dairy(7), Fruit(3) with m_itemCatId 3 gives editPos 2.
        int editPos = 0;
        int cnt = 0;
        for ( CatItem i: aryList )
        {         
          if ( i.m_rowID == m_itemCatId ) editPos = cnt;
          cnt++;
          m_adapter.add(i);
        }
        m_adapter.notifyDataSetChanged();  
        
        //if restored, e.g. after screen rotate
        if ( savedInstanceState != null )
        {
          // After recreation the saved position wins. With no bundle, edit mode selects editPos,
          // and create mode leaves the spinner on its first entry, "none".
          m_spCategory.setSelection(savedInstanceState.getInt("catPos"));
        }
        else
        {
          //if "edit" mode only, set the selected text
          if (m_itemRowId != -1)
            m_spCategory.setSelection(editPos);
        }  
      }
    };
    asyncTask.execute(savedInstanceState);    
  }

  /**
   * Returns the shared m_store, creating a new one only when it is null or reports that it is
   * closed. init's adapters and the save handler all go through here.
   */
  private MyGroceryListStore getStore()
  {
    if (m_store == null || !m_store.isOpen())
    {
      m_store = new MyGroceryListStore(this);
    }
    return m_store;
  }
  
  /**
   * Returns true only for a description of 1 to 255 characters. Example: 0 characters shows
   * error1, 256 characters shows error2, and 255 passes. In each failing case an alert opens and
   * false is returned. A description made only of spaces passes, because it is not trimmed.
   */
  private boolean passValidate()
  {
    boolean retVal = false;
    String itemDescr = m_editItemDescr.getText().toString();
    if ( "".equalsIgnoreCase(itemDescr) )
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListNewItem.this);
      builder.setTitle(m_resources.getString(R.string.app_name));
      builder.setMessage(m_resources.getString(R.string.error1));
      builder.setCancelable(false);
      builder.setPositiveButton(
          m_resources.getString(R.string.ok),
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          });
      builder.show();
    }
    else  if ( itemDescr.length() > 255 )
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListNewItem.this);
      builder.setTitle(m_resources.getString(R.string.app_name));
      builder.setMessage(m_resources.getString(R.string.error2));
      builder.setCancelable(false);
      builder.setPositiveButton(
          m_resources.getString(R.string.ok),
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          });
      builder.show();
    }
    else
    {
      retVal = true;
    }
    return retVal;
  }
  
  /**
   * Accepts a chunk of typed or pasted text only when all of it is digits. Returning null keeps
   * the input as typed, and returning "" drops it. Example: "42" is kept, while "4a" is dropped as
   * a whole. Any exception, including the String cast failing on a non-String CharSequence, also
   * drops the input.
   */
  class MyFilter implements InputFilter
  {
    
    public MyFilter()
    {
    }
      
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
      try
      {
        String str = (String)source.subSequence(start, end);
        return str.matches("^\\d+$") ? null : "";
      }
      catch(IndexOutOfBoundsException e)
      {
        return ""; 
      }
      catch(NullPointerException e)
      {
        return "";
      }
      catch(ClassCastException e)
      {
        return ""; 
      }
      catch(Exception e)
      {
        return "";
      }
    }
  }
  
  class MyTextWatcher implements TextWatcher
  {
    private EditText m_edit;
    private String   m_origText;
    
    public MyTextWatcher(EditText edit)
    {
      m_edit     = edit;
      // The text is captured once, when the watcher is built; the three callbacks below do
      // nothing.
      m_origText = m_edit.getText().toString();   
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }
    
  }
  
  private int getOrientation()
  {
    // The triggers compare this with ORIENTATION_PORTRAIT, so the value is read from the current
    // configuration at each call.
    return m_resources.getConfiguration().orientation;
  }
    
  /**
   * Maps positions 0 to 4 onto the dates of stores 1 to 5. Any other position falls back to store
   * 1's date; the save loop only passes 0 to 4.
   */
  private long getItemStoreDate(int pos)
  {
    return ( pos == 0 ? m_itemStore1Date : pos == 1 ? m_itemStore2Date : pos == 2 ? m_itemStore3Date : pos == 3 ? m_itemStore4Date : pos == 4 ? m_itemStore5Date : m_itemStore1Date );
  }
  
  /**
   * Clears store 1's date in any orientation. Only in portrait does it open the editor with the
   * current text, and in landscape the user types directly into the field. The reply comes back in
   * onActivityResult under STORE_DESCR_1_REQ.
   */
  private void triggerStore1Desc()
  {
    m_itemStore1Date = 0;
    if ( getOrientation() == Configuration.ORIENTATION_PORTRAIT )
    {
      Intent intent = new Intent();
      intent.setClass(this,MyGroceryEditDisplay.class);
      intent.putExtra("text", m_editStoreDescr[0].getText().toString());
      intent.putExtra("code", STORE_DESCR_1_REQ);
      startActivityForResult(intent,STORE_DESCR_1_REQ);
    }     
  }
  
  /**
   * Same steps as triggerStore1Desc, but for the price field, with the reply matched by
   * STORE_PRICE_1_REQ. Both store 1 fields clear the same date.
   */
  private void triggerStore1Price()
  {
    m_itemStore1Date = 0;    
    if ( getOrientation() == Configuration.ORIENTATION_PORTRAIT )
    {
      Intent intent = new Intent();   
      intent.setClass(this,MyGroceryEditDisplay.class);
      intent.putExtra("text", m_editStorePrice[0].getText().toString());
      intent.putExtra("code", STORE_PRICE_1_REQ);
      startActivityForResult(intent,STORE_PRICE_1_REQ);
    }
  }
  
  /**
   * Store 2 description: clears m_itemStore2Date and, in portrait, edits m_editStoreDescr[1] under
   * STORE_DESCR_2_REQ.
   */
  private void triggerStore2Desc()
  {  
    m_itemStore2Date = 0;
    
    if ( getOrientation() == Configuration.ORIENTATION_PORTRAIT )
    {
      Intent intent = new Intent();
      intent.setClass(this,MyGroceryEditDisplay.class);
      intent.putExtra("text", m_editStoreDescr[1].getText().toString());
      intent.putExtra("code", STORE_DESCR_2_REQ);
      startActivityForResult(intent,STORE_DESCR_2_REQ);

    }
  }
  
  /**
   * Store 2 price: clears m_itemStore2Date and, in portrait, edits m_editStorePrice[1] under
   * STORE_PRICE_2_REQ.
   */
  private void triggerStore2Price()
  {
    
    m_itemStore2Date = 0;
    
    if ( getOrientation() == Configuration.ORIENTATION_PORTRAIT )
    {
      Intent intent = new Intent();
      intent.setClass(this,MyGroceryEditDisplay.class);
      intent.putExtra("text", m_editStorePrice[1].getText().toString());
      intent.putExtra("code", STORE_PRICE_2_REQ);
      startActivityForResult(intent,STORE_PRICE_2_REQ);
    }
  }

  /**
   * Store 3 description, using index 2 and STORE_DESCR_3_REQ.
   */
  private void triggerStore3Desc()
  {  
    
    m_itemStore3Date = 0;
    
    if ( getOrientation() == Configuration.ORIENTATION_PORTRAIT )
    {
      Intent intent = new Intent();
      intent.setClass(this,MyGroceryEditDisplay.class);
      intent.putExtra("text", m_editStoreDescr[2].getText().toString());
      intent.putExtra("code", STORE_DESCR_3_REQ);
      startActivityForResult(intent,STORE_DESCR_3_REQ);

    }
  }
  
  /**
   * Store 3 price, using index 2 and STORE_PRICE_3_REQ.
   */
  private void triggerStore3Price()
  {
    
    m_itemStore3Date = 0;
    
    if ( getOrientation() == Configuration.ORIENTATION_PORTRAIT )
    {
      Intent intent = new Intent();
      intent.setClass(this,MyGroceryEditDisplay.class);
      intent.putExtra("text", m_editStorePrice[2].getText().toString());
      intent.putExtra("code", STORE_PRICE_3_REQ);
      startActivityForResult(intent,STORE_PRICE_3_REQ);
    }
  }

  /**
   * Store 4 description, using index 3 and STORE_DESCR_4_REQ.
   */
  private void triggerStore4Desc()
  {  
    
    m_itemStore4Date = 0;
    
    if ( getOrientation() == Configuration.ORIENTATION_PORTRAIT )
    {
      Intent intent = new Intent();
      intent.setClass(this,MyGroceryEditDisplay.class);
      intent.putExtra("text", m_editStoreDescr[3].getText().toString());
      intent.putExtra("code", STORE_DESCR_4_REQ);
      startActivityForResult(intent,STORE_DESCR_4_REQ);

    }
  }
  
  /**
   * Store 4 price, using index 3 and STORE_PRICE_4_REQ.
   */
  private void triggerStore4Price()
  {
    
    m_itemStore4Date = 0;
    
    if ( getOrientation() == Configuration.ORIENTATION_PORTRAIT )
    {
      Intent intent = new Intent();
      intent.setClass(this,MyGroceryEditDisplay.class);
      intent.putExtra("text", m_editStorePrice[3].getText().toString());
      intent.putExtra("code", STORE_PRICE_4_REQ);
      startActivityForResult(intent,STORE_PRICE_4_REQ);
    }
  }

  /**
   * Store 5 description, using index 4 and STORE_DESCR_5_REQ.
   */
  private void triggerStore5Desc()
  {  
    
    m_itemStore5Date = 0;
    
    if ( getOrientation() == Configuration.ORIENTATION_PORTRAIT )
    {
      Intent intent = new Intent();
      intent.setClass(this,MyGroceryEditDisplay.class);
      intent.putExtra("text", m_editStoreDescr[4].getText().toString());
      intent.putExtra("code", STORE_DESCR_5_REQ);
      startActivityForResult(intent,STORE_DESCR_5_REQ);

    }
  }
  
  /**
   * Store 5 price, using index 4 and STORE_PRICE_5_REQ.
   */
  private void triggerStore5Price()
  {
    
    m_itemStore5Date = 0;
    
    if ( getOrientation() == Configuration.ORIENTATION_PORTRAIT )
    {
      Intent intent = new Intent();
      intent.setClass(this,MyGroceryEditDisplay.class);
      intent.putExtra("text", m_editStorePrice[4].getText().toString());
      intent.putExtra("code", STORE_PRICE_5_REQ);
      startActivityForResult(intent,STORE_PRICE_5_REQ);
    }
  }

  /**
   * Builds the whole screen, and the order matters. m_resources is set before any string lookup.
   * The arrays exist before the views are stored in them. Intent values are read before the bundle
   * overrides them. m_adapter and m_spCategory are set up before populateCat, whose onPostExecute
   * uses both. It must run after setContentView, because every view is found by id.
   */
  private void init(final Bundle savedInstanceState)
  {
    m_resources = getResources();
    m_store     = new MyGroceryListStore(this);
    m_editStoreDescr      = new EditText[5];
    m_editStorePrice      = new EditText[5];
    m_scrollview = (ScrollView)findViewById(R.id.scrollView);


    // Without an itemRowId extra, the screen is in create mode and none of the text extras below
    // are copied into the fields.
    m_itemRowId           = getIntent().getLongExtra("itemRowId",-1); //for edit mode only
    m_itemCatId           = getIntent().getLongExtra("itemCatId",-1);
    String itemDescr      = getIntent().getStringExtra("itemDescr");
    String itemQty        = getIntent().getStringExtra("itemQty");
    String itemStore1     = getIntent().getStringExtra("itemStore1");
    String itemStore1Price= getIntent().getStringExtra("itemStore1Price");
    // A missing date extra gives 0, which means no date.
    m_itemStore1Date      = getIntent().getLongExtra("itemStore1Date",0);
    String itemStore2     = getIntent().getStringExtra("itemStore2");
    String itemStore2Price= getIntent().getStringExtra("itemStore2Price");
    m_itemStore2Date      = getIntent().getLongExtra("itemStore2Date",0);
    String itemStore3     = getIntent().getStringExtra("itemStore3");
    String itemStore3Price= getIntent().getStringExtra("itemStore3Price");
    m_itemStore3Date      = getIntent().getLongExtra("itemStore3Date",0);
    String itemStore4     = getIntent().getStringExtra("itemStore4");
    String itemStore4Price= getIntent().getStringExtra("itemStore4Price");
    m_itemStore4Date      = getIntent().getLongExtra("itemStore4Date",0);
    String itemStore5     = getIntent().getStringExtra("itemStore5");
    String itemStore5Price= getIntent().getStringExtra("itemStore5Price");
    m_itemStore5Date      = getIntent().getLongExtra("itemStore5Date",0);
    // After recreation the saved result and store dates win, so a save or a renewed date survives.
    if ( savedInstanceState != null )
    {
      m_action         = savedInstanceState.getInt("action");
      m_itemStore1Date = savedInstanceState.getLong("store1Date");
      m_itemStore2Date = savedInstanceState.getLong("store2Date");
      m_itemStore3Date = savedInstanceState.getLong("store3Date");
      m_itemStore4Date = savedInstanceState.getLong("store4Date");
      m_itemStore5Date = savedInstanceState.getLong("store5Date");
    }
    
    // Description suggestions come from a cursor over item_descr for every item row. rowid is
    // renamed to _id because Android cursor adapters look for a column with that name.
    m_editItemDescr       = (AutoCompleteTextView)findViewById(R.id.edtItemDescr);

    //store the descr
    m_editItemDescr.setAdapter(new AutoCompleteCursorAdapter(this, getStore().getFromStoreRawQuery("select rowid as _id,item_descr from item",null),0, getStore()));   
    
    
    // Each field takes its text from the bundle after recreation, from the intent in edit mode, or
    // keeps the layout's own text otherwise. The same rule repeats for every field below.
    if ( savedInstanceState != null )
    {
      m_editItemDescr.setText(savedInstanceState.getString("itemDescr"));
    }
    else
    {
      if (m_itemRowId != -1) m_editItemDescr.setText(itemDescr); //edit mode
    }
    
    m_editItemQty         = (AutoCompleteTextView)findViewById(R.id.edtItemQty);
    m_editItemQty.setAdapter(new AutoCompleteCursorAdapter(this, getStore().getFromStoreRawQuery("select rowid as _id,item_qty from item",null),1, getStore()));
    
    if ( savedInstanceState != null )
    {
      m_editItemQty.setText(savedInstanceState.getString("itemQty"));
    }
    else
    { 
      if (m_itemRowId != -1) m_editItemQty.setText(itemQty); //edit mode
    }
    
    //Store 1
    m_editStoreDescr[0] = (EditText)findViewById(R.id.edtStore1);  
    // Both a click and gaining focus call the trigger, so the editor opens whether the field is
    // tapped or reached by moving focus.
    m_editStoreDescr[0].setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        triggerStore1Desc();
      }  
    });
    
    m_editStoreDescr[0].setOnFocusChangeListener(new View.OnFocusChangeListener()
    {      
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        // Losing focus is ignored; only gaining it starts the trigger.
        if ( hasFocus )
        {
          triggerStore1Desc();
        }
      }
    });
    if ( savedInstanceState != null )
    {
      m_editStoreDescr[0].setText(savedInstanceState.getString("store1"));
    }
    else
    {
      if (m_itemRowId != -1) m_editStoreDescr[0].setText(itemStore1); //edit mode
    }
    
    m_editStorePrice[0] = (EditText)findViewById(R.id.edtStore1Price);    
    m_editStorePrice[0].setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        triggerStore1Price();
      }  
    });
    m_editStorePrice[0].setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if ( hasFocus )
        {
          triggerStore1Price();
        }
      }
    });
    if ( savedInstanceState != null )
    {
      m_editStorePrice[0].setText(savedInstanceState.getString("store1Price"));
    }
    else
    {
      if (m_itemRowId != -1) m_editStorePrice[0].setText(itemStore1Price); //edit mode
    }
    
    //Store 2
    m_editStoreDescr[1] = (EditText)findViewById(R.id.edtStore2);
    // Stores 2 to 5 repeat store 1's wiring, using indexes 1 to 4, their own trigger methods and
    // the bundle keys store2 to store5 and store2Price to store5Price.
    m_editStoreDescr[1].setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        triggerStore2Desc();
      }  
    });
    m_editStoreDescr[1].setOnFocusChangeListener(new View.OnFocusChangeListener()
    {  
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if ( hasFocus )
        {         
          triggerStore2Desc();
        }
      }
    });
    if ( savedInstanceState != null )
    {
      m_editStoreDescr[1].setText(savedInstanceState.getString("store2"));
    }
    else
    {
      if (m_itemRowId != -1) m_editStoreDescr[1].setText(itemStore2); //edit mode
    }
    
    m_editStorePrice[1] = (EditText)findViewById(R.id.edtStore2Price);
    m_editStorePrice[1].setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        triggerStore2Price();
      }  
    });
    m_editStorePrice[1].setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if ( hasFocus )
        {
          triggerStore2Price();
        }
      }
    });
    if ( savedInstanceState != null )
    {
      m_editStorePrice[1].setText(savedInstanceState.getString("store2Price"));
    }
    else
    {
      if (m_itemRowId != -1) m_editStorePrice[1].setText(itemStore2Price); //edit mode
    }
    //Store 3
    m_editStoreDescr[2] = (EditText)findViewById(R.id.edtStore3);
    m_editStoreDescr[2].setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        triggerStore3Desc();
      }  
    });
    m_editStoreDescr[2].setOnFocusChangeListener(new View.OnFocusChangeListener()
    {  
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if ( hasFocus )
        {         
          triggerStore3Desc();
        }
      }
    });
    if ( savedInstanceState != null )
    {
      m_editStoreDescr[2].setText(savedInstanceState.getString("store3"));
    }
    else
    {
      if (m_itemRowId != -1) m_editStoreDescr[2].setText(itemStore3); //edit mode
    }
    
    m_editStorePrice[2] = (EditText)findViewById(R.id.edtStore3Price);
    m_editStorePrice[2].setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        triggerStore3Price();
      }  
    });
    m_editStorePrice[2].setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if ( hasFocus )
        {
          triggerStore3Price();
        }
      }
    });
    if ( savedInstanceState != null )
    {
      m_editStorePrice[2].setText(savedInstanceState.getString("store3Price"));
    }
    else
    {
      if (m_itemRowId != -1) m_editStorePrice[2].setText(itemStore3Price); //edit mode
    }
    //Store 4
    m_editStoreDescr[3] = (EditText)findViewById(R.id.edtStore4);
    m_editStoreDescr[3].setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        triggerStore4Desc();
      }  
    });
    m_editStoreDescr[3].setOnFocusChangeListener(new View.OnFocusChangeListener()
    {  
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if ( hasFocus )
        {         
          triggerStore4Desc();
        }
      }
    });
    if ( savedInstanceState != null )
    {
      m_editStoreDescr[3].setText(savedInstanceState.getString("store4"));
    }
    else
    {
      if (m_itemRowId != -1) m_editStoreDescr[3].setText(itemStore4); //edit mode
    }
    
    m_editStorePrice[3] = (EditText)findViewById(R.id.edtStore4Price);
    m_editStorePrice[3].setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        triggerStore4Price();
      }  
    });
    m_editStorePrice[3].setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if ( hasFocus )
        {
          triggerStore4Price();
        }
      }
    });
    if ( savedInstanceState != null )
    {
      m_editStorePrice[3].setText(savedInstanceState.getString("store4Price"));
    }
    else
    {
      if (m_itemRowId != -1) m_editStorePrice[3].setText(itemStore4Price); //edit mode
    }
    
    //Store 5
    m_editStoreDescr[4] = (EditText)findViewById(R.id.edtStore5);
    m_editStoreDescr[4].setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        triggerStore5Desc();
      }  
    });
    m_editStoreDescr[4].setOnFocusChangeListener(new View.OnFocusChangeListener()
    {  
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if ( hasFocus )
        {         
          triggerStore5Desc();
        }
      }
    });
    if ( savedInstanceState != null )
    {
      m_editStoreDescr[4].setText(savedInstanceState.getString("store5"));
    }
    else
    {
      if (m_itemRowId != -1) m_editStoreDescr[4].setText(itemStore5); //edit mode
    }
    
    m_editStorePrice[4] = (EditText)findViewById(R.id.edtStore5Price);
    m_editStorePrice[4].setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        triggerStore5Price();
      }  
    });
    m_editStorePrice[4].setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if ( hasFocus )
        {
          triggerStore5Price();
        }
      }
    });
    if ( savedInstanceState != null )
    {
      m_editStorePrice[4].setText(savedInstanceState.getString("store5Price"));
    }
    else
    {
      if (m_itemRowId != -1) m_editStorePrice[4].setText(itemStore5Price); //edit mode
    }              
    
    m_btnSave = (Button)findViewById(R.id.btnSave);
    m_btnSave.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // If validation fails, nothing is written and m_action stays as it was.
        if (passValidate())
        {
          // Set before the store call, so Exit reports 1 even when the write that follows fails.
          m_action = 1;
          if ( m_itemRowId != -1 ) //====== Edit mode =====
          {
            // One timestamp serves both the item and any store whose date is 0, so they match.
            long currTime = Calendar.getInstance().getTimeInMillis();
            ArrayList<StoreItem> storeArray = new ArrayList<StoreItem>();                        
            for ( int i=0; i < m_editStoreDescr.length; i++ )
            {              
              long itemDate = getItemStoreDate(i);
              // All five stores are written, including empty ones, and each is tied to the edited
              // item's row id.
              StoreItem storeNode = new StoreItem(m_itemRowId,m_editStoreDescr[i].getText().toString(),m_editStorePrice[i].getText().toString(),(itemDate == 0 ? currTime : itemDate));
              storeArray.add(storeNode);
            }
            // The category is m_itemCatId as last set by the spinner, or the intent value if
            // nothing has been selected since.
            Item item = new Item(m_itemRowId,m_editItemDescr.getText().toString(),m_editItemQty.getText().toString(),currTime,storeArray,m_itemCatId);
            // The WHERE clause is built from the numeric row id. A return value above 0 counts as
            // success.
            if ( getStore().updateToStore(item,"ROWID="+m_itemRowId,null) > 0 )
            {
              AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListNewItem.this);
              builder.setTitle(m_resources.getString(R.string.app_name));
              builder.setMessage(m_resources.getString(R.string.update_success));
              builder.setCancelable(false);
              builder.setPositiveButton(
                  m_resources.getString(R.string.ok),
                  new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int which)
                    {                     
                      dialog.dismiss();  
                    }
                  });
              builder.show();
            }
            else
            {
              AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListNewItem.this);
              builder.setTitle(m_resources.getString(R.string.app_name));
              builder.setMessage(m_resources.getString(R.string.update_fail));
              builder.setCancelable(false);
              builder.setPositiveButton(
                  m_resources.getString(R.string.ok),
                  new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int which)
                    {
                      dialog.dismiss();
                    }
                  });
              builder.show();
            }
          }
          else // ===== Create Mode ===== 
          {
            // Create mode gives every store the current time, whatever dates were read from the
            // intent.
            long currTime = Calendar.getInstance().getTimeInMillis();
            ArrayList<StoreItem> storeArray = new ArrayList<StoreItem>();
            for ( int i=0; i < m_editStoreDescr.length; i++ )
            {
              // Here -1 stands for the item row id, because the new item has no row yet.
              StoreItem storeNode = new StoreItem(-1,m_editStoreDescr[i].getText().toString(),m_editStorePrice[i].getText().toString(),currTime);
              storeArray.add(storeNode);
            }
            Item item = new Item(-1,m_editItemDescr.getText().toString(),m_editItemQty.getText().toString(),currTime,storeArray,m_itemCatId);
            // A return value above 0 counts as success. The screen stays open in create mode
            // afterwards, so pressing Save again calls putToStore again.
            if ( getStore().putToStore(item) > 0 )
            {
              AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListNewItem.this);
              builder.setTitle(m_resources.getString(R.string.app_name));
              builder.setMessage(m_resources.getString(R.string.create_success));
              builder.setCancelable(false);
              builder.setPositiveButton(
                  m_resources.getString(R.string.ok),
                  new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int which)
                    {
                      dialog.dismiss();
                    }
                  });
              builder.show();
            }
            else
            {
              AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListNewItem.this);
              builder.setTitle(m_resources.getString(R.string.app_name));
              builder.setMessage(m_resources.getString(R.string.create_fail));
              builder.setCancelable(false);
              builder.setPositiveButton(
                  m_resources.getString(R.string.ok),
                  new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int which)
                    {
                      dialog.dismiss();
                    }
                  });
              builder.show();
            }
          }
        }
      }
    });

    m_btnClear = (Button)findViewById(R.id.btnClear);
    m_btnClear.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Empties only the text fields. The category, the store dates and m_action keep their
        // values.
        m_editItemDescr.setText("");
        m_editItemQty.setText("");
        for ( int i=0; i < m_editStoreDescr.length; i++ ) m_editStoreDescr[i].setText("");
        for ( int i=0; i < m_editStorePrice.length; i++ ) m_editStorePrice[i].setText("");
      }
      
    });

    m_btnExit = (Button)findViewById(R.id.btnExit);
    m_btnExit.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        setResult(m_action); //tells the parent activity whether something was saved (1) or not (0)
        finish();
      }
      
    });
      
    // Starts empty; populateCat fills it once the background query is done.
    m_adapter = new ArrayAdapter<CatItem>(this, R.layout.spinner_view, new ArrayList<CatItem>());
    m_adapter.setDropDownViewResource(R.layout.spinner_view_dropdown);
    
    m_spCategory = (Spinner)findViewById(R.id.spCategory);
    m_spCategory.setAdapter(m_adapter);    
    // The listener updates m_selCategory and m_itemCatId, which the save handler and
    // onSaveInstanceState read.
    m_spCategory.setOnItemSelectedListener( new SelectedDropDown(this,SelectedDropDown.CATEGORY ) );
    // This is called last, once the adapter and spinner exist, because onPostExecute uses both.
    populateCat(savedInstanceState);
                    
    //Keep the soft keyboard hidden when the screen opens
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }
  
  /**
   * Chooses the field by request code only and does not check resultCode. A null intent, as when
   * the editor returns no data, leaves the field unchanged. Otherwise the "text" extra replaces
   * the field's text.
   */
  protected void onActivityResult(int requestCode,int resultCode, Intent data)
  {
    if ( requestCode == STORE_PRICE_1_REQ )
    {
      if ( data != null )
      {
        m_editStorePrice[0].setText(data.getStringExtra("text"));
      }
    }
    else if ( requestCode == STORE_PRICE_2_REQ )
    {
      if ( data != null )
      {
        m_editStorePrice[1].setText(data.getStringExtra("text"));
      }
    }
    else if ( requestCode == STORE_PRICE_3_REQ )
    {
      if ( data != null )
      {
        m_editStorePrice[2].setText(data.getStringExtra("text"));
      }
    }
    else if ( requestCode == STORE_PRICE_4_REQ )
    {
      if ( data != null )
      {
        m_editStorePrice[3].setText(data.getStringExtra("text"));
      }
    }
    else if ( requestCode == STORE_PRICE_5_REQ )
    {
      if ( data != null )
      {
        m_editStorePrice[4].setText(data.getStringExtra("text"));
      }
    }
    else if ( requestCode == STORE_DESCR_1_REQ )
    {
      if ( data != null )
      {
        m_editStoreDescr[0].setText(data.getStringExtra("text"));
      }
    }
    else if ( requestCode == STORE_DESCR_2_REQ )
    {
      if ( data != null )
      {
        m_editStoreDescr[1].setText(data.getStringExtra("text"));
      }
    }
    else if ( requestCode == STORE_DESCR_3_REQ )
    {
      if ( data != null )
      {
        m_editStoreDescr[2].setText(data.getStringExtra("text"));
      }
    }
    else if ( requestCode == STORE_DESCR_4_REQ )
    {
      if ( data != null )
      {
        m_editStoreDescr[3].setText(data.getStringExtra("text"));
      }
    }
    else if ( requestCode == STORE_DESCR_5_REQ )
    {
      if ( data != null )
      {
        m_editStoreDescr[4].setText(data.getStringExtra("text"));
      }
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // setContentView must come before init, because init finds every view by id.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.new_item);

    init(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Keys must match those read in init and populateCat. m_itemCatId is not saved here: the
    // category comes back through the restored spinner position.
    outState.putString("itemDescr",m_editItemDescr.getText().toString());
    outState.putString("itemQty",m_editItemQty.getText().toString());
    outState.putString("store1",m_editStoreDescr[0].getText().toString());
    outState.putString("store1Price",m_editStorePrice[0].getText().toString());
    outState.putString("store2",m_editStoreDescr[1].getText().toString());
    outState.putString("store2Price",m_editStorePrice[1].getText().toString());
    outState.putString("store3",m_editStoreDescr[2].getText().toString());
    outState.putString("store3Price",m_editStorePrice[2].getText().toString());
    outState.putString("store4",m_editStoreDescr[3].getText().toString());
    outState.putString("store4Price",m_editStorePrice[3].getText().toString());
    outState.putString("store5",m_editStoreDescr[4].getText().toString());
    outState.putString("store5Price",m_editStorePrice[4].getText().toString());
    // This is a position, not a row id; populateCat selects it again once the list has reloaded.
    outState.putInt("catPos", m_selCategory);
    outState.putInt("action", m_action);
    outState.putLong("store1Date", m_itemStore1Date);
    outState.putLong("store2Date", m_itemStore2Date);
    outState.putLong("store3Date", m_itemStore3Date);
    outState.putLong("store4Date", m_itemStore4Date);
    outState.putLong("store5Date", m_itemStore5Date);
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Closes the shared store. A later getStore call would open a new one, since the closed store
    // fails the isOpen check.
    if (m_store != null)
      m_store.close();
  }

  //=================================
  // From here are menu event handlers
  //=================================
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Menu item ids: 0 is About and 1 is Exit, matched in onOptionsItemSelected.
    boolean res = super.onCreateOptionsMenu(menu);     
    menu.add(0, 0, 0, m_resources.getString(R.string.about));
    menu.add(0, 1, 0, m_resources.getString(R.string.exit));  
    return res;
  }
 
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The superclass result is returned whichever item was handled here.
    boolean res = super.onOptionsItemSelected(item);
    if ( item.getItemId() == 0 )
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(m_resources.getString(R.string.app_name));
      builder.setMessage(m_resources.getString(R.string.aboutMsg));
      builder.setCancelable(false);
      builder.setPositiveButton(
        m_resources.getString(R.string.ok),
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });
      builder.show();
    }
    else if ( item.getItemId() == 1 )
    {
      setResult(m_action); //like the Exit button, tells the parent whether something was saved
      finish();
    }
    return res;
  }
  
  /**
   * Inner class, so it sets the outer m_itemCatId directly and reaches m_selCategory and m_adapter
   * through the context it is given. That context must be this activity, because the cast fails
   * otherwise. Only the CATEGORY mode does anything.
   */
  class SelectedDropDown implements AdapterView.OnItemSelectedListener
  {
    public  static final int CATEGORY = 0;

    private Context m_context;
    private int     m_mode;

    public SelectedDropDown(Context ctx, int mode)
    {
      m_context  = ctx;
      m_mode     = mode;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos,long id)
    {
      if ( m_mode == CATEGORY )
      {
        ((MyGroceryListNewItem)m_context).m_selCategory = pos;
        // The adapter entry at the selected position. For example, position 0 is "none", so
        // m_itemCatId becomes -1.
        CatItem item = ((MyGroceryListNewItem)m_context).m_adapter.getItem(pos);
        if ( item != null ) m_itemCatId = item.m_rowID;
      }    
    }

    /**
     * When nothing is selected, m_selCategory and m_itemCatId keep their previous values.
     */
    public void onNothingSelected(AdapterView<?> parent)
    {
      // Do nothing.
    }
  }

}

/*
 * Lets the user pick a folder and a file name, then exports four store tables into one CSV file on
 * a background thread. init wires the buttons. The folder button opens a folder-only
 * FileChooserDialog, whose MyFileListener writes the chosen path into m_txtFolder. The save button
 * checks storage and copies the folder and name into m_folder and m_filename, which writeCSV's
 * AsyncTask then reads. That task writes a warning line, then rows tagged with their table name,
 * and finally shows a success or failure dialog. The store is opened lazily through getStore and
 * closed in onDestroy and onSaveInstanceState.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MyGroceryListExport extends Activity {

	private static String TAG = "MyGroceryListExport";

	/**
	 * Set in init, which onCreate calls first; onCreateOptionsMenu and every dialog read it, so
	 * they depend on init having run.
	 */
	protected Resources m_resources = null;
	
	/**
	 * Closed in onDestroy and onSaveInstanceState; getStore replaces it with a new instance
	 * whenever it is null or no longer open.
	 */
	private MyGroceryListStore m_store = null;
	
	private ScrollView m_scrollView;
	private Button 	m_btnGetFolder;
	private TextView m_txtFolder;
	private EditText m_edtFile;
	private Button 	m_btnSave;
	private Button 	m_btnClose;

	/**
	 * A new dialog and a new listener are built on each folder-button click.
	 */
	private FileChooserDialog m_fileChooserDialog;
	private FileChooserDialog.FileSelectedListener m_fileChooserListener;

	/**
	 * Shown in onPreExecute and cancelled in onPostExecute, both on the UI thread.
	 */
	private ProgressDialog m_progressDialog;
	
	/**
	 * Copied from the widgets in the save handler just before writeCSV, then read on the worker
	 * thread in doInBackground.
	 */
	private String m_folder;
	private String m_filename;
	
	/**
	 * Determine if external storage can be written to
	 * 
	 * @return true if external storage is mounted read-write
	 */
	public static boolean canGetExternalStorageWrite() {
		String state = Environment.getExternalStorageState();

		boolean mExternalStorageAvailable	= false;
		boolean mExternalStorageWriteable 	= false;

		// Returns true only for MEDIA_MOUNTED. For example, a MEDIA_MOUNTED_READ_ONLY state sets
		// only the available flag, so the AND on the return gives false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need	to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}

	/**
	 * Builds and starts an AsyncTask: onPreExecute and onPostExecute run on the UI thread, and
	 * doInBackground plus the four table writers run on a worker thread.
	 */
	private void writeCSV() {
		AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute(){
				m_progressDialog	= ProgressDialog.show(MyGroceryListExport.this,null,m_resources.getString(R.string.exporting));
				m_progressDialog.setIndeterminate(true);
				m_progressDialog.setCancelable(true);
			}

			// Writes one record per item row: the tag "item", then rowid, description, quantity,
			// category id and date. Returns 0 on success, -1 on an IOException and -2 on any other
			// exception, such as a NULL text column making replaceAll throw.
			private int writeItem(CSVWriter csvWrite) {
				int isOK	= 0;
				Cursor curCSV = null;
				try {
					StringBuffer query = new StringBuffer("select rowid,item_descr,item_qty,cat_id,item_date");
					query.append(" from item");									

					curCSV = getStore().getFromStoreRawQuery(query.toString(),null);
					// On an empty table, moveToFirst leaves the cursor after the last row, so the
					// loop writes nothing and the method still returns 0.
					curCSV.moveToFirst();
					
					while( !curCSV.isAfterLast() ) {
						// The regex removes each "\n" or "\r\n", so "Milk\r\nfresh" becomes
						// "Milkfresh", but a lone "\r" is kept. Quantity is read as text, so its
						// stored form is kept as it is.
						csvWrite.writeNext(new String[] {"item",String.valueOf(curCSV.getLong(0)),curCSV.getString(1).replaceAll("(\\r?\\n)", ""),curCSV.getString(2).replaceAll("(\\r?\\n)", ""),String.valueOf(curCSV.getLong(3)),String.valueOf(curCSV.getLong(4))});
						curCSV.moveToNext();
					}
					
					// Flushed after each table, so the table's rows are pushed to the FileWriter
					// before the next table is queried.
					csvWrite.flush();
				}catch( java.io.IOException ioe ) {
					System.out.println(ioe.getMessage());
					isOK	= -1;
				}catch( Exception e ) {
					System.out.println(e.getMessage());
					isOK	= -2;
				}finally {
					// Closed here so that a row that fails to write does not leave the cursor open.
					if( curCSV != null ) curCSV.close();
				}
				
				return isOK;
			}
			
			// Writes item_store rows as "item_store", item_id, store description, price and date.
			// item_id links each row back to the rowid written by writeItem. Uses the same 0/-1/-2
			// return codes.
			private int writeItemStore(CSVWriter csvWrite) {
				int isOK	= 0;
				Cursor curCSV = null;
				try {
					StringBuffer query = new StringBuffer("select item_id,store_descr,store_price,store_date");
					query.append(" from item_store");									

					curCSV = getStore().getFromStoreRawQuery(query.toString(),null);
					curCSV.moveToFirst();
					
					while( !curCSV.isAfterLast() ) {
						// Price is read as a string and has its line breaks stripped, just like
						// the description.
						csvWrite.writeNext(new String[] {"item_store",String.valueOf(curCSV.getLong(0)),curCSV.getString(1).replaceAll("(\\r?\\n)", ""),curCSV.getString(2).replaceAll("(\\r?\\n)", ""),String.valueOf(curCSV.getLong(3))});
						curCSV.moveToNext();
					}
					
					csvWrite.flush();
				}catch( java.io.IOException ioe ) {
					System.out.println(ioe.getMessage());
					isOK	= -1;
				}catch( Exception e ) {
					System.out.println(e.getMessage());
					isOK	= -2;
				}finally {
					if( curCSV != null ) curCSV.close();
				}
				
				return isOK;			
			}
			
			// Writes one two-field record, "item_selected" and the item id, per selected row.
			private int writeItemSelected(CSVWriter csvWrite) {
				int isOK	= 0;
				Cursor curCSV = null;
				try {
					StringBuffer query = new StringBuffer("select item_id");
					query.append(" from item_selected");									

					curCSV = getStore().getFromStoreRawQuery(query.toString(),null);
					curCSV.moveToFirst();
					
					while( !curCSV.isAfterLast() ) {
						csvWrite.writeNext(new String[] {"item_selected",String.valueOf(curCSV.getLong(0))});
						curCSV.moveToNext();
					}
					
					csvWrite.flush();
				}catch( java.io.IOException ioe ) {
					System.out.println(ioe.getMessage());
					isOK	= -1;
				}catch( Exception e ) {
					System.out.println(e.getMessage());
					isOK	= -2;
				}finally {
					if( curCSV != null ) curCSV.close();
				}
				
				return isOK;
			}
			
			// Writes category rows as "category", rowid, description and date; the rowid matches
			// the cat_id written in the item records.
			private int writeCategory(CSVWriter csvWrite) {
				int isOK	= 0;
				Cursor curCSV = null;
				try {
					StringBuffer query = new StringBuffer("select rowid,cat_descr,cat_date");
					query.append(" from category");									

					curCSV = getStore().getFromStoreRawQuery(query.toString(),null);
					curCSV.moveToFirst();
					
					while( !curCSV.isAfterLast() ) {
						csvWrite.writeNext(new String[] {"category",String.valueOf(curCSV.getLong(0)),curCSV.getString(1).replaceAll("(\\r?\\n)", ""),String.valueOf(curCSV.getLong(2))});
						curCSV.moveToNext();
					}
					
					csvWrite.flush();
				}catch( java.io.IOException ioe ) {
					System.out.println(ioe.getMessage());
					isOK	= -1;
				}catch( Exception e ) {
					System.out.println(e.getMessage());
					isOK	= -2;
				}finally {
					if( curCSV != null ) curCSV.close();
				}
				
				return isOK;
			}
			
			@Override
			protected Integer doInBackground(Void... arg0) {
				// The folder comes from the text view as the chooser left it; the file name is
				// whatever the user typed.
				File extCS 	= new File(m_folder,m_filename);

				FileWriter fw	= null;
				int	isOK		= 0;

				try{
					// Passing false truncates an existing file of the same name instead of
					// appending to it.
					fw = 	new FileWriter(extCS,false);

					// Uses comma separators, double-quote quoting and a "\n" line end for every
					// record.
					CSVWriter csvWrite = new CSVWriter(fw, ',', '"',"\n");
					
					// This one-field line is written before any table, so it is always the first
					// record in the file.
					csvWrite.writeNext(new String[] {"*** WARNING! If you want to use this file for Import later, don't make any changes!!! ***"});
					
					// Tables are written in a fixed order: item, item_store, item_selected, then
					// category. The lowest code is kept, so a failed table is not hidden by a later
					// one that writes fine.
					isOK = writeItem(csvWrite);
					// Worked example: writeItem returns 0 and writeItemStore returns -2, so the
					// min is -2, and later zero results cannot raise it back.
					isOK = Math.min(isOK, writeItemStore(csvWrite));
					isOK = Math.min(isOK, writeItemSelected(csvWrite));
					isOK = Math.min(isOK, writeCategory(csvWrite));
										
					fw.close();									
				}catch( java.io.IOException ioe ) {
					System.out.println(ioe.getMessage());
					isOK	= -1;
				}catch( Exception e ) {
					System.out.println(e.getMessage());
					isOK	= -2;
				}
				return isOK;
			}
			
			@Override
			protected void onPostExecute(Integer isSaved) {
				// The progress dialog is removed before either result dialog appears.
				m_progressDialog.cancel();
				
				// Both -1 and -2 lead to the same export_fail message, so the user is not told
				// which kind of error happened.
				if( isSaved == 0 ) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(MyGroceryListExport.this);
					dialog.setTitle(m_resources.getString(R.string.app_name));
					dialog.setMessage(m_resources.getString(R.string.export_success));
					dialog.setCancelable(false);
					dialog.setPositiveButton(m_resources.getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					dialog.show();					
				}else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(MyGroceryListExport.this);
					dialog.setTitle(m_resources.getString(R.string.app_name));
					dialog.setMessage(m_resources.getString(R.string.export_fail));
					dialog.setCancelable(false);
					dialog.setPositiveButton(m_resources.getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					dialog.show();					
				}				
			}
		};
		
		asyncTask.execute();		
	}
	
	/**
	 * Get store
	 * 
	 * @return an open store
	 */
	private MyGroceryListStore getStore() {
		// This reopening is needed because onSaveInstanceState closes the store while the activity
		// can keep running and export again.
		if( m_store == null || !m_store.isOpen() ) {
			m_store = new MyGroceryListStore(this); 
		}
		
		return m_store;
	}
	
	/**
	 *  Initialize sequence
	 *  
	 *  @param savedInstanceState
	 */
	private void init(Bundle savedInstanceState) {
				
		m_resources = this.getResources();

		m_store = getStore();
		
		m_scrollView = (ScrollView) this.findViewById(R.id.scrollView);
		
		m_btnGetFolder = (Button) this.findViewById(R.id.btnGetFolder);
		m_btnGetFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Storage is checked on each click rather than once in init, because the mount
				// state can change while the screen is open.
				if( canGetExternalStorageWrite() ) {
					m_fileChooserDialog = new FileChooserDialog(MyGroceryListExport.this);
					m_fileChooserDialog.setFolderOnly(true);
					// Mode 1 is stored in the listener, but fileSelected never reads it.
					m_fileChooserListener = new MyFileListener(MyGroceryListExport.this,1);
					m_fileChooserDialog.setOnFileSelectedListener(m_fileChooserListener);
					m_fileChooserDialog.show();				
				}else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(MyGroceryListExport.this);
					dialog.setTitle(m_resources.getString(R.string.app_name));
					dialog.setMessage(m_resources.getString(R.string.error3));
					dialog.setCancelable(false);
					dialog.setPositiveButton(m_resources.getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});

		m_txtFolder = (TextView) this.findViewById(R.id.txtFolder);
		// Restores the folder and file name under the same keys that onSaveInstanceState writes,
		// so a recreated screen keeps the user's choices.
		if( savedInstanceState !=null ) {
			m_txtFolder.setText(savedInstanceState.getString("folder"));
		}

		m_edtFile = (EditText) this.findViewById(R.id.edtFile);
		
		if( savedInstanceState !=null ) {
			m_edtFile.setText(savedInstanceState.getString("filename"));
		}else {
			// With no saved state, the default name is eight digits of year, month and day from
			// the store's calendar, followed by ".csv".
			Calendar cSystemTime = MyGroceryListStore.getCalendar();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			m_edtFile.setText(formatter.format(cSystemTime.getTime()).toString() + ".csv");
		}
		
		m_btnSave = (Button) this.findViewById(R.id.btnSave);
		m_btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if( canGetExternalStorageWrite() ) {
					m_folder = m_txtFolder.getText().toString();
					m_filename	= m_edtFile.getText().toString();
					// The folder is empty until a folder has been chosen, so saving before that,
					// or with a blank file name, shows error4 instead of exporting.
					if( m_folder == null || "".equalsIgnoreCase(m_folder) || m_filename == null || "".equalsIgnoreCase(m_filename) ) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(MyGroceryListExport.this);
						dialog.setTitle(m_resources.getString(R.string.app_name));
						dialog.setMessage(m_resources.getString(R.string.error4));
						dialog.setCancelable(false);
						dialog.setPositiveButton(m_resources.getString(R.string.ok),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
						dialog.show();						
					}else {
						writeCSV();
					}
				}else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(MyGroceryListExport.this);
					dialog.setTitle(m_resources.getString(R.string.app_name));
					dialog.setMessage(m_resources.getString(R.string.error3));
					dialog.setCancelable(false);
					dialog.setPositiveButton(m_resources.getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});					
					dialog.show();					
				}
			}
		});
		
		m_btnClose = (Button) this.findViewById(R.id.btnClose);
		m_btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		// Keeps the soft keyboard hidden when the screen opens, even though the file name field is
		// editable.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); //Keep soft keyboard hidden
	}	
		
	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	    if( m_store != null ) {
	    	m_store.close();
	    }
	}

	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
	    // Closing here means the next getStore call builds a fresh store.
	    if( m_store != null ) {
	    	m_store.close();
	    }
	    
        // These keys must stay in step with the getString calls in init.
        savedInstanceState.putString("folder",m_txtFolder.getText().toString());
        savedInstanceState.putString("filename",m_edtFile.getText().toString());                                        
	}

	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );	
		setContentView( R.layout.csv_export );
		
		init(savedInstanceState);
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		// About uses item id Menu.NONE and Exit uses id 1; onOptionsItemSelected matches on these
		// exact ids.
		menu.add(0, Menu.NONE, 0, m_resources.getString(R.string.about));
		menu.add(0, 1, 0, m_resources.getString(R.string.exit));
		return res;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is returned whether or not one of the two items was handled here.
		boolean res = super.onOptionsItemSelected(item);
		if (item.getItemId() == Menu.NONE) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(m_resources.getString(R.string.app_name));
			dialog.setMessage(m_resources.getString(R.string.aboutMsg));
			dialog.setCancelable(false);
			dialog.setPositiveButton(m_resources.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			dialog.show();
		} else if (item.getItemId() == 1) {
			finish();
		}
		return res;
	}

	/**
	 *  Listener for the folder chooser dialog
	 *
	 */
	class MyFileListener implements FileChooserDialog.FileSelectedListener {

		private MyGroceryListExport m_context;
		private	int	m_mode;
		
		public MyFileListener(Context context,int mode) {
			// The cast throws ClassCastException unless the context passed in is this activity
			// type.
			m_context = (MyGroceryListExport) context;
			m_mode = mode;
		}
		
		/**
		 * Only fills the folder text view; nothing is exported until the save handler reads that
		 * text into m_folder.
		 */
		public void fileSelected(FileChooserDialog.FileSelectedEvent event) {
			String selectedFolder = event.getSelectedFile();
			
			m_context.m_txtFolder.setText(selectedFolder);
		}
	}

}

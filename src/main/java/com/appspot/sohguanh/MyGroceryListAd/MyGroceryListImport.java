/*
 * Imports a grocery list from a CSV file into the app's store. The user picks a file through a
 * chooser dialog or types a path, and the import button starts a background task. The task reads
 * every record, merges the records into two maps keyed by item id and category id, and writes each
 * merged item and category to the store only after the whole file has parsed. Records of the four
 * types may come in any order, because a record for an unseen id creates a placeholder that later
 * records fill in. When the task ends, a dialog reports success or failure.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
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

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyGroceryListImport extends Activity {
	
	private static String TAG = "MyGroceryListImport";
	private ProgressDialog m_progressDialog;
	private Resources m_resources;
    private ScrollView m_scrollView;
    private EditText m_edtFile;
    private Button m_btnGetFile;
    private Button m_btnImport;
    private Button m_btnExit;
	private MyGroceryListStore m_store;
	private String m_filename;
	private FileChooserDialog.FileSelectedListener m_fileChooserListener;
	private FileChooserDialog m_fileChooserDialog;
	/**
	 * Both maps are activity fields shared with the background task. They hold the parsed state
	 * between the read pass and the write pass, keyed by the ids given in the file.
	 */
	private Map<Long, MyGroceryListImport.ImportCategory> m_mapCat = new HashMap<Long, MyGroceryListImport.ImportCategory>();
	private Map<Long, MyGroceryListImport.ImportItem> m_mapItem = new HashMap<Long, MyGroceryListImport.ImportItem>();
	
	/**
	 * Chooser callback that copies the chosen path into the file field. The import reads the
	 * field's text when it starts, so a path typed by hand is used the same way.
	 */
	class MyFileListener implements FileChooserDialog.FileSelectedListener {
		private MyGroceryListImport m_context;
		private int m_mode;
		
		public MyFileListener(Context context, int mode) {
			m_context = (MyGroceryListImport) context;
			m_mode = mode;
		}
		
		public void fileSelected(FileChooserDialog.FileSelectedEvent obj) {
			String selectedFile = obj.getSelectedFile();
			m_context.m_edtFile.setText(selectedFile);
		}
		
	}
	
	/**
	 * Pairs an item with a flag that is set when an item_selected record names its id. The flag is
	 * passed to the store together with the item.
	 */
	class ImportItem {
		public long m_itemID;
		public Item m_item;
		public boolean m_itemSelected;
		
		public ImportItem(long itemID, Item item, boolean itemSelected) {
			m_itemID = itemID;
			m_item = item;
			m_itemSelected = itemSelected;
		}
	}		
	
	/**
	 * Collects the ids of items whose item record named this category, so the store receives the
	 * category together with its item ids.
	 */
	class ImportCategory {
		public Category m_cat;
		public ArrayList<Long> m_itemIDs;
		
		public ImportCategory(Category cat) {
			m_cat = cat;
			m_itemIDs = new ArrayList<Long>();
		}
	}		
	
	/**
	 * Creates a new store when none exists yet or the current one is closed, so each caller gets
	 * an open store.
	 */
	private MyGroceryListStore getStore() {
		if (m_store == null || !m_store.isOpen()) {
			m_store = new MyGroceryListStore(this);
		}
		return m_store;
	}
	
	/**
	 * True only when external storage is mounted read-write; a read-only mount or any other state
	 * counts as unavailable. Both buttons check it, and so does the background task.
	 */
	public static boolean canGetExternalStorageWrite() {
	    boolean bRet = false;
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	    	bRet = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	    	bRet = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
	    	bRet = false;
	    }
	    return bRet;
	}	
	
	/**
	 * Runs the import off the main thread while an indeterminate progress dialog is shown; the
	 * task's integer result picks the success or failure message.
	 */
	private void writeToStore(final Bundle savedInstanceState) {
		AsyncTask<Void, Void, Integer> async = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				// The dialog is kept in a field so that onPostExecute can cancel it when the task
				// finishes.
				m_progressDialog = ProgressDialog.show(MyGroceryListImport.this, null, m_resources.getString(R.string.importing));
				m_progressDialog.setIndeterminate(true);
				m_progressDialog.setCancelable(true);
			}
			
			// Rebuilds the item and category maps from the CSV file, then writes them to the
			// store. Returns 0 on success or -2 on an I/O error or a field that is not a number.
			private int processImport(String filename) {

				int retnCode = 0;
				Item item;
				ArrayList<StoreItem> storeList;
				ImportItem impItem;
				ImportCategory impCat;
				CSVReader csvReader;				
				String[] res;
				long catID;
				long itemID;
				
				// Clearing first keeps records from an earlier import in the same activity out of
				// this run.
				if (m_mapCat == null) {
					m_mapCat = new HashMap<Long, MyGroceryListImport.ImportCategory>(); 
				} else {
					m_mapCat.clear();
				}
				if (m_mapItem == null) {
					m_mapItem = new HashMap<Long, MyGroceryListImport.ImportItem>(); 
				} else {
					m_mapItem.clear();
				}
				//open the file
				File file = new File(filename);
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(file));
					// One reader over the whole file, so a quoted field holding a line break stays
					// in its record.
					csvReader = new CSVReader(br);
					while ((res = csvReader.readNext()) != null) {
						if ((res != null) && (res.length != 0)) {
							// The prefix test admits only the four record tags. Each tag is then
							// matched exactly together with its field count, so a row with a known
							// tag but the wrong number of fields is skipped without error.
							if (res[0].startsWith("item") || res[0].startsWith("item_store") || res[0].startsWith("item_selected") || res[0].startsWith("category")) {
								// Item record layout: tag, id, description, quantity, category id,
								// date. For example, item,7,Milk,2,3,1700 gives item 7 in category
								// 3. An empty or non-numeric category field gives 0, which means
								// no category.
								if ("item".equalsIgnoreCase(res[0]) && res.length == 6) {
									catID = 0;
									if (res[4] != null && !"".equalsIgnoreCase(res[4])) {
										try {
											catID = Long.parseLong(res[4]);
										} catch (NumberFormatException e) {
											// an unparsable category leaves the item uncategorised
										}
									}
									// A non-numeric id or date throws NumberFormatException, which
									// fails the import below before anything is written.
									itemID = Long.parseLong(res[1]);
									impItem = m_mapItem.get(itemID);
									// A placeholder made earlier by an item_store or item_selected
									// record for the same id is filled in here, and its stores and
									// selection flag are kept.
									if (impItem != null) {
										impItem.m_item.m_itemDescr = res[2];
										impItem.m_item.m_itemQty = res[3];
										impItem.m_item.m_itemDate = Long.parseLong(res[5]);
										impItem.m_item.m_catID = catID;
									} else {
										item = new Item(Long.parseLong(res[1]), res[2], res[3], Long.parseLong(res[5]), new ArrayList<StoreItem>(), catID);
										m_mapItem.put(item.m_itemID, new ImportItem(item.m_itemID, item, false));
									}

									// Only positive category ids are linked. If the category
									// record has not been read yet, a placeholder with an empty
									// description and date 0 holds the link until that record
									// arrives. A repeated item record for one id adds the id to
									// the list again.
									if (catID > 0) {
										impCat = m_mapCat.get(catID);
										if (impCat == null) {
											impCat = new ImportCategory(new Category(catID, "", 0L));
											m_mapCat.put(catID, impCat);
										}
										impCat.m_itemIDs.add(itemID);
									}
								} else if("item_store".equalsIgnoreCase(res[0]) && res.length == 5) {
									impItem = m_mapItem.get(Long.parseLong(res[1]));
									if (impItem != null) {
										storeList = impItem.m_item.m_storeItem;
										storeList.add(new StoreItem(impItem.m_itemID, res[2], res[3], Long.parseLong(res[4])));
									} else {
										item = new Item(Long.parseLong(res[1]), "", "", 0L, new ArrayList<StoreItem>(), 0L);
										item.m_storeItem.add(new StoreItem(item.m_itemID, res[2], res[3], Long.parseLong(res[4])));
										m_mapItem.put(item.m_itemID, new ImportItem(item.m_itemID, item, false));
									}
								} else if("item_selected".equalsIgnoreCase(res[0]) && res.length == 2) {
									impItem = m_mapItem.get(Long.parseLong(res[1]));
									if (impItem != null) {
										impItem.m_itemSelected = true;
									} else {
										item = new Item(Long.parseLong(res[1]), "", "", 0L, new ArrayList<StoreItem>(), 0L);
										m_mapItem.put(item.m_itemID, new ImportItem(item.m_itemID, item, true));
									}
								} else if("category".equalsIgnoreCase(res[0]) && res.length == 4) {
									catID = Long.parseLong(res[1]);
									impCat = m_mapCat.get(catID);
									if (impCat != null) {
										impCat.m_cat.m_catDescr = res[2];
										impCat.m_cat.m_catDate = Long.parseLong(res[3]);
									} else {
										impCat = new ImportCategory(new Category(catID,res[2], Long.parseLong(res[3])));
										m_mapCat.put(catID, impCat);
									}
								}
							}
						}
					}
					br.close();
					
					// All parsing happens before this point, so a non-numeric id, date or store
					// number anywhere in the file throws before anything is written. Items are
					// written first, then categories with their item id lists.
					for (Map.Entry<Long, ImportItem> entry : m_mapItem.entrySet()) {
					    impItem = entry.getValue();
					    if (impItem != null) {
					    	getStore().putToItemImport(impItem.m_item, impItem.m_itemSelected);
					    }
					}
					for (Map.Entry<Long, ImportCategory> entry : m_mapCat.entrySet()) {
						impCat = entry.getValue();
					    if (impCat != null) {
					    	getStore().putToCategoryImport(impCat.m_cat, impCat.m_itemIDs);
					    }
					}
				} catch (IOException | NumberFormatException ioe) {
					// Result -2 covers both an unreadable file and a bad number. Only the
					// exception message is printed, to standard output.
					System.out.println(ioe.getMessage());
					retnCode = -2;
				} finally {
					// The file is closed on the failure paths too.
					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
						}
					}
				}
				return retnCode;
			}
			
			@Override
			protected Integer doInBackground(Void... params) {

				// Result -1 means storage is not mounted read-write, and 0 or -2 come from
				// processImport. onPostExecute shows the same failure message for any non-zero
				// code.
				int result = 0;
                if (!MyGroceryListImport.canGetExternalStorageWrite()) {
                    result = -1;
                } else {
                	// The path is taken from the text field at run time, not from m_filename.
                	String filename = m_edtFile.getText().toString();
    				result = processImport(filename);
                }
					
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// onPostExecute runs on the main thread, so dismissing the progress dialog and
				// showing the result dialog from here is allowed.
				m_progressDialog.cancel();
				if (result == 0) {
		            AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListImport.this);
		            builder.setTitle(m_resources.getString(R.string.app_name));
		            builder.setMessage(m_resources.getString(R.string.import_success));
		            builder.setCancelable(false);
		            builder.setPositiveButton(m_resources.getString(R.string.ok),
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                    	dialog.dismiss();
		                    }
		            });
		            builder.show();
					
				} else {
		            AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListImport.this);
		            builder.setTitle(m_resources.getString(R.string.app_name));
		            builder.setMessage(m_resources.getString(R.string.import_fail));
		            builder.setCancelable(false);
		            builder.setPositiveButton(m_resources.getString(R.string.ok),
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                    	dialog.dismiss();
		                    }
		            });
		            builder.show();
				}
			}
		};
		async.execute();
	}		

	/**
	 * Opens the store, wires the three buttons and restores the path saved by onSaveInstanceState.
	 * It is called from onCreate after setContentView, which findViewById depends on.
	 */
	private void init(Bundle savedInstanceState) {
		m_resources = getResources();
		m_store = getStore();
		
		m_scrollView = (ScrollView) findViewById(R.id.scrollView);
		m_btnGetFile = (Button) findViewById(R.id.btnGetFile);
		m_btnGetFile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // When storage is unavailable, the error3 message is shown in place of the
                // chooser.
                if (!MyGroceryListImport.canGetExternalStorageWrite()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListImport.this);
                    builder.setTitle(m_resources.getString(R.string.app_name));
                    builder.setMessage(m_resources.getString(R.string.error3));
                    builder.setCancelable(false);
                    builder.setPositiveButton(m_resources.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	dialog.dismiss();
                            }
                    });
                    builder.show();	
                } else {
                	// A new chooser dialog and listener are created on each click; only file
                	// selection fills the path field.
                	m_fileChooserDialog = new FileChooserDialog(MyGroceryListImport.this);
                	m_fileChooserDialog.setFolderOnly(false);
                	m_fileChooserListener = new MyFileListener(MyGroceryListImport.this, 1);
                	m_fileChooserDialog.setOnFileSelectedListener(m_fileChooserListener);
                	m_fileChooserDialog.show();	
                }
			}
		});
		m_edtFile = (EditText) findViewById(R.id.edtFile);
		if (savedInstanceState != null) {
			m_edtFile.setText(savedInstanceState.getString("filename"));
		}
		
		m_btnImport = (Button) findViewById(R.id.btnImport);
		m_btnImport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if (!MyGroceryListImport.canGetExternalStorageWrite()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListImport.this);
                    builder.setTitle(m_resources.getString(R.string.app_name));
                    builder.setMessage(m_resources.getString(R.string.error3));
                    builder.setCancelable(false);
                    builder.setPositiveButton(m_resources.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	dialog.dismiss();
                            }
                    });
                    builder.show();	
                } else {
					m_filename = m_edtFile.getText().toString();
					// An empty path shows the error5 message and starts no task.
					if (m_filename == null || "".equalsIgnoreCase(m_filename)) {
			            AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListImport.this);
			            builder.setTitle(m_resources.getString(R.string.app_name));
			            builder.setMessage(m_resources.getString(R.string.error5));
			            builder.setCancelable(false);
			            builder.setPositiveButton(m_resources.getString(R.string.ok),
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                    	dialog.dismiss();
			                    }
			            });
			            builder.show();	
					} else {
						// The import is started only after both the storage check and the
						// empty-path check pass.
						writeToStore(null);
					}
                }
				
			}
		});
		m_btnExit = (Button) findViewById(R.id.btnExit);
		m_btnExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}
	
	/**
	 * Closes the store held in m_store, which is the one getStore last returned.
	 */
	public void onDestroy() {
		super.onDestroy(); 
        if (m_store != null) {
        	m_store.close();
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key "filename" must match the one init reads back when the activity is recreated.
		outState.putString("filename", m_edtFile.getText().toString());
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.csv_import);
        init(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		// Menu item ids 0 and 1 are the values that onOptionsItemSelected tests for.
		menu.add(0, 0, 0, m_resources.getString(R.string.about)); 
        menu.add(0, 1, 0, m_resources.getString(R.string.exit));
		return res;
	}

    /* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The method returns what the superclass returned, whether or not one of the two items was
		// handled here.
		boolean res = super.onOptionsItemSelected(item);
        if (item.getItemId() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MyGroceryListImport.this);
            builder.setTitle(m_resources.getString(R.string.app_name));
            builder.setMessage(m_resources.getString(R.string.aboutMsg));
            builder.setCancelable(false);
            builder.setPositiveButton(m_resources.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	dialog.dismiss();
                    }
            });
            builder.show();
        } else if (item.getItemId() == 1) {
        	// Choosing the exit menu entry closes the screen, just like the exit button.
        	finish();
        }
        return res;		
	}	
	
}

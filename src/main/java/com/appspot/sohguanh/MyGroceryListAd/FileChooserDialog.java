/*
 * Browses the file system in a single-choice list to pick a file or a folder. show() lists
 * m_startPath, and each listing is a fresh AlertDialog from a Builder. Tapping an entry only
 * records state: m_prevPath for a folder or the go-up entry, m_selectedFile for a file. The
 * negative button then rebuilds the dialog at m_prevPath to move there. The positive button sends
 * the choice to the FileSelectedListener: the current folder in folder-only mode, otherwise the
 * last tapped file.
 */
package com.appspot.sohguanh.MyGroceryListAd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

public class FileChooserDialog extends AlertDialog{
    private static String TAG = "FileChooserDialog";
    /**
     * Label of the go-up entry; each constructor replaces it with the go_up string resource, and
     * clicks are matched against it ignoring case.
     */
    private static String GO_BACK = "[Go back to folder]";

    /**
     * Names of the folder now shown, in the same order as the dialog's choices, so a click's index
     * maps straight into it.
     */
    private String[] m_fileList;
    private File m_startPath = new File("/");
    /**
     * Folder the negative button opens next; set by tapping a folder or go-up, and checked by the
     * positive button.
     */
    private File m_prevPath = new File("/");
    private FileSelectedListener m_fileSelectedListener;
    /**
     * Full path of the last tapped file, or the current folder's path once OK is pressed in
     * folder-only mode.
     */
    private String m_selectedFile;
    private boolean m_folderOnly = false;
    private Context m_context;

    interface FileSelectedListener extends EventListener {
        void fileSelected(FileSelectedEvent event);
    }
    
    /**
     * The event's source is the selected path string itself, which the constructor casts back to
     * expose it through getSelectedFile.
     */
    class FileSelectedEvent extends EventObject {
        private String m_selectedFile;

        public String getSelectedFile()
        {
            return m_selectedFile;
        }

        public FileSelectedEvent(Object source) {
            super(source);
            this.m_selectedFile = (String) source;
        }

    }

    public FileChooserDialog(Context context) {
    	super(context);
        this.m_context = context;
        this.GO_BACK = this.m_context.getResources().getString(R.string.go_up);
    }

    public FileChooserDialog(Context context, int theme) {
        super(context, theme);
        this.m_context = context;
        this.GO_BACK = this.m_context.getResources().getString(R.string.go_up);
    }

    public FileChooserDialog(Context context, boolean cancelable,
            OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.m_context = context;
        this.GO_BACK = this.m_context.getResources().getString(R.string.go_up);
    }
    
    public String getSelectedFile() {
        return m_selectedFile;
    }

    /**
     * A null path falls back to external storage; resetting m_prevPath to the start keeps the
     * go-up entry out of the first listing.
     */
    public void setStartPath(File startPath) {
        if(startPath == null) {
            m_startPath = Environment.getExternalStorageDirectory();
        } else {
            m_startPath = startPath;
        }
        m_prevPath = m_startPath;
    }

    public void setOnFileSelectedListener(FileSelectedListener fsl) {
        m_fileSelectedListener = fsl;
    }
    
    public void setFolderOnly(boolean folderOnly) {
        m_folderOnly = folderOnly;
    }
    public boolean getFolderOnly(){
    	return m_folderOnly;
    }

    
    /**
     * Fills m_fileList with the folder's names that don't start with a dot, sorted by
     * String.compareTo, so uppercase sorts before lowercase. A missing, unreadable or empty folder
     * gives an empty array.
     */
    private void loadFileList(String startPath) {
        File startLoadPath = new File(startPath);

        if(startLoadPath.exists())
        {
            //Read all files for sorting
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename)
                {
                    if(!filename.startsWith("."))
                        return true;
                    return false;
                }
            };

            // list returns null when the path isn't a readable directory; that case is handled
            // like an empty folder.
            String[] tempFileArr = startLoadPath.list(filter);
            // Check for empty folder
            if(tempFileArr == null || tempFileArr.length == 0) {
                m_fileList = new String[0];
            } else {
                List<String> tempList = new LinkedList<String>();
                for(String i : tempFileArr) {
                    tempList.add(i);
                }
                Collections.sort(tempList, new Comparator<String>() {
                    public int compare(String o1, String o2) {
                        return o1.compareTo(o2);
                    }
                });
                int counter = 0;
                // Writes the sorted names back over the original array, which has the same length.
                for(String i : tempList) {
                    tempFileArr[counter++] = i;
                }

                //Don't display the go back entry when at the start path
                if(!m_startPath.getPath().equalsIgnoreCase(m_prevPath.getPath())) {
                    m_fileList = new String[tempFileArr.length + 1];
                    m_fileList[0] = GO_BACK;
                    for(int i = 0; i < tempFileArr.length; i++) {
                        m_fileList[i + 1] = tempFileArr[i];
                    }
                } else {
                    m_fileList = new String[tempFileArr.length];
                    for(int i = 0; i < tempFileArr.length; i++) {
                        m_fileList[i] = tempFileArr[i];
                    }
                }

            }
        } else {
            m_fileList = new String[0];
        }
    }

    /**
     * Each call builds and shows a separate dialog; the listeners capture startPath so that tapped
     * names resolve against the folder listed.
     */
    private void createDialog(final String startPath) {
        loadFileList(startPath);
        Builder builder = new Builder(this.getContext());
        if(!m_folderOnly) {
            builder.setTitle(m_context.getResources().getString(R.string.choose_file));
        } else if (m_folderOnly) {
            builder.setTitle(m_context.getResources().getString(R.string.choose_folder));
        }
        if(m_fileList != null) {
            // -1 leaves no entry preselected.
            builder.setSingleChoiceItems(m_fileList, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    if(GO_BACK.equalsIgnoreCase(m_fileList[which])) {
                        //Go up one directory
                        m_prevPath = new File(startPath).getParentFile();
                    } else {
                        File sel = new File(startPath, m_fileList[which]);
                        if(sel.isDirectory()) {
                            m_prevPath = new File(startPath + "/" + m_fileList[which]);
                        } else {
                            // A file tap leaves m_prevPath on the current folder, so OK still
                            // passes its isDirectory check.
                            m_selectedFile = startPath + "/" + m_fileList[which];
                        }
                    }
                }
            });
            // The negative button acts as navigation, listing m_prevPath in a new dialog.
            builder.setNegativeButton(m_context.getResources().getString(R.string.back_next), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    createDialog(m_prevPath.getPath());
                }
            });
            // Cancel only closes the dialog, without notifying the listener.
            builder.setNeutralButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            builder.setPositiveButton(m_context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1)
                {
                    // Nothing is reported unless m_prevPath is an existing directory; outside
                    // folder-only mode, an empty or null selection is also dropped.
                    if(m_prevPath.isDirectory()) {
                        if (m_folderOnly) {
                            m_selectedFile = m_prevPath.getPath();
                            if(m_fileSelectedListener != null) {
                                m_fileSelectedListener.fileSelected(new FileSelectedEvent(m_selectedFile));
                            }
                        }
                        else {
                            if(m_selectedFile != null && !"".equalsIgnoreCase(m_selectedFile)) {
                                if(m_fileSelectedListener != null)
                                    m_fileSelectedListener.fileSelected(new FileSelectedEvent(m_selectedFile));
                            }
                        }
                    }
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    @Override
    public void show() {
        // Replaces the base dialog's show, so callers get the listing at the start path.
        createDialog(m_startPath.getPath());
    }
}

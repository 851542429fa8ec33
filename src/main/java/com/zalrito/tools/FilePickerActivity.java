/*
 * Lets the user browse the file system and returns the path of a chosen file or directory as the
 * activity result. onCreate reads its behaviour from intent extras: start directory, hidden files,
 * extension filter, typing a new file name, picking a directory, cancelling and changing
 * directory. onResume and each directory change rebuild mFiles in refreshFilesList, and the
 * adapter draws that same list. A tap on a file returns it or copies its name into the name field,
 * the accept action builds a new file, after an overwrite dialog when asked to, and a long press
 * in directory mode opens a context menu. Every choice ends in returnFile.
 */
package com.zalrito.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.R;
import com.ixvovo.commons.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Used only when no path extra is given and external storage is neither mounted nor mounted
     * read-only.
     */
    private static final String DEFAULT_INITIAL_DIRECTORY = "/";
	public static final String EXTRA_FILE_PATH = "FilePath";
	public static final String EXTRA_SHOW_HIDDEN_FILES = "ShowHiddenFiles";
	public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "AcceptedFileExtensions";
    public static final String EXTRA_ALLOW_NEW_FILE = "AllowNewFile";
    public static final String EXTRA_WARN_ON_OVERWRITE = "WarnOnOverWrite";
    public static final String EXTRA_SHOW_EXTENSIONS = "ShowExtensions";
    public static final String EXTRA_ALLOW_CANCEL = "AllowCancel";
    public static final String EXTRA_PICK_DIRECTORY="PickDirectory";
    public static final String EXTRA_ALLOW_CHANGE_DIR="AllowChangeDir";
    public static final String EXTRA_NEW_FILE_EXTENSION="NewFileExtension";
    public static final String EXTRA_PICK_FILE_TITLE="PickFileTitle";
    public static final String EXTRA_DEFAULT_NEW_FILENAME="DefaultNewFileName";

    /**
     * mFiles is the list the adapter was built on; refreshFilesList changes it in place and then
     * notifies the adapter, so it must never be replaced by a new list.
     */
    private FilePickerListAdapter mAdapter;
	private ArrayList<File> mFiles;
    private File mDirectory;
    /**
     * Set by onCreateContextMenu and read by onContextItemSelected when the select item is chosen.
     */
    private File mPressedEntry;
	private boolean mShowHiddenFiles = false;
	private boolean mAllowNewFiles = false;
    private boolean mWarnOnOverwrite = false;
    private boolean mShowExtensions = true;
    private boolean mAllowChangeDir = true;
    private boolean mAllowCancel = true;
    private boolean mPickDirectory = false;
    /**
     * Appended to a typed name only when extensions are hidden.
     */
    private String mNewFileExtension = null;
	private String[] mAcceptedFileExtensions;

    @Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        setContentView(R.layout.file_picker);
        // The empty view is added to the list's parent, because a view passed to setEmptyView is
        // shown only when it is part of the layout.
        View emptyView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_picker_empty_view, null);
        ListView listView=(ListView)findViewById(android.R.id.list);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);

        mDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
		mFiles = new ArrayList<File>();
		mAdapter = new FilePickerListAdapter(this, mFiles);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        mAcceptedFileExtensions = new String[0];
        // Start directory: the path extra if present, else external storage when it is mounted,
        // even read-only, else the root.
        if (getIntent().hasExtra(EXTRA_FILE_PATH)) {
			mDirectory = new File(getIntent().getStringExtra(EXTRA_FILE_PATH));
		}
		else {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
				mDirectory = Environment.getExternalStorageDirectory();
			}
		}
		if (getIntent().hasExtra(EXTRA_SHOW_HIDDEN_FILES)) {
			mShowHiddenFiles = getIntent().getBooleanExtra(EXTRA_SHOW_HIDDEN_FILES, false);
		}
		if (getIntent().hasExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS)) {
			mAcceptedFileExtensions = getIntent().getStringArrayExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS);
		}
		if (getIntent().hasExtra(EXTRA_NEW_FILE_EXTENSION)) {
			mNewFileExtension = getIntent().getStringExtra(EXTRA_NEW_FILE_EXTENSION);
		}
        final View titleBlock = findViewById(R.id.filePickerTitleBlock);
        // The title block is always hidden; the action bar shows the title extra, and without one
        // the action bar is hidden too.
        titleBlock.setVisibility(View.GONE);
        if (getIntent().hasExtra(EXTRA_PICK_FILE_TITLE)) {
            getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_PICK_FILE_TITLE));
        }
        else {
            getSupportActionBar().hide();
        }
        // Each boolean extra defaults to the field's current value, so a missing extra keeps the
        // default set in the field declaration.
        mShowExtensions = getIntent().getBooleanExtra(EXTRA_SHOW_EXTENSIONS, mShowExtensions);
        mAllowChangeDir = getIntent().getBooleanExtra(EXTRA_ALLOW_CHANGE_DIR, mAllowChangeDir);
        if (! mAllowChangeDir) {
            View pathView = findViewById(R.id.filePickerPath);
            pathView.setVisibility(View.GONE);
        }
        mPickDirectory=getIntent().getBooleanExtra(EXTRA_PICK_DIRECTORY, mPickDirectory);
        // The context menu is registered only in directory-pick mode, so a long press in other
        // modes opens no menu.
        if (mPickDirectory) {
            registerForContextMenu(listView);
        }
        mAllowNewFiles = getIntent().getBooleanExtra(EXTRA_ALLOW_NEW_FILE, mAllowNewFiles);
        TextView txt = (TextView) findViewById(R.id.filePickerFilename);
        if (mAllowNewFiles) {
            txt.setVisibility(View.VISIBLE);
            if (getIntent().hasExtra(EXTRA_DEFAULT_NEW_FILENAME)) {
                txt.setText(getIntent().getStringExtra(EXTRA_DEFAULT_NEW_FILENAME));
            }
        }
        else {
            txt.setVisibility(View.GONE);
        }
        mAllowCancel = getIntent().getBooleanExtra(EXTRA_ALLOW_CANCEL, mAllowCancel);
        mWarnOnOverwrite=getIntent().getBooleanExtra(EXTRA_WARN_ON_OVERWRITE, mWarnOnOverwrite);
	}

    @Override
	protected void onResume() {
		// Rebuilt on every resume, so the list shows the directory's contents as they are when the
		// user comes back.
		refreshFilesList();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
        // When cancelling is not allowed, Back does nothing and the user has to pick an entry.
        if (mAllowCancel)
            super.onBackPressed();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean r=super.onCreateOptionsMenu(menu);
        // The accept action exists only when new file names are allowed; onOptionsItemSelected
        // checks the same flag again.
        if (mAllowNewFiles)
            getMenuInflater().inflate(R.menu.actionmode_accept_menu, menu);
        return r;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        if (item.getItemId()==R.id.accept_mnu) {
            if (mAllowNewFiles) {
                String fName = ((TextView)findViewById(R.id.filePickerFilename)).getText().toString();
                // check that fName is not only whitespaces, it won't be good
                if (fName.replace(" ", "").length() > 0) {
                    // With extensions hidden and a new-file extension given, the extension is
                    // added: "track" with "gpx" becomes "track.gpx"; otherwise the typed name is
                    // used as it is.
                    if (!mShowExtensions
                            && mNewFileExtension != null)
                        fName = String.format("%s.%s", fName, mNewFileExtension);
                    File newFile = new File(mDirectory, fName);
                    // An existing file is returned without asking unless warn-on-overwrite was
                    // requested.
                    if (newFile.exists() && mWarnOnOverwrite)
                        confirmOverwrite(newFile);
                    else {
                        returnFile(newFile);
                    }
                } else {
                    DialogFragment alertFragment = new EmptyNameDialogFragment();
                    alertFragment.show(getSupportFragmentManager(), "warningEmptyName");
                }
            }
        } else {
            r= super.onOptionsItemSelected(item);
        }
        return r;
    }

    protected void refreshFilesList() {
		TextView path = (TextView)findViewById(R.id.filePickerPath);
		path.setText(mDirectory.getPath());

		// Clear the files ArrayList
		mFiles.clear();
        // only add the 'return' file entry if we are allowed to change directory
        if (mAllowChangeDir
                && mDirectory.getParentFile() != null) {
			mFiles.add(mDirectory.getParentFile());
		}

		// mAcceptedFileExtensions holds whatever the intent passed, or an empty array when the
		// extra is absent.
		FileUtils.ExtensionFilter filter = new FileUtils.ExtensionFilter(mAcceptedFileExtensions, true);
		
		File[] files = mDirectory.listFiles(filter);

		// listFiles returns null when the directory cannot be read; the list then holds at most
		// the parent entry and no sort is needed.
		if (files != null && files.length > 0) {
			for(File f : files) {
				// Hidden entries are skipped unless requested, and entries that cannot be read are
				// never listed.
				if (f.isHidden() && !mShowHiddenFiles) {
					continue;
				}
                else if (f.canRead()) {
                    mFiles.add(f);
                }
			}
			Collections.sort(mFiles, new CustomFileComparator());
		}

		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        File newFile = (File)l.getItemAtPosition(position);
        // A file either ends the picker at once or, in new-file mode, fills the name field, shown
        // without its extension when extensions are hidden, for the accept action to confirm.
        // Anything else, the parent entry included, opens as a directory only when changing
        // directory is allowed.
        if (newFile.isFile()) {
            if (!mAllowNewFiles) {
                returnFile(newFile);
                finish();
            } else {
                TextView txt = (TextView) findViewById(R.id.filePickerFilename);
                String fName=newFile.getName();
                if (! mShowExtensions) {
                    fName=FileUtils.getBaseName(fName);
                }
                txt.setText(fName);
            }
        } else if (mAllowChangeDir) {
            // browse to this directory
            mDirectory = newFile;
            refreshFilesList();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId()==android.R.id.list) {
            MenuInflater inflater=getMenuInflater();
            inflater.inflate(R.menu.select_cancel_ctxt_mnu, menu);
            // The header and the select action refer to the pressed entry; the listed directory
            // stays the same, also when the menu is dismissed.
            mPressedEntry=mAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

            // The header shows the full path of the long-pressed entry.
            String title = mPressedEntry.getAbsolutePath();
            menu.setHeaderTitle(title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.selectItemMnu:
                returnFile(mPressedEntry);
                break;
            case R.id.cancelItemMnu:
                // Cancel stays in the directory that holds the long-pressed entry.
                refreshFilesList();
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void returnFile(File file) {
        Intent extra = new Intent();
        // The caller reads the chosen path from EXTRA_FILE_PATH; the result is RESULT_OK, and the
        // activity closes.
        extra.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());
        setResult(RESULT_OK, extra);
        Uri.Builder ub = new Uri.Builder();
        ub.appendPath(file.getAbsolutePath());
        extra.setData(ub.build());
        finish();
    }

    private void confirmOverwrite(final File file) {
        DialogFragment alertFragment = new ConfirmOverwriteDialogFragment();
        Bundle args = new Bundle();
        // File is Serializable, so it can travel in the arguments and be there again when the
        // dialog is recreated.
        args.putSerializable(EXTRA_FILE_PATH, file);
        alertFragment.setArguments(args);
        alertFragment.show(getSupportFragmentManager(), "confirmOverwrite");
    }

    // The dialogs are public static classes, so that the fragment manager can recreate them when
    // the activity is recreated (a rotation, for example).

    public static class EmptyNameDialogFragment extends DialogFragment {
        /**
         * An OK button whose click does nothing; the dialog just closes and the user can type a
         * name.
         */
        @Override
        @SuppressWarnings("ConstantConditions")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Custom_Theme_App_Dialog_Alert);
            String message = getString(R.string.please_provide_a_name);
            builder.setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Reads the file from its arguments and the hosting activity at creation time; Overwrite
     * returns the file, and Cancel only closes the dialog, leaving the picker open.
     */
    public static class ConfirmOverwriteDialogFragment extends DialogFragment {
        @Override
        @SuppressWarnings("ConstantConditions")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The activity that hosts the fragment when the dialog is built, which is the new
            // instance after a recreation.
            final FilePickerActivity activity = (FilePickerActivity) getActivity();
            final File file = (File) getArguments().getSerializable(EXTRA_FILE_PATH);
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Custom_Theme_App_Dialog_Alert);
            // The file name is shown without its extension when extensions are hidden.
            String fname=activity.mShowExtensions?file.getName():FileUtils.getBaseName(file);
            String message = String.format(getString(R.string.pcs_will_be_overwritten), fname);
            builder.setMessage(message)
                    .setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        activity.returnFile(file);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * An inner class, so it reads mDirectory and mShowExtensions of the activity when each row is
     * drawn.
     */
    private class FilePickerListAdapter extends ArrayAdapter<File> {

		private List<File> mObjects;
				
		public FilePickerListAdapter(Context context, List<File> objects) {
			super(context, R.layout.file_picker_list_item, android.R.id.text1, objects);
			mObjects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Create a new view if needed
			if (convertView == null) {
				// A recycled row view is reused; a new one is inflated only when none is passed
				// in.
				LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.file_picker_list_item, parent, false);
			}
			
			// Get the view elements
			File object = mObjects.get(position);
			ImageView imageView = (ImageView)convertView.findViewById(R.id.file_picker_image);
			TextView textView = (TextView)convertView.findViewById(R.id.file_picker_text);
			
			// Set the single-line property
			textView.setSingleLine(true);
			
			// Set the name - or ".." if this is up one directory
			if (mDirectory.getParentFile() != null &&
				object.equals(mDirectory.getParentFile())) {
				// An entry equal to the current directory's parent is labelled "..", whatever its
				// real name.
				textView.setText(new String(".."));
			}
			else {
                String fName=object.getName();
                if (! mShowExtensions) {
                    fName=FileUtils.getBaseName(fName);
                }
				textView.setText(fName);
			}
			
			// Set image to differentiate between files and folders
			if (object.isFile()) {
				// Regular files get the file icon; any other entry, directories included, gets the
				// folder icon.
				imageView.setImageResource(R.drawable.file);
			}
			else {
				imageView.setImageResource(R.drawable.folder);	
			}			
			return convertView;
		}
	}
		
	/**
	 * Orders the parent entry first, then directories before files, then by name ignoring case:
	 * parent, "Maps/", "b.gpx", "A.gpx" sorts as parent, "Maps/", "A.gpx", "b.gpx".
	 */
	private class CustomFileComparator implements Comparator<File> {

		@Override
		public int compare(File f1, File f2) {
			if (f1.equals(mDirectory.getParentFile())) {
				return -1;
			}
			if (f2.equals(mDirectory.getParentFile())) {
				return 1;
			}
			else if (f1 == f2) {
				return 0;
			}
			else if (f1.isDirectory() && f2.isFile()) {
				return -1;
			}
			else if (f1.isFile() && f2.isDirectory()){
				return 1;
			}
			else {
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		}		
	}
}

/*
 * Shows the block list from AdapterBlock, lets the user select rows, flips each entry's state in
 * the block database, deletes the selected entries, and exports or imports the list as a text
 * file. onActivityCreated attaches the adapter and registers this fragment with the host Main, and
 * onResume reloads the list after a short delay. Save and restore go through the system document
 * picker on KitKat and later, or through FolderSelect or FileSelect before that. The result
 * arrives in onActivityResult or onItemsSelected and is passed to Saveing or Restoring, which run
 * AsyncTasks holding a wake lock. The enabled state of the menu items is recomputed from the
 * adapter's selection in onPrepareOptionsMenu, onSelection and hideWait.
 */
package org.caltebex.guardian;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.core.AppsMover;
import org.me.core.DataSize;
import org.me.core.Wake;
import org.me.database.BlockConnector;
import org.me.database.BlockDatabase;
import org.me.file.selector.SelectorCallback;
import org.me.views.AdapterBlock;
import org.me.views.AnimatedSelector;
import org.me.views.FileSelect;
import org.me.views.FolderSelect;
import org.me.views.MessageDialog;

public class Lista extends ListFragment implements Constant, SelectorCallback, AbsListView.OnScrollListener, Main.RefreshListener, MessageDialog.HazeCallback, Main.ReciveHandlerListener, Main.PageScrollListener, AdapterBlock.AdapterBlockCallback, AdapterView.OnItemClickListener {
    /**
     * Built once in onCreate and kept across view recreation; onActivityCreated hands it to the
     * ListView each time a new view exists.
     */
    private AdapterBlock mAdapterBlock;

    /**
     * Posts mDelay in onResume and drops it in onPause, so a pause within the delay cancels the
     * pending reload.
     */
    private final Handler mDelayHandler = new Handler();
    
    /**
     * Null until onPrepareOptionsMenu first runs, which is why onSelection and hideWait check
     * mDeleteMenu before touching any of the three items.
     */
    private MenuItem mDeleteMenu;
    private MenuItem mExportMenu;
    private MenuItem mImportMenu;

    /**
     * Used both as startActivityForResult request codes and as the selector dialogs' what value,
     * so onActivityResult and onItemsSelected switch on the same two values.
     */
    private static final int SAVE_NUMBERS = 1;
    private static final int RESTORE_NUMBERS = 2;
    private static final String EXPORT_MIME = "text/plain";

    /**
     * Created on the first delete confirmation and reused after that, so its mRunning flag stops a
     * second delete from starting while one is still running.
     */
    private Deleting mDeleting;
    private boolean mAnimation = true;

    /**
     * True between onCreateView and onDestroyView; showWait and hideWait only touch the host's
     * progress indicator while it is true.
     */
    private boolean isCreated = false;
    
    /**
     * Static, so it is shared by every instance. onCreate sets it, the next mDelay run passes true
     * to updateList and clears it, and later resumes pass false. Example: create then resume gives
     * updateList(true); pause then resume gives updateList(false).
     */
    private static boolean isFrash = true;

    public Main getContext () {
        return (Main) getActivity ();
    }

    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        // Always true here; the adapter and every row selector are given this value.
        mAnimation = true;

        if (mAdapterBlock == null)
            mAdapterBlock = new AdapterBlock (getActivity (), this, mAnimation);

        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu (true);

        // Makes the first delayed reload after a create pass true again, even when another
        // instance cleared the shared flag.
        isFrash = true;
    }

    @Override
    public void onSaveInstanceState (final Bundle outState) {
        super.onSaveInstanceState (outState);

        // Adds one marker entry only when nothing else was saved, so the bundle handed back is
        // never empty.
        if (outState.isEmpty ())
            outState.putBoolean("bug:fix", true);
    }

    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate (R.layout.lista, container, false);

        isCreated = true;

        return view;
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView ();

        isCreated = false;
    }

    @Override
    public void onActivityCreated (final Bundle savedInstanceState) {
        super.onActivityCreated (savedInstanceState);

        // Done here rather than in onCreateView because getListView needs the inflated view to
        // exist.
        setListAdapter (mAdapterBlock);

        getListView ().setOnItemClickListener (this);
        getListView ().setOnScrollListener (this);

        // getContext casts the activity to Main, so this fragment must be hosted by Main;
        // otherwise these registrations throw ClassCastException.
        getContext ().setOnReciveHandler (this);
        getContext ().setPageScrollListener (this);
        getContext ().setOnRefreshListener (this);
    }

    @Override
    public void onScrollStateChanged (final AbsListView view, final int scrollState) {}

    @Override
    public void onScroll (final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // Pull-to-refresh is only allowed while the list is scrolled to the very top.
        getContext ().setRefreshEnabled (firstVisibleItem == 0 && (view.getChildCount () == 0 || view.getChildAt (0).getTop () >= 0));
    }

    @Override
    public void onResume () {
        super.onResume ();

        // The reload waits 200 ms instead of running during onResume itself.
        if (mAdapterBlock != null)
            mDelayHandler.postDelayed (mDelay, 200);
    }

    @Override
    public void onPause () {
        super.onPause ();

        if (mAdapterBlock != null) {
            mDelayHandler.removeCallbacks (mDelay);
            // Closes the adapter's list on each pause; the next resume opens it again through
            // mDelay.
            mAdapterBlock.closeList (false);
        }
    }

    @Override
    public void onRefresh () {
        // A pull-to-refresh always reloads with true, unlike resume reloads after the first.
        if (mAdapterBlock != null)
            mAdapterBlock.updateList (true);
    }

    @Override
    public void onCreateOptionsMenu (final Menu menu, final MenuInflater inflater) {
        inflater.inflate (R.menu.menu_block, menu);

        super.onCreateOptionsMenu (menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu (final Menu menu) {
        // The items are looked up again on every prepare, so the fields always point at the
        // current menu's items.
        mDeleteMenu = menu.findItem (R.id.rem_menu);
        mExportMenu = menu.findItem (R.id.save_menu);
        mImportMenu = menu.findItem (R.id.restore_menu);

        // Delete needs a selection, import needs none, and export needs no selection and a
        // non-empty list. Example: while rows are selected only Delete is enabled. With no adapter
        // only Delete is touched.
        if (mAdapterBlock != null) {
            mDeleteMenu.setEnabled (mAdapterBlock.isSelection ());
            mExportMenu.setEnabled (!mAdapterBlock.isSelection () && mAdapterBlock.isList ());
            mImportMenu.setEnabled (!mAdapterBlock.isSelection ());
        } else mDeleteMenu.setEnabled (false);

        super.onPrepareOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        switch (item.getItemId ()) {
            case R.id.rem_menu:
                // This fragment is the dialog callback, so OK leads to onPositive and Cancel to
                // onNegative.
                new MessageDialog (getActivity (), R.string.delete_title, R.string.delete_number_message, this).deploy (android.R.string.ok, android.R.string.cancel);
                break;
                
            case R.id.save_menu:
                // The suggested file name is the current time formatted with datatime_format_file
                // plus ".txt". Before KitKat the folder dialog reports back through
                // onItemsSelected with SAVE_NUMBERS.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final Intent saveIntent = new Intent (Intent.ACTION_CREATE_DOCUMENT);
                    saveIntent.addCategory (Intent.CATEGORY_OPENABLE);
                    saveIntent.setType (EXPORT_MIME);
                    saveIntent.putExtra (Intent.EXTRA_TITLE, DataSize.formatDate (System.currentTimeMillis (), getContext ().getString (R.string.datatime_format_file)).concat (".txt"));
                    startActivityForResult (saveIntent, SAVE_NUMBERS);
                } else {
                    final FolderSelect select = new FolderSelect (getActivity (), this);
                    select.deploy (SAVE_NUMBERS);
                }
                
                break;
                
            case R.id.restore_menu:
                // Lets the user pick any text/plain document. Before KitKat FileSelect reports the
                // chosen file through onItemsSelected with RESTORE_NUMBERS.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final Intent restoreIntent = new Intent (Intent.ACTION_OPEN_DOCUMENT);
                    restoreIntent.addCategory (Intent.CATEGORY_OPENABLE);
                    restoreIntent.setType (EXPORT_MIME);
                    startActivityForResult (restoreIntent, RESTORE_NUMBERS);
                } else {
                    final FileSelect select = new FileSelect (getActivity (), this);
                    select.deploy (RESTORE_NUMBERS);
                }
                
                break;
        }

        // Returns false even for the items it handled.
        return false;
    }

    @Override
    public void onActivityResult (final int requestCode, final int resultCode, final Intent resultData) {
        // A cancelled picker does nothing. The stream is opened here on the UI thread and handed
        // to the task; if it cannot be opened the failure is only logged and no toast appears.
        if (resultCode == Activity.RESULT_OK) {
            final Uri documentUri = resultData.getData ();
            final DocumentFile pickedFile = DocumentFile.fromSingleUri (getContext (), documentUri);

            switch (requestCode) {
                case RESTORE_NUMBERS:
                    try {
                        final InputStream input = getContext ().getContentResolver ().openInputStream (pickedFile.getUri ());
                        new Restoring (getContext ()).execute (input);
                    } catch (final Exception e) {
                        Log.d ("Guardian", "Uri cannot be accessed ", e);
                    }

                    break;

                case SAVE_NUMBERS:
                    try {
                        final OutputStream output = getContext ().getContentResolver ().openOutputStream (pickedFile.getUri ());
                        new Saveing (getContext ()).execute (output);
                    } catch (final Exception e) {
                        Log.d ("Guardian", "Uri cannot be accessed ", e);
                    }

                    break;
            }
        }
    }

    @Override
    public void onItemsSelected (final int what, final List<File> items, final Context context, final LinearLayout layout) {
        // Expects at least one item. For a save it is the chosen folder; for a restore it is the
        // chosen file.
        final File folder = items.get (0);

        switch (what) {
            case SAVE_NUMBERS:
                try {
                    // The name comes from the dialog's own layout, and ".txt" is appended.
                    // Example: the name "list" in folder F gives F/list.txt.
                    final EditText save_name_edittext = (EditText) layout.findViewById (R.id.name);

                    if (save_name_edittext.length () > 0 && folder.exists ()) {
                        final File save_data = new File (folder, save_name_edittext.getText ().toString ().concat (".txt"));

                        // An existing file is never overwritten: a toast is shown and the folder
                        // dialog opens again. An empty name or a missing folder shows save_fail
                        // instead.
                        if (save_data.exists ()) {
                            Toast.makeText (getActivity (), R.string.save_fail_dest_exists, Toast.LENGTH_SHORT).show ();
                            final FolderSelect select = new FolderSelect (getActivity (), this);
                            select.deploy (SAVE_NUMBERS);
                        } else new Saveing (context).execute (new FileOutputStream (save_data));
                    } else Toast.makeText (getActivity (), R.string.save_fail, Toast.LENGTH_LONG).show ();
                } catch (final Exception e) {
                    Log.d ("Guardian", "File cannot be accessed ", e);
                }
                break;

            case RESTORE_NUMBERS:
                try {
                    // The file must exist and be readable, or restore_fail is shown and nothing
                    // runs.
                    if (folder.exists () && folder.canRead ()) new Restoring (context).execute (new FileInputStream (folder));
                    else Toast.makeText (getActivity (), R.string.restore_fail, Toast.LENGTH_LONG).show ();
                } catch (final Exception e) {
                    Log.d ("Guardian", "File cannot be accessed ", e);
                }
                break;
        }

    }

    @Override
    public void onNothingSelected(final int what, final Context context, final LinearLayout layout) { Toast.makeText(getActivity(), R.string.nothing_selected, Toast.LENGTH_LONG).show(); }

    @Override
    public void onPositive() {
        // Reusing one Deleting means a confirmation that arrives while a delete is running is
        // ignored, because the in-progress flag is still set.
        if (mDeleting == null) mDeleting = new Deleting(getActivity());
        mDeleting.execute();
    }

    @Override
    public void onNegative() { mAdapterBlock.clearSelection(); }

    @Override
    public void onRecive(final Message msg) {}

    @Override
    public void onStateChange(final int state, final Main context) {}

    /**
     * Called by the adapter when the selection changes; it applies the same rules as
     * onPrepareOptionsMenu, but only once the menu items are known.
     */
    @Override
    public void onSelection(final boolean state) {
        if (mDeleteMenu != null) {
            mDeleteMenu.setEnabled(state);
            mExportMenu.setEnabled(!state && mAdapterBlock.isList());
            mImportMenu.setEnabled(!state);
        }
    }

    @Override
    public void onItemClick (final AdapterView<?> parent, final View view, final int position, final long id) {
        // Rebinds the clicked row by passing it as the convertView. addSeletion reports whether
        // the position ends up selected, and that decides show or hide.
        final View row = mAdapterBlock.getView (position, view, null);
        final AnimatedSelector selector = (AnimatedSelector) row.findViewById (R.id.block);

        if (mAdapterBlock.addSeletion (position))
            selector.show (mAnimation);
        else selector.hide (mAnimation);
    }

    @Override
    public void onLaunch (final String packageName) {
        if (packageName != null) {
            // Before the info screen opens, two messages with what 5 are sent to the host, one
            // naming this process and one naming the settings package. A missing info screen is
            // only logged.
            getContext ().sendHandler (Message.obtain (null, 5, Global.THIS_PROCESS));
            getContext ().sendHandler (Message.obtain (null, 5, "com.android.settings"));

            try {
                startActivity (Implements.getInfoIntent (packageName));
            } catch (Exception e) {
                Log.e ("Guardian", "No Info Present");
            }
        }
    }

    @Override
    public void onCheck(final int pos, final long id, final boolean checked) {
        try {
            final BlockDatabase database = BlockConnector.getDatabase(getContext());

            // The database stores the inverse of checked. Only when the database is valid and the
            // edit succeeds do the adapter row, the visible views and the Monitor list (through
            // UPDATE_LIST) change; otherwise the UI stays as it was.
            if (BlockConnector.validDatabase() && database.editPackage(id, !checked)) {
                mAdapterBlock.setState(pos, !checked);
                getListView().invalidateViews();

                getContext().sendHandler(Message.obtain(null, Monitor.UPDATE_LIST));
            }
        } finally {
            // Runs even if getDatabase throws, so every lookup is paired with a leave.
            BlockConnector.leaveDatabase();
        }
    }

    @Override
    public void showWait (final boolean hideContent) {
        // A call asking to hide content does not show the progress indicator here.
        if (isCreated && !hideContent) getContext ().setProgressVisiblity (true);
    }
    
    @Override
    public void hideWait () {
        // After loading, the menu is re-enabled from the fresh adapter state, the same way
        // onPrepareOptionsMenu does it.
        if (isCreated) {
            getContext ().setProgressVisiblity (false);
            
            if (mDeleteMenu != null) {
                mDeleteMenu.setEnabled (mAdapterBlock.isSelection ());
                mExportMenu.setEnabled (!mAdapterBlock.isSelection () && mAdapterBlock.isList ());
                mImportMenu.setEnabled (!mAdapterBlock.isSelection ());
            }
        }
    }
    
    /**
     * Every caller makes a new Saveing, so mRunning only blocks a second execute on the same
     * instance.
     */
    private final class Saveing {
        private Save mSave;

        private volatile boolean mRunning = false;

        private final Context mContext;

        public Saveing (final Context context) { mContext = context; }

        /**
         * Synchronized check-and-set of mRunning; Save's onPostExecute clears it again.
         */
        public synchronized void execute (final OutputStream output) {
            if (!mRunning) {
                mRunning = true;
                mSave = new Save ();
                mSave.execute (output);
            }
        }

        public boolean isRunning () { return mRunning; }

        private final class Save extends AsyncTask<OutputStream, Integer, Boolean> {
            private ProgressDialog mDialog = null;

            @Override
            protected void onPreExecute () {
                // The dialog cannot be cancelled. On ICS and later it is an indeterminate
                // horizontal bar without number or percent text; before that it is a spinner.
                mDialog = new ProgressDialog (mContext);
                mDialog.setCancelable (false);
                mDialog.setMessage (getResources ().getText (R.string.wait));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mDialog.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL);
                    mDialog.setProgressNumberFormat (null);
                    mDialog.setProgressPercentFormat (null);
                    mDialog.setIndeterminate (true);
                } else mDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);

                mDialog.show ();
            }

            @Override
            protected Boolean doInBackground (final OutputStream ... output) {
                // Succeeds only when saveApplications reports a positive count. Example: 0 entries
                // written gives false, and the user sees save_fail.
                Boolean result = false;

                try {
                    Wake.getLock (mContext);

                    final BlockDatabase database = BlockConnector.getDatabase (mContext);

                    if (BlockConnector.validDatabase ())
                        result = AppsMover.saveApplications (output [0], database.getDatabase ()) > 0;
                } catch (final Exception e) { Log.d ("Guardian", "Cant Save Numbers ", e); } finally {
                    // The database and the wake lock are released even when the save throws, and
                    // the exception is only logged.
                    BlockConnector.leaveDatabase ();
                    Wake.leaveLock ();
                }

                return result;
            }

            @Override
            protected void onPostExecute (final Boolean sukces) {
                // Runs on the UI thread, so clearing the flag here lets the same wrapper start
                // again.
                mRunning = false;

                try { mDialog.dismiss (); } catch (final Exception e) { Log.d ("Guardian", "No Dialog To Dismiss"); }

                if (sukces) Toast.makeText (getActivity (), R.string.saved, Toast.LENGTH_LONG).show ();
                else Toast.makeText (getActivity (), R.string.save_fail, Toast.LENGTH_LONG).show ();
            }
        }
    }

    private final class Restoring {
        private Restore mRestore;

        private volatile boolean mRunning = false;

        private final Context mContext;

        public Restoring (final Context context) { mContext = context; }

        public synchronized void execute (final InputStream input) {
            if (!mRunning) {
                mRunning = true;
                mRestore = new Restore ();

                mRestore.execute (input);
            }
        }

        public boolean isRunning () { return mRunning; }

        /**
         * Unlike Save, this dialog can be cancelled. Cancelling calls cancel(false), which leaves
         * the background work running; onCancelled then runs in place of onPostExecute.
         */
        private final class Restore extends AsyncTask<InputStream, Integer, Boolean> implements DialogInterface.OnCancelListener {
            private ProgressDialog mDialog = null;

            @Override
            protected void onPreExecute () {
                mDialog = new ProgressDialog (mContext);
                mDialog.setCancelable (true);
                mDialog.setOnCancelListener (this);
                mDialog.setMessage (getResources ().getText (R.string.wait));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mDialog.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL);
                    mDialog.setProgressNumberFormat (null);
                    mDialog.setProgressPercentFormat (null);
                    mDialog.setIndeterminate (true);
                } else mDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);

                mDialog.show ();
            }

            @Override
            protected Boolean doInBackground (final InputStream ... input) {
                Boolean result = false;

                try {
                    Wake.getLock (mContext);

                    final BlockDatabase database = BlockConnector.getDatabase (mContext);

                    if (BlockConnector.validDatabase ())
                        result = AppsMover.restoreApplications (input [0], database, this) > 0;
                } catch (final Exception e) { Log.d ("Guardian", "Cant Restore Numbers ", e); } catch (final OutOfMemoryError e) { Log.d ("Guardian", "Cant Restore Numbers Out Of Memory ", e); } finally {
                    BlockConnector.leaveDatabase ();
                    Wake.leaveLock ();
                }

                return result;
            }

            @Override
            protected void onCancelled () {
                // Clears the flag even though the background work may still be running, so the
                // same wrapper could start another restore.
                mRunning = false;

                try { mDialog.dismiss (); } catch (final Exception e) { Log.d ("Guardian", "No Dialog To Dismiss"); }

                Toast.makeText (getContext (), R.string.restore_canceled, Toast.LENGTH_LONG).show ();
            }

            @Override
            protected void onPostExecute (final Boolean sukces) {
                mRunning = false;

                try { mDialog.dismiss (); } catch (final Exception e) { Log.d ("Guardian", "No Dialog To Dismiss"); }

                if (sukces) {
                    // After a restore succeeds, the list reloads with false and the host is sent a
                    // what-3 message, the same as after a delete.
                    mAdapterBlock.updateList (false);
                    getContext ().sendHandler (Message.obtain (null, 3));

                    Toast.makeText (getContext (), R.string.restored, Toast.LENGTH_LONG).show ();
                } else Toast.makeText (getContext (), R.string.restore_fail, Toast.LENGTH_LONG).show ();
            }

            @Override
            public void onCancel (final DialogInterface dialog) { cancel (false); }
        }
    }

    /**
     * Held in mDeleting and reused, so mRunning guards against running deletes at the same time,
     * not just repeat calls on a single object.
     */
    private final class Deleting {
        private volatile boolean mRunning = false;

        private final Context mContext;

        public Deleting (final Context context) { mContext = context; }

        public synchronized void execute () {
            if (!mRunning) {
                mRunning = true;
                new Delete ().execute ();
            }
        }

        public boolean isRunning () { return mRunning; }

        private final class Delete extends AsyncTask<Object, Integer, Boolean> {
            private ProgressDialog mDialog = null;

            @Override
            protected void onPreExecute () {
                mDialog = new ProgressDialog (mContext);
                mDialog.setCancelable (false);
                mDialog.setMessage (getResources ().getText (R.string.wait));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mDialog.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL);
                    mDialog.setProgressNumberFormat (null);
                    mDialog.setProgressPercentFormat (null);
                    mDialog.setIndeterminate (true);
                } else mDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);

                mDialog.show ();
            }

            @Override
            protected Boolean doInBackground (final Object ... input) {
                // Reads the adapter's selection on the background thread. A null or empty
                // selection returns false without taking the wake lock or the database.
                final List<String> selection = mAdapterBlock.getSelections ();

                if (selection != null && selection.size () > 0)
                    try {
                        Wake.getLock (mContext);

                        final BlockDatabase database = BlockConnector.getDatabase (mContext);

                        if (BlockConnector.validDatabase ())
                            return database.deleteList (selection);
                    } finally {
                        BlockConnector.leaveDatabase ();
                        Wake.leaveLock ();
                    }

                return false;
            }

            @Override
            protected void onPostExecute (final Boolean result) {
                mRunning = false;

                try { mDialog.dismiss (); } catch (final Exception e) { Log.d ("Guardian", "No Dialog To Dismiss"); }

                if (result) {
                    // Uses the application context for both toasts, unlike Save and Restore, which
                    // pass getActivity or getContext.
                    Toast.makeText (getContext ().getApplicationContext (), R.string.delete_number_sukces, Toast.LENGTH_SHORT).show ();
                    mAdapterBlock.updateList (false);
                    getContext ().sendHandler (Message.obtain (null, 3));
                } else Toast.makeText (getContext ().getApplicationContext (), R.string.delete_number_fail, Toast.LENGTH_LONG).show ();
            }
        }
    }

    /**
     * Runs 200 ms after each resume. It reloads with the current value of isFrash and then clears
     * it, so only the first reload after a create passes true.
     */
    private final Runnable mDelay = new Runnable () {
        @Override
        public void run () {
            if (mAdapterBlock != null) {
                mAdapterBlock.updateList (isFrash);
                isFrash = false;
            }
        }
    };
}

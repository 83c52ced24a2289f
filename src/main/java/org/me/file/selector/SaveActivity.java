/*
 * Receives content shared to it, lets the user pick a folder and a file name, and writes the
 * content there. readIntent runs on each resume and records in mSource whether the share is a CSV
 * or JPEG stream (kept in mUri) or text (kept in mText). List taps move mPatch through folders via
 * PathManager and SelectorAdapter. Pressing OK builds the destination from mPatch, the typed name
 * and the extension for mSource, then hands it to TaskManager. TaskManager copies or writes on an
 * AsyncTask behind a progress dialog, then shows a toast and finishes the activity.
 */
package org.me.file.selector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.me.file.templates.Mode;
import org.me.file.templates.Type;

public class SaveActivity extends Activity implements TextWatcher, AbsListView.OnScrollListener,
View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SelectorAdapter.AdapterCallback
{
    public static final String TYPE = "type";
    public static final String MODE = "mode";

    public static final String LIST = "list";

    /**
     * Extensions appended to the typed name, one each for the IMAGE, FILE and TEXT sources.
     */
    public static final String IMAGE_EXT = ".jpg";
    public static final String TEXT_EXT = ".txt";
    public static final String FILE_EXT = ".csv";

    public static final String FILE_MIME_FILE = "text/csv";
    public static final String FILE_MIME_TEXT = "text/*";
    public static final String FILE_MIME_IMAGE = "image/jpeg";
    
    public static final String ASCII = "[^\\x00-\\x7F]";
    public static final String EMPTY_STRING = "";
    
    /**
     * One filter instance is shared by every input using FILTER; it caps names at 32 characters
     * and admits only letters and digits.
     */
    public static InputFilter[] FILTER = { new CustomFilter(32) };

    private SelectorAdapter mAdapter;
    private File mPatch;
    private TaskManager mTask;
    private volatile boolean isScrolling = false;
    private Uri mUri;
    private String mText;
    private int mSource;

    /**
     * Values of mSource; 0, the field's default, means no supported content was read and matches
     * none of them.
     */
    private static final int IMAGE = 1;
    private static final int FILE = 2;
    private static final int TEXT = 3;

    /**
     * Fixed to FOLDER and SUNGLE, so only folders can be selected, and a tap in selection mode
     * replaces the selection.
     */
    private final Type mType = Type.FOLDER;
    private final Mode mMode =  Mode.SUNGLE;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_selector_list);

        mPatch = PathManager.getPatch(null);

        LinearLayout top = (LinearLayout) findViewById(R.id.file_selector_top);
        // The input form is inflated into the top container before R.id.input is looked up,
        // because that view exists only inside the inflated form.
        View viewInput = getLayoutInflater().inflate(R.layout.file_selector_input_form, null);
        top.addView(viewInput);

        Button ok = (Button) findViewById(R.id.file_selector_button_ok);
        ok.setOnClickListener(this);
        Button cancel = (Button) findViewById(R.id.file_selector_button_cancel);
        cancel.setOnClickListener(this);

        EditText input = (EditText) findViewById(R.id.input);
        input.setFilters(FILTER);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The default name is the current time as formatted by formatDate. setText runs it through
        // FILTER, so any character other than a letter or digit is removed.
        input.setText(formatDate(this.getResources(), System.currentTimeMillis()));
        input.addTextChangedListener(this);

        ListView listView = (ListView) findViewById(R.id.file_selector_list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(this);

        mAdapter = new SelectorAdapter(this, listView, this, false);
        mAdapter.setAdapter();
        mAdapter.updateList(mPatch);

        mTask = new TaskManager();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, not only in onCreate, so the shared content is read again each
        // time the activity returns.
        readIntent(getIntent());
    }

    @Override
    public void onBackPressed()
    {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.file_selector_button_ok)
        {
            EditText input = (EditText) findViewById(R.id.input);
            Editable editable = input.getText();

            // A name such as "notes" becomes notes.jpg, notes.csv or notes.txt in the folder now
            // shown; with mSource 0 no case matches and OK does nothing.
            switch(mSource)
            {
                case IMAGE:
                {
                    File dest = new File(mPatch, editable.toString().concat(IMAGE_EXT));
                    mTask.runTask(mSource, mUri, dest);
                    break;
                }

                case FILE:
                {
                    File dest = new File(mPatch, editable.toString().concat(FILE_EXT));
                    mTask.runTask(mSource, mUri, dest);
                    break;
                }

                case TEXT:
                {
                    File dest = new File(mPatch, editable.toString().concat(TEXT_EXT));
                    mTask.runTask(mSource, mText, dest);
                }
            }
        }
        else
            if (v.getId() == R.id.file_selector_button_cancel)
            {
                // Finishes without setResult, which leaves the default result RESULT_CANCELED.
                finish();
            }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        File file = mAdapter.getItem(position);

        if (mType == Type.FILE)
        {
            if (file.isFile())
            {
                mAdapter.setSelectionState(true); 
            }
            else
            {
                mAdapter.setSelectionState(false);
            }
        }
        
        // In selection mode a tap selects instead of navigating, and position 0 is never selected.
        // Once the selection is empty, selection mode ends.
        if (mAdapter.getSelectionState())
        {
            if (position > 0 && matchesType(file))
            {
                switch (mMode)
                {
                    case MULTI:
                    {
                        mAdapter.addSelection(file);
                        break;
                    }
                    
                    case SUNGLE:
                    {
                        mAdapter.clearSelection();
                        mAdapter.addSelection(file);
                        break;
                    }
                }
            }
                
            if (mAdapter.emptySelection())
            {
                mAdapter.setSelectionState(false);
            }
        }
        else
        {  
            // Outside selection mode only folders react: the list moves into the folder and any
            // old selection is dropped.
            if (file.isDirectory())
            {
                mPatch = PathManager.getPatch(file);
                mAdapter.updateList(mPatch);
                mAdapter.clearSelection();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        File file = mAdapter.getItem(position);
        
        // A long press on a selectable item toggles selection mode, either seeding it with the
        // pressed item or clearing it.
        if (position > 0 && matchesType(file))
        {
            if (mAdapter.getSelectionState())
            {                
                mAdapter.setSelectionState(false);
                mAdapter.clearSelection(); 
            }
            else
            {
                mAdapter.setSelectionState(true);
                mAdapter.addSelection(file);
            }
        }    

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }
    
    /**
     * True unless a folder meets Type.FILE or a file meets Type.FOLDER; with mType FOLDER, files
     * give false and folders give true.
     */
    private boolean matchesType(File file)
    {
        return (!file.isDirectory() || mType != Type.FILE) &&
        (!file.isFile() || mType != Type.FOLDER);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        switch(scrollState)
        {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            {
                isScrolling = true;
                break;
            }

            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            {
                // The adapter reads isScrolling through AdapterCallback; when scrolling stops,
                // invalidateViews redraws every visible row.
                isScrolling = false;
                mAdapter.getListView().invalidateViews();
                break;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    { }

    @Override
    public boolean isScrolling()
    {
        return isScrolling;
    }
    
    private void readIntent(Intent data)
    {
        try
        {
            String action = data.getAction();
            String type = data.getType();

            // Only ACTION_SEND with a MIME type is handled, and a stream extra takes precedence
            // over a text extra.
            if (Intent.ACTION_SEND.equals(action) && type != null)
            {
                if (data.hasExtra(Intent.EXTRA_STREAM))
                {
                    Uri uri = data.getParcelableExtra(Intent.EXTRA_STREAM);
                    File file = new File(uri.getPath());

                    // A stream that resolves inside this app's data directory is refused: mUri is
                    // cleared and mSource is left unchanged.
                    if (isPrivateFile(file))
                    {
                        mUri = null;
                        return;
                    }

                    mUri = uri;

                    // Only the exact types text/csv and image/jpeg set mSource. Any other type
                    // leaves it as it was, so on the first resume OK does nothing.
                    if (type.equals(FILE_MIME_FILE))
                    {
                        mSource = FILE;
                    }
                    else
                        if (type.equals(FILE_MIME_IMAGE))
                        {
                            mSource = IMAGE;
                        }
                }
                else
                    if (data.hasExtra(Intent.EXTRA_TEXT))
                    {
                        mText = data.getStringExtra(Intent.EXTRA_TEXT);

                        // The text is kept whatever the type, but mSource becomes TEXT only for
                        // text/ types.
                        if (type.startsWith("text/"))
                        {
                            mSource = TEXT;
                        }
                    }
            }
        }
        catch(Exception ex)
        {
            // A missing stream URI, or a path whose canonical form cannot be resolved, lands here
            // and leaves the fields as set so far.
            Log.d("Exception", "Wrong data " + ex.getLocalizedMessage());
        }
    }

    private boolean isPrivateFile(File file) throws IOException
    {
        // Both paths are made canonical, so symbolic links and .. segments are resolved before
        // comparing. With base /data/user/0/app, the path /data/user/0/app/files/a matches but
        // /data/user/0/app2/a does not, because the separator is appended before the prefix test.
        String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    { }

    @Override
    public void afterTextChanged(Editable editable)
    {
        Button ok = (Button) findViewById(R.id.file_selector_button_ok);
        // OK is enabled only while the name is non-empty, so the button cannot save a file named
        // by its extension alone.
        if (editable.length() > 0)
        {
            ok.setEnabled(true);
        }
        else
        {
            ok.setEnabled(false);
        }
    }

    public static String formatDate(Resources res, long date)
    {
        SimpleDateFormat fmt = new SimpleDateFormat();
        // The pattern comes from the string resource and is read as a localized pattern, using the
        // pattern letters of the format's default locale.
        fmt.applyLocalizedPattern(res.getString(R.string.file_selector_datatime_format));
        return fmt.format(date);
    }

    /**
     * Caps the length at mMax and admits only letters and digits; insertions that don't fit are
     * trimmed or cleaned instead of rejected whole.
     */
    public static class CustomFilter implements InputFilter
    {
        private int mMax;

        public CustomFilter(int max)
        {
            mMax = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
        {
            // keep is the room left once the replaced range is removed: with mMax 32, a
            // 30-character field and a plain insertion (dend equal to dstart), keep is 2.
            int keep = mMax - (dest.length() - (dend - dstart));

            boolean valid = valid(source, start, end);
            
            if (keep <= 0)
            {
                return EMPTY_STRING;
            }
            else
                if (keep >= end - start && valid)
                {
                    // Returning null tells the framework to accept the insertion unchanged.
                    return null;
                }
                else
                    if (!valid)
                    {
                        // A single invalid character is simply dropped.
                        if (source.length() == 1)
                        {
                            return EMPTY_STRING;
                        }
                        else
                        {
                            // Pasted text with any invalid character keeps only ASCII letters and
                            // digits and is then cut to keep: pasting "a b!c" into "abc" with mMax
                            // 32 inserts "abc". Non-ASCII letters are dropped here even though
                            // valid accepts them.
                            String clean = source.subSequence(start, end).toString().replaceAll("[^A-Za-z0-9]", EMPTY_STRING);
                            return clean.length() > keep ? clean.substring(0, keep) : clean;
                        }
                    }
                    else
                    {
                        // The text is valid but too long, so only its first keep characters go in:
                        // typing "xyz" with keep 2 inserts "xy".
                        return source.subSequence(start, start + keep);
                    }
        }

        private boolean valid(CharSequence charSequence, int start, int end)
        {
            // Character.isLetterOrDigit accepts Unicode letters and digits, and an empty range
            // counts as valid.
            boolean result = true;
            
            for (int i=start; i<end; i++)
            {
                if (!Character.isLetterOrDigit(charSequence.charAt(i)))
                {
                    result = false;
                    break;
                }
            }
            
            return result;
        }
    }

    /**
     * Runs one save at a time and owns the progress dialog and the copy buffer.
     */
    public class TaskManager implements DialogInterface.OnCancelListener
    {
        public static final int IO_BUFFER = 4096;
        public static final int STREAM_BUFFER = 8 * 1024; 

        private volatile boolean mRunning = false;
        private ProgressDialog mDialog;
        private Task mTask;
        /**
         * One buffer serves every copy; the mRunning guard in runTask keeps two tasks from using
         * it at once.
         */
        private final byte[] mBuffer = new byte[IO_BUFFER];

        public void runTask(int source, Object content, File dest)
        {
            // Repeated OK presses while a save runs are ignored; mRunning is cleared only in
            // onCancelled or onPostExecute.
            if (!mRunning)
            {
                mRunning = true;
                mTask = new Task();
                mTask.execute(source, content, dest);
            }
        }

        public boolean isRunning()
        {
            return mRunning;
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (mTask != null)
            {
                // Cancelling the dialog cancels the task with interruption; copyFile notices
                // between chunks, and onCancelled then closes the activity.
                mTask.cancel(true);
            }
        }

        private void showDialog()
        {
            // At most one dialog is shown; hideDialog nulls the field so that the next run builds
            // a new one.
            if (mDialog == null)
            {
                mDialog = new ProgressDialog(SaveActivity.this);
                mDialog.setIndeterminate(true);
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage(getString(R.string.file_selector_wait));
                mDialog.setCancelable(true);
                mDialog.setOnCancelListener(this);
                mDialog.show();
            }
        }

        private void hideDialog()
        {
            if (mDialog != null)
            {
                mDialog.dismiss();
                mDialog = null;
            }
        }

        private void writeFile(String text, File dest) throws IOException
        {
            // FileWriter truncates an existing file of the same name and writes in the platform
            // default charset.
            FileWriter writer = new FileWriter(dest); 
            try
            {
                writer.append(text);
            }
            finally
            {
                writer.close();
            }    
        }

        private void copyFile(final AsyncTask<?, ?, ?> task, Uri src, File dest) throws IOException
        {
            InputStream inStream = null;
            int read = 0;
            BufferedOutputStream outStream = null;

            try
            {
                inStream = getContentResolver().openInputStream(src);
                outStream = new BufferedOutputStream(new FileOutputStream(dest), STREAM_BUFFER);

                // read returns -1 at the end of the stream, which ends the loop. On cancel, the
                // partial destination file is deleted before the loop exits.
                while ((read = inStream.read(mBuffer)) > 0)
                {
                    if (task.isCancelled())
                    {
                        dest.delete();
                        break;
                    }
                    
                    outStream.write(mBuffer, 0, read);
                }

                outStream.flush();
            }
            finally 
            {
                // Output is closed before input, and each close runs only if its stream was
                // opened.
                if (outStream != null)
                {
                    outStream.close();
                }
                    
                if (inStream != null)
                {
                    inStream.close();
                }
            }
        }

        private final class Task extends AsyncTask<Object, Object, Boolean>
        {
            @Override
            protected void onPreExecute()
            {
                showDialog();
            }

            @Override
            protected Boolean doInBackground(Object... params)
            {                
                boolean result = false;

                // This null is never unboxed, because a cancelled task goes to onCancelled instead
                // of onPostExecute.
                if (isCancelled())
                {
                    return null;
                }
                
                try
                {
                    // params follow runTask's order: the source code, then the Uri or String
                    // content, then the destination File.
                    int source = (Integer) params[0];
                    File dest = (File) params[2];

                    switch(source)
                    {
                        case IMAGE:
                        {
                            Uri src = (Uri) params[1];
                            copyFile(this, src, dest);
                            break;
                        }

                        case FILE:
                        {
                            Uri src = (Uri) params[1];
                            copyFile(this, src, dest);
                            break;
                        }

                        case TEXT:
                        {
                            String text = (String) params[1];
                            writeFile(text, dest);
                            break;
                        }
                    }

                    // Reached only when the copy or write threw nothing, so an IOException or any
                    // other failure yields false and the error toast.
                    result = true;
                }
                catch (Exception ex)
                {
                    Log.d("Exception", "Exception in Task ", ex);
                }   
                catch (OutOfMemoryError ex)
                {
                    // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
                    Log.d("Exception", "Out Of Memory Exception in Task ", ex);
                }
                
                return result;
            }

            @Override
            protected void onCancelled()
            {
                // Clears the guard and dismisses the dialog before finishing, with no toast.
                mRunning = false;
                hideDialog();
                SaveActivity.this.finish();
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                mRunning = false;
                // The toast uses the application context, which outlives this activity; the
                // activity finishes right after.
                int message = result ? R.string.file_selector_ok : R.string.file_selector_error;
                Toast.makeText(SaveActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                hideDialog();
                SaveActivity.this.finish();
            }
        }
    }
}

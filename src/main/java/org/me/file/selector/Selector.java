/*
 * Runs a file picker dialog: deploy fills the layout, wires the buttons and the list to this
 * object and lists the external storage folder through a SelectorAdapter. onItemClick and
 * onItemLongClick switch the adapter's selection state, walk folders or pick entries through
 * select, filtered by matchesType. onClick reports the picks with mWhat to the SelectorCallback,
 * and the scroll listener tells the adapter through isScrolling when rows may read file dates.
 */
package org.me.file.selector;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.me.file.templates.Mode;
import org.me.file.templates.Type;

/**
 * Picker dialog over the folders and files of the storage. A tap walks into a folder (position 0
 * walks up); a tap on a file (Type.FILE) or a long tap picks, Mode decides how many entries stay
 * picked. Ok answers the callback with the picked entries; with Type.FOLDER and nothing picked the
 * listed folder is the answer. A subclass adds its own views in onDeploy.
 */
public abstract class Selector extends Dialog implements View.OnClickListener, AbsListView.OnScrollListener,
AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SelectorAdapter.AdapterCallback
{
    private final Context mContext;
    private final SelectorCallback mCallback;
    private SelectorAdapter mAdapter;
    private LinearLayout mMain;
    private int mWhat;
    private Type mType;
    private Mode mMode;
    /**
     * Set by the scroll listener and read by the adapter through isScrolling while rows are drawn.
     */
    private volatile boolean isScrolling = false;

    public Selector(Context context, SelectorCallback callback, int style)
    {
        super(context, style);
        mContext = context;
        mCallback = callback;
    }

    /**
     * Shows the selector; what comes back in the callback.
     */
    public abstract void deploy(int what);

    /**
     * Adds the subclass's own views to main, which the callback gets back.
     */
    protected abstract void onDeploy(Context context, LinearLayout main);

    /**
     * Must run before any tap or button press, since the handlers read mType, mMode and mAdapter
     * set here; onDeploy runs after the list is filled and before show.
     */
    public void deploy(int what, Type type, Mode mode)
    {
        mWhat = what;
        mType = type;
        mMode = mode;

        setContentView(R.layout.file_selector_list);

        mMain = (LinearLayout) findViewById(R.id.file_selector_top);

        Button ok = (Button) findViewById(R.id.file_selector_button_ok);
        ok.setOnClickListener(this);
        Button cancel = (Button) findViewById(R.id.file_selector_button_cancel);
        cancel.setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.file_selector_list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(this);

        mAdapter = new SelectorAdapter(mContext, listView, this, true);
        mAdapter.setAdapter();
        mAdapter.updateList(PathManager.getPatch(null));

        onDeploy(mContext, mMain);

        show();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.file_selector_button_ok)
        {
            // A copy, because getSelection returns the adapter's own list and adding the folder
            // would change the picks.
            List<File> items = new ArrayList<File>(mAdapter.getSelection());

            if (items.isEmpty() && mType == Type.FOLDER)
            {
                items.add(mAdapter.getFolder());
            }

            dismiss();

            if (items.isEmpty())
            {
                mCallback.onNothingSelected(mWhat, mContext, mMain);
            }
            else
            {
                mCallback.onItemsSelected(mWhat, items, mContext, mMain);
            }
        }
        else
            if (v.getId() == R.id.file_selector_button_cancel)
            {
                dismiss();
            }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        File file = mAdapter.getItem(position);

        // Under Type.FILE a tap on a file turns picking on and a tap on a folder turns it off, so
        // a folder tap walks into it.
        if (mType == Type.FILE)
        {
            mAdapter.setSelectionState(file.isFile());
        }

        if (mAdapter.getSelectionState())
        {
            if (position > 0 && matchesType(file))
            {
                select(file);
            }

            // Dropping the last pick leaves picking, so the next tap walks folders again.
            if (mAdapter.emptySelection())
            {
                mAdapter.setSelectionState(false);
            }
        }
        else
            if (file.isDirectory())
            {
                // Position 0 walks up here; at the root getItem returns the listed folder, which
                // is just listed again.
                mAdapter.updateList(PathManager.getPatch(file));
                mAdapter.clearSelection();
            }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        File file = mAdapter.getItem(position);

        // Position 0 never picks. A long tap on a fitting entry while picking drops every pick;
        // otherwise it starts picking with that entry.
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
                select(file);
            }
        }

        // True consumes the long tap, so no item click follows it.
        return true;
    }

    private void select(File file)
    {
        // Under Mode.SUNGLE earlier picks are cleared first, so at most one stays; picking the
        // sole pick again clears and re-adds it, keeping it picked.
        if (mMode == Mode.SUNGLE)
        {
            mAdapter.clearSelection();
        }

        mAdapter.addSelection(file);
    }

    private boolean matchesType(File file)
    {
        // Refuses only a folder under Type.FILE and a file under Type.FOLDER.
        return (!file.isDirectory() || mType != Type.FILE) &&
        (!file.isFile() || mType != Type.FOLDER);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // At rest, invalidateViews redraws the visible rows so dates left blank during the scroll
        // are filled in.
        isScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

        if (!isScrolling)
        {
            mAdapter.getListView().invalidateViews();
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
}

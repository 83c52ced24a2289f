/*
 * Backs the selector's ListView: updateList reads and sorts one folder's entries into mFiles, and
 * getCount, getItem and getView shift every position by one to make room for the way-up row at
 * position 0. The picked entries live in mSelection, which addSelection toggles and getView marks
 * with the badge and the selected colour; the selection-state flag is only stored here and is
 * switched by the Selector. Dates are read from disk only while the callback reports that the list
 * is not scrolling.
 */
package org.me.file.selector;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Lists one folder: position 0 is the way up (the parent folder), then the folders and the files
 * of the folder, each group sorted by name. Keeps the picked entries.
 */
public class SelectorAdapter extends BaseAdapter
{
    public static interface AdapterCallback
    {
        public boolean isScrolling();
    }

    private final Context mContext;
    private final ListView mListView;
    private final AdapterCallback mCallback;
    private final boolean mDark;
    /**
     * Entries of mFolder only; the way-up row is not stored, so index i here is list position i +
     * 1.
     */
    private final List<File> mFiles = new ArrayList<File>();
    /**
     * Not cleared by updateList; the Selector clears it when it walks to another folder.
     */
    private final List<File> mSelection = new ArrayList<File>();
    private final DateFormat mFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private File mFolder;
    private boolean mSelectionState = false;

    private static final Comparator<File> ORDER = new Comparator<File>()
    {
        @Override
        public int compare(File first, File second)
        {
            // Folders sort before files, then names compare ignoring case; e.g. folder "b", file
            // "A.txt" and folder "a" sort as a, b, A.txt.
            boolean firstFolder = first.isDirectory();

            if (firstFolder != second.isDirectory())
            {
                return firstFolder ? -1 : 1;
            }

            return first.getName().compareToIgnoreCase(second.getName());
        }
    };

    /**
     * dark picks the icons drawn for a dark background.
     */
    public SelectorAdapter(Context context, ListView listView, AdapterCallback callback, boolean dark)
    {
        mContext = context;
        mListView = listView;
        mCallback = callback;
        mDark = dark;
    }

    public void setAdapter()
    {
        mListView.setAdapter(this);
    }

    public ListView getListView()
    {
        return mListView;
    }

    /**
     * Lists the folder. A folder that cannot be read lists only the way up.
     */
    public void updateList(File folder)
    {
        mFolder = folder;
        mFiles.clear();

        // listFiles returns null for a folder that cannot be listed; mFiles stays empty then.
        File[] files = folder.listFiles();

        if (files != null)
        {
            mFiles.addAll(Arrays.asList(files));
            Collections.sort(mFiles, ORDER);
        }

        notifyDataSetChanged();
        // Scrolls back to the top so a new folder opens at its way-up row.
        mListView.setSelection(0);
    }

    public File getFolder()
    {
        return mFolder;
    }

    @Override
    public int getCount()
    {
        // Zero until updateList has run, so getItem and getView, which read mFolder, are not
        // called before that.
        return mFolder == null ? 0 : mFiles.size() + 1;
    }

    /**
     * Position 0 gives the parent folder, or the listed folder itself when it has no parent.
     */
    @Override
    public File getItem(int position)
    {
        if (position == 0)
        {
            File parent = mFolder.getParentFile();
            return parent != null ? parent : mFolder;
        }

        return mFiles.get(position - 1);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void setSelectionState(boolean state)
    {
        mSelectionState = state;
    }

    public boolean getSelectionState()
    {
        return mSelectionState;
    }

    /**
     * Picks the file, or drops it when it is already picked.
     */
    public void addSelection(File file)
    {
        // remove compares with equals, which for File compares paths, so a path picked a second
        // time is dropped instead of stored twice.
        if (!mSelection.remove(file))
        {
            mSelection.add(file);
        }

        notifyDataSetChanged();
    }

    public void clearSelection()
    {
        mSelection.clear();
        notifyDataSetChanged();
    }

    public boolean emptySelection()
    {
        return mSelection.isEmpty();
    }

    public List<File> getSelection()
    {
        // The live list, not a copy; callers that change it change the picks.
        return mSelection;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.file_selector_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.file_selector_icon);
            holder.name = (TextView) convertView.findViewById(R.id.file_selector_name);
            holder.date = (TextView) convertView.findViewById(R.id.file_selector_date);
            holder.selector = (ImageView) convertView.findViewById(R.id.file_selector_selector);
            // The badge image is the same for every row, so it is set once when the row is
            // inflated; only its visibility changes later.
            holder.selector.setImageResource(R.drawable.file_selector_badge_overlay_normal_light);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (position == 0)
        {
            holder.icon.setImageResource(mDark ? R.drawable.file_selector_back_dark : R.drawable.file_selector_back);
            holder.name.setText("..");
            holder.date.setText(mFolder.getAbsolutePath());
            // Recycled rows may carry a badge or the selected background from a picked entry, so
            // both are reset here and in the branch below.
            holder.selector.setVisibility(View.GONE);
            convertView.setBackgroundColor(Color.TRANSPARENT);
            return convertView;
        }

        File file = mFiles.get(position - 1);
        boolean selected = mSelection.contains(file);

        if (file.isDirectory())
        {
            holder.icon.setImageResource(mDark ? R.drawable.file_selector_folder_dark : R.drawable.file_selector_folder);
        }
        else
        {
            holder.icon.setImageResource(mDark ? R.drawable.file_selector_file_dark : R.drawable.file_selector_file);
        }

        holder.name.setText(file.getName());
        // The date is read from the disk only while the list rests; the list is redrawn when it stops.
        holder.date.setText(mCallback.isScrolling() ? "" : mFormat.format(new Date(file.lastModified())));
        holder.selector.setVisibility(selected ? View.VISIBLE : View.GONE);
        convertView.setBackgroundColor(selected ? mContext.getResources().getColor(R.color.file_selector_selected) : Color.TRANSPARENT);

        return convertView;
    }

    private static class ViewHolder
    {
        ImageView icon;
        TextView name;
        TextView date;
        ImageView selector;
    }
}

/*
 * Turns a log table into a two-level expandable list. Each group is one distinct "number" value,
 * and its children are that value's log entries, each showing a time and a source icon. updateList
 * starts an AsyncTask that reads the newest rows off the UI thread and groups them. When it
 * finishes, it replaces mGroup and notifies the list; the optional callback gets showWait before
 * the load and hideWait after it. Group rows show a cached application label when mAplicationCache
 * already holds one, otherwise a PackageMatcher is started for that row. When a fade-in was
 * requested, group rows fade in after each update until the first animation run ends.
 */
package org.me.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.caltebex.guardian.R;
import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.constant.Services;
import org.me.data.AplicationHolder;
import org.me.data.DataCache;
import org.me.database.LogConnector;
import org.me.database.LogDatabase;
import org.me.loader.PackageMatcher;

public class ExtendLoger extends BaseExpandableListAdapter implements Constant, Animation.AnimationListener
{
    /**
     * Changed only in onPostExecute on the UI thread, by a clear followed by addAll; the adapter
     * getters read it by position.
     */
    private final List<Group> mGroup = new ArrayList<Group>();
    private final Context mContext;
    private final AdapterLoader mLoader;
    /**
     * Passed to every PackageMatcher started in getGroupView, and looked up by group name so a
     * known label is shown without starting another matcher.
     */
    private final DataCache<AplicationHolder> mAplicationCache = new DataCache<AplicationHolder>();
    private final PackageManager mPackageManater;
    
    private ExtendLogerCallback mCallback = null;
    private Animation mAnimation = null;
    /**
     * True from updateList until the fade-in animation ends; while it is true, every group row
     * that gets drawn starts mAnimation.
     */
    private boolean mAnimationEnabled = false;
    
    public static interface ExtendLogerCallback
    {
        void showWait(boolean animation);
        
        void hideWait();
    }
    
    /**
     * With animation false, mAnimation stays null and getGroupView never animates. Registering
     * this adapter as listener is what lets onAnimationEnd switch the fade-in off again.
     */
    public ExtendLoger(Context context, ExtendLogerCallback callback, boolean animation)
    {
        mContext = context;
        mCallback = callback;
        mLoader = new AdapterLoader();
        mPackageManater = mContext.getPackageManager();
        
        if (animation)
        {
            mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
            mAnimation.setAnimationListener(this);
        }
    }
    
    /**
     * A call while a load is still running starts no second load, but it still turns the fade-in
     * on.
     */
    public void updateList()
    {
        mAnimationEnabled = true;
        mLoader.execute();
    }
    
    /**
     * Only shows the callback's wait state, with animation, when running is true and a callback is
     * set; it clears no data and stops no load.
     */
    public void closeList(boolean running)
    {
        if (mCallback != null && running)
        {
            mCallback.showWait(true);
        }
    }
    
    public boolean isList()
    {
        return mGroup.size() > 0;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return mGroup.get(groupPosition).getChild(childPosition);
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        ChildViewHolder holder = null;
        View view = null;
        
        if (convertView == null)
        {
            // Inflated without a parent; the holder is kept as the view's tag so recycled views
            // skip the findViewById lookups.
            view = Services.getLayoutInflater(mContext).inflate(R.layout.child_item_logger, null);
            
            holder = new ChildViewHolder();
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.source = (ImageView) view.findViewById(R.id.source);
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ChildViewHolder) view.getTag();
        }
        
        final Child child = (Child) getChild(groupPosition, childPosition);
        
        // Entries from today show only the time, and older entries show both date and time,
        // formatted by DateUtils for the device locale.
        if (DateUtils.isToday(child.mDate))
        {
            holder.date.setText(DateUtils.formatDateTime(mContext, child.mDate, DateUtils.FORMAT_SHOW_TIME));
        }
        else
        {
            holder.date.setText(DateUtils.formatDateTime(mContext, child.mDate, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
        }
        
        // Only the exact string "2" picks the locked icon; any other source value shows the open
        // one.
        if (child.mSource.equals("2"))
        {
            holder.source.setImageResource(R.drawable.perm_group_screenlock);
        }
        else
        {
            holder.source.setImageResource(R.drawable.perm_group_screenlock_open);
            
        }
        
        return view;
    }
    
    @Override
    public int getChildrenCount(int groupPosition)
    {
        return mGroup.get(groupPosition).getChildsCount();
    }
    
    @Override
    public Object getGroup(int groupPosition)
    {
        return mGroup.get(groupPosition);
    }
    
    @Override
    public int getGroupCount()
    {
        return mGroup.size();
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        GroupViewHolder holder = null;
        View view = null;
        
        if (convertView == null)
        {
            view = Services.getLayoutInflater(mContext).inflate(R.layout.group_item_logger, null);
            
            holder = new GroupViewHolder();
            holder.number = (TextView) view.findViewById(R.id.number);
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (GroupViewHolder) view.getTag();
        }
        
        final Group group = (Group) getGroup(groupPosition);
        // The raw name is set first so a recycled row never keeps the previous group's text; a
        // cached label replaces it below when one exists.
        holder.number.setText(group.mName);
        
        if (mAplicationCache.containsKey(group.mName))
        {
            AplicationHolder aplication = mAplicationCache.get(group.mName);
            holder.number.setText(aplication.getLabel());
        }
        else
        {
            try
            {
                // The matcher receives the text view and the shared cache, and it is stored as the
                // text view's tag.
                PackageMatcher matcher = new PackageMatcher(holder.number, mAplicationCache);
                holder.number.setTag(matcher);
                matcher.execute(group.mName, mPackageManater);
            }
            catch (RejectedExecutionException e)
            {
                // If the executor refuses the task, the row keeps showing the raw name.
                Log.d("Guardian", "Rejected Execution " + e.getLocalizedMessage());
            }
        }
        
        // The single Animation instance is started on each group row drawn while the flag is set,
        // so all rows bound during an update fade in together.
        if (mAnimation != null && mAnimationEnabled)
        {
            view.startAnimation(mAnimation);
        }
        
        return view;
    }
    
    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }
    
    @Override
    public boolean hasStableIds()
    {
        return true;
    }
    
    /**
     * Equality and hash use only mName, so doInBackground can find an existing group by name with
     * contains and indexOf. mChilds is created lazily, which means getChild and getChildsCount
     * need at least one addChild first; the loader gives each group a child before adding it to
     * its list.
     */
    private final class Group
    {
        public String mName;
        public List<Child> mChilds;
        
        public Group(String name)
        {
            mName = name;
        }
        
        public void addChild(Child child)
        {
            if (mChilds == null)
            {
                mChilds = new ArrayList<Child>();
            }
            
            mChilds.add(child);
        }
        
        public Child getChild(int position)
        {
            return mChilds.get(position);
        }
        
        public List<Child> getChilds()
        {
            if (mChilds == null)
            {
                mChilds = new ArrayList<Child>();
            }
            
            return mChilds;
        }
        
        public void setChilds(List<Child> childs)
        {
            mChilds = childs;
        }
        
        public int getChildsCount()
        {
            return mChilds.size();
        }
        
        @Override
        public int hashCode()
        {
            int hash = 7;
            hash = hash * 37 + (mName != null ? mName.hashCode() : 0);
            return hash;
        }
        
        @Override
        public boolean equals(Object object)
        {
            if (object == null || getClass() != object.getClass()) return false;
            
            Group group = (Group) object;
            return (mName == null ? group.mName == null : mName.equals(group.mName));
        }
        
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("Group{");
            builder.append("Name=");
            builder.append(mName);
            builder.append(", Childs=");
            builder.append(mChilds.toString());
            builder.append("}");
            return builder.toString();
        }
    }
    
    /**
     * mDate is the millisecond value handed to DateUtils, and mSource is the raw column string
     * that getChildView compares with "2".
     */
    private final class Child
    {
        public long mDate;
        public String mSource;
        
        public Child(long date, String source)
        {
            mDate = date;
            mSource = source;
        }
        
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("Child{");
            builder.append("Date=");
            builder.append(mDate);
            builder.append(", Source=");
            builder.append(mSource);
            builder.append("}");
            return builder.toString();
        }
    }
    
    private final class GroupViewHolder
    {
        TextView number;
    }
    
    private final class ChildViewHolder
    {
        TextView date;
        ImageView source;
    }
    
    /**
     * mRunning is set before the task starts and cleared in onPostExecute, so at most one
     * LoaderRunner from this loader is in flight at a time.
     */
    private class AdapterLoader
    {
        private volatile boolean mRunning = false;
        
        public void execute()
        {
            if (!mRunning)
            {
                mRunning = true;
                new LoaderRunner().execute();
            }
        }
        
        /**
         * The query runs in doInBackground and the result is published in onPostExecute, so
         * database work stays off the UI thread and mGroup is touched only on it.
         */
        private class LoaderRunner extends AsyncTask<Object, Object, ArrayList<Group>>
        {
            @Override
            protected void onPreExecute()
            {
                if (mCallback != null)
                {
                    mCallback.showWait(false);
                }
            }
            
            @Override
            protected ArrayList<Group> doInBackground(Object... params)
            {
                // The connector is asked for the database before validDatabase is checked; when
                // the check fails, no query runs and null is returned.
                final LogDatabase database = LogConnector.getDatabase(mContext);
                ArrayList<Group> group = null;
                Cursor cursor = null;
                
                if (LogConnector.validDatabase())
                {
                    try
                    {
                        // When the stored count exceeds LOGS_LIMIT, deleteLast is called once
                        // before the read.
                        if (database.getCount() > LOGS_LIMIT)
                        {
                            database.deleteLast();
                        }
                        
                        // Reads from table Log newest first, capped at LOGS_LIMIT rows.
                        cursor = database.getDatabase().query("Log", new String[]{"number", "source", "id", "date"}, null, null, null, null, "date DESC", String.valueOf(LOGS_LIMIT));
                        
                        if (Implements.isValid(cursor) && cursor.moveToFirst())
                        {
                            // Groups keep the order of their newest entry, and children stay
                            // newest first. For rows A@10, B@9, A@8 the result is [A: 10, 8], [B:
                            // 9].
                            group = new ArrayList<Group>();
                            
                            do
                            {
                                final Group parent = new Group(cursor.getString(cursor.getColumnIndex("number")));
                                final Child child = new Child(cursor.getLong(cursor.getColumnIndex("date")), cursor.getString(cursor.getColumnIndex("source")));
                                
                                // contains and indexOf each scan the list using Group.equals, so
                                // rows match by name only.
                                if (group.contains(parent))
                                {
                                    int index = group.indexOf(parent);
                                    group.get(index).addChild(child);
                                }
                                else
                                {
                                    parent.addChild(child);
                                    group.add(parent);
                                }
                            }
                            while (cursor.moveToNext());
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure is logged, and whatever was grouped before it is still
                        // returned, or null if nothing was.
                        Log.d("Guardian", "Cant Retrive Logs " + e.getLocalizedMessage());
                    }
                    finally
                    {
                        // Runs whether or not the query threw: it closes the cursor and releases
                        // the connector's database.
                        if (cursor != null) cursor.close();
                        LogConnector.leaveDatabase();
                    }
                }
                
                // Null here means an invalid database, no rows, or a failure before grouping
                // began.
                return group;
            }
            
            @Override
            protected void onPostExecute(ArrayList<Group> group)
            {
                // Cleared on the UI thread, so any later updateList starts a fresh load.
                mRunning = false;
                
                // The list is cleared even when group is null, so an empty or failed load shows an
                // empty list.
                mGroup.clear();
                if (group != null)
                {
                    mGroup.addAll(group);
                }
                notifyDataSetChanged();
                
                if (mCallback != null)
                {
                    mCallback.hideWait();
                }
            }
        }
    }
    
    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Ends the fade-in phase; rows drawn afterwards, for example while scrolling, appear
        // without animation until the next updateList.
        mAnimationEnabled = false;
    }
    
    @Override
    public void onAnimationRepeat(Animation animation)
    {
        
    }
    
    @Override
    public void onAnimationStart(Animation animation)
    {
        
    }
}

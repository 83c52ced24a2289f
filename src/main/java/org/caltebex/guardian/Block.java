/*
 * Fragment inside the Main activity that shows log entries in an expandable list backed by
 * ExtendLoger. Once the activity exists, it registers itself with Main for refresh, message and
 * page-scroll callbacks. It reloads the list on resume and on refresh, and closes it on pause. A
 * menu item deletes every log entry in a background task and then reloads. isCreated keeps calls
 * into the host away from times when the fragment has no view.
 */
package org.caltebex.guardian;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ExpandableListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import org.me.constant.Constant;
import org.me.core.Wake;
import org.me.database.LogConnector;
import org.me.database.LogDatabase;
import org.me.views.ExtendLoger;

public class Block extends ExpandableListFragment 
				   implements Constant,
				   			  Main.RefreshListener,
							  AbsListView.OnScrollListener,
							  ExtendLoger.ExtendLogerCallback,
							  Main.ReciveHandlerListener,
							  Main.PageScrollListener,
							  ExpandableListView.OnGroupExpandListener
{

	/**
	 * True only between onCreateView and onDestroyView; it guards the methods that touch the
	 * host's progress bar or slide menu.
	 */
	private boolean isCreated = false;
	/**
	 * Index of the last expanded group, starting at 0.
	 */
	private int mGroupPosition = 0;
	
	private boolean mAnimation = false;
	
	private ExtendLoger mAdapterLoger; 
	
	/**
	 * Kept from onPrepareOptionsMenu so hideWait can update the delete item after a reload.
	 */
	private MenuItem mDeleteMenu;
	
	public Block() {
		super();
	}
	
	/**
	 * Casts the host, so the fragment only works inside Main; any other host throws
	 * ClassCastException.
	 */
	@Override
	public Main getContext() { return (Main) getActivity(); }

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		
		mAnimation = true;
		// The adapter gets this fragment as its callback; showWait and hideWait below are the
		// calls it can make.
		if(mAdapterLoger == null)
			mAdapterLoger = new ExtendLoger(getActivity(), this, mAnimation);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		// Never leave the saved state empty
		if(saved.isEmpty())
			saved.putBoolean("bug:fix" , true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		View view = inflater.inflate(R.layout.block, container, false);
		isCreated = true;
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isCreated = false;
	}
	
	@Override
	public void onActivityCreated(Bundle saved) {
		super.onActivityCreated(saved);
		// Listeners are registered here because the host activity and the expandable list both
		// exist at this point.
		setListAdapter(mAdapterLoger);
		getContext().setOnReciveHandler(this);
		getContext().setPageScrollListener(this);
		getContext().setOnRefreshListener(this);
		getExpandableListView().setGroupIndicator(null);
		getExpandableListView().setOnGroupExpandListener(this);
		getExpandableListView().setOnScrollListener(this);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) 
	{
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mAdapterLoger != null)
			mAdapterLoger.updateList();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mAdapterLoger != null)
			mAdapterLoger.closeList(false);
	}

	@Override
	public void onRefresh() {
		if(mAdapterLoger != null)
			mAdapterLoger.updateList();
	}
	
	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// Visibility can change before the view exists. While this page is visible, the host's
		// slide menu is disabled, and it is enabled again when the page is hidden.
		if(isCreated)
			getContext().setSlideMenuEnabled(!visible);
	}
	
	/**
	 * Runs at most one delete per instance: mRunning is set in the synchronized execute and
	 * cleared in onPostExecute.
	 */
	private final class Deleting 
	{
		private final Context mContext;
		private volatile boolean mRunning = false;
		
		public Deleting(Context context) {
			mContext = context;
		}
		
		public synchronized void execute() {
			
			if(mRunning == false) {
				mRunning = true;
				new Delete().execute();
			}
			
		}
		
		public boolean isRunning() { return mRunning; }
		
		private final class Delete extends AsyncTask<Object, Integer, Object>
		{
			
			private ProgressDialog mDialog;
			
			@Override
			protected void onPreExecute() {
				
				mDialog = new ProgressDialog(mContext);
				mDialog.setCancelable(false);
				mDialog.setMessage(getResources().getText(R.string.wait));
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					mDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
					mDialog.setProgressNumberFormat(null);
					mDialog.setProgressPercentFormat(null);
					mDialog.setIndeterminate(true);
				} else
					mDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
				mDialog.show();
				
			}

			@Override
			protected Object doInBackground(Object... arg) {
				
				try 
				{
					
					// The wake lock and the log database are released in the finally block even if
					// the delete throws.
					Wake.getLock(mContext);
					
					LogDatabase database = LogConnector.getDatabase(mContext);
					// If the database is not valid, nothing is deleted, but the list is still
					// reloaded afterwards.
					if(LogConnector.validDatabase()) 
						database.deleteAll();
					
				} finally {
					
					LogConnector.leaveDatabase();
					Wake.leaveLock();
					
				}
				return null;
				
			} 
			
			@Override
			protected void onPostExecute(Object result) {
				
				mRunning = false;
				try 
				{
					
					// Any exception from dismissing is logged and ignored, so the reload below
					// still runs.
					mDialog.dismiss();
					
				} catch(Exception e) {
					Log.d("Guardian", "No Dialog To Dismiss");
				}
				if(mAdapterLoger != null)
					mAdapterLoger.updateList();
					
				
			}
			
		}
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_logger, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		mDeleteMenu = menu.findItem(R.id.rem_logs_menu);
		// The delete item is enabled only when the adapter reports a list.
		mDeleteMenu.setEnabled(mAdapterLoger.isList());
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	    case R.id.rem_logs_menu:
	    	new Deleting(getActivity()).execute();
	    	handled = true;
	        break;
	    }
	    // Unhandled items return false without calling the superclass.
	    return handled;
	}

	@Override
	public void onGroupExpand(int position) {
		// Keep only one group expanded at a time
		if(position != mGroupPosition)
			getExpandableListView().collapseGroup(mGroupPosition);
		// For example, with group 2 open, expanding group 4 collapses 2 and records 4.
		mGroupPosition = position;
		super.onGroupExpand(position);
	}

	
	@Override
	public void showWait(boolean popup) {
		// Popup waits do not use the host's progress bar.
		if (isCreated && !popup)
			getContext().setProgressVisiblity(true);
	}

	@Override
	public void hideWait() {
		if (isCreated) {
			// Finishing a wait also re-checks whether there are logs to delete.
			getContext().setProgressVisiblity(false);
			if(mDeleteMenu != null)
				mDeleteMenu.setEnabled(mAdapterLoger.isList());
		}
	}
	
	@Override
	public void onRecive(Message msg) {
		
	}

	@Override
	public void onStateChange(int state, Main host) {
		
	}

}

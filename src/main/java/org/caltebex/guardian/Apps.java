/*
 * Activity for picking installed apps to add to the block list. On resume it binds to the Monitor
 * service and asks the adapter to reload, and on pause it undoes both. While the adapter reloads
 * it calls back to hide the list and show progress; when it reports a selection, mEnabled unlocks
 * the add button. The add button starts a background save of the selected package names into the
 * block database. On success it sends UPDATE_LIST to the service, clears the selection and closes
 * the screen.
 */
package org.caltebex.guardian;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.HomeAsUpEnabler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import org.me.constant.Implements;
import org.me.core.Wake;
import org.me.database.BlockConnector;
import org.me.database.BlockDatabase;
import org.me.service.BindListActivity;
import org.me.views.AdapterApps;
import org.me.views.AnimatedSelector;

public class Apps extends BindListActivity
		  implements AdapterView.OnItemClickListener,
		  			 AdapterApps.AdapterInterface, 
		  			 AbsListView.OnScrollListener,
		  			 View.OnClickListener
{
	
	/**
	 * Created once in onCreate; its updateList and closeList calls are paired with onResume and
	 * onPause.
	 */
	private AdapterApps mAdapter; 
	
	private boolean mAnimation = true;
	/**
	 * Whether the adapter last reported a selection; reset to false when a reload begins and set
	 * from onInvalidate, it decides whether the add button saves or shows a toast.
	 */
	private boolean mEnabled = false;
	
	
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		int statusBarColor = getResources().getColor(R.color.status_bar_color_apps);
		Implements.setSystemBarsColor(this, statusBarColor);
		// The up indicator is only set from Honeycomb on, where the action bar exists.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			HomeAsUpEnabler.setActionBarUpIndicator(this, R.drawable.ic_action_arrow_left);
		
		setContentView(R.layout.submit);
		
		mAnimation = true;
		if(mAdapter == null)
			mAdapter = new AdapterApps(this, this, mAnimation);
		
 		getListView().setAdapter(mAdapter);
 		getListView().setOnItemClickListener(this);
 		getListView().setOnScrollListener(this);
 		
 		setRefershColors(R.color.status_bar_color_apps);
 		
  		Button button = (Button) findViewById(R.id.add_button);
  		button.setOnClickListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) 
	{
		// With no visible rows the top counts as 0, so refresh stays possible on an empty list; a
		// first row scrolled partly off screen has a negative top and disables it.
		int topOfList = (view == null || view.getChildCount() == 0) ?
							0 : view.getChildAt(0).getTop();
		
		// Pull-to-refresh is only allowed when the list is scrolled to the very top
		setRefreshEnabled(firstVisibleItem == 0 && topOfList >= 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding here and unbinding in onPause keeps the service connection only while the screen
		// is in front, and the list is reloaded on every return.
		bindService(this, Monitor.class);
		mAdapter.updateList();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unbindService();
		mAdapter.closeList();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        handled = true;
	        break;
	    }
	    // Only the up button is consumed, by closing the screen; every other item goes to the
	    // default handling.
	    return handled ? true : super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onRefresh() {
		mAdapter.updateList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The clicked row is passed back as the recycled view, so the selector found below belongs
		// to the row on screen.
		View row = mAdapter.getView(position, view, null);
		
		AnimatedSelector block = (AnimatedSelector)
				row.findViewById(R.id.aplication_selector_selection);
		
		// The adapter toggles the position and returns the new state: true shows the selector,
		// false hides it.
		if(mAdapter.addSeletion(position))
			block.show(mAnimation);
		else
			block.hide(mAnimation);
	
	}

	@Override
	public void onBeginUpdate() {
		// The list is hidden behind the progress indicator during a reload, and saving is blocked
		// until the adapter reports a selection again.
		findViewById(R.id.aplication_selector_list_layout).setVisibility(View.GONE);
		setProgressVisiblity(true);
		mEnabled = false;
	}

	@Override
	public void onEndUpdate() {
		setProgressVisiblity(false);
		findViewById(R.id.aplication_selector_list_layout).setVisibility(View.VISIBLE);
	}

	@Override
	public void onMaxUpdate(int max) {
		
	}

	@Override
	public void onProgressUpdate(int position) {
		
	}

	@Override
	public void onInvalidate(boolean selection, boolean clear) {
		// The selection flag is stored whether or not the rows are redrawn.
		if(clear)
			getListView().invalidateViews();
		mEnabled = selection;
	}

	@Override
	protected void onReciveHandler(Message msg) {
		
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.add_button:
				if(mEnabled) 
					new Saving(this).execute(mAdapter.getSelection());
				else
					Toast.makeText(getApplicationContext(), R.string.applications_not_selected, 
							Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	/**
	 * Runs at most one save per instance: mRunning is set inside the synchronized execute and
	 * cleared in onPostExecute on the UI thread.
	 */
	private final class Saving 
	{
		
		private final Context mContext;
		private volatile boolean mRunning = false;
		
		public Saving(Context context) {
			mContext = context;
		}
		
		public synchronized void execute(String... packages) {
			
			if(mRunning == false) {
				
				mRunning = true;
				new Save().execute(packages);
				
			}
			
		}
		
		public boolean isRunning() { return mRunning; }
		
		private final class Save extends AsyncTask<String, Integer, Boolean>
		{
			/**
			 * Progress values arrive as pairs: a code in the first slot and its number in the
			 * second.
			 */
			private static final int PROGRESS_UPDATE      = 1;
			private static final int PROGRESS_MAX         = 2;
			
			private ProgressDialog mDialog;
			
			@Override
			protected void onPreExecute() {
				
				mDialog = new ProgressDialog(mContext);
				mDialog.setCancelable(false);
				mDialog.setMessage(getResources().getText(R.string.wait));
				// From Ice Cream Sandwich on, a horizontal bar with its number and percent text
				// hidden stays indeterminate until the package count arrives; older versions get a
				// spinner.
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
			protected Boolean doInBackground(String... packages) {
				
				int counter = 0;
				try {
					
					// The wake lock and the database are released in the finally block, even if a
					// write throws.
					Wake.getLock(mContext);
					
					BlockDatabase database = BlockConnector.getDatabase(mContext);
					// If the database is not valid, the loop is skipped, counter stays 0 and the
					// result is false.
					if(BlockConnector.validDatabase()) {
						
						// The maximum is sent first so the bar turns determinate; for 3 packages
						// it gets max 3, then steps 1, 2, 3.
						publishProgress(PROGRESS_MAX, packages.length);
						int nums = 0;
						for(String pkg : packages) {
							nums++;
							publishProgress(PROGRESS_UPDATE, nums);
							if(database.addPackage(pkg, "1"))
								counter++;
						}
						
					}
					
				} finally {
					
					BlockConnector.leaveDatabase();
					Wake.leaveLock();
					
				}
				// True when at least one package was added; with 3 selected and only 1 added, the
				// save still counts as a success.
				if(counter > 0)
					return true;
				return false;
				
			} 
			
			@Override
			protected void onProgressUpdate(Integer... value) {
				// Before Ice Cream Sandwich the spinner shows no numbers, so both codes are
				// ignored.
				switch(value[0]) {
				
					case PROGRESS_UPDATE:
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							mDialog.setProgress(value[1]);
					break;
					
					case PROGRESS_MAX:
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							mDialog.setIndeterminate(false);
							mDialog.setMax(value[1]);
						}
					break;
				
				}
			}
			
			@Override
			protected void onPostExecute(Boolean sucess) {
				
				mRunning = false;
				// Any exception from dismissing is logged and ignored, so the result is still
				// handled.
				try 
				{
					
					mDialog.dismiss();
					
				} catch(Exception e) {
					Log.d("Guardian", "No Dialog To Dismiss");
				}
				// On success the service is told to reload its list before the selection is
				// cleared and the screen closes.
				if(sucess) {
					Toast.makeText(getApplicationContext(), R.string.applications_saved, 
							Toast.LENGTH_SHORT).show();
					sendHandler(Message.obtain(null, Monitor.UPDATE_LIST));
					mAdapter.clearSelection();
					Apps.this.finish();
				}else{
					Toast.makeText(getApplicationContext(), R.string.applications_not_saved, 
							Toast.LENGTH_LONG).show();
				}
				
			}
			
		}
		
	}

}

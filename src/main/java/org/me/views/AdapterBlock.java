/*
 * Shows the rows of the block database (package, active flag, row id), each paired with its app's
 * label and icon. updateList runs one LoaderRunner at a time: it reads every row in the
 * background, sorts the items by label, and then on the UI thread replaces mGroup and empties the
 * selection. Each row has a check box for the active flag and a launch button, and both report
 * through AdapterBlockCallback with the row position taken from the view tag. The selection holds
 * database row ids as strings.
 */
package org.me.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.caltebex.guardian.R;
import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.constant.Services;
import org.me.data.AplicationHolder;
import org.me.data.DataCache;
import org.me.database.BlockConnector;
import org.me.database.BlockDatabase;
import org.me.loader.AplicationMatcher;
import org.me.loader.WorkHolder;

public class AdapterBlock extends BaseAdapter implements Constant,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		Animation.AnimationListener {
	private final List<AdapterItem> mGroup;
	private final List<String> mSelection;
	private final Context mContext;
	private final BitmapDrawable mPictureDefault;
	private final AdapterLoader mLoader;
	private final DataCache<AplicationHolder> mAplicationCache;
	private AdapterBlockCallback mCallback;
	private Animation mAnimation;
	private boolean mAnimationEnabled;

	// Adapter Item
	public final class AdapterItem implements Comparable<AdapterItem> {
		/**
		 * mApplication supplies the package and label, mId is the database row id, and mActive
		 * mirrors the active column until setActive changes it in memory.
		 */
		public boolean mActive;
		public AplicationHolder mApplication;
		public long mId;

		/**
		 * Reads the row at the cursor's current position. An exception here reaches the loader's
		 * catch, which stops the loop, and the items read so far are returned without being
		 * sorted.
		 */
		public AdapterItem(Cursor cursor, AplicationHolder application)
				throws Exception {
			mApplication = application;
			mId = cursor.getInt(cursor.getColumnIndex("id"));
			// An item is active only when the column text is exactly "1"; a null column reads as
			// inactive rather than ending the load midway.
			mActive = ("1".equals(cursor.getString(cursor
					.getColumnIndex("active"))));
		}

		public long getId() {
			return mId;
		}

		public String getPackage() {
			return mApplication.getPackage();
		}

		public String getLabel() {
			return mApplication.getLabel();
		}

		public boolean isActive() {
			return mActive;
		}

		public void setActive(boolean active) {
			mActive = active;
		}

		/**
		 * Hashes only the label, which matches equals, so two rows with the same label count as
		 * equal.
		 */
		@Override
		public int hashCode() {
			int hash = 3;
			hash = 29
					* hash
					+ (mApplication.getLabel() != null ? mApplication.getLabel()
							.hashCode() : 0);
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			if (getClass() != o.getClass())
				return false;
			final AdapterItem other = (AdapterItem) o;
			// A null label equals only another null label.
			if (mApplication.getLabel() == null ? other.mApplication.getLabel() != null
					: !mApplication.getLabel().equals(
							other.mApplication.getLabel())) {
				return false;
			}
			return true;
		}

		@SuppressWarnings("unqualified-field-access")
		@Override
		public int compareTo(AdapterItem compare) {
			// Sorts by label ignoring case, while equals is case-sensitive. A null label throws
			// here.
			return mApplication.getLabel().compareToIgnoreCase(
					compare.getLabel());
		}
	}

	// Inner Loader
	@SuppressWarnings("unqualified-field-access")
	private class AdapterLoader {
		/**
		 * No cancel exists here, so a call to execute while a load runs is ignored and that load
		 * always completes.
		 */
		private volatile boolean mRunning;

		public void execute() {
			if (mRunning == false) {
				mRunning = true;
				new LoaderRunner().execute();
			}
		}

		// Inner Loader
		private class LoaderRunner extends
				AsyncTask<Object, Object, ArrayList<AdapterItem>> {
			@Override
			protected void onPreExecute() {
				if (mCallback != null) {
					// Passes false to showWait, while closeList passes true.
					mCallback.showWait(false);
				}
			}

			@Override
			protected ArrayList<AdapterItem> doInBackground(Object... params) {
				// Stays null when the database is not valid, the cursor is rejected or the table
				// is empty, and onPostExecute then shows an empty list.
				ArrayList<AdapterItem> data = null;
				Cursor cursor = null;
				final BlockDatabase database = BlockConnector
						.getDatabase(mContext);
				final PackageManager packageManager = mContext
						.getPackageManager();
				if (BlockConnector.validDatabase()) {
					try {
						try {
							cursor = database.getDatabase().query(
									BlockDatabase.getTableName(),
									new String[] { "package",
											"active", "id" }, null,
									null, null, null, null);
							if (Implements.isValid(cursor) == true
									&& cursor.moveToFirst()) {
								data = new ArrayList<AdapterItem>();
								do {
									// Parser Application
									final String packageName = cursor
											.getString(cursor
													.getColumnIndex("package"));
									AplicationHolder holder = Implements
											.getApplication(packageName,
													packageManager, false);
									// An app that is no longer found still gets a row, with its
									// package name as the label and no icon.
									if (holder == null) {
										holder = new AplicationHolder(
												packageName, packageName, null);
									}
									// Create Item
									final AdapterItem item = new AdapterItem(
											cursor, holder);
									data.add(item);
								} while (cursor.moveToNext());
								// Sorting
								if (data.size() > 0)
									Collections.sort(data);
							}

						} catch (Exception exception) {
							Log.d("Guardian", "Cant Retrive Logs "
									+ exception.getLocalizedMessage());
						}
					} finally {
						// The cursor is closed and the database released whether the query
						// succeeded or failed.
						if (cursor != null)
							cursor.close();
						BlockConnector.leaveDatabase();
					}
				}
				return data;
			}

			@SuppressWarnings("unqualified-field-access")
			@Override
			protected void onPostExecute(ArrayList<AdapterItem> data) {
				// Runs on the UI thread. Emptying the selection here, without an onSelection call,
				// drops ids of rows that might have vanished.
				mRunning = false;
				mGroup.clear();
				mSelection.clear();
				if (data != null) {
					mGroup.addAll(data);
				}
				notifyDataSetChanged();
				if (mCallback != null) {
					mCallback.hideWait();
				}
			}
		}
	}

	/**
	 * ViewHolder
	 */
	private final class ViewHolder {
		CompoundButton check;
		TextView packageName;
		AnimatedSelector block;
		ImageView icon;
		View launch;
	}

	public AdapterBlock(Context context, AdapterBlockCallback callback,
			boolean animation) {
		mGroup = new ArrayList<AdapterItem>();
		// Synchronized because getSelections hands this same list to callers, who may touch it
		// outside the UI thread.
		mSelection = Collections.synchronizedList(new ArrayList<String>());
		mAplicationCache = new DataCache<AplicationHolder>();
		mAnimation = null;
		mAnimationEnabled = false;
		mCallback = null;
		mContext = context;
		mCallback = callback;
		mPictureDefault = new BitmapDrawable(context.getResources(),
				BitmapFactory.decodeResource(context.getResources(),
						org.caltebex.guardian.R.drawable.sym_def_app_icon));
		mLoader = new AdapterLoader();
		if (animation == true) {
			mAnimation = AnimationUtils.loadAnimation(mContext,
					org.caltebex.guardian.R.anim.fade_in);
			mAnimation.setAnimationListener(this);
		}
	}

	public void setAnimationEnabled(boolean enabled) {
		mAnimationEnabled = enabled;
	}

	/**
	 * Passing false keeps the current animation flag instead of turning it off.
	 */
	public void updateList(boolean enableAnimation) {
		if (enableAnimation == true) {
			mAnimationEnabled = true;
		}
		mLoader.execute();
	}

	/**
	 * Only shows the wait view. It does not stop a load that is running.
	 */
	public void closeList(boolean showWait) {
		if (mCallback != null && showWait == true) {
			mCallback.showWait(true);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		mAnimationEnabled = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public int getCount() {
		return mGroup.size();
	}

	public boolean isList() {
		return mGroup.size() > 0;
	}

	public AdapterItem getApplication(int position) {
		// Bounds-checked and returns null, unlike getItem, getState, setState and getItemId, which
		// throw on a bad position.
		return (position >= 0 && position < mGroup.size()) ? mGroup
				.get(position) : null;
	}

	@Override
	public String getItem(int position) {
		return mGroup.get(position).getPackage();
	}

	public boolean getState(int position) {
		return mGroup.get(position).isActive();
	}

	public void setState(int position, boolean active) {
		// Changes only the in-memory item. The database row is untouched here.
		mGroup.get(position).setActive(active);
	}

	@Override
	public long getItemId(int position) {
		// Returns the database row id, not the position, which is what the selection stores.
		return mGroup.get(position).getId();
	}

	@Override
	public void onClick(View view) {
		// Get State
		int position = (Integer) view.getTag();
		// Action
		switch (view.getId()) {
		case org.caltebex.guardian.R.id.launch:
			if (mCallback != null) {
				mCallback.onLaunch(getItem(position));
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean enable) {
		final Integer position = (Integer) view.getTag();
		switch (view.getId()) {
		case org.caltebex.guardian.R.id.check:
			if (mCallback != null) {
				// Passes the item's stored flag from getState, not the checked value given to this
				// method.
				mCallback.onCheck(position, getItemId(position), getState(position));
			}
			break;
		}
	}

	// Selection
	public boolean addSeletion(int position) {
		// A row is selected by its id text; for example, row id 42 is stored as "42".
		final String rowId = String.valueOf(getItemId(position));
		// New selection
		boolean select;
		if (mSelection.contains(rowId)) {
			select = false;
			mSelection.remove(rowId);
		} else {
			select = true;
			mSelection.add(rowId);
		}
		// Invalidate
		if (mCallback != null) {
			mCallback.onSelection(isSelection());
		}
		return select;
	}

	public void clearSelection() {
		mSelection.clear();
		if (mCallback != null) {
			mCallback.onSelection(isSelection());
		}
		// Invalidates the list so that every visible row redraws without its selection marker.
		notifyDataSetInvalidated();
	}

	public List<String> getSelections() {
		// Returns the live list, so a change made by a caller changes the adapter's selection.
		return mSelection;
	}

	public boolean isSelection() {
		// Reports no selection while the list is empty, even if stale ids remain.
		return !mGroup.isEmpty() && !mSelection.isEmpty();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Item
		AdapterItem item;
		// Element Viewer
		ViewHolder holder;
		if (convertView == null) {
			convertView = Services.getLayoutInflater(mContext).inflate(
					org.caltebex.guardian.R.layout.item_block, null);
			// Init
			holder = new ViewHolder();
			holder.packageName = (TextView) convertView
					.findViewById(org.caltebex.guardian.R.id.number);
			holder.check = (CompoundButton) convertView
					.findViewById(org.caltebex.guardian.R.id.check);
			holder.block = (AnimatedSelector) convertView
					.findViewById(org.caltebex.guardian.R.id.block);
			holder.icon = (ImageView) convertView
					.findViewById(org.caltebex.guardian.R.id.icon);
			holder.launch = convertView
					.findViewById(org.caltebex.guardian.R.id.launch);
			// The click listener is attached once per inflated view. Only the position tag changes
			// when the view is recycled.
			holder.launch.setOnClickListener(this);
			// Tag
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Text
		item = getApplication(position);
		if (item != null) {
			// Selection
			holder.block
					.setVisibility(mSelection.contains(String.valueOf(item
							.getId())) ? View.VISIBLE : View.GONE);
			// Check
			holder.check.setTag(position);
			// The listener is removed while setChecked runs, so binding a recycled row does not
			// fire onCheck for another row's state.
			holder.check.setOnCheckedChangeListener(null);
			holder.check.setChecked(item.isActive());
			holder.check.setOnCheckedChangeListener(this);
			// Launch
			holder.launch.setTag(position);
			// Update Aplication
			if (mAplicationCache.containsKey(item.getPackage())) {
				// Set Data
				AplicationHolder aplication = mAplicationCache.get(item
						.getPackage());
				// A cache hit fills the row at once and uses the default picture when the app has
				// no icon.
				holder.packageName.setText(aplication.getLabel());
				// Icon
				if (aplication.getIcon() != null) {
					holder.icon.setImageDrawable(aplication.getIcon());
				} else {
					holder.icon.setImageDrawable(mPictureDefault);
				}
			} else {
				try {
					// On a miss, the row shows the package name and a WorkHolder placeholder, and
					// the matcher receives the cache along with the views to fill.
					final AplicationMatcher mather = new AplicationMatcher(
							holder.icon, holder.packageName, mAplicationCache);
					holder.packageName.setText(item.getPackage());
					holder.icon
							.setImageDrawable(new WorkHolder(mather,
									mContext.getResources(),
									mPictureDefault));
					mather.execute(item.getPackage(),
							mContext.getPackageManager());
				} catch (RejectedExecutionException exception) {
					// When the task is refused, the row keeps its package name and its previous
					// image.
					Log.d("Guardian", "Rejected Execution "
							+ exception.getLocalizedMessage());
				}
			}
			// Animate
			if (mAnimation != null && mAnimationEnabled == true) {
				// Rows fade in only while the flag is set; onAnimationEnd clears it after the
				// first run.
				convertView.startAnimation(mAnimation);
			}
		}
		return convertView;
	}

	public interface AdapterBlockCallback {
		/**
		 * onCheck receives the position, the database row id and the stored active flag.
		 */
		public void onCheck(int position, long appId, boolean check);

		public void onSelection(boolean selection);

		public void onLaunch(String packageName);

		public void showWait(boolean useAnimation);

		public void hideWait();
	}
}

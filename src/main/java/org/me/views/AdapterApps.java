/*
 * Lists the installed apps that have a launch intent and are not yet in the block database, for
 * the user to pick from. updateList starts a background Load that sorts apps by label, filters
 * them and reports progress through AdapterInterface, then hands the package names to the UI
 * thread, which fills mElements and mCount. getView binds each row from mCache or starts an
 * AplicationMatcher to fill it, and fades rows in until the shared animation first ends. Selected
 * package names are kept in mSelection and reported through onInvalidate.
 */
package org.me.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.caltebex.guardian.Global;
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
import org.me.preference.PreferenceLoader;

public class AdapterApps extends BaseAdapter implements Constant,
		Animation.AnimationListener {
	private final PackageManager mPackageManater;
	private final List<String> mElements;
	private final List<String> mSelection;
	private final Loader mLoader;
	private final Context mContext;
	private final DataCache<AplicationHolder> mCache;
	private AdapterInterface mCallback;
	private BitmapDrawable mPictureDefault;
	private Animation mAnimation;
	private int mCount;
	private boolean mAnimationEnabled;

	// Comparator
	private final Comparator<ApplicationInfo> mComparator = new Comparator<ApplicationInfo>() {
		// Orders apps by their visible label, ignoring case, so that "camera" and "Clock" sort as
		// C-a before C-l. If a label lookup throws, the pair compares as -1, which puts the first
		// argument ahead.
		@SuppressWarnings("unqualified-field-access")
		@Override
		public int compare(ApplicationInfo element, ApplicationInfo compare) {
			try {
				final String elementName = mPackageManater.getApplicationLabel(
						element).toString();
				final String compareName = mPackageManater.getApplicationLabel(
						compare).toString();
				return elementName.compareToIgnoreCase(compareName);
			} catch (Exception exception) {
				Log.d("Guardian", "Comparator Execution "
						+ exception.getLocalizedMessage());
			}
			return -1;
		}
	};

	// Inner Loader
	private final class Loader {
		/**
		 * The first value passed to publishProgress picks the callback in onProgressUpdate, and
		 * the second value is its argument.
		 */
		private static final int MAX_UPDATE = 1;
		private static final int PROGRESS_UPDATE = 2;

		private Load mLoad;
		private volatile boolean mRunning;

		public void execute() {
			// Only one load runs at a time, but a cancelled one gives way to a new one. mRunning is
			// reset on the UI thread by onPostExecute, or by onCancelled of the current load.
			if (mRunning == false || mLoad.isCancelled()) {
				mRunning = true;
				mLoad = new Load();
				mLoad.execute();
			}
		}

		/**
		 * cancel(true) ends the loop at its next isCancelled check. onCancelled then clears
		 * mRunning instead of onPostExecute, unless a newer load has started meanwhile.
		 */
		public void abort() {
			if (mLoad != null)
				mLoad.cancel(true);
		}

		// Inner Task
		private class Load extends AsyncTask<String, Integer, Object> {
			@Override
			protected void onPreExecute() {
				if (mCallback != null) {
					mCallback.onBeginUpdate();
				}
				clearSelection();
				// mCount is only updated in onPostExecute, together with the list that the load
				// hands back, so getCount keeps the previous size while rows stay empty.
				mElements.clear();
			}

			/**
			 * Runs off the UI thread. It opens the block database, and leaveDatabase in the
			 * finally block releases it on every path, including an invalid database, a cancel or
			 * an exception.
			 */
			@SuppressWarnings("unqualified-field-access")
			@Override
			protected Object doInBackground(String... argument) {
				// Filled here and handed to the UI thread, which alone reads mElements
				final List<String> elements = new ArrayList<String>();
				// Apps
				List<ApplicationInfo> apps = mPackageManater
						.getInstalledApplications(PackageManager.GET_ACTIVITIES);
				if (apps == null || apps.size() <= 0)
					return elements;
				int count = 0;
				// Reports the total before sorting, so a progress bar has its maximum before the
				// first step arrives.
				publishProgress(MAX_UPDATE, apps.size());
				// Sorting
				Collections.sort(apps, mComparator);
				try {
					final BlockDatabase database = BlockConnector
							.getDatabase(mContext);
					// When the database is not valid, the loop is skipped and an empty list is
					// returned, which still clears the view in onPostExecute.
					if (BlockConnector.validDatabase()) {
						// Blocked Provess
						SharedPreferences preference = PreferenceLoader
								.getDefaultSharedPreferences(mContext);
						boolean lockRequire = preference.getBoolean(
								"addRequire", true);
						boolean lockSystemUI = preference.getBoolean(
								"lockMultitask", true);
						final String launcherApp = Implements
								.getLauncherPackage(mContext);
						// For each app, progress is published before the cancel check, so the
						// count covers every app visited. An app is then skipped if it is already
						// blocked, is this process, is a required process while addRequire is on,
						// is the system UI while lockMultitask is on, has no launch intent, or is
						// the launcher. Both preferences default to true, so those apps are hidden
						// unless the user turns the option off. REQUIRE_PROCESS must be sorted for
						// binarySearch to find its entries.
						for (ApplicationInfo application : apps) {
							// Publish
							publishProgress(PROGRESS_UPDATE, count++);
							// Cancel ?
							if (isCancelled())
								break;
							// Check Block ?
							if (database.existsPackage(application.packageName))
								continue;
							// This
							if (application.packageName.equals(Global.THIS_PROCESS))
								continue;
							// Require
							if (Arrays.binarySearch(REQUIRE_PROCESS,
									application.packageName) >= 0
									&& lockRequire == true)
								continue;
							// System Bar
							if ("com.android.systemui"
									.equals(application.packageName)
									&& lockSystemUI == true)
								continue;
							// No Launcher
							if (mPackageManater
									.getLaunchIntentForPackage(application.packageName) == null) {
								continue;
							}
							// Skip Launcher
							if (application.packageName.equals(launcherApp))
								continue;
							// Add
							elements.add(application.packageName);
						}
					}
				} finally {
					BlockConnector.leaveDatabase();
				}
				return elements;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Both branches skip the call when no callback was given, so a null callback only
				// silences reporting.
				switch (values[0]) {
				case MAX_UPDATE:
					if (mCallback != null) {
						mCallback.onMaxUpdate(values[1]);
					}
					break;
				case PROGRESS_UPDATE:
					if (mCallback != null) {
						mCallback.onProgressUpdate(values[1]);
					}
					break;
				}
			}

			@Override
			protected void onCancelled() {
				// A load cancelled after a newer one started leaves mRunning alone, so the newer
				// load still counts as running.
				if (mLoad == this)
					mRunning = false;
			}

			@SuppressWarnings({ "unqualified-field-access", "unchecked" })
			@Override
			protected void onPostExecute(Object result) {
				// Only the current load reaches this, because cancel(true) stops onPostExecute
				// from running.
				mRunning = false;
				// Update View, also when the load found nothing
				mElements.addAll((List<String>) result);
				// Count
				mCount = mElements.size();
				// Notify
				notifyDataSetChanged();
				// Finish
				if (mCallback != null) {
					mCallback.onEndUpdate();
				}
			}
		}
	}

	public AdapterApps(Context context, AdapterInterface callback,
			boolean animation) {
		// Starts empty with mCount at 0, so the list shows no rows until updateList finishes.
		mElements = new ArrayList<String>();
		mSelection = new ArrayList<String>();
		mCache = new DataCache<AplicationHolder>();
		mAnimation = null;
		mAnimationEnabled = false;
		mCallback = null;
		mCount = 0;
		mContext = context;
		mCallback = callback;
		mLoader = new Loader();
		mPackageManater = context.getPackageManager();
		// Default Pciuter
		if (mPictureDefault == null) {
			// Decoded once per adapter and shared by every row that has no icon yet.
			mPictureDefault = new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeResource(context.getResources(),
							org.caltebex.guardian.R.drawable.sym_def_app_icon));
		}
		// Animation
		if (animation == true) {
			// Left null when animation is false, and getView then never animates.
			mAnimation = AnimationUtils.loadAnimation(mContext,
					org.caltebex.guardian.R.anim.fade_in);
			mAnimation.setAnimationListener(this);
		}
	}

	/**
	 * Update list
	 */
	public void updateList() {
		// Clearing the cache makes every row look up its label and icon again after the reload.
		mAnimationEnabled = true;
		mCache.clear();
		mLoader.execute();
	}

	/**
	 * Abort Loading
	 */
	public void closeList() {
		// Stops the current load at its next cancel check. Rows already added stay in place.
		mLoader.abort();
		mCache.clear();
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Turns row animation off after its first run ends, so only the rows bound right after
		// updateList fade in.
		mAnimationEnabled = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	// Selector
	/**
	 * Remove All selection
	 */
	public void clearSelection() {
		// Passes true as the second argument, unlike the single toggle in addSeletion.
		mSelection.clear();
		if (mCallback != null) {
			mCallback.onInvalidate(isSelection(), true);
		}
	}

	/**
	 * Change the value
	 */
	public boolean addSeletion(int position) {
		// Toggles one package in or out of the selection and returns the new state. A null item
		// leaves the selection unchanged and returns false.
		final String packageName = getItem(position);
		if (packageName != null) {
			boolean state;
			if (mSelection.contains(packageName)) {
				state = false;
				mSelection.remove(packageName);
			} else {
				state = true;
				mSelection.add(packageName);
			}
			if (mCallback != null) {
				mCallback.onInvalidate(isSelection(), false);
			}
			return state;
		}
		return false;
	}

	/**
	 * Get Selection
	 */
	public String[] getSelection() {
		// Returns null rather than an empty array when nothing is selected.
		return mSelection.isEmpty() ? null : mSelection
				.toArray(new String[mSelection.size()]);
	}

	public boolean isSelection() {
		return !mSelection.isEmpty();
	}

	// OVERRIDE
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public String getItem(int position) {
		// Returns null when Implements.isValid rejects the list, for example while a load has
		// cleared it.
		return Implements.isValid(mElements) ? mElements.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * ViewHoleder
	 */
	public final class ViewHolder {
		ImageView image;
		TextView name;
		AnimatedSelector selection;
	}

	@SuppressWarnings("unqualified-field-access")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Element Viewer
		ViewHolder holder;
		// Inflater
		if (convertView == null) {
			// Inflated without a parent. The holder is stored as the tag so that recycled rows
			// skip findViewById.
			convertView = Services.getLayoutInflater(mContext).inflate(
					org.caltebex.guardian.R.layout.aplication_item, null);
			// Init
			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(org.caltebex.guardian.R.id.aplication_selector_name);
			holder.image = (ImageView) convertView
					.findViewById(org.caltebex.guardian.R.id.aplication_selector_image);
			holder.selection = (AnimatedSelector) convertView
					.findViewById(org.caltebex.guardian.R.id.aplication_selector_selection);
			// Tag
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (Implements.isValid(mElements)) {
			final String packageName = mElements.get(position);
			// Selection
			if (!mSelection.isEmpty() && mSelection.contains(packageName)) {
				// Visibility is set on both branches because a recycled row keeps the state of the
				// package it showed before.
				holder.selection.setVisibility(View.VISIBLE);
			} else {
				holder.selection.setVisibility(View.GONE);
			}
			// Update Aplication
			if (mCache.containsKey(packageName)) {
				// Set Data
				AplicationHolder aplication = mCache.get(packageName);
				// A cache hit fills the row at once and falls back to the default picture when the
				// app has no icon.
				holder.name.setText(aplication.getLabel());
				// Icon
				if (aplication.getIcon() != null) {
					holder.image.setImageDrawable(aplication.getIcon());
				} else {
					holder.image.setImageDrawable(mPictureDefault);
				}
			} else {
				try {
					// On a miss, the row shows the package name and a WorkHolder placeholder until
					// the matcher, which is given the cache, fills in the label and icon.
					final AplicationMatcher mather = new AplicationMatcher(
							holder.image, holder.name, mCache);
					holder.name.setText(packageName);
					holder.image.setImageDrawable(new WorkHolder(mather,
							mContext.getResources(), mPictureDefault));
					mather.execute(packageName, mPackageManater);
				} catch (RejectedExecutionException exception) {
					// If the executor refuses the task, the row keeps its package name and
					// whatever image it had before.
					Log.d("Guardian", "Rejected Execution "
							+ exception.getLocalizedMessage());
				}
			}
			// Animate
			if (mAnimation != null && mAnimationEnabled == true) {
				convertView.startAnimation(mAnimation);
			}
		}
		return convertView;
	}

	/**
	 * Interface
	 */

	public interface AdapterInterface {
		/**
		 * onBeginUpdate, onMaxUpdate, onProgressUpdate and onEndUpdate frame each load in that
		 * order on the UI thread. onInvalidate reports whether any selection remains.
		 */
		public void onBeginUpdate();

		public void onMaxUpdate(int max);

		public void onProgressUpdate(int progress);

		public void onEndUpdate();

		public void onInvalidate(boolean selected, boolean total);
	}
}

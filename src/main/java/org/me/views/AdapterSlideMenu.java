package org.me.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.caltebex.guardian.R;
import org.me.constant.Services;

/**
 * Rows of the sliding menu: a text with its icon, each under an id. A disabled row is shown
 * greyed and reports getEnabled false; the click handler decides what that means.
 */
public class AdapterSlideMenu extends BaseAdapter {

	public static class SlideMenuItem {
		private final int mId;
		private final int mText;
		private final int mIcon;
		private boolean mEnabled = true;

		private SlideMenuItem(int id, int text, int icon) {
			mId = id;
			mText = text;
			mIcon = icon;
		}

		public int getId() {
			return mId;
		}

		public boolean getEnabled() {
			return mEnabled;
		}
	}

	private final Context mContext;
	private final List<SlideMenuItem> mItems = new ArrayList<SlideMenuItem>();

	public AdapterSlideMenu(Context context) {
		mContext = context;
	}

	public void addItem(int id, int text, int icon) {
		mItems.add(new SlideMenuItem(id, text, icon));
		notifyDataSetChanged();
	}

	/**
	 * An id that is not in the menu is ignored.
	 */
	public void setEnabled(int id, boolean enabled) {
		for (SlideMenuItem item : mItems) {
			if (item.mId == id) {
				item.mEnabled = enabled;
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mItems.get(position).mId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null)
			row = (TextView) Services.getLayoutInflater(mContext).inflate(R.layout.slide_menu_item, parent, false);

		final SlideMenuItem item = mItems.get(position);
		row.setText(item.mText);
		row.setCompoundDrawablesWithIntrinsicBounds(item.mIcon, 0, 0, 0);
		row.setEnabled(item.mEnabled);
		return row;
	}
}

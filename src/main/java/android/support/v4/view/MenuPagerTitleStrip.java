package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Title strip that shows the menu's title, the adapter's getPageTitle(-1), in place of the page
 * titles while the menu is active.
 */
public class MenuPagerTitleStrip extends PagerTitleStrip {

	private boolean mMenuActive = false;

	public MenuPagerTitleStrip(Context context) {
		super(context);
	}

	public MenuPagerTitleStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMenuActive(boolean active) {
		mMenuActive = active;
		if (mPager != null) {
			updateText(mPager.getCurrentItem(), mPager.getAdapter());
			// updateText measures the titles but only a layout pass places them at their new size.
			requestLayout();
		}
	}

	@Override
	void updateText(int currentItem, PagerAdapter adapter) {
		super.updateText(currentItem, adapter);
		if (mMenuActive && adapter != null) {
			mPrevText.setText(null);
			mCurrText.setText(adapter.getPageTitle(-1));
			mNextText.setText(null);
		}
	}
}

/*
 * Supplies the two pages of Main's pager: position 0 is a Lista fragment and position 1 a Block
 * fragment, each created once in the constructor and reused. Titles come from string resources,
 * with -1 mapped to the menu title; any other position falls back to the list page and its title.
 */
package org.caltebex.guardian;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class Pager extends FragmentPagerAdapter
{
  /**
   * Index of the list page; Main treats it as home for back navigation and for mMainVisible.
   */
  public static final int MAIN = 0;

  private final Context mContext;
  private final Lista mLista;
  private final Block mBlock;

  public Pager(Context context, FragmentManager fragmentManager)
  {
    super(fragmentManager);
    mContext = context;
    mLista = new Lista();
    mBlock = new Block();
  }

  @Override
  public Fragment getItem(int position)
  {
    switch(position)
    {
      case 0:
        return mLista;
      case 1:
        return mBlock;
    }
    return mLista;
  }

  @Override
  public CharSequence getPageTitle(int position)
  {
    switch(position)
    {
      case -1:
        return mContext.getText(R.string.menu_title);
      case 0:
        return mContext.getText(R.string.list_title);
      case 1:
        return mContext.getText(R.string.block_title);
    }
    return mContext.getText(R.string.list_title);
  }

  @Override
  public int getCount()
  {
    // Fixed at two pages, matching the cases handled in getItem.
    return 2;
  }
}

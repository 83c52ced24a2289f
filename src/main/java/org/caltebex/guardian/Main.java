/*
 * Runs the main screen of the lock app. It builds a slide-out menu of settings screens, binds to
 * the Monitor service while resumed, and passes service messages, page-scroll state and refresh
 * events on to registered listeners. When the layout has a pager, the menu list and active switch
 * live in a SlidingMenu attached to the window; otherwise they are found in the activity layout,
 * so several methods branch on mViewPager being null. An intent with RESCUE_ACTION makes onResume
 * show a rescue dialog, and onAddService then resets the action to MAIN so later resumes skip it.
 * The active switch sends SET_ACTIVE or SET_PASIVE to the service, and IS_STATE replies update the
 * switch and isActive.
 */
package org.caltebex.guardian;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.view.HomeAsUpEnabler;
import android.support.v4.view.MenuPagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.encryption.PasswordManager;
import org.me.menu.SlidingMenu;
import org.me.preference.PreferenceLoader;
import org.me.secure.SecureScreen;
import org.me.service.BindFragment;
import org.me.views.AdapterSlideMenu;
import org.me.views.Alarm;
import org.me.views.ImageButtonAnimated;
import org.me.views.RescueCheck;

public class Main extends BindFragment
    implements Constant, SlidingMenu.OnCloseListener, SlidingMenu.OnOpenListener,
    ViewPager.OnPageChangeListener, View.OnClickListener,
    AdapterView.OnItemClickListener, Alarm.AlarmCallback,
    RescueCheck.RescueCheckCallback
{
  /**
   * Request ids passed to Alarm and checked in onPositive to tell which dialog was confirmed.
   */
  private static final int STATISTICS_PROMPT = 1;
  private static final int SECURITY_SETTINGS_OPEN = 2;
  /**
   * Intent action that puts Main in rescue mode; isRescue compares the current intent's action
   * against it.
   */
  public static final String RESCUE_ACTION = "org.caltebex.applock.RESCUE_ACTION";
  /**
   * Listener lists; each setter skips a listener already present, so one registration is notified
   * once per event.
   */
  private final List<ReciveHandlerListener> onReciveHandler = new ArrayList<ReciveHandlerListener>();
  private final List<PageScrollListener> onScrollListeners = new ArrayList<PageScrollListener>();
  private final List<RefreshListener> onRefreshListeners = new ArrayList<RefreshListener>();

  private MenuPagerTitleStrip mTitleStrip;
  private SlidingMenu mMenu;
  private ViewPager mViewPager;
  private Pager mPagerSwitch;
  private RescueCheck mRescue;
  private AdapterSlideMenu mMenuAdapter;

  /**
   * Last state reported by the ViewPager; it starts idle so isPageScrolling is false before any
   * scroll happens.
   */
  private int mPageState = ViewPager.SCROLL_STATE_IDLE;
  /**
   * True while the pager shows Pager.MAIN; onBackPressed uses it to decide whether back returns to
   * the main page.
   */
  private boolean mMainVisible = true;
  /**
   * Active flag from the last IS_STATE message; the add button only asks the service to show its
   * add screen while this is true.
   */
  private boolean isActive = false;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Implements.setSystemBarsColor(this, getResources().getColor(R.color.status_bar_color_main));
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      HomeAsUpEnabler.setActionBarUpIndicator(this, R.drawable.ic_action_navigation_menu);
    }
    setContentView(R.layout.main);
    // Starts the service as well as binding to it in onResume, so it runs apart from this screen's
    // binding.
    startService(Implements.getService(this));
    // Menu entries are keyed by view id, and onItemClick switches on the same ids to open the
    // matching screen.
    mMenuAdapter = new AdapterSlideMenu(this);
    mMenuAdapter.addItem(R.id.aplication_menu_id, R.string.aplication_menu, R.drawable.aplications_icon);
    mMenuAdapter.addItem(R.id.patern_menu_id, R.string.patern_menu, R.drawable.ic_settings_accessibility);
    mMenuAdapter.addItem(R.id.password_menu_id, R.string.password_menu, R.drawable.ic_settings_language);
    mMenuAdapter.addItem(R.id.profile_menu_id, R.string.profile_menu, R.drawable.perm_group_app_info);
    mMenuAdapter.addItem(R.id.config_menu_id, R.string.config_menu, R.drawable.perm_group_system_tools);
    mViewPager = (ViewPager) findViewById(R.id.pager);
    // Two layout variants: with a pager the menu is a SlidingMenu holding the list and switch;
    // without one both are part of the activity layout.
    if(mViewPager != null)
    {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
      mPagerSwitch = new Pager(this, getSupportFragmentManager());
      mTitleStrip = (MenuPagerTitleStrip) findViewById(R.id.strip);
      mViewPager.setAdapter(mPagerSwitch);
      mMenu = new SlidingMenu(this);
      mMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
      mMenu.setMode(SlidingMenu.LEFT);
      mMenu.setMenu(R.layout.slide_menu);
      mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
      mMenu.setBehindWidthRes(R.dimen.slidingmenu_offset);
      mMenu.setBehindScrollScale(1.0f);
      mMenu.setFadeEnabled(false);
      mMenu.setOnCloseListener(this);
      mMenu.setOnOpenListener(this);
      // Here the switch sits in the menu's view tree, so it has to be looked up through mMenu
      // rather than the activity.
      mMenu.findViewById(R.id.active_switch).setOnClickListener(this);
      setSlideMenuAdapter(mMenu);
    }
    else
    {
      findViewById(R.id.active_switch).setOnClickListener(this);
      setSlideMenuAdapter(this);
    }
    Button addButton = (Button) findViewById(R.id.add_button);
    if(addButton != null)
    {
      addButton.setOnClickListener(this);
    }
    setRefershColors(R.color.status_bar_color_main);
  }

  /**
   * Finds the menu ListView inside either a ViewGroup (the SlidingMenu) or an Activity, then sets
   * this class as its click handler and mMenuAdapter as its data; a null argument does nothing.
   */
  private void setSlideMenuAdapter(Object object)
  {
    if(object != null)
    {
      ListView lista;
      if(object instanceof ViewGroup)
      {
        ViewGroup view = (ViewGroup) object;
        lista = (ListView) view.findViewById(R.id.lista);
      }
      else
      {
        Activity activity = (Activity) object;
        lista = (ListView) activity.findViewById(R.id.lista);
      }
      lista.setOnItemClickListener(this);
      lista.setAdapter(mMenuAdapter);
    }
  }

  /**
   * Back first closes an open menu, then returns a non-main page to MAIN, and only from the main
   * page starts the launcher activity instead of finishing.
   */
  @Override
  public void onBackPressed()
  {
    if(mMenu != null && mMenu.isSlidingEnabled() && mMenu.isMenuShowing())
    {
      mMenu.showContent(true);
    }
    else if(!isMainVisible() && mViewPager != null)
    {
      mViewPager.setCurrentItem(Pager.MAIN, true);
    }
    else
    {
      startActivity(Implements.getLauncher());
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    // Stores the new intent so isRescue, which reads getIntent(), sees a rescue action delivered
    // to an instance that is already running.
    setIntent(intent);
  }

  /**
   * Forwards the refresh to every registered listener, skipping null entries.
   */
  @Override
  public void onRefresh()
  {
    for(RefreshListener listener : onRefreshListeners)
    {
      if(listener != null)
      {
        listener.onRefresh();
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // The rescue check runs before binding; the dialog's onOk and onCancel decide whether the user
    // may stay on this screen.
    if(isRescue())
    {
      mRescue = new RescueCheck(this, R.string.rescue_check_info, this);
      mRescue.show();
    }
    bindService(this, Monitor.class);
    SharedPreferences preferences = PreferenceLoader.getDefaultSharedPreferences(this);
    // secureType "0" checks the pattern storage and "1" the password storage
    // (Password.savePassword writes "1"); any other value shows no warning.
    switch(Integer.valueOf(preferences.getString("secureType", "0")))
    {
      case 0:
        if(!PasswordManager.existPassword(preferences, "main_pattern_storage"))
        {
          Toast.makeText(getApplicationContext(), R.string.pattern_not_created, Toast.LENGTH_LONG)
              .show();
        }
        break;
      case 1:
        if(!PasswordManager.existPassword(preferences, "main_password_storage"))
        {
          Toast.makeText(getApplicationContext(), R.string.password_not_created, Toast.LENGTH_LONG)
              .show();
        }
        break;
    }
    // Asks for usage-statistics access when Implements reports it is needed; confirming reaches
    // onPositive with STATISTICS_PROMPT.
    if(Implements.requireStatisticsReader(this))
    {
      new Alarm(this, STATISTICS_PROMPT, Alarm.DISABLED, R.string.statistics_prompt, this)
          .deploy(R.string.statistics_prompt_button, Alarm.DISABLED);
    }
    if(mViewPager != null)
    {
      // Registered here and removed in onPause, so page events only arrive while the screen is
      // resumed.
      mViewPager.addOnPageChangeListener(this);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    if(mViewPager != null)
    {
      mViewPager.removeOnPageChangeListener(this);
    }
    // The rescue dialog is dismissed on pause; onResume recreates it while the intent still
    // carries the rescue action.
    if(mRescue != null)
    {
      mRescue.dismiss();
      mRescue = null;
    }
    unbindService();
    System.gc();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    if(mMenu != null && mMenu.isSlidingEnabled())
    {
      // Closes the menu without animation so the screen reopens showing its content.
      mMenu.showContent(false);
    }
  }

  @Override
  public void onPositive(int id)
  {
    // Tries the standard usage-access settings screen first, then a direct component in the system
    // Settings app; if both throw, a second dialog is shown whose confirmation opens security
    // settings instead.
    if(id == STATISTICS_PROMPT)
    {
      try
      {
        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
      } catch(Exception e)
      {
        try
        {
          Intent intent = new Intent(Intent.ACTION_MAIN);
          intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity"));
          startActivity(intent);
        } catch(Exception nonFatal)
        {
          new Alarm(this, SECURITY_SETTINGS_OPEN, Alarm.DISABLED, R.string.system_not_compatible, this)
              .deploy(R.string.statistics_prompt_button, Alarm.DISABLED);
        }
      }
    }
    else if(id == SECURITY_SETTINGS_OPEN)
    {
      startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }
  }

  @Override
  public void onNegative(int id)
  {
    //no use method
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item)
  {
    boolean result;
    switch(item.getItemId())
    {
      // The home button opens the slide menu when sliding is enabled; the event is consumed either
      // way.
      case android.R.id.home:
        if(mMenu != null && mMenu.isSlidingEnabled())
        {
          mMenu.showMenu();
        }
        result = true;
        break;
      default:
        result = super.onMenuItemSelected(featureId, item);
    }
    return result;
  }

  @SuppressWarnings("deprecation")
  public void setSlideMenuEnabled(boolean mode)
  {
    if(mMenu != null)
    {
      mMenu.setSlidingEnabled(mode);
    }
  }

  @Override
  public void onAddService(Messenger service)
  {
    // Once bound, asks the service for its state; the IS_STATE reply arrives in onReciveHandler.
    sendHandler(Message.obtain(null, Monitor.GET_STATE));
    if(isRescue())
    {
      // Clearing the rescue action stops later resumes from showing the rescue dialog again.
      getIntent().setAction(Intent.ACTION_MAIN);
    }
  }

  private boolean isRescue()
  {
    return RESCUE_ACTION.equals(getIntent().getAction());
  }

  public boolean isMainVisible()
  {
    return mMainVisible;
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
    //no use method
  }

  @Override
  public void onPageSelected(int position)
  {
    if(position == Pager.MAIN)
    {
      mMainVisible = true;
    }
    else
    {
      mMainVisible = false;
    }
  }

  @Override
  public void onPageScrollStateChanged(int state)
  {
    // The state is stored before listeners run, so a listener calling getPageState or
    // isPageScrolling sees the new value.
    mPageState = state;
    for(PageScrollListener listener : onScrollListeners)
    {
      listener.onStateChange(mPageState, this);
    }
  }

  public int getPageState()
  {
    return mPageState;
  }

  public boolean isPageScrolling()
  {
    // DRAGGING and SETTLING both count as scrolling; only IDLE does not.
    return mPageState == ViewPager.SCROLL_STATE_DRAGGING || mPageState == ViewPager.SCROLL_STATE_SETTLING;
  }

  public void setPageScrollListener(PageScrollListener listener)
  {
    if(!onScrollListeners.contains(listener))
    {
      onScrollListeners.add(listener);
    }
  }

  public void remPageScrollListener(PageScrollListener listener)
  {
    onScrollListeners.remove(listener);
  }

  /**
   * Updates this screen for the known message types first, then passes every message, unknown ones
   * included, to the registered listeners.
   */
  @Override
  protected void onReciveHandler(Message message)
  {
    switch(message.what)
    {
      // While the service reports its add screen showing, the screen menu entry is disabled; it is
      // enabled again when the flag is false.
      case Monitor.SHOWING_ADD:
        boolean addShowing = (Boolean) message.obj;
        if(addShowing)
        {
          mMenuAdapter.setEnabled(R.id.screen_menu_id, false);
        }
        else
        {
          mMenuAdapter.setEnabled(R.id.screen_menu_id, true);
        }
        break;
      case Monitor.FINISH_ACTIVITY:
        finish();
        break;
      case Monitor.IS_STATE:
        ImageButtonAnimated state;
        // Same layout split as onCreate: the switch is inside the SlidingMenu whenever a pager
        // exists.
        if(mViewPager != null)
        {
          state = (ImageButtonAnimated) mMenu.findViewById(R.id.active_switch);
        }
        else
        {
          state = (ImageButtonAnimated) findViewById(R.id.active_switch);
        }
        state.setChecked((Boolean) message.obj);
        isActive = (Boolean) message.obj;
        break;
    }
    for(ReciveHandlerListener listener : onReciveHandler)
    {
      if(listener != null)
      {
        listener.onRecive(message);
      }
    }
  }

  public void setOnReciveHandler(ReciveHandlerListener listener)
  {
    if(!onReciveHandler.contains(listener))
    {
      onReciveHandler.add(listener);
    }
  }

  public void remOnReciveListener(ReciveHandlerListener listener)
  {
    onReciveHandler.remove(listener);
  }

  public void setOnRefreshListener(RefreshListener listener)
  {
    if(!onRefreshListeners.contains(listener))
    {
      onRefreshListeners.add(listener);
    }
  }

  public void remOnRefreshListener(RefreshListener listener)
  {
    onRefreshListeners.remove(listener);
  }

  /**
   * Cancelling the rescue prompt goes to the launcher and closes this screen.
   */
  @Override
  public void onCancel(RescueCheck dialog)
  {
    startActivity(Implements.getLauncher());
    finish();
  }

  /**
   * A rescue code that matches "main_rescue_storage" resets the fail count and opens the pattern
   * screen; a wrong one shows a toast, goes to the launcher and finishes.
   */
  @Override
  public void onOk(RescueCheck dialog, String rescue)
  {
    if(PasswordManager.validPassword(this, PreferenceLoader.getDefaultSharedPreferences(this), "main_rescue_storage", rescue, false, 0L))
    {
      SecureScreen.resetFailCount(this);
      startActivity(new Intent(this, Patern.class));
    }
    else
    {
      Toast.makeText(getApplicationContext(), R.string.rescue_not_valid, Toast.LENGTH_LONG)
          .show();
      startActivity(Implements.getLauncher());
      finish();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
  {
    AdapterSlideMenu.SlideMenuItem item = (AdapterSlideMenu.SlideMenuItem) adapter.getItemAtPosition(position);
    // Taps on disabled entries are ignored, and ids without a case do nothing.
    if(item.getEnabled())
    {
      switch(item.getId())
      {
        case R.id.aplication_menu_id:
          startActivity(new Intent(this, Apps.class));
          break;
        case R.id.patern_menu_id:
          startActivity(new Intent(this, Patern.class));
          break;
        case R.id.password_menu_id:
          startActivity(new Intent(this, Password.class));
          break;
        case R.id.profile_menu_id:
          startActivity(new Intent(this, Profile.class));
          break;
        case R.id.config_menu_id:
          startActivity(new Intent(this, Config.class));
          break;
      }
    }
  }

  @Override
  public void onClose()
  {
    // onClose and onOpen keep the title strip's menu indicator in step with the slide menu.
    if(mTitleStrip != null)
    {
      mTitleStrip.setMenuActive(false);
    }
  }

  @Override
  public void onOpen()
  {
    if(mTitleStrip != null)
    {
      mTitleStrip.setMenuActive(true);
    }
  }

  @Override
  public void onClick(View view)
  {
    switch(view.getId())
    {
      case R.id.add_button:
        // The add request goes out only when the last IS_STATE said active and Monitor.isWorking()
        // is true; otherwise a toast says the lock is inactive.
        if(isActive && Monitor.isWorking())
        {
          sendHandler(Message.obtain(null, Monitor.SHOW_ADD));
        }
        else
        {
          Toast.makeText(getApplicationContext(), R.string.lock_inactive_no_add, Toast.LENGTH_SHORT)
              .show();
        }
        break;
      case R.id.active_switch:
        ImageButtonAnimated state = (ImageButtonAnimated) view;
        // When checked, the service is started before SET_ACTIVE is sent; when unchecked, only
        // SET_PASIVE is sent.
        if(state.isChecked())
        {
          startService(Implements.getService(this));
          sendHandler(Message.obtain(null, Monitor.SET_ACTIVE));
        }
        else
        {
          sendHandler(Message.obtain(null, Monitor.SET_PASIVE));
        }
        break;
    }
  }

  /**
   * Implemented by parts that want onRefresh forwarded; they register with setOnRefreshListener.
   */
  public interface RefreshListener
  {
    void onRefresh();
  }

  /**
   * Receives every scroll-state change together with the Main instance.
   */
  public interface PageScrollListener
  {
    void onStateChange(int state, Main context);
  }

  /**
   * Receives each service message after Main has handled it.
   */
  public interface ReciveHandlerListener
  {
    void onRecive(Message message);
  }
}

/*
 * Shows a numeric keypad lock screen that collects a digit code and checks it against the stored
 * main password. The constructor attaches this class as the listener for the ten digit buttons,
 * cancel, settings, next and the password display, and can place the digits in shuffled order.
 * Each digit press goes into a PasswordInput, which calls back onContentChange. That callback
 * updates the masked display and then either reveals the next button or checks the code at once,
 * depending on mWait. onShowSecure records the package and the show time, and both are used when
 * checking. Results go to the SecureInterface callback through onValid, onNotValid, onCancel,
 * onSettings and onTouch.
 */
package org.me.secure;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.caltebex.guardian.Global;
import org.caltebex.guardian.R;
import org.me.constant.Services;
import org.me.core.PasswordInput;
import org.me.data.AplicationHolder;
import org.me.encryption.PasswordManager;
import org.me.preference.PreferenceLoader;
import org.me.views.AnimatedTextView;
import org.me.views.ButtonImageButton;
import org.me.views.ButtonImageShape;
import org.me.views.CancelImageButton;
import org.me.views.MenuImageButton;
import org.me.views.ProgressCircle;

public final class SecurePassword extends SecureScreen
implements View.OnClickListener, View.OnLongClickListener, PasswordInput.PasswordInputChange
{
  /**
   * Digit strings indexed by value: mNumbers[i] is both the text and the tag of the key that types
   * digit i.
   */
  public static final String[] mNumbers;
  /**
   * Layout ids of the ten keys in layout order. Index k is the k-th key position, which types
   * digit k only when the layout is not shuffled.
   */
  public static final int[] mElements;
  
  /**
   * The digits 0 to 9, shuffled in place for randomized layouts. Because the list is static, every
   * instance shares it, and one shuffle's order stays until the next shuffle.
   */
  private final static ArrayList<Integer> mArray;
  
  static
  {
    mArray = new ArrayList<Integer>(10);
    for(int i=0;i<10;i++)
      mArray.add(i);
    
    mNumbers = new String[]{ "0","1","2","3","4","5","6","7","8","9"};
    mElements = new int[]{R.id.button_0,R.id.button_1,R.id.button_2,
                          R.id.button_3,R.id.button_4,R.id.button_5,
                          R.id.button_6,R.id.button_7,R.id.button_8,
                          R.id.button_9};
  }  
  
  /**
   * mShowInput is passed to addSymbol for each added digit, and mShowTouch turns the key press
   * animation on or off.
   */
  private boolean mShowInput    = true;
  private boolean mShowTouch    = true;
  private boolean mLauncher     = true;
  /**
   * Passed to validPassword together with mTime, so a time-based check can be switched on with
   * setTimePassword.
   */
  private boolean mTimePassword = false;
  /**
   * Time of the last onShowSecure in milliseconds, handed to validPassword.
   */
  private long mTime;
  
  private String mPackage;
  private final PasswordInput mInput;  
  
  public SecurePassword(Context context,SecureInterface callBack,
                        boolean launcher,boolean randomize)
  {
    super(context,R.layout.password_window);
    mCallBack  = callBack;
    mLauncher  = launcher;
    // The input reports every change back through onContentChange.
    mInput     = new PasswordInput(this);
    
    CancelImageButton cancel = (CancelImageButton)findViewById(R.id.cancel);
    cancel.setOnClickListener(this);
    MenuImageButton settings = (MenuImageButton)findViewById(R.id.settings);
    // In launcher mode the settings button is hidden and never gets a listener.
    if(mLauncher)
      settings.setVisibility(View.GONE);
    else
      settings.setOnClickListener(this);
    
    AnimatedTextView password = (AnimatedTextView)findViewById(R.id.password);
    password.setClickable(false);
    // A tap on the display reaches onClick and clears the input, and a long press clears it too.
    password.setOnClickListener(this);
    password.setOnLongClickListener(this);
    
    // Randomized layout: the key at position k types the digit at mArray[k] after the shuffle. For
    // example, if the shuffle puts 7 first, button_0 shows and types "7". The tag carries that
    // digit, so onClick reads the value from the tag, not from the id.
    if(randomize)
    {
      int element = 0;
      Collections.shuffle(mArray);
      for(int position:mArray)
      {
        ButtonImageButton button = (ButtonImageButton)findViewById(mElements[element++]);
        button.setOnClickListener(this);
        button.setCharacter(mNumbers[position]);
        button.setTag(mNumbers[position]);
        // mShowTouch still holds its default true here, and setPasswordElements reapplies it
        // later.
        button.setAnimation(mShowTouch);
      }
      
    }
    else
    {
      // Unshuffled layout: button_i shows and types digit i.
      for(int items=0;items<mElements.length;items++)
      {
        ButtonImageButton button = (ButtonImageButton)findViewById(mElements[items]);
        button.setOnClickListener(this);
        button.setCharacter(mNumbers[items]);
        button.setTag(mNumbers[items]);
        button.setAnimation(mShowTouch);
      }
    }
    
    ButtonImageShape next = (ButtonImageShape)findViewById(R.id.next);
    next.setOnClickListener(this);
  }
  
  
  /**
   * Stores both display flags and reapplies the touch animation to all ten keys. mShowInput only
   * affects digits added after this call.
   */
  @Override
  public void setPasswordElements(boolean inputPassword, boolean touchPassword)
  {
    mShowInput  = inputPassword;
    mShowTouch  = touchPassword;
    for(int items=0;items<mElements.length;items++)
    {
      ButtonImageButton button = (ButtonImageButton)findViewById(mElements[items]);
      button.setAnimation(mShowTouch);
    }
  }
  
  @Override
  public void setTimePassword(boolean timePassword)
  {
    mTimePassword = timePassword;
  }
  
  /**
   * true hides the application block. false shows it again unless mDetalesGone is set, so a block
   * hidden because of an unknown package, a null package or details=false stays hidden.
   */
  @Override
  public void onConfigurationChanged(boolean orientation)
  {
    if(orientation)
      findViewById(R.id.application).setVisibility(View.GONE);
    else
    if(!mDetalesGone)
      findViewById(R.id.application).setVisibility(View.VISIBLE);
  }
  
  /**
   * details is passed as !orientation, so the block starts hidden when the screen is shown with
   * orientation true. mTime is recorded here for the time-based check.
   */
  @Override
  public synchronized void onShowSecure(String packageName, boolean session, int color_elements,
                                        int color_background, int alpha,
                                        boolean orientation)
  {
    mPackage   = packageName;
    setAplicationInfo(session,!orientation);
    setParamatrs(color_elements,color_background,alpha);
    mTime = System.currentTimeMillis();
  }
  
  /**
   * Refreshes only the package and the application block, keeping the colors and mTime from the
   * last show.
   */
  @Override
  public synchronized void onUpdateSecure(String packageName, boolean session,boolean orientation)
  {
    mPackage = packageName;
    setAplicationInfo(session,!orientation);
  }
  
  /**
   * Applies the element color to the texts, the next button, every digit key, cancel, settings and
   * the progress circle. Background and alpha go to the inherited overload on the root view.
   */
  private void setParamatrs(int color_elements,int color_background,int alpha)
  {
    TextView     name       = (TextView)findViewById(R.id.name);
    AnimatedTextView password   = (AnimatedTextView)findViewById(R.id.password);
    TextView     label      = (TextView)findViewById(R.id.label);
    ButtonImageShape next       = (ButtonImageShape)findViewById(R.id.next);
    LinearLayout progress   = (LinearLayout)findViewById(R.id.progress);
    LayoutInflater inflater = Services.getLayoutInflater(getContext());
    setParamatrs(getView(),color_background,alpha);
    
    name.setTextColor(color_elements);
    password.setTextColor(color_elements);
    label.setTextColor(color_elements);
    next.setColor(color_elements);
    for(int items=0;items<mElements.length;items++)
    {
      ButtonImageButton button = (ButtonImageButton)findViewById(mElements[items]);
      button.setColor(color_elements);
    }
    setButtonStyle(color_elements);
    
    // The progress layout is attached as a child of progress, once, which is why the circle is
    // looked up inside it.
    if(progress.findViewById(R.id.circle)==null)
      inflater.inflate(R.layout.progres_bar, progress);
    
    ProgressCircle circle  = (ProgressCircle)progress.findViewById(R.id.circle);
    circle.setColor(color_elements);
  }
  
  private void setButtonStyle(final int color)
  {
    CancelImageButton cancel = (CancelImageButton)findViewById(R.id.cancel);
    cancel.setColor(color);
    MenuImageButton settings = (MenuImageButton)findViewById(R.id.settings);
    settings.setColor(color);
  }
  
  /**
   * session=true swaps in the generic icon and the session title. An unknown package or details=false
   * hides the block for good. Settings is disabled when the locked package is Global.THIS_PROCESS.
   */
  private void setAplicationInfo(boolean session,boolean details)
  {
    if(mPackage!=null)
    {
      ImageView icon  = (ImageView)findViewById(R.id.icon);
      TextView  text = (TextView)findViewById(R.id.name);
      if(session)
      {
        icon.setImageResource(R.drawable.sym_def_app_icon);
        text.setText(R.string.create_session_title);
      }
      else
      {
        AplicationHolder aplication = getApplication(mPackage);
        if(aplication!=null)
        {
          if(aplication.getIcon()!=null)
            icon.setImageDrawable(aplication.getIcon());
          text.setText(aplication.getLabel());
        }
        else
        {
          findViewById(R.id.application).setVisibility(View.GONE);
          mDetalesGone = true;
        }
      }
      if(!details)
      {
        findViewById(R.id.application).setVisibility(View.GONE);
        mDetalesGone = true;
      }
      
      if(mPackage.equals(Global.THIS_PROCESS))
        findViewById(R.id.settings).setEnabled(false);
      else
        findViewById(R.id.settings).setEnabled(true);
    }
    else
    {
      findViewById(R.id.application).setVisibility(View.GONE);
      mDetalesGone = true;
    }
  }
  
  @Override
  public void onClick(View v)
  {
    // Any digit key reports onTouch before the switch below appends its digit.
    for(int items=0;items<mElements.length;items++)
      if(v.getId()==mElements[items])
      {
        if(mCallBack!=null)
          mCallBack.onTouch();
      }
    
    switch (v.getId())
    {
      case R.id.cancel:
        // Shows the progress view and hides input, settings and cancel before notifying the
        // callback, then clears the typed digits.
        disableInput(true);
        if(mCallBack!=null)
          mCallBack.onCancel(mPackage);
        mInput.deleteAll(false);
        break;
      case R.id.settings:
        if(mCallBack!=null)
          mCallBack.onSettings();
        break;
      case R.id.password:
        mInput.deleteAll();
        break;
      case R.id.next:
        // Input shorter than the minimum is ignored here.
        if(mInput.length()>=PasswordManager.minLengthPassword())
        {
          
          checkPassword();
        }
        break;
      case R.id.button_1:
      case R.id.button_2:
      case R.id.button_3:
      case R.id.button_4:
      case R.id.button_5:
      case R.id.button_6:
      case R.id.button_7:
      case R.id.button_8:
      case R.id.button_9:
      case R.id.button_0:
        // The tag holds the digit set in the constructor, so a shuffled key types the digit it
        // shows.
        String number = (String)v.getTag();
        mInput.append(number);
    }
    
  }
  
  @Override
  public boolean onLongClick(View v)
  {
    // Returning true consumes the long press, so no click follows it.
    mInput.deleteAll();
    return true;
  }
  
  @Override
  protected void disableInput(boolean enableProgress)
  {
    // With enableProgress false, cancel keeps its current visibility.
    if(enableProgress)
      findViewById(R.id.cancel).setVisibility(View.GONE);
    findViewById(R.id.input).setVisibility(View.GONE);
    findViewById(R.id.settings).setVisibility(View.GONE);
    findViewById(R.id.progress).setVisibility(View.VISIBLE);
  }
  
  @Override
  protected void enableInput()
  {
    findViewById(R.id.cancel).setVisibility(View.VISIBLE);
    findViewById(R.id.input).setVisibility(View.VISIBLE);
    findViewById(R.id.progress).setVisibility(View.GONE);
    // Settings is restored only outside launcher mode, matching the constructor.
    if(!mLauncher)
      findViewById(R.id.settings).setVisibility(View.VISIBLE);
  }
  
  private void checkPassword()
  {
    // Valid means at least the minimum length and a match against "main_password_storage", using
    // the time flag and mTime. On a failure without mWait nothing happens: the digits stay, and
    // the check repeats on the next change.
    if(mInput.length()>=PasswordManager.minLengthPassword()
       && PasswordManager.validPassword(getContext(),PreferenceLoader.getDefaultSharedPreferences(getContext()),"main_password_storage",mInput.toString(),mTimePassword,mTime))
    {
      setFailCount(0);
      disableInput(true);
      if(mCallBack!=null)
        mCallBack.onValid(mPackage);
    }
    else
    if(mWait)
    {
      // Under mWait, each wrong code is counted and cleared, and reaching mWaitThreashold failures
      // starts the temporary disable.
      incFailCount();
      mInput.deleteAll();
      if(mCallBack!=null)
        mCallBack.onNotValid();
      if(getFailCount()>=mWaitThreashold)
        startTemporaryDisable();
    }
  }
  
  @Override
  public void onContentChange(String password, int changeType)
  {
    AnimatedTextView text = (AnimatedTextView)findViewById(R.id.password);
    // A character added shows one more symbol and one removed takes one away. Other values leave
    // the display unchanged.
    switch(changeType)
    {
      case PasswordInput.CHANGE_ADD:
        text.addSymbol(mShowInput);
        break;
      case PasswordInput.CHANGE_REM:
        text.remSymbol();
        break;
    }
    // With mWait, next is visible only at the minimum length. For example, with a minimum of 4,
    // three digits leave it invisible and the fourth shows it. Without mWait, every change checks
    // at once, so the screen unlocks as soon as the typed digits match.
    if(mWait)
      findViewById(R.id.next).setVisibility(mInput.length()>=PasswordManager.minLengthPassword()?View.VISIBLE:View.INVISIBLE);
    else
      checkPassword();    
  }
  
}

/*
 * Shows a pattern lock screen. The PaternLayout reports drawing through onNewDot and onStopDraw,
 * and each finished selection is checked against the stored main pattern. A wrong pattern raises
 * the inherited fail count. Enough failures reveal a retake button that asks for rescue, and under
 * mWait they start a temporary disable. Cancel, retake and settings clicks go to the
 * SecureInterface callback.
 */
package org.me.secure;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.caltebex.guardian.Global;
import org.caltebex.guardian.R;
import org.me.constant.Services;
import org.me.data.AplicationHolder;
import org.me.encryption.PasswordManager;
import org.me.preference.PreferenceLoader;
import org.me.views.CancelImageButton;
import org.me.views.MenuImageButton;
import org.me.views.PaternLayout;
import org.me.views.ProgressCircle;
import org.me.views.RewindImageButton;

public final class SecurePatern extends SecureScreen
implements View.OnClickListener, PaternLayout.PaternLayoutInterface
{  
  /**
   * Read again on each onShowSecure from whether rescue storage holds a password. It decides
   * whether the retake button is enabled.
   */
  private boolean mRescue       = false;
  /**
   * When false, the code here never makes the retake button visible.
   */
  private boolean mRescueActive = true;
  private final PaternLayout mPatern;
  private String mPackage;
  
  public SecurePatern(Context context,SecureInterface callBack,boolean launcher)
  {
    super(context,R.layout.patern_window);
    
    mCallBack = callBack;
    
    CancelImageButton cancel = (CancelImageButton)findViewById(R.id.cancel);
    cancel.setOnClickListener(this);
    
    RewindImageButton rewind = (RewindImageButton)findViewById(R.id.retake);
    rewind.setOnClickListener(this);
    
    MenuImageButton settings = (MenuImageButton)findViewById(R.id.settings);
    // In launcher mode the settings button is hidden and never gets a listener.
    if(launcher)
      settings.setVisibility(View.GONE);
    else
      settings.setOnClickListener(this);    
    
    mPatern = (PaternLayout)findViewById(R.id.patern);
    // The layout reports drawing events back to this class.
    mPatern.setInterface(this);
  }
  
  @Override
  public void setPatternElements(boolean intersectLines, boolean touchDots)
  {
    mPatern.setIntersectLines(intersectLines);
    mPatern.setTouchDots(touchDots);
  }
  
  @Override
  public void setRescueActive(boolean rescue)
  {
    mRescueActive = rescue;
  }
  
  @Override
  public void onConfigurationChanged(boolean orientation)
  {
    // true hides the application block. false shows it again unless mDetalesGone is set.
    if(orientation)
      findViewById(R.id.application).setVisibility(View.GONE);
    else
    if(!mDetalesGone)
      findViewById(R.id.application).setVisibility(View.VISIBLE);
  }
  
  @Override
  public synchronized void onShowSecure(String packageName,boolean session, int color_elements,
                                        int color_background, int alpha,boolean orentation)
  {
    mPackage   = packageName;
    // Re-read on every show, so the retake button's enabled state follows the current rescue
    // storage.
    mRescue    = PasswordManager.existPassword(PreferenceLoader.getDefaultSharedPreferences(getContext()),"main_rescue_storage");
    setAplicationInfo(session,!orentation);
    setParamatrs(color_elements,color_background,alpha);    
  }
  
  @Override
  public synchronized void onUpdateSecure(String packageName, boolean session,boolean orientation)
  {
    mPackage = packageName;    
    setAplicationInfo(session,!orientation);
  }
  
  /**
   * Applies the element color to the pattern, the texts, the buttons and the progress circle.
   * Background and alpha go to the inherited overload.
   */
  private void setParamatrs(int color_elements,int color_background, final int alpha)
  {
    TextView name            = (TextView)findViewById(R.id.name);
    TextView label           = (TextView)findViewById(R.id.label);    
    LinearLayout progress    = (LinearLayout)findViewById(R.id.progress);
    LayoutInflater inflater  = Services.getLayoutInflater(getContext());

    setParamatrs(getView(),color_background,alpha);
    
    mPatern.setColor(color_elements);
    
    name.setTextColor(color_elements);
    label.setTextColor(color_elements);
    
    setButtonStyle(color_elements);
    
    if(progress.findViewById(R.id.circle)==null)
      inflater.inflate(R.layout.progres_bar, progress);
    
    ProgressCircle circle = (ProgressCircle)progress.findViewById(R.id.circle);
    circle.setColor(color_elements);
  }
  
  private void setButtonStyle(final int color)
  {
    CancelImageButton cancel = (CancelImageButton)findViewById(R.id.cancel);
    cancel.setColor(color);
    RewindImageButton retake = (RewindImageButton)findViewById(R.id.retake);
    retake.setColor(color);
    // When the screen is styled after enough failures, for example with the fail count already at
    // mRescueThreashold and rescue active, retake is shown at once.
    if(getFailCount()>=mRescueThreashold&&mRescueActive)
        retake.setVisibility(View.VISIBLE);
    MenuImageButton settings = (MenuImageButton)findViewById(R.id.settings);
    settings.setColor(color);    
  }
  
  /**
   * session uses the generic icon and title. An unknown or null package, or details=false, hides
   * the block for good through mDetalesGone. Settings is disabled for Global.THIS_PROCESS.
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
    switch (v.getId())
    {
      case R.id.cancel:
        disableInput(true);
        if(mCallBack!=null)
          mCallBack.onCancel(mPackage);
        break;
      case R.id.retake:
        // Retake hides the input and shows progress before asking the callback for rescue.
        disableInput(true);
        if(mCallBack!=null)
          mCallBack.onRescue();
        break;
      case R.id.settings:
        if(mCallBack!=null)
          mCallBack.onSettings();
        break;
    }
  }
  
  @Override
  protected void disableInput(boolean enableProgress)
  {
    // Clears any drawn selection before the input is hidden.
    mPatern.clearSelection();
    if(enableProgress)
      findViewById(R.id.cancel).setVisibility(View.GONE);
    findViewById(R.id.retake).setVisibility(View.GONE);
    findViewById(R.id.input).setVisibility(View.GONE);
    findViewById(R.id.settings).setVisibility(View.GONE);
    findViewById(R.id.progress).setVisibility(View.VISIBLE);
  }
  
  @Override
  protected void enableInput()
  {
    findViewById(R.id.cancel).setVisibility(View.VISIBLE);
    // Retake returns only once failures have reached the threshold with rescue active. Settings
    // stays hidden after input is re-enabled.
    if(getFailCount()>=mRescueThreashold&&mRescueActive)
      findViewById(R.id.retake).setVisibility(View.VISIBLE);
    findViewById(R.id.input).setVisibility(View.VISIBLE);
    findViewById(R.id.settings).setVisibility(View.GONE);
    findViewById(R.id.progress).setVisibility(View.GONE);
  }
  
  @Override
  public void onStartDraw()
  {
    
  }
  
  @Override
  public void onStopDraw(boolean selectionCreate)
  {
    // When selectionCreate is false, nothing is checked.
    if(selectionCreate)
    {
      if(PasswordManager.validPassword(getContext(),PreferenceLoader.getDefaultSharedPreferences
                                       (getContext()),"main_pattern_storage",mPatern.getPatern(),false,0L))
      {
        setFailCount(0);
        disableInput(true);
        if(mCallBack!=null)
          mCallBack.onValid(mPackage);
      }
      else
      {
        // Unlike the keypad screen, failures are counted even without mWait, and only the
        // temporary disable depends on it.
        incFailCount();
        mPatern.failSelection();
        // Settings is hidden and retake is shown in its place. Retake is enabled only if a rescue
        // password existed at the last show.
        if(getFailCount()>=mRescueThreashold&&mRescueActive)
        {
          findViewById(R.id.settings).setVisibility(View.GONE);
          View retake = findViewById(R.id.retake);
          retake.setVisibility(View.VISIBLE); 
          retake.setEnabled(mRescue);
        }
        if(mCallBack!=null)
          mCallBack.onNotValid();        
        if(mWait&&getFailCount()>=mWaitThreashold)
          startTemporaryDisable();
      }
    }
  }
  
  @Override
  public void onNewDot()
  {
    if(mCallBack!=null)
      mCallBack.onTouch();
  }
  
}

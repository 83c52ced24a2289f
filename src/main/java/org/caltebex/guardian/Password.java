/*
 * Lets the user set a numeric password by typing it twice on a ten-key keypad. Digits build the
 * text in an AnimatedTextView; once its length reaches PasswordManager.minLengthPassword the add
 * button appears, and pressing it pushes the text onto mList. After the second entry the two are
 * compared. A match opens a confirmation dialog whose positive answer stores the password and sets
 * secureType to "1"; a mismatch colours the used keys with FAIL_COLOR until the next tap resets
 * the keypad.
 */
package org.caltebex.guardian;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.HomeAsUpEnabler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.encryption.PasswordManager;
import org.me.preference.PreferenceLoader;
import org.me.secure.SecurePassword;
import org.me.service.BindActivity;
import org.me.views.Alarm;
import org.me.views.AnimatedTextView;
import org.me.views.ButtonImageButton;

public class Password extends BindActivity
    implements Constant, View.OnClickListener, View.OnLongClickListener, AnimatedTextView.OnTextChangeListner,
    Alarm.AlarmCallback
{
  /**
   * Dialog id; onPositive does not check it because this is the only dialog this screen shows.
   */
  private static final int SAVE_PASSWORD = 1;
  /**
   * Entries confirmed with the add button: index 0 is the first entry, index 1 the repeat.
   */
  private final List<String> mList = new ArrayList<String>();
  /**
   * Set by errorKeypad so the next tap resets the keypad before it is handled.
   */
  private boolean mRegisterFail = false;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    final int colorValue = getResources().getColor(R.color.status_bar_color_pattern);
    Implements.setSystemBarsColor(this, colorValue);
    Implements.setStaticOrientation(this);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
    {
      HomeAsUpEnabler.setActionBarUpIndicator(this, R.drawable.ic_action_arrow_left);
    }
    setContentView(R.layout.password);
    AnimatedTextView password = (AnimatedTextView) findViewById(R.id.password);
    password.setCallback(this);
    password.setClickable(false);
    password.setOnClickListener(this);
    password.setOnLongClickListener(this);
    password.setTextColor(getResources().getColor(R.color.password_light_enabled));
    // Button i gets SecurePassword.mNumbers[i] as tag and label, and onClick appends the tag, so
    // both arrays must stay aligned by index.
    for(int i = 0; i < 10; i++)
    {
      ButtonImageButton button = (ButtonImageButton) findViewById(SecurePassword.mElements[i]);
      button.setOnClickListener(this);
      button.setTag(SecurePassword.mNumbers[i]);
      button.setColor(Color.BLACK);
      button.setCharacter(SecurePassword.mNumbers[i]);
    }
    Button add = (Button) findViewById(R.id.add_button);
    add.setVisibility(View.GONE);
    add.setOnClickListener(this);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    bindService(this, Monitor.class);
    // Each resume restarts entry from the beginning and drops a half-entered password.
    enableKeypad();
    SharedPreferences sharedPreferences = PreferenceLoader.getDefaultSharedPreferences(this);
    if(sharedPreferences.getBoolean("timePassword", false))
    {
      Toast.makeText(getApplicationContext(), R.string.hour_pasword_enabled, Toast.LENGTH_LONG)
          .show();
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    unbindService();
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item)
  {
    boolean result;
    switch(item.getItemId())
    {
      case android.R.id.home:
        finish();
        result = true;
        break;
      default:
        result = super.onMenuItemSelected(featureId, item);
    }
    return result;
  }

  @Override
  protected void onReciveHandler(Message message)
  {
    //no use method
  }

  /**
   * Checks the first entry again and writes it, together with secureType "1" and timePassword
   * false, in one commit. The service messages are sent whenever storage creation succeeded, and
   * the result is the commit's return value.
   */
  private boolean savePassword()
  {
    boolean result = false;
    String password = mList.get(0);
    SharedPreferences.Editor editor = PreferenceLoader.getDefaultSharedPreferences(this).edit();
    if(PasswordManager.canCreatePassword(password) && PasswordManager.createPasword(editor, "main_password_storage", password, false))
    {
      editor.putString("secureType", "1");
      editor.putBoolean("timePassword", false);
      result = editor.commit();
      sendHandler(Message.obtain(null, Monitor.PROCESS_AUTORIZED, Global.THIS_PROCESS));
      sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
    }
    return result;
  }

  private void clearKaypad()
  {
    setButtonState(Color.BLACK, true);
  }

  private void enableKeypad()
  {
    mList.clear();
    ((TextView) findViewById(R.id.info)).setText(R.string.password_info_enter);
    clearInput();
    setButtonState(Color.BLACK, true);
  }

  private void sukcessKeypad()
  {
    ((TextView) findViewById(R.id.info)).setText(R.string.password_info_record);
    clearInput();
    new Alarm(this, SAVE_PASSWORD, Alarm.DISABLED, R.string.save_generated_password_info, this)
        .deploy(android.R.string.ok, android.R.string.cancel);
  }

  private void errorKeypad()
  {
    mList.clear();
    ((TextView) findViewById(R.id.info)).setText(R.string.password_info_fail);
    clearInput();
    setButtonState(FAIL_COLOR, false);
    mRegisterFail = true;
  }

  /**
   * With all true, every key gets the colour and loses its used mark; otherwise only keys marked
   * used are recoloured, which highlights the keys pressed during a failed entry.
   */
  private void setButtonState(int color, boolean all)
  {
    for(int id : SecurePassword.mElements)
    {
      ButtonImageButton button = (ButtonImageButton) findViewById(id);
      if(all)
      {
        button.setColor(color);
        button.remUsed();
      }
      else
      {
        if(button.isUsed())
        {
          button.setColor(color);
        }
      }
    }
  }

  @Override
  public void onPositive(int id)
  {
    if(savePassword())
    {
      Toast.makeText(getApplicationContext(), R.string.password_saved, Toast.LENGTH_SHORT)
          .show();
      finish();
    }
    else
    {
      Toast.makeText(getApplicationContext(), R.string.password_not_saved, Toast.LENGTH_LONG)
          .show();
      enableKeypad();
    }
  }

  @Override
  public void onNegative(int id)
  {
    enableKeypad();
  }

  /**
   * Needs two entries that are equal and pass canCreatePassword; with fewer entries the result is
   * false.
   */
  private boolean validPassword()
  {
    boolean result = false;
    if(mList.size() >= 2)
    {
      String password = mList.get(0);
      String compare = mList.get(1);
      result = password.equals(compare) && PasswordManager.canCreatePassword(password);
    }
    return result;
  }

  @Override
  public void onClick(View view)
  {
    TextView info = (TextView) findViewById(R.id.info);
    AnimatedTextView password = (AnimatedTextView) findViewById(R.id.password);
    // Marks a pressed digit key so that a failed entry can highlight it.
    for(int id : SecurePassword.mElements)
    {
      if(view.getId() == id)
      {
        ButtonImageButton button = (ButtonImageButton) findViewById(id);
        button.setUsed();
      }
    }
    if(mRegisterFail)
    {
      mRegisterFail = false;
      enableKeypad();
    }
    switch(view.getId())
    {
      case R.id.add_button:
        mList.add(password.getText());
        // Size 1 asks for the repeat, size 2 compares the two entries, and a larger size starts
        // over with the current text as the new first entry.
        switch(mList.size())
        {
          case 1:
            info.setText(R.string.password_info_repeat);
            clearInput();
            clearKaypad();
            break;
          case 2:
            if(validPassword())
            {
              sukcessKeypad();
            }
            else
            {
              errorKeypad();
            }
            break;
          default:
            mList.clear();
            mList.add(password.getText());
            info.setText(R.string.patern_info_repeat);
            clearInput();
            clearKaypad();
            break;
        }
        // Hidden after each confirm; afterTextChanged shows it again once the new text is long
        // enough.
        findViewById(R.id.add_button).setVisibility(View.GONE);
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
        String number = (String) view.getTag();
        password.appendText(number);
        password.addSymbol(true);
        break;
      case R.id.password:
        password.remText();
        password.remSymbol();
        break;
    }
  }

  @Override
  public boolean onLongClick(View view)
  {
    AnimatedTextView password = (AnimatedTextView) findViewById(R.id.password);
    password.remText();
    password.remSymbol();
    return true;
  }

  private void clearInput()
  {
    AnimatedTextView password = (AnimatedTextView) findViewById(R.id.password);
    password.remText();
    password.remSymbol();
  }

  @Override
  public void afterTextChanged(String text)
  {
    // With a minimum length of 4, for example, "123" keeps the add button hidden and "1234" shows
    // it.
    if(text.length() >= PasswordManager.minLengthPassword())
    {
      findViewById(R.id.add_button).setVisibility(View.VISIBLE);
    }
    else
    {
      findViewById(R.id.add_button).setVisibility(View.GONE);
    }
  }
}

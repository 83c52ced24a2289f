/*
 * Lets the user set an unlock pattern by drawing it twice on a PaternLayout and confirming that
 * the two drawings match. Each press of the add button appends the drawn pattern to mList, and the
 * second entry is compared with the first; a match opens a save prompt. Saving needs a stored
 * rescue password, so onPositive either saves at once or first opens a RescueInput whose onOk
 * creates that password and then saves. savePatern writes the pattern to shared preferences and
 * notifies the bound Monitor service, and clearKeypad resets both mList and the view on resume and
 * on configuration changes.
 */
package org.caltebex.guardian;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.HomeAsUpEnabler;
import android.view.Menu;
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
import org.me.service.BindActivity;
import org.me.views.Alarm;
import org.me.views.PaternLayout;
import org.me.views.RescueInput;

public class Patern extends BindActivity implements
	Constant, PaternLayout.PaternLayoutInterface, RescueInput.RescueInputCallback,
	Alarm.AlarmCallback, View.OnClickListener {
	
	/**
	 * Id handed to the Alarm in sukcessKeypad; onPositive and onNegative ignore the id they get
	 * back.
	 */
	private static final int SAVE_PATTERN = 1;
		
	/**
	 * Patterns entered so far in this attempt; it holds zero to two entries between clicks,
	 * because onClick resets it when a third would be added.
	 */
	private final List<String> mList = new ArrayList<String>();
	private PaternLayout mPatern;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int color = getResources().getColor(R.color.status_bar_color_pattern);
		Implements.setSystemBarsColor(this, color);
		Implements.setStaticOrientation(this);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			HomeAsUpEnabler.setActionBarUpIndicator(this, R.drawable.ic_action_arrow_left);
		}
		setContentView(R.layout.patern);
		mPatern = (PaternLayout)findViewById(R.id.patern);
		mPatern.setInterface(this);
		mPatern.setColor(Color.BLACK);
		Button add = (Button)findViewById(R.id.add_button);
		// Hidden until onStopDraw reports a drawn selection, and every click hides it again.
		add.setVisibility(View.GONE);
		add.setOnClickListener(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Drops any half-entered pattern so the info text and mList stay in step with the cleared
	    // view.
	    clearKeypad();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The binding lasts only while the activity is visible, and savePatern sends its Monitor
		// messages through it.
		bindService(this, Monitor.class);
		clearKeypad();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unbindService();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_patern, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			case R.id.rescue_manu:
				// Lets the rescue password be set on its own; onOk checks dialog.doAction() to
				// decide whether a pattern save follows.
				new RescueInput(this, R.string.rescue_input_info, this).show();
	        	return true;
	        default:
	    }
	    return true;
	}
	
	@Override
	public void onStartDraw() {
		
	}
	
	@Override
	public void onStopDraw(boolean selection) {
		// Shows the add button only when the finished drawing left a selection.
		int visible = (selection ? View.VISIBLE : View.GONE);
		findViewById(R.id.add_button).setVisibility(visible);
	}

	@Override
	public void onNewDot() {
		
		
	}

	@Override
	protected void onReciveHandler(Message msg) {
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.add_button:
				TextView info = (TextView)findViewById(R.id.info);
				// An add without a selection discards all entries and restarts from the first
				// prompt.
				if(mPatern.isSelection()) {
					mList.add(mPatern.getPatern());
					// Example: the first press stores P and asks for a repeat; the second stores Q
					// and succeeds only if Q equals P; a press after a match, while mList still
					// holds two entries, restarts with the current drawing as the new first entry.
					switch(mList.size()) {
						case 1:
							mPatern.clearSelection();
							info.setText(R.string.patern_info_repeat);
							break;
						case 2:
							if(validPatern()) {
								sukcessKeypad();
							} else {
								errorKeypad();
							}
							break;
						case 3:
						default:
							mList.clear();
							mList.add(mPatern.getPatern());
							mPatern.clearSelection();
							info.setText(R.string.patern_info_repeat);
							break;
					}
				} else {
					mList.clear();
					info.setText(R.string.patern_info_enter);
				}
				findViewById(R.id.add_button).setVisibility(View.GONE);
				break;
	    }
	}
	
	@Override
	public void onCancel(RescueInput dialog) {
		// A cancelled save is reported and the keypad reset only when doAction holds.
		if(dialog.doAction()) {
			Toast.makeText(
				getApplicationContext(),
				R.string.patern_not_saved,
				Toast.LENGTH_LONG).show();
			clearKeypad();
		}
	}

	@Override
	public void onOk(RescueInput dialog, String input, boolean valid) {
		// Set only once the rescue password is written; every other outcome falls through to the
		// failure toasts below.
		boolean rescueSaved = false;
		if(valid) {
		    if(PasswordManager.canCreatePassword(input)) {
			    final SharedPreferences prefs = PreferenceLoader.getDefaultSharedPreferences(this);
			    SharedPreferences.Editor edit = prefs.edit();
			    // The rescue password is created before any pattern save, which matches the
			    // existPassword check that onPositive makes.
			    if(PasswordManager.createPasword(edit, "main_rescue_storage", input)) {
			        if(dialog.doAction()) {
	                    if(savePatern()) {
	                        Toast.makeText(
	                           getApplicationContext(),
	                           R.string.patern_saved,
	                           Toast.LENGTH_SHORT).show();
	                        finish();
	                    } else {
	                        Toast.makeText(
	                           getApplicationContext(),
	                           R.string.patern_not_saved,
	                           Toast.LENGTH_LONG).show();
	                        clearKeypad();
	                    }
	                } else {
	                    Toast.makeText(
	                       getApplicationContext(),
	                       R.string.rescue_saved,
	                       Toast.LENGTH_SHORT).show();
	                }
			        rescueSaved = true;
			    }
		    }
		} 
		if(!rescueSaved) {
		    if(dialog.doAction()) {
                Toast.makeText(
			        getApplicationContext(),
					R.string.patern_not_saved,
					Toast.LENGTH_LONG).show();
			    clearKeypad();
			} else {
			    Toast.makeText(
		           getApplicationContext(),
		           R.string.rescue_not_saved,
		           Toast.LENGTH_LONG).show();
			}
		} 
	}
	
	/**
	 * Saves the drawing currently on the view, not mList, so it relies on the view still showing
	 * the confirmed pattern. It returns the commit result, while the two Monitor messages go out
	 * whenever the password was written, whether or not the commit succeeded.
	 */
	private boolean savePatern() {
		boolean changes = false;
		String input = mPatern.getPatern();
		final SharedPreferences prefs = PreferenceLoader.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		if(PasswordManager.canCreatePassword(input)) {
			if(PasswordManager.createPasword(edit, "main_pattern_storage", input, false)) {
        		edit.putString("secureType", "0");
        		changes = edit.commit();
        		// Sends PROCESS_AUTORIZED for this app's own process and then UPDATE_CONFIG,
        		// through the binding made in onResume.
        		sendHandler(Message.obtain(null, Monitor.PROCESS_AUTORIZED, Global.THIS_PROCESS));
        		sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
			}
		}
		return changes;
	}
	
	private void clearKeypad() {
		mList.clear();
		((TextView)findViewById(R.id.info)).setText(R.string.patern_info_enter);
		mPatern.clearSelection();
	}
	
	/**
	 * Runs only after validPatern succeeds, and it leaves mList at two entries so the next add
	 * restarts the sequence.
	 */
	private void sukcessKeypad() {
		((TextView)findViewById(R.id.info)).setText(R.string.patern_info_record);
		mPatern.succeedSelection();
		new Alarm(
			this,
			SAVE_PATTERN,
			Alarm.DISABLED,
			R.string.save_generated_pattern_info,
			this).deploy(
				android.R.string.ok,
				android.R.string.cancel);
	}
	
	/**
	 * Clears mList so the next add counts as a first entry again.
	 */
	private void errorKeypad() {
		mList.clear();
		((TextView)findViewById(R.id.info)).setText(R.string.patern_info_fail);
		mPatern.failSelection();
	}
	
	@Override
	public void onPositive(int id) {
	    final SharedPreferences prefs = PreferenceLoader.getDefaultSharedPreferences(this);
		// With a rescue password already stored, the pattern is saved straight away; otherwise
		// RescueInput collects one and onOk completes the save.
		if(PasswordManager.existPassword(prefs, "main_rescue_storage")) {
			if(savePatern()) {
                Toast.makeText(
                   getApplicationContext(),
                   R.string.patern_saved,
                   Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(
                   getApplicationContext(),
                   R.string.patern_not_saved,
                   Toast.LENGTH_LONG).show();
                clearKeypad();
            }
		} else {
			new RescueInput(
                this,
                true,
                R.string.rescue_before_input_info,
                this).show();
		}
	}
	
	@Override
	public void onNegative(int id) {
		clearKeypad();
	}

	/**
	 * True only when the first two entries match exactly and PasswordManager accepts them; for
	 * example, A then B fails, while A then A passes only if canCreatePassword(A) holds.
	 */
	private boolean validPatern() {
		boolean pCmp = false;
		if(mList.size() >= 2) {
			String p1 = mList.get(0);
			String p2 = mList.get(1);
			pCmp = p1.equals(p2) && PasswordManager.canCreatePassword(p1);
		}
		return pCmp;
	}
}

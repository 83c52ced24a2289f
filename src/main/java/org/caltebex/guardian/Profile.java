/*
 * Shows the stored profiles as a preference list and lets the user pick the default profile or
 * add, rename or delete one. Every change reads ProfileList fresh from PreferenceLoader, edits it,
 * writes it back and rebuilds the list with loadProfiles. While visible, the activity binds to the
 * Monitor service and talks to it through Messengers. On pause it sends UPDATE_CONFIG and
 * UPDATE_LIST, unbinds and finishes itself, so the screen never survives being left.
 */
package org.caltebex.guardian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceActivity;
import android.support.v4.view.HomeAsUpEnabler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.options.widget.ColoredCategory;
import org.me.options.widget.EmptyPreference;
import org.me.options.widget.ProfilePreference;
import org.me.preference.PreferenceLoader;
import org.me.preference.ProfileList;
import org.me.views.CustomDialog;

public class Profile extends PreferenceActivity implements
	Constant, ServiceConnection, ProfilePreference.ProfilePreferenceInterface,
	CustomDialog.HazeCallback, View.OnClickListener {
	
	/**
	 * Dialog ids that onPositive switches on to tell delete, rename and add apart.
	 */
	private static final int DIALOG_ADD_ID = 1;
	private static final int DIALOG_EDIT_ID = 2;
	private static final int DIALOG_DEL_ID = 3;
	
	/**
	 * Set as replyTo on every outgoing message, though ReciveHandler handles no message types.
	 */
	private final Messenger mMessenger = new Messenger(new ReciveHandler());
	private Messenger mService = null;
	private View mAddMenu;
	/**
	 * Records whether bindService was called, so doUnbindService unbinds at most once per bind.
	 */
	private boolean isBound = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int color = getResources().getColor(R.color.status_bar_color_config);
		Implements.setSystemBarsColor(this, color);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			HomeAsUpEnabler.setActionBarUpIndicator(this, R.drawable.ic_action_arrow_left);
		}
		setContentView(R.layout.profile);
		addPreferencesFromResource(R.xml.options_profile);
		Button addButton = (Button) findViewById(R.id.add_button);
		addButton.setOnClickListener(this);
		mAddMenu = addButton;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		doBindService();
		loadProfiles();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Sent while the binding still exists; if no messenger has connected yet, the catch in
		// sendHandler starts the service when it is not working.
		sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		sendHandler(Message.obtain(null, Monitor.UPDATE_LIST));
		doUnbindService();
		// Finishing here means that returning to this screen always creates a fresh activity.
		if(!isFinishing()) {
			finish();
		}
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
	public void onServiceConnected(ComponentName cName, IBinder binder) {
		mService = new Messenger(binder);
		// The first message is sent as soon as the messenger exists. doUnbindService sends
		// REMOVE_CLIENT before the connection is dropped.
		sendHandler(Message.obtain(null, Monitor.REGISTER_CLIENT));
	}
	
	@Override
	public void onServiceDisconnected(ComponentName cName) {
		// Later sendHandler calls then fail into their catch block instead of sending.
		mService = null;
	}
	
	private class ReciveHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			}
		}
	}
	
	private void doBindService() {
		// Flags 0 omit BIND_AUTO_CREATE, so this only connects to a service that is already
		// running; isBound is set whatever bindService returns.
		getApplicationContext().bindService(
			Implements.getService(this),
			this,
			0);
		isBound = true;
	}
	
	private void doUnbindService() {
		if(isBound) {
			if(mService != null) {
				sendHandler(Message.obtain(null, Monitor.REMOVE_CLIENT));
			}
			getApplicationContext().unbindService(this);
			isBound = false;
		}
	}
	
	/**
	 * Every failure is caught, including a null mService before the connection exists: the service
	 * is started if Monitor reports it is not working, and the message is dropped after logging.
	 */
	public void sendHandler(Message msg) {
		try {
			msg.replyTo = mMessenger;
			mService.send(msg);
		} catch (Exception e) {
			if(!Monitor.isWorking()) {
				startService(Implements.getService(this));
			}
			Log.i("Guardian", "Remote Exception " + e.getLocalizedMessage());
		}
	}
	
	private void loadProfiles() {
		// Rebuilt from scratch on every call, and HashMap iteration order decides the row order,
		// which may differ between loads.
		ColoredCategory lista = (ColoredCategory) findPreference("list");
		if (lista != null) {
			lista.removeAll();
			final ProfileList profiles = PreferenceLoader.getSharedPreferencesProfiles(this);
			HashMap<String, String> list = profiles.getList();
			for (Map.Entry<String, String> entry : list.entrySet()) {
				ProfilePreference pp = new ProfilePreference(this, this);
				pp.setName(entry.getValue());
				// Map values are shown as names and map keys are stored as row values; every row
				// also receives the current default.
				pp.setValue(entry.getKey());
				pp.setDefault(profiles.getDefault());
				lista.addPreference(pp);
			}
			// A placeholder row keeps the category from showing empty.
			if(lista.getPreferenceCount() == 0) {
				lista.addPreference(new EmptyPreference(this));
			}
			if(mAddMenu != null) {
				// Disables adding once ProfileList reports its limit.
				mAddMenu.setEnabled(!profiles.isLimit());
			}
		}
	}

	@Override
	public void onClickPreference(String profile) {
		final ProfileList profiles = PreferenceLoader.getSharedPreferencesProfiles(this);
		// Persisted immediately, then the list is rebuilt.
		profiles.setDefault(profile);
		PreferenceLoader.setSharedPreferencesProfiles(this, profiles);
		loadProfiles();
	}

	@Override
	public void onEditPreference(String name, String key) {
		final View view = CustomDialog.getInflated(this, R.layout.edittext_input);
		EditText edittext = (EditText) view.findViewById(R.id.edittext_input);
		edittext.setHint(R.string.profile_input_message);
		edittext.setText(name);
		final CustomDialog dialog = new CustomDialog(
			this,
			DIALOG_EDIT_ID,
			R.string.profile_input_title,
			CustomDialog.DISABLED,
			view,
			this);
		// The profile key rides on the dialog so onPositive knows which profile to rename;
		// onDeletePreference does the same for deletion.
		dialog.setValue(key);
		dialog.deploy(
			android.R.string.ok,
			android.R.string.cancel);
	}

	@Override
	public void onDeletePreference(String key) {
		final CustomDialog dialog = new CustomDialog(
			this,
			DIALOG_DEL_ID,
			R.string.profile_delete_title,
			R.string.profile_delete_message,
			null,
			this);
		dialog.setValue(key);
		dialog.deploy(
			android.R.string.ok,
			android.R.string.cancel);
	}

	@Override
	public void onClick(View viewSource) {
		switch (viewSource.getId()) {
			case R.id.add_button:
			    View view = CustomDialog.getInflated(this, R.layout.edittext_input_create);
				EditText edittext = (EditText) view.findViewById(R.id.edittext_input);
				edittext.setHint(R.string.profile_input_message);
				final CustomDialog dialog = new CustomDialog(
					this,
					DIALOG_ADD_ID,
					R.string.profile_input_title,
					CustomDialog.DISABLED,
					view,
					this);
				dialog.deploy(
					android.R.string.ok,
					android.R.string.cancel);
				break;
		}
	}

	@Override
	public void onPositive(CustomDialog dialog, int id) {
		final ProfileList profiles = PreferenceLoader.getSharedPreferencesProfiles(this);
		// The list is reloaded fresh here and written back after the switch in every case, even
		// when an empty name skipped the add or rename.
		switch (id) {
			case DIALOG_DEL_ID:
				profiles.remProfile(this, (String) dialog.getValue());
				break;
			case DIALOG_EDIT_ID:
			case DIALOG_ADD_ID:
				EditText edittext = (EditText) dialog.getView().findViewById(R.id.edittext_input);
				// An empty name does nothing and shows no toast.
				if (edittext.getText().length() > 0) {
					switch (id) {
						case DIALOG_EDIT_ID:
							if (profiles.editProfile(this, (String) dialog.getValue(), edittext.getText().toString())) {
								Toast.makeText(
									getApplicationContext(),
									R.string.edit_profile_ok,
									Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
									getApplicationContext(),
									R.string.edit_profile_er,
									Toast.LENGTH_SHORT).show();
							}
							break;
						case DIALOG_ADD_ID:
							CheckBox checkbox = (CheckBox) dialog.getView().findViewById(R.id.edittext_copy);
							// Passes the state of the checkbox in the create layout to addProfile
							// along with the new name.
							if (profiles.addProfile(this, edittext.getText().toString(), checkbox.isChecked())) {
								Toast.makeText(
									getApplicationContext(),
									R.string.add_profile_ok,
									Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
									getApplicationContext(),
									R.string.add_profile_er,
									Toast.LENGTH_SHORT).show();
							}
							break;
					}
				}
				break;
		}
		PreferenceLoader.setSharedPreferencesProfiles(this, profiles);
		loadProfiles();
	}

	@Override
	public void onNegative(int id) {
	}
}

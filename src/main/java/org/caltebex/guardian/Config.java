/*
 * Presents the app's settings screen from an XML preference resource and keeps a Messenger link to
 * a background service while the screen is in the foreground, binding in onResume and unbinding in
 * onPause. Most preference changes end in a message to that service: usually UPDATE_CONFIG, or
 * UPDATE_LIST after packages are deleted from the block database. setState works out which
 * dependent preferences are enabled from six checkbox values, and onCreate and the change handlers
 * both call it so the enabled states follow the checkboxes. An advanced group is built in code
 * only after the user taps show_advanced. translateValue turns slider positions into the labels
 * each SeekPreference shows.
 */
package org.caltebex.guardian;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.view.HomeAsUpEnabler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.core.Launcher;
import org.me.database.BlockConnector;
import org.me.database.BlockDatabase;
import org.me.options.widget.ColoredCategory;
import org.me.options.widget.SeekPreference;
import org.me.preference.PreferenceLoader;
import org.me.secure.SecureScreen;
import org.me.views.Alarm;

/**
 * One object serves as listener for the preference, service-connection, dialog and slider-label
 * callbacks, so every handler below shares the same fields and looks up preferences by key each
 * time it needs them.
 */
public class Config extends PreferenceActivity implements Constant, ServiceConnection, Alarm.AlarmCallback, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, SeekPreference.SeekPreferenceInterface
{
	/**
	 * Identities handed to Alarm and passed back to onPositive, so it can tell which dialog the
	 * user confirmed.
	 */
	private static final int ACTIVATE_ADMINISTRATIR_WARNING = 1;
	private static final int ACTIVATE_ADMINISTRATIR_INFO = 2;

	/**
	 * Set as replyTo on each message sendHandler sends, which gives the service a way to answer
	 * this activity.
	 */
	private final Messenger mMessenger = new Messenger(new ReciveHandler());
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect; while it is null,
	 * send throws and sendHandler falls into its catch block.
	 */
	private Messenger mService = null;
	/**
	 * Set as soon as a bind is requested, so doUnbindService only unbinds after doBindService has
	 * run and never twice in a row.
	 */
	private boolean isBound = false;
	/**
	 * Stays false until show_advanced is clicked; while it is false, loadAdvenced returns without
	 * touching the advanced group.
	 */
	private boolean mAdvencedShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PreferenceLoader.setDefaultSharedPreferences(this);

		Implements.setSystemBarsColor(this, getResources().getColor(R.color.status_bar_color_config));

		// The action bar's up indicator is replaced only on API 13 and above; older devices keep
		// the default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			HomeAsUpEnabler.setActionBarUpIndicator(this, R.drawable.ic_action_arrow_left);
		}

		// The options XML must be loaded before the lookups below, because findPreference returns
		// null for a key it does not know and the setter call that follows would then throw.
		setContentView(R.layout.config);
		addPreferencesFromResource(R.xml.options);

		// Registering this activity sends changes to onPreferenceChange, which dispatches on the
		// key string; a key it does not match falls through to a plain UPDATE_CONFIG.
		getPreference("randomizeKeypad").setOnPreferenceChangeListener(this);
		getPreference("addRequire").setOnPreferenceChangeListener(this);
		getPreference("drawGuides").setOnPreferenceChangeListener(this);
		getPreference("drawReactions").setOnPreferenceChangeListener(this);
		getPreference("secureType").setOnPreferenceChangeListener(this);
		// These two keys take click listeners instead, and onPreferenceClick handles them.
		getPreference("show_advanced").setOnPreferenceClickListener(this);
		getPreference("addAdministrator").setOnPreferenceClickListener(this);
		getPreference("temporaryDisable").setOnPreferenceChangeListener(this);
		getPreference("elements_color").setOnPreferenceChangeListener(this);
		getPreference("background_color").setOnPreferenceChangeListener(this);
		getPreference("cancel_hide_delay").setOnPreferenceChangeListener(this);
		getPreference("enable_border_mode").setOnPreferenceChangeListener(this);
		getPreference("timePassword").setOnPreferenceChangeListener(this);

		SeekPreference timeoutDisable = getSeekPreference("timeoutDisable");
		timeoutDisable.setOnPreferenceChangeListener(this);
		// The callback is what lets the slider get its label text from translateValue.
		timeoutDisable.setCallback(this);

		CheckBoxPreference checkBoxPreference = (CheckBoxPreference) getPreference("showWallpaper");
		checkBoxPreference.setOnPreferenceChangeListener(this);

		Preference preference = getPreference("enableAnimation");
		preference.setOnPreferenceChangeListener(this);

		preference = getSeekPreference("layerAlpha");
		preference.setOnPreferenceChangeListener(this);
		((SeekPreference) preference).setCallback(this);

		checkBoxPreference = getCheckBoxPreference("enableFeedback");
		checkBoxPreference.setOnPreferenceChangeListener(this);

		preference = getSeekPreference("feedbackForce");
		preference.setOnPreferenceChangeListener(this);
		((SeekPreference) preference).setCallback(this);

		checkBoxPreference = getCheckBoxPreference("sessionMode");
		checkBoxPreference.setOnPreferenceChangeListener(this);

		CheckBoxPreference resetLoginInstant = getCheckBoxPreference("resetLoginInstant");
		resetLoginInstant.setOnPreferenceChangeListener(this);

		CheckBoxPreference showNotification = getCheckBoxPreference("showNotification");
		showNotification.setOnPreferenceChangeListener(this);

		CheckBoxPreference resetLoginTimeout = getCheckBoxPreference("resetLoginTimeout");
		resetLoginTimeout.setOnPreferenceChangeListener(this);

		SeekPreference seekPreference = getSeekPreference("resetLoginExpire");
		seekPreference.setOnPreferenceChangeListener(this);
		seekPreference.setCallback(this);

		CheckBoxPreference resetLoginMovement = getCheckBoxPreference("resetLoginMovement");
		resetLoginMovement.setOnPreferenceChangeListener(this);

		PackageManager pm = getPackageManager();
		// Movement-based reset is offered only on devices that report an accelerometer. setState
		// reads this enabled flag, so without the sensor the movement expiry slider and the
		// sensitivity list stay disabled too.
		resetLoginMovement.setEnabled(pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));

		seekPreference = getSeekPreference("resetLoginMovementExpire");
		seekPreference.setOnPreferenceChangeListener(this);
		seekPreference.setCallback(this);

		ListPreference listPreference = getListPreference("movementSensivity");
		listPreference.setOnPreferenceChangeListener(this);

		checkBoxPreference = getCheckBoxPreference("resetLoginScreen");
		checkBoxPreference.setOnPreferenceChangeListener(this);

		seekPreference = getSeekPreference("resetScreenExpire");
		seekPreference.setOnPreferenceChangeListener(this);
		seekPreference.setCallback(this);

		checkBoxPreference = getCheckBoxPreference("removeLauncher");
		checkBoxPreference.setOnPreferenceChangeListener(this);

		checkBoxPreference = getCheckBoxPreference("rescueActive");
		checkBoxPreference.setOnPreferenceChangeListener(this);

		checkBoxPreference = getCheckBoxPreference("lockMultitask");
		checkBoxPreference.setOnPreferenceChangeListener(this);

		// Runs last so the enabled states match the stored checkbox values when the screen first
		// appears; it has to come after the accelerometer check above, because it reads that
		// enabled flag.
		setState(getCheckBoxPreference("sessionMode").isChecked(), resetLoginInstant.isChecked(), resetLoginTimeout.isChecked(), getCheckBoxPreference("enableFeedback").isChecked(), getCheckBoxPreference("resetLoginScreen").isChecked(), resetLoginMovement.isChecked());
	}

	/**
	 * Works out enabled flags in dependency order. Session mode disables instant reset; an instant
	 * reset that is checked and enabled disables the timeout and notification options; the timeout
	 * slider then follows its checkbox only if that checkbox is still enabled. Values arrive as
	 * arguments because change callbacks run before the checkbox holds its new value. Example:
	 * sessionMode true and resetInstant true leave instant reset disabled, so timeout and
	 * notification stay enabled.
	 */
	private void setState(boolean sessionMode, boolean resetInstant, boolean resetTimeout, boolean enableFeedback, boolean resetScreen, boolean resetMovement)
	{
		CheckBoxPreference resetLoginTimeout = getCheckBoxPreference("resetLoginTimeout");
		CheckBoxPreference resetLoginInstant = getCheckBoxPreference("resetLoginInstant");
		CheckBoxPreference resetLoginScreen = getCheckBoxPreference("resetLoginScreen");
		CheckBoxPreference resetLoginNotification = getCheckBoxPreference("showNotification");
		CheckBoxPreference resetLoginMovement = getCheckBoxPreference("resetLoginMovement");

		SeekPreference resetTimeoutExpire = getSeekPreference("resetLoginExpire");
		SeekPreference resetScreenExpire = getSeekPreference("resetScreenExpire");
		SeekPreference feedbackForce = getSeekPreference("feedbackForce");
		SeekPreference resetMovementExpire = getSeekPreference("resetLoginMovementExpire");
		ListPreference listPreference = getListPreference("movementSensivity");

		if (sessionMode)
		{
			resetLoginInstant.setEnabled(false);
		}
		else
		{
			resetLoginInstant.setEnabled(true);
		}

		// Reads the enabled flag set just above, so these blocks have to stay in this order; moved
		// earlier, they would test a stale flag.
		if (resetInstant && resetLoginInstant.isEnabled())
		{
			resetLoginTimeout.setEnabled(false);
			resetLoginNotification.setEnabled(false);
		}
		else
		{
			resetLoginTimeout.setEnabled(true);
			resetLoginNotification.setEnabled(true);
		}

		// A timeout option that is checked but disabled by instant reset still turns its expiry
		// slider off.
		if (resetTimeout && resetLoginTimeout.isEnabled())
		{
			resetTimeoutExpire.setEnabled(true);
		}
		else
		{
			resetTimeoutExpire.setEnabled(false);
		}

		// The sensitivity list is enabled and disabled together with the movement expiry slider.
		if (resetMovement && resetLoginMovement.isEnabled())
		{
			resetMovementExpire.setEnabled(true);
			listPreference.setEnabled(true);
		}
		else
		{
			resetMovementExpire.setEnabled(false);
			listPreference.setEnabled(false);
		}

		if (resetScreen && resetLoginScreen.isEnabled())
		{
			resetScreenExpire.setEnabled(true);
		}
		else
		{
			resetScreenExpire.setEnabled(false);
		}

		// The feedback strength slider depends only on the checkbox value, because nothing in this
		// method changes whether enableFeedback itself is enabled.
		feedbackForce.setEnabled(enableFeedback);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Binding here and unbinding in onPause keeps the service link only while the screen is in
		// the foreground.
		doBindService();

		CheckBoxPreference removeLauncher = getCheckBoxPreference("removeLauncher");
		// The checkbox is inverted: checked means the launcher entry is off. It is read again on
		// each resume so it matches Launcher.isEnabled.
		removeLauncher.setChecked(!Launcher.isEnabled(this));

		getPreference("enableAnimation").setEnabled(true);

		CheckBoxPreference showWallpaper = (CheckBoxPreference) getPreference("showWallpaper");
		SeekPreference layerAlpha = getSeekPreference("layerAlpha");
		// The alpha slider is usable only while showWallpaper is both checked and enabled.
		layerAlpha.setEnabled(showWallpaper.isChecked() && showWallpaper.isEnabled());

		// The same preference either opens security settings or asks for activation, depending on
		// this check; onPreferenceClick makes the same choice.
		if (Implements.isAdministrator(this))
		{
			getPreference("addAdministrator").setTitle(R.string.viewAdministrator_title);
		}
		else
		{
			getPreference("addAdministrator").setTitle(R.string.addAdministrator_title);
		}

		ListPreference listPreference = (ListPreference) getPreference("temporaryDisable");

		// The value "0" turns the timeout slider off and any other value turns it on, the same
		// rule the temporaryDisable change branch applies.
		if (listPreference.getValue().equals("0"))
		{
			getPreference("timeoutDisable").setEnabled(false);
		}
		else
		{
			getPreference("timeoutDisable").setEnabled(true);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		doUnbindService();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			// The home item is the up arrow set up in onCreate; it just closes the screen.
			case android.R.id.home:
				finish();
				return (true);

			default:
				return (super.onMenuItemSelected(featureId, item));
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		mService = new Messenger(service);
		// The client registers as soon as the Messenger exists, and sendHandler adds this
		// activity's messenger as replyTo.
		sendHandler(Message.obtain(null, Monitor.REGISTER_CLIENT));
	}

	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		// With the reference cleared, doUnbindService skips REMOVE_CLIENT and later sends go to
		// sendHandler's catch block.
		mService = null;
	}

	private void doBindService()
	{
		// Flag 0 means the bind does not create the service itself. Binding goes through the
		// application context, so the unbind below has to use that same context.
		getApplicationContext().bindService(Implements.getService(this), this, 0);
		isBound = true;
	}

	private void doUnbindService()
	{
		// REMOVE_CLIENT is sent only while a Messenger exists, but unbindService runs whenever a
		// bind was requested.
		if (isBound)
		{
			if (mService != null)
			{
				sendHandler(Message.obtain(null, Monitor.REMOVE_CLIENT));
			}

			getApplicationContext().unbindService(this);
			isBound = false;
		}
	}

	/**
	 * Adds replyTo and sends the message to the service. Any failure is caught, including a null
	 * mService before the connection exists. On failure the service is started if
	 * Monitor.isWorking reports it is not running; the failed message itself is not resent, only
	 * logged.
	 */
	public void sendHandler(Message message)
	{
		try
		{
			message.replyTo = mMessenger;
			mService.send(message);
		}
		catch (Exception e)
		{
			if (!Monitor.isWorking())
			{
				startService(Implements.getService(this));
			}

			Log.i("Guardian", "Remote Exception " + e.getLocalizedMessage());
		}
	}

	/**
	 * Runs before Android stores the new value, so branches take the new state from object and
	 * pass it to setState rather than reading the checkbox. Returning false, as the two color
	 * branches can, rejects the change and keeps the stored value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object object)
	{
		// Used only by the two color branches to read the other color's stored value.
		SharedPreferences sPref = PreferenceLoader.getDefaultSharedPreferences(this);
		CheckBoxPreference resetLoginInstant = getCheckBoxPreference("resetLoginInstant");
		CheckBoxPreference resetLoginTimeout = getCheckBoxPreference("resetLoginTimeout");
		CheckBoxPreference resetLoginScreen = getCheckBoxPreference("resetLoginScreen");
		CheckBoxPreference enableFeedback = getCheckBoxPreference("enableFeedback");
		CheckBoxPreference resetLoginMovement = getCheckBoxPreference("resetLoginMovement");
		SeekPreference layerAlpha = getSeekPreference("layerAlpha");

		if (preference.getKey().equals("removeLauncher"))
		{
			boolean value = (Boolean) object;

			if (value)
			{
				Log.d("Guardian", "Remove Launcher");

				// After toggling the launcher entry, the checkbox is set again from
				// Launcher.isEnabled so it shows the state that actually resulted.
				Launcher.setEnabled(this, false);
				Toast.makeText(getApplicationContext(), R.string.launcher_removed_removed, Toast.LENGTH_LONG).show();
			}
			else
			{
				Log.d("Guardian", "Added Launcher");

				Launcher.setEnabled(this, true);
				Toast.makeText(getApplicationContext(), R.string.launcher_removed_added, Toast.LENGTH_LONG).show();
			}

			getCheckBoxPreference("removeLauncher").setChecked(!Launcher.isEnabled(this));
			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		}
		else if (preference.getKey().equals("addRequire"))
		{
			boolean value = (Boolean) object;

			// Only switching the option on deletes anything, but UPDATE_LIST is sent in both
			// cases.
			if (value)
			{
				try
				{
					BlockDatabase database = BlockConnector.getDatabase(this);

					// Deletes happen only while BlockConnector reports the database valid; the
					// finally block calls leaveDatabase either way, even if getDatabase or a
					// delete throws.
					if (BlockConnector.validDatabase())
					{
						for (String string : REQUIRE_PROCESS)
						{
							database.deletePackage(string);
						}
					}
				}
				finally
				{
					BlockConnector.leaveDatabase();
				}
			}

			sendHandler(Message.obtain(null, Monitor.UPDATE_LIST));
		}
		else if (preference.getKey().equals("sessionMode"))
		{
			boolean value = (Boolean) object;

			if (value)
			{
				resetLoginInstant.setEnabled(false);
			}
			else
			{
				resetLoginInstant.setEnabled(true);
			}

			// Passes the new sessionMode value, because the checkbox still holds the old one at
			// this point.
			setState(value, resetLoginInstant.isChecked(), resetLoginTimeout.isChecked(), enableFeedback.isChecked(), resetLoginScreen.isChecked(), resetLoginMovement.isChecked());
			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		}
		else if (preference.getKey().equals("resetLoginInstant"))
		{
			boolean value = (Boolean) object;

			setState(getCheckBoxPreference("sessionMode").isChecked(), value, resetLoginTimeout.isChecked(), enableFeedback.isChecked(), resetLoginScreen.isChecked(), resetLoginMovement.isChecked());
			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));

			// Turning instant reset on also sends RESET_LOGIN after the config update; turning it
			// off sends only the update.
			if (value)
			{
				sendHandler(Message.obtain(null, Monitor.RESET_LOGIN));
			}
		}
		else if (preference.getKey().equals("resetLoginScreen"))
		{
			boolean value = (Boolean) object;

			setState(getCheckBoxPreference("sessionMode").isChecked(), resetLoginInstant.isChecked(), resetLoginTimeout.isChecked(), enableFeedback.isChecked(), value, resetLoginMovement.isChecked());
			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		}
		else if (preference.getKey().equals("resetLoginTimeout"))
		{
			boolean value = (Boolean) object;

			setState(getCheckBoxPreference("sessionMode").isChecked(), resetLoginInstant.isChecked(), value, enableFeedback.isChecked(), resetLoginScreen.isChecked(), resetLoginMovement.isChecked());
			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		}
		else if (preference.getKey().equals("resetLoginMovement"))
		{
			boolean value = (Boolean) object;

			setState(getCheckBoxPreference("sessionMode").isChecked(), resetLoginInstant.isChecked(), resetLoginTimeout.isChecked(), enableFeedback.isChecked(), resetLoginScreen.isChecked(), value);
			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		}
		else if (preference.getKey().equals("enableFeedback"))
		{
			boolean value = (Boolean) object;

			setState(getCheckBoxPreference("sessionMode").isChecked(), resetLoginInstant.isChecked(), resetLoginTimeout.isChecked(), value, resetLoginScreen.isChecked(), resetLoginMovement.isChecked());
			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		}
		else if (preference.getKey().equals("showWallpaper"))
		{
			boolean value = (Boolean) object;
			// The alpha slider follows the new value. loadAdvenced rebuilds the advanced group so
			// compatibleMode's enabled flag follows it too; before show_advanced is tapped, that
			// call does nothing.
			layerAlpha.setEnabled(value);

			loadAdvenced(value);
			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		}
		else if (preference.getKey().equals("temporaryDisable"))
		{
			String value = (String) object;

			// Switching to "0" also calls SecureScreen.removeSuspendState, besides disabling the
			// timeout slider.
			if (value.equals("0"))
			{
				SecureScreen.removeSuspendState(this);
				getPreference("timeoutDisable").setEnabled(false);
			}
			else
			{
				getPreference("timeoutDisable").setEnabled(true);
			}

			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		}
		else if (preference.getKey().equals("compatibleMode"))
		{
			boolean value = (Boolean) object;
			CheckBoxPreference hideStatusbar = getCheckBoxPreference("hideStatusbar");

			// The null check covers the case where no hideStatusbar preference is on screen. When
			// it is present, it is enabled only if compatible mode is on and the device is not a
			// tablet.
			if (hideStatusbar != null)
			{
				if (value)
				{
					hideStatusbar.setEnabled(!Implements.isTablet(this));
				}
				else
				{
					hideStatusbar.setEnabled(false);
				}
			}

			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		}
		else if (preference.getKey().equals("lockMultitask"))
		{
			boolean value = (Boolean) object;

			if (value)
			{
				try
				{
					BlockDatabase database = BlockConnector.getDatabase(this);

					if (BlockConnector.validDatabase())
					{
						// Same pattern as addRequire, but only the single MULTITASK_PACKAGE entry
						// is deleted.
						database.deletePackage(MULTITASK_PACKAGE);
					}
				}
				finally
				{
					BlockConnector.leaveDatabase();
				}
			}

			sendHandler(Message.obtain(null, Monitor.UPDATE_LIST));
		}
		else if (preference.getKey().equals("elements_color"))
		{
			int value = (Integer) object;
			// The element color may not equal the stored background color; when no background is
			// stored, the resource default is used. If both resolve to the same int, the toast
			// appears and false is returned, so nothing is saved and no message is sent.
			int color = sPref.getInt("background_color", getResources().getColor(R.color.background_color));

			if (value == color)
			{
				Toast.makeText(getApplicationContext(), R.string.same_color_error, Toast.LENGTH_LONG).show();
				return (false);
			}

			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		}
		else if (preference.getKey().equals("background_color"))
		{
			int value = (Integer) object;
			// The same check as above with the two keys swapped.
			int color = sPref.getInt("elements_color", getResources().getColor(R.color.elements_color));

			if (value == color)
			{
				Toast.makeText(getApplicationContext(), R.string.same_color_error, Toast.LENGTH_LONG).show();
				return (false);
			}

			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		}
		else
		{
			// Any other key, including hideNavigation and the sliders, only sends UPDATE_CONFIG.
			sendHandler(Message.obtain(null, Monitor.UPDATE_CONFIG));
		}

		return (true);
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		if (preference.getKey().equals("addAdministrator"))
		{
			if (Implements.isAdministrator(this))
			{
				// Both processes are reported as PROCESS_AUTORIZED before security settings opens;
				// the activation path in onPositive sends the same pair.
				sendHandler(Message.obtain(null, Monitor.PROCESS_AUTORIZED, Global.THIS_PROCESS));
				sendHandler(Message.obtain(null, Monitor.PROCESS_AUTORIZED, APLICATION_SETTINGS_PROCESS));

				try
				{
					// If no activity handles ACTION_SECURITY_SETTINGS, startActivity throws and
					// the info dialog is shown instead.
					startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
				}
				catch (Exception e)
				{
					// A positive button of DISABLED leaves only cancel, which is why onPositive never
					// handles ACTIVATE_ADMINISTRATIR_INFO.
					new Alarm(this, ACTIVATE_ADMINISTRATIR_INFO, R.string.activate_security_open_title, R.string.activate_security_open_info, this).deploy(Alarm.DISABLED, android.R.string.cancel);
				}
			}
			else
			{
				// If the app is not yet an administrator, a dialog with OK and Cancel appears; OK
				// comes back to onPositive as ACTIVATE_ADMINISTRATIR_WARNING.
				new Alarm(this, ACTIVATE_ADMINISTRATIR_WARNING, R.string.activate_security_warning_title, R.string.activate_security_warning_info, this).deploy(android.R.string.ok, android.R.string.cancel);
			}
		}
		else if (preference.getKey().equals("show_advanced"))
		{
			// The flag must be set before loadAdvenced, which returns at once while it is false;
			// the scroll then brings the new rows into view.
			mAdvencedShow = true;

			CheckBoxPreference checkBoxPreference = getCheckBoxPreference("showWallpaper");
			loadAdvenced(checkBoxPreference.isChecked());
			scrollToBottom();
		}

		return (true);
	}

	/**
	 * Empties advanced_group and rebuilds it on every call, so calling it again after
	 * showWallpaper changes gives fresh preferences with new enabled flags, never duplicates. Rows
	 * are added in this order: hideStatusbar, then hideNavigation on API 19 and up, then
	 * compatibleMode.
	 */
	private void loadAdvenced(boolean wallpaper)
	{
		if (mAdvencedShow)
		{
			ColoredCategory colorCategory = getColoredCategory("advanced_group");
			colorCategory.removeAll();

			CheckBoxPreference compatiblePreference = new CheckBoxPreference(this);
			// Compatible mode can be changed only while the wallpaper option is on.
			compatiblePreference.setEnabled(wallpaper);
			compatiblePreference.setDefaultValue(false);
			compatiblePreference.setTitle(R.string.compatibleMode_title);
			compatiblePreference.setSummary(R.string.compatibleMode_info);
			compatiblePreference.setKey("compatibleMode");

			// Preference.setIcon exists only from API 11, hence the version checks around each
			// icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				compatiblePreference.setIcon(R.drawable.alert_icon);
			}

			compatiblePreference.setOnPreferenceChangeListener(this);
			CheckBoxPreference statusbarPreference = new CheckBoxPreference(this);

			// The stored compatibleMode value sets hideStatusbar's first enabled state, by the
			// same rule the compatibleMode change branch applies.
			if (getPreferenceManager().getSharedPreferences().getBoolean("compatibleMode", false))
			{
				statusbarPreference.setEnabled(!Implements.isTablet(this));
			}
			else
			{
				statusbarPreference.setEnabled(false);
			}

			statusbarPreference.setDefaultValue(false);
			statusbarPreference.setTitle(R.string.hideStatusbar_title);
			statusbarPreference.setSummary(R.string.hideStatusbar_info);
			statusbarPreference.setKey("hideStatusbar");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				statusbarPreference.setIcon(R.drawable.alert_icon);
			}

			statusbarPreference.setOnPreferenceChangeListener(this);
			colorCategory.addPreference(statusbarPreference);

			// The navigation option appears only on API 19 and up and, unlike hideStatusbar, does
			// not depend on compatibleMode; its icon needs no separate check because that level is
			// above API 11.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				CheckBoxPreference navigationPreference = new CheckBoxPreference(this);
				navigationPreference.setDefaultValue(false);
				navigationPreference.setTitle(R.string.hideNavigation_title);
				navigationPreference.setSummary(R.string.hideNavigation_info);
				navigationPreference.setKey("hideNavigation");
				navigationPreference.setIcon(R.drawable.alert_icon);
				navigationPreference.setOnPreferenceChangeListener(this);
				colorCategory.addPreference(navigationPreference);
			}

			colorCategory.addPreference(compatiblePreference);
		}
	}

	/**
	 * Returns the label a slider shows for a position. A key or position that no branch handles
	 * returns null.
	 */
	@Override
	public String translateValue(String key, int value)
	{
		String result = null;

		if (key.equals("layerAlpha"))
		{
			// Takes the value as a fraction of 255 and truncates the percentage: 128 gives 128 /
			// 255 = 0.502, times 100 = 50.2, cast to 50, shown as 50%.
			result = String.valueOf((int) (((float) value / 255) * 100));
			result = result.concat("%");
		}
		else if (key.equals("resetLoginExpire"))
		{
			String secondes = getResources().getString(R.string.secounds);
			String minutes = getResources().getString(R.string.minutes);

			// Positions 0 to 9 map to fixed durations from 15 seconds up to 30 minutes; each
			// resource string is a format pattern filled with the number.
			switch (value)
			{
				case 0 :
				{
					return (String.format(secondes, 15));
				}

				case 1 :
				{
					return (String.format(secondes, 30));
				}

				case 2 :
				{
					return (String.format(minutes, 1));
				}

				case 3 :
				{
					return (String.format(minutes, 2));
				}

				case 4 :
				{
					return (String.format(minutes, 3));
				}

				case 5 :
				{
					return (String.format(minutes, 4));
				}

				case 6 :
				{
					return (String.format(minutes, 5));
				}

				case 7 :
				{
					return (String.format(minutes, 10));
				}

				case 8 :
				{
					return (String.format(minutes, 15));
				}

				case 9 :
				{
					return (String.format(minutes, 30));
				}
			}
		}
		else if (key.equals("resetLoginMovementExpire"))
		{
			String secondes = getResources().getString(R.string.secounds);
			String minutes = getResources().getString(R.string.minutes);

			// Uses the same ten-step table as resetLoginExpire.
			switch (value)
			{
				case 0 :
				{
					return (String.format(secondes, 15));
				}

				case 1 :
				{
					return (String.format(secondes, 30));
				}

				case 2 :
				{
					return (String.format(minutes, 1));
				}

				case 3 :
				{
					return (String.format(minutes, 2));
				}

				case 4 :
				{
					return (String.format(minutes, 3));
				}

				case 5 :
				{
					return (String.format(minutes, 4));
				}

				case 6 :
				{
					return (String.format(minutes, 5));
				}

				case 7 :
				{
					return (String.format(minutes, 10));
				}

				case 8 :
				{
					return (String.format(minutes, 15));
				}

				case 9 :
				{
					return (String.format(minutes, 30));
				}
			}
		}
		else if (key.equals("feedbackForce"))
		{
			// Three levels, 0 to 2; any other position breaks out and reaches the final return of
			// null.
			switch (value)
			{
				case 0 :
				{
					return (getResources().getString(R.string.low));
				}

				case 1 :
				{
					return (getResources().getString(R.string.normal));
				}

				case 2 :
				{
					return (getResources().getString(R.string.high));
				}

				default :
					break;
			}
		}
		else if (key.equals("timeoutDisable"))
		{
			String secondes = getResources().getString(R.string.secounds);
			String minutes = getResources().getString(R.string.minutes);

			// Position p means (p + 1) * 10 seconds. Example: p = 3 gives 40, shown in seconds; p
			// = 5 gives 60, shown as 1 minute; p = 8 gives 90, which is not in the whole-minute
			// list, so getTimeFormat shows 1 minute and 30 seconds.
			value = ((value + 1) * 10);

			if (value < 60)
			{
				return (String.format(secondes, value));
			}
			else if (value == 60 || value == 120 || value == 180 || value == 240 || value == 300)
			{
				return (String.format(minutes, value / 60));
			}
			else
			{
				return (getTimeFormat(minutes, secondes, value));
			}
		}
		else if (key.equals("resetScreenExpire"))
		{
			String secondes = getResources().getString(R.string.secounds);
			String minutes = getResources().getString(R.string.minutes);

			// 0 shows the immediately string, then 5, 10, 15 and 30 seconds, then 1 and 2 minutes;
			// positions above 6 return null.
			switch (value)
			{
				case 0 :
				{
					return (getResources().getString(R.string.immediately));
				}

				case 1 :
				{
					return (String.format(secondes, 5));
				}

				case 2 :
				{
					return (String.format(secondes, 10));
				}

				case 3 :
				{
					return (String.format(secondes, 15));
				}

				case 4 :
				{
					return (String.format(secondes, 30));
				}

				case 5 :
				{
					return (String.format(minutes, 1));
				}

				case 6 :
				{
					return (String.format(minutes, 2));
				}
			}
		}

		return (result);
	}

	/**
	 * Splits a number of seconds into whole minutes and the remainder, then joins the two
	 * formatted parts with a space. Example: 150 gives 2 minutes and 30 seconds.
	 */
	private String getTimeFormat(String minutesFormat, String secoundsFormat, int value)
	{
		int minutes = value / 60;
		int secounds = value - (minutes * 60);

		String minutesString = String.format(minutesFormat, minutes);
		minutesString = minutesString.concat(" ");
		return (minutesString.concat(String.format(secoundsFormat, secounds)));
	}

	/**
	 * Selecting the last row scrolls the list to its end.
	 */
	final private Runnable mScroll = new Runnable()
	{

		@Override
		public void run()
		{
			getListView().setSelection(getListView().getCount() - 1);
		}
	};

	public void scrollToBottom()
	{
		// Posted to the list view's queue, so the selection happens after the current click
		// callback returns rather than inside it.
		getListView().post(mScroll);
	}

	@Override
	public void onPositive(int identity)
	{
		switch (identity)
		{
			case ACTIVATE_ADMINISTRATIR_WARNING :
			{
				sendHandler(Message.obtain(null, Monitor.PROCESS_AUTORIZED, Global.THIS_PROCESS));
				sendHandler(Message.obtain(null, Monitor.PROCESS_AUTORIZED, APLICATION_SETTINGS_PROCESS));

				try
				{
					Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
					intent.putExtra("android.app.extra.DEVICE_ADMIN", new ComponentName(this, Admin.class));
					startActivity(intent);
				}
				catch (Exception e)
				{
					Toast.makeText(getApplicationContext(), R.string.unable_to_activate, Toast.LENGTH_LONG).show();
				}

				break;
			}
		}
	}

	/**
	 * Cancelling either dialog needs no action.
	 */
	@Override
	public void onNegative(int identity)
	{
	}

	/**
	 * These typed lookups all wrap findPreference; each cast throws ClassCastException if the XML
	 * declares the key with another preference type.
	 */
	private Preference getPreference(String key)
	{
		return (findPreference(key));
	}

	private CheckBoxPreference getCheckBoxPreference(String key)
	{
		return ((CheckBoxPreference) findPreference(key));
	}

	private SeekPreference getSeekPreference(String key)
	{
		return ((SeekPreference) findPreference(key));
	}

	private ColoredCategory getColoredCategory(String key)
	{
		return ((ColoredCategory) findPreference(key));
	}

	private ListPreference getListPreference(String key)
	{
		return ((ListPreference) findPreference(key));
	}

	private class ReciveHandler extends Handler
	{

		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
			}
		}
	}
}

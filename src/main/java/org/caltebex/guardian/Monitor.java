/*
 * Runs an Android app-lock service that watches which app is in front and covers blocked apps with
 * a pattern or password screen. A Timer calls interval on each tick: it applies the screen-off,
 * timeout and movement reset rules, then calls scanProcess. scanProcess reads the top package,
 * looks it up in the sorted block list mList and, using the AutorizedHolder, queues SECURE_VISIBLE
 * or SECURE_GONE on InternalHandler, which alone creates, updates and drops mSecure. Bound
 * activities talk through a Messenger whose ExternalHandler runs their commands, and sendClient
 * sends replies to every registered client. Settings come from shared preferences via loadConfig,
 * at creation and on UPDATE_CONFIG.
 */
package org.caltebex.guardian;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.constant.Services;
import org.me.core.Feedback;
import org.me.core.Interval;
import org.me.core.Launcher;
import org.me.core.Movement;
import org.me.core.MultiThreded;
import org.me.core.Wake;
import org.me.data.AutorizedHolder;
import org.me.database.BlockConnector;
import org.me.database.BlockDatabase;
import org.me.database.LogConnector;
import org.me.database.LogDatabase;
import org.me.encryption.PasswordManager;
import org.me.floating.FloatingScreen;
import org.me.notyfication.NotyficationIcon;
import org.me.preference.PreferenceLoader;
import org.me.secure.SecurePassword;
import org.me.secure.SecurePatern;
import org.me.secure.SecureScreen;

/**
 * Besides being the service, the class takes callbacks from the lock screen, the timer's exception
 * hook, the floating add screen, the authorization holder and the movement sensor.
 */
public class Monitor extends Service implements Constant, SecureScreen.SecureInterface, Interval.OnExceptionCallback,
		FloatingScreen.FloatingScreenCallback, AutorizedHolder.AutorizedHolderCallback, Movement.MovementListener {

	private static final String TAG = "Guardian";

	/**
	 * Matched against the "secureType" preference in loadConfig: string "0" selects the pattern
	 * lock, "1" the password lock.
	 */
	private static final int LOCK_PATTERN = 1;
	private static final int LOCK_PASSWORD = 2; 
	
	/**
	 * Sent as an Intent action to onStartCommand, not as a Messenger message.
	 */
	public static final String ACTION_RESET_LOGIN = "org.caltebex.guardian.resetLogin";
	/**
	 * Action of the repeating alarm broadcast built in getTickIntent and aimed at Recreate.
	 */
	public static final String ACTION_RECREATE_SERVICE = "org.caltebex.guardian.RECREATE_SERVICE";
	
	/**
	 * Codes for Messenger messages; UPDATE_LIST_OK, SHOWING_ADD, FINISH_ACTIVITY and IS_STATE are
	 * only sent from the service to clients, and the rest are handled by ExternalHandler.
	 */
	public static final int REGISTER_CLIENT = 1;
	public static final int REMOVE_CLIENT = 2;
	public static final int UPDATE_LIST = 3;
	public static final int UPDATE_LIST_OK = 4;
	public static final int PROCESS_AUTORIZED = 5;
	public static final int UPDATE_CONFIG = 6;
	public static final int SHOW_ADD = 7;
	public static final int SHOWING_ADD = 8;
	public static final int PROCESS_UNAUTORIZED = 9;
	public static final int ADD_PROECESS = 16;
	public static final int FINISH_ACTIVITY = 17;
	public static final int SET_ACTIVE = 18;
	public static final int SET_PASIVE = 19;
	public static final int GET_STATE = 20;
	public static final int IS_STATE = 21;
	public static final int RESET_LOGIN = 22;
	public static final int HIDE_ADD = 25;
	
	/**
	 * Used only on mInternalHandler, which is a separate handler from the client one.
	 */
	private static final int SECURE_VISIBLE = 23;
	private static final int SECURE_GONE = 24;

	/**
	 * Static and volatile so that only one Submit runs at a time; set in onPreExecute and cleared
	 * in onPostExecute.
	 */
	private static volatile boolean mSubmit = false;
	/**
	 * True from onCreate until onDestroy; static so isWorking can be asked without a service
	 * reference.
	 */
	private static boolean mWorking = false;
	
	/**
	 * Mirrors the "saveMode" preference; when false, scanProcess does nothing, and onDestroy
	 * cancels the tick alarm instead of speeding it up.
	 */
	private static boolean mActive = true;
	
	/**
	 * Blocked package currently being handled; while it is non-null, scanProcess does not
	 * re-evaluate that package, and null forces a fresh check on the next tick.
	 */
	private String mPackageFound = null;
	/**
	 * True only when a stored secret exists for the selected lock type; without one scanProcess
	 * never locks anything.
	 */
	private boolean mPassword = false;

	private long mTimeLogin = System.currentTimeMillis();
	/**
	 * Login expiry in ms, replaced from the "resetLoginExpire" index in loadConfig.
	 */
	private long mTimeoutLogin = 60000;
	
	/**
	 * Idle period in ms without device movement after which authorization is reset.
	 */
	private long mMovementLogin = 60000;
	
	/**
	 * Set to the moment the screen turned off; compared with mTimeoutScreen when it turns back on.
	 */
	private long mTimeScreen = System.currentTimeMillis();
	/**
	 * Zero means any off period of more than 0 ms counts as expired.
	 */
	private long mTimeoutScreen = 0;	
	
	private boolean mSessionMode = false;
	private boolean mResetInstant = false;
	private boolean mResetScreen = true;
	private boolean mResetTimeout = false;
	private boolean mResetMovement = false;
	
	private boolean mDrawLines = true;
	private boolean mDrawDots = true;
	private boolean mDrawInput = true;
	private boolean mDrawTouch = true;
	private boolean mShowWallpaper = false;
	private boolean mRescueActive = true;
	private boolean mTimePassword = false;
	
	private int mElemetsColor;
	private int mBackgroundColor;
	private int mLayerAlpha = DEFAULT_LAYER_ALPHA;

	private int mLockType = LOCK_PATTERN;	
	
	private boolean mEnableFeedback = false;
	private Feedback mFeedback;
	
	private boolean mAnimation = true;
	private boolean mNavigation = false; 
	private boolean mStatusbar = true;
	private boolean mCompatible = false;
	
	private boolean mRandomizeKeypad = false;
	
	/**
	 * Both values are handed to SecureScreen.setTemporary each time the lock is shown.
	 */
	private int mTemporaryDisable = 0;
	private long mTimeoutDisable = 10000;
	
	private SecureScreen mSecure;
	private FloatingScreen mFloating;

	/**
	 * Both handlers are built with the service, so they deliver on the looper of the thread that
	 * creates it.
	 */
	private final InternalHandler mInternalHandler = new InternalHandler();
	private final ExternalHandler mExternalHandler = new ExternalHandler();

	/**
	 * Reply Messengers of bound clients; when it is empty, no activity is connected and the
	 * foreground notification is active.
	 */
	private final List<Messenger> mClients = new ArrayList<Messenger>();

	private final Messenger mMessenger = new Messenger(mExternalHandler);

	private boolean mShowNotification = false;
	
	/**
	 * Last lock state shown in the notification, so onLockChanged only redraws it when the state
	 * really changes.
	 */
	private boolean mLockStateSaved = false;

	/**
	 * Cached static wallpaper, filled asynchronously by Wallpaper.Load and passed to the lock
	 * screen.
	 */
	private Drawable mDrawable = null;

	private boolean mSmallScreen = false;
	
	private boolean mLauncher = true;

	private Timer mTimer;
	
	/**
	 * Blocked packages sorted ascending, as Arrays.binarySearch in findProcess needs; null until
	 * Loader delivers a non-empty list.
	 */
	private String[] mList;
	
	private AutorizedHolder mAutorized;
	
	/**
	 * Time of the last movement, or the service start until the first movement comes.
	 */
	private long mMovementTimeout = System.currentTimeMillis();
	private float mMoveSensitivity;
	private boolean mResetMovemntLogin = false;
	/**
	 * Lets the timer raise at most one idle reset per quiet period; onMovement re-arms it.
	 */
	private boolean mMovementResetPending = true;
	private Movement mMovement;
	
	/**
	 * Delay in ms before the lock is hidden after a cancel, from "cancel_hide_delay".
	 */
	private int mCancelDelay = CANCEL_DELAY;

	private Reciver mReciver;
	
	private boolean mShowBorder = false;
	
	@Override
	public IBinder onBind(final Intent intent) {
		// Clients bind and receive the Messenger binder, so all their requests arrive in
		// ExternalHandler.
		return mMessenger.getBinder();
	}

	
	public static boolean isWorking() {
		return mWorking;
	}

	/**
	 * Order matters here: mAutorized and mFeedback must exist before loadConfig, because
	 * loadConfig calls mFeedback.prepare, and before startBackground, which reads authorization.
	 * loadProcess is asynchronous, so mList stays null and findProcess returns false until Loader
	 * finishes.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		
		// Called before anything else that reads the lock screen state.
		SecureScreen.restoreSuspendState(this);		
		
		mWorking = true;
		
		mAutorized = new AutorizedHolder(this, this);
		
		mFeedback = new Feedback(this);
		
		loadProcess();

		loadConfig(true);
		mReciver = new Reciver();
		mReciver.registerReceiver(this);
		startTimer();
		// Repeating alarm every ONE_MINUTE; createTick first cancels any earlier one with the same
		// intent.
		createTick(ONE_MINUTE);
		startBackground();
		
		// Sets mSmallScreen before any lock screen can be shown.
		setScreenConfiguration(getResources().getConfiguration());
		
		Log.d(TAG, "Start Monitor Service");
	}

	/**
	 * The timer and receiver are stopped and the list dropped before the alarm is adjusted; an
	 * active lock keeps a one-second tick, and a passive one loses the alarm entirely.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		mWorking = false;

		mFeedback.release();
		
		if (mFloating != null) {
			mFloating.hideFloating();
			mFloating = null;
		}
		stopTimer();
		mReciver.unregisterReceiver(this);
		clearProcess();
		
		if (mActive) {
			createTick(ONE_SECOND);
		} else {
			destroyTick();
		}
		
		if (mMovement != null) {
			mMovement.disable();
		}
		stopBackground();
		
		Log.d(TAG, "Stop Monitor Service");
	}	
	
	/**
	 * Removing the task from recents only speeds the tick up to one second; the service itself is
	 * left running.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		createTick(ONE_SECOND);
		Log.d(TAG, "Restart Monitor Service");
	}
	
	@Override
	public void onTrimMemory(int level) {
		// Only the two running-low levels release lock screen memory; other levels are ignored.
		if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
			SecureScreen.trimMemory();
		}
	}
	
	
	/**
	 * With the notification on, the current authorization state is saved first so that the icon
	 * and later onLockChanged calls agree. Without it, JELLY_BEAN_MR2 and later pass id 0 and no
	 * notification, and older versions pass an empty Notification.
	 */
	private void startBackground() {		
		if (mShowNotification) {
			mLockStateSaved = mAutorized.isAutorization();
			startForeground(R.id.service_id, NotyficationIcon.getNotification(this, mSessionMode, mLockStateSaved));
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				startForeground(0, null);
			} else {
				startForeground(R.id.service_id, new Notification());
			}
		}
	}
	
	private void stopBackground() {
		// true also removes the notification posted by startForeground.
		stopForeground(true);		
	}
	
	/**
	 * The same component and action every time, so getBroadcast with request code 0 returns a
	 * matching PendingIntent and cancel removes the earlier alarm.
	 */
	private Intent getTickIntent() {
		Intent intent = new Intent(this, Recreate.class);
		intent.setAction(ACTION_RECREATE_SERVICE);
		return intent;
	}	

	@SuppressLint("NewApi")
	private void createTick(long time) {
		// Cancelling before setting keeps a single repeating alarm; the first trigger is now and
		// later ones come every time ms, though inexact timing lets the system shift them.
		PendingIntent pint = PendingIntent.getBroadcast(this, 0, getTickIntent(), 0);
		Services.getAlarm(this).cancel(pint);
		Services.getAlarm(this).setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), time, pint);
	} 

	private void destroyTick() {
		PendingIntent pint = PendingIntent.getBroadcast(this, 0, getTickIntent(), 0);
		Services.getAlarm(this).cancel(pint);
	}

	private void updateNotification(boolean lock) {
		// Updated only while no client is bound, because REGISTER_CLIENT stops the foreground
		// notification.
		if (mShowNotification && mClients.isEmpty()) {
			NotyficationIcon.showNotify(this, NotyficationIcon.getNotification(this, mSessionMode, lock));
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_RESET_LOGIN.equals(intent.getAction())) {
			Log.d(TAG, "Manual Reset Login");
			resetLogin(false);
			if (mSessionMode) {
				Toast.makeText(getApplicationContext(), R.string.manual_sesion_reset, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.manual_login_reset, Toast.LENGTH_LONG).show();
			}
		}
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}	
	

	private void setPackageFound(String packageFound) {
		mPackageFound = packageFound;
	}
	
	/**
	 * curent true also clears mPackageFound, so a blocked app still in front is checked again on
	 * the next tick and locked.
	 */
	private void resetLogin(boolean curent) {
		mAutorized.resetAutorization();
		
		if (curent) {
			setPackageFound(null);		
		}		
	}	
	
	/**
	 * Session mode authorizes everything at once; in instant-reset mode no per-app authorization
	 * is kept, so nothing is added.
	 */
	private void createLogin(String packageName) {
		if (mSessionMode) {
			mAutorized.createSesion();
		} else {
			if (mResetInstant) {
				Log.d(TAG, "Process Not Added");	
			} else {
				mAutorized.addProcess(packageName);
			}			
		}
	}

    @Override
    public void onLockChanged(boolean lock) {
        if (mLockStateSaved != lock) {
            mLockStateSaved = lock;
            Log.e(TAG, "Lock Changed");
            updateNotification(lock);
        }
    }
	
	// Timeout Mechanizm  
	
	private boolean isLoginTimeout() {
		// Strictly greater: with mTimeLogin 1000 and mTimeoutLogin 60000 this turns true from
		// 61001 ms on.
		return (System.currentTimeMillis() - mTimeLogin) > mTimeoutLogin; 		
	}

	private boolean isScreenTimeout() {
		return (System.currentTimeMillis() - mTimeScreen) > mTimeoutScreen; 		
	}	


	/**
	 * boot is true only from onCreate and forces the wallpaper to load. Integer.valueOf throws
	 * NumberFormatException if a string preference is not numeric.
	 */
	private void loadConfig(boolean boot) {
		final SharedPreferences preference = PreferenceLoader.getDefaultSharedPreferences(this);
		
		mActive = preference.getBoolean("saveMode", true);
		
		mCancelDelay = Integer.valueOf(preference.getString("cancel_hide_delay", "100"));
		
		mShowBorder = preference.getBoolean("enable_border_mode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		
		// A value other than 0 or 1 leaves mLockType and mPassword as they were.
		switch (Integer.valueOf(preference.getString("secureType", "0"))) {
		case 0:
			mLockType = LOCK_PATTERN;
			mPassword = PasswordManager.existPassword(preference, "main_pattern_storage");		
			break;
		case 1:
			mLockType = LOCK_PASSWORD;
			mPassword = PasswordManager.existPassword(preference, "main_password_storage");
			break;
		}				
		
		mElemetsColor = preference.getInt("elements_color", getResources().getColor(R.color.elements_color));
		mBackgroundColor = preference.getInt("background_color", getResources().getColor(R.color.background_color));
		
		// Index to ms; the default index 4 gives 180000, and an index outside 0 to 9 falls back to
		// 60000.
		switch (preference.getInt("resetLoginExpire", 4)) {
		case 0:
			mTimeoutLogin = 15000;				
			break;
		case 1:
			mTimeoutLogin = 30000;				
			break;
		case 2:
			mTimeoutLogin = 60000;				
			break;
		case 3:
			mTimeoutLogin = 120000;				
			break;
		case 4:
			mTimeoutLogin = 180000;				
			break;
		case 5:
			mTimeoutLogin = 240000;				
			break;			
		case 6:
			mTimeoutLogin = 300000;				
			break;
		case 7:
			mTimeoutLogin = 600000;				
			break;
		case 8:
			mTimeoutLogin = 900000;				
			break;
		case 9:
			mTimeoutLogin = 1800000;				
			break;			
		default:
			mTimeoutLogin = 60000;
			break;
		}

		
		// Same table as the login expiry, but the default index 2 gives 60000.
		switch (preference.getInt("resetLoginMovementExpire", 2)) {
		case 0:
			mMovementLogin = 15000;				
			break;
		case 1:
			mMovementLogin = 30000;				
			break;
		case 2:
			mMovementLogin = 60000;				
			break;
		case 3:
			mMovementLogin = 120000;				
			break;
		case 4:
			mMovementLogin = 180000;				
			break;
		case 5:
			mMovementLogin = 240000;				
			break;			
		case 6:
			mMovementLogin = 300000;				
			break;
		case 7:
			mMovementLogin = 600000;				
			break;
		case 8:
			mMovementLogin = 900000;				
			break;
		case 9:
			mMovementLogin = 1800000;				
			break;				
		default:
			mMovementLogin = 60000;
			break;
		}		
		
		// Default index 0 means no delay, so turning the screen off and on at all resets login
		// when mResetScreen is set.
		switch (preference.getInt("resetScreenExpire", 0)) {
		case 0:
			mTimeoutScreen = 0;				
			break;
		case 1:
			mTimeoutScreen = 5000;				
			break;
		case 2:
			mTimeoutScreen = 10000;				
			break;
		case 3:
			mTimeoutScreen = 15000;				
			break;
		case 4:
			mTimeoutScreen = 30000;				
			break;
		case 5:
			mTimeoutScreen = 60000;				
			break;
		case 6:
			mTimeoutScreen = 120000;				
			break;
		default:
			mTimeoutScreen = 0;				
			break;
		}		
		
		
		mResetScreen = preference.getBoolean("resetLoginScreen", true);
		mResetInstant = preference.getBoolean("resetLoginInstant", false);
		mResetTimeout = preference.getBoolean("resetLoginTimeout", false);
		mResetMovement = preference.getBoolean("resetLoginMovement", false);
		
		mSessionMode = preference.getBoolean("sessionMode", false);
		
		
		// 0 draws lines and dots, 1 dots only, 2 lines only, 3 neither; any other value keeps the
		// previous flags.
		switch (Integer.valueOf(preference.getString("drawGuides", "0"))) {
		case 0:
			mDrawLines = true;
			mDrawDots = true;
			break;
		case 1:
			mDrawLines = false;
			mDrawDots = true;
			break;
		case 2:
			mDrawLines = true;
			mDrawDots = false;
			break;
		case 3:
			mDrawLines = false;
			mDrawDots = false;
			break;
		}

		// 0 shows input and touch, 1 input only, 2 touch only, 3 neither; other values keep the
		// previous flags.
		switch (Integer.valueOf(preference.getString("drawReactions", "0"))) {
		case 0:
			mDrawInput = true;
			mDrawTouch = true;
			break;
		case 1:
			mDrawInput = true;
			mDrawTouch = false;
			break;
		case 2:
			mDrawInput = false;
			mDrawTouch = true;
			break;
		case 3:
			mDrawInput = false;
			mDrawTouch = false;
			break;
		}	

        mEnableFeedback = preference.getBoolean("enableFeedback", false);
			
		// Index 0 to 2 becomes force 1 to 3; other values skip prepare, so Feedback keeps its
		// earlier setting.
		switch (preference.getInt("feedbackForce", 1)) {
		case 0:
			mFeedback.prepare(this, 1);
			break;
		case 1:
			mFeedback.prepare(this, 2);
			break;
		case 2:
			mFeedback.prepare(this, 3);
			break;
		}			

        // Instant reset always hides the notification, whatever "showNotification" says.
        if (mResetInstant) {
            mShowNotification = false;
        } else {
            mShowNotification = preference.getBoolean("showNotification", false);
        }
		mLayerAlpha = preference.getInt("layerAlpha", DEFAULT_LAYER_ALPHA);

        mAnimation = preference.getBoolean("enableAnimation", getResources().getBoolean(R.bool.animation_enabled));
        mNavigation  = preference.getBoolean("hideNavigation", false); 
        mStatusbar = preference.getBoolean("hideStatusbar", false); 
        	        
        final boolean compatible = preference.getBoolean("compatibleMode", false);
        final boolean wallpaper = preference.getBoolean("showWallpaper", false);
        
        // A new wallpaper is loaded only when the wallpaper or compatibility setting changes, or
        // at boot.
        if (wallpaper != mShowWallpaper || compatible != mCompatible || boot) {
        	mCompatible = compatible;
        	mShowWallpaper = wallpaper;
        	loadWallpaper();
        }

        mTemporaryDisable = Integer.valueOf(preference.getString("temporaryDisable", "0"));
        // Index n gives (n + 1) * 10 seconds: 0 gives 10000 ms and 2 gives 30000 ms.
        mTimeoutDisable = 1000 * ((preference.getInt("timeoutDisable", 0) + 1) * 10);
        mLauncher = Launcher.isEnabled(this);
        mRandomizeKeypad = preference.getBoolean("randomizeKeypad", false);
        mRescueActive = preference.getBoolean("rescueActive", true);
        mTimePassword = preference.getBoolean("timePassword", false);
 
        // Values other than 0 to 2 keep the previous sensitivity, or 0.0 on first load.
        switch (Integer.valueOf(preference.getString("movementSensivity", "0"))) {
		case 0:
			mMoveSensitivity = 0.1F;
			break;
		case 1:
			mMoveSensitivity = 0.4F;
			break;
		case 2:
			mMoveSensitivity = 0.8F;
			break;
		}
        
        // Movement detection is created on demand and dropped completely when the option is off,
        // so mMovement is null whenever movement reset is disabled.
        if (mResetMovement) {
        	if (mMovement == null) {
        		mMovement = new Movement(this);	
        	}
        	mMovement.enable(this, mMoveSensitivity);
        } else if (mMovement != null) {
        	mMovement.disable();
        	mMovement = null;
        }
	}
	
	/**
	 * Hides the lock directly on this thread rather than through a message, then records the
	 * login. The app is started again only when mPackageFound is null, as after a cancel or reset
	 * cleared it. Every unlock except of this app is logged as event "1".
	 */
	@Override
	public void onValid(final String packageName) {
		Log.d(TAG, "Valid Password Enterd");
		hideSecureNow();	
		if (packageName != null) {
			createLogin(packageName);
    		if (mPackageFound == null) {
	    		try {
	    			startActivity(Implements.getProcessIntent(this, packageName));
	    		} catch (Exception e) {
	    			Log.e(TAG, "Unable To Resume Activity " + e.getLocalizedMessage());
	    		}
    		}  
    		if (!packageName.equals(Global.THIS_PROCESS)) {
                try {
                    LogDatabase database = LogConnector.getDatabase(this);
                    if (LogConnector.validDatabase()) {
                        database.addEvent(packageName, "1");
                    }
                } finally {
                    LogConnector.leaveDatabase();
                }    		
    		}
		}
	}

	@Override
	public void onNotValid() {
		Log.d(TAG, "Not Valid Password Enterd");		
	}

	@Override
	public void onTouch() {
        if (mEnableFeedback) {
        	mFeedback.touch();
        }
	}
	
	/**
	 * Setting mCancel makes later scans hide the lock once another app is in front or the keyguard
	 * is up; the user is sent to the home screen and event "2" is logged for other apps.
	 */
	@Override
	public void onCancel(final String packageName) {
		Log.d(TAG, "Request Cancel");
		mCancel = true;
		setPackageFound(null);	
		startActivity(Implements.getLauncher());
		if (packageName != null && !packageName.equals(Global.THIS_PROCESS)) {
            try {
                LogDatabase database = LogConnector.getDatabase(this);
                if (LogConnector.validDatabase()) {
                    database.addEvent(packageName, "2");
                }
            } finally {
                LogConnector.leaveDatabase();
            }			
		}
	}
		
	@Override
	public void onHide() {
		Log.d(TAG, "Screen Lock Gone");
		// Clears the cancel flag only once the lock is really gone, so scans keep hiding until
		// then.
		mCancel = false;
		System.gc();
	}
	
	/**
	 * A single authorization for this app lets the rescue activity open without being locked.
	 */
	@Override
	public void onRescue() {
		Log.d(TAG, "Request Rescure");
		mAutorized.setSingleAutorization(Global.THIS_PROCESS);
		setPackageFound(null);
		startActivity(Implements.getRescue(this));
	}

	@Override
	public void onOneCLick() {
		// null means Submit adds whatever package is in front now.
		new Submit().submit(Services.getActivity(this), null);
	}

	@Override
	public void onCancel() {		
		// Clears authorizations before the floating screen closes; the main activity opens only if
		// no client is bound.
		mAutorized.clearProcess(true);
		if (mFloating != null) {
			mFloating.hideFloating();
			mFloating = null;
			if (mClients.isEmpty()) {
				startActivity(Implements.getMain(this));
			}
		}
	}

	@Override
	public void onSettings() {
		startActivity(Implements.getMain(this));
	}

	@Override
	public void onShowing(boolean showing) {
		// Clients learn whether the floating add screen is shown, and they are told to finish when
		// it appears.
		sendClient(Message.obtain(null, SHOWING_ADD, Boolean.valueOf(showing)));
		if (mResetInstant) {
			mAutorized.addProcess(Global.THIS_PROCESS);
		}
		if (showing) {
			sendClient(Message.obtain(null, FINISH_ACTIVITY));	
		}		
	}
	
	/**
	 * Set by lock screen callbacks and read by timer ticks, so it is volatile.
	 */
	private volatile boolean mCancel = false;	
	
	/**
	 * A movement after a quiet period longer than mMovementLogin raises a reset, then the
	 * timestamp is refreshed. Example: last movement at 0 ms, limit 60000, movement at 70000 ms
	 * raises the reset.
	 */
	@Override
	public void onMovement() {
		if (mResetMovement) {
			if ((System.currentTimeMillis() - mMovementTimeout) > mMovementLogin) {
				mResetMovemntLogin = true;
			}
			mMovementTimeout = System.currentTimeMillis();		
			mMovementResetPending = true;			
		} 
	}

	// Timer 
	
	private void startTimer() {
		// Any earlier timer is ended first, so only one timer runs.
		stopTimer();
		mTimer = new Timer();
		mTimer.begin(this);
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.end();
			mTimer = null;
		}
	}
	
	@Override
	public void onException() {
		startTimer();		
	}	
	
	// Main logic 
	

	private int scanProcess() throws Exception {
		int interval = SCAN_INTERVAL;
		
		if (mPassword && mActive) {				
			final KeyguardManager keyguard = Services.getKeyguard(this);		
		
			final String packageTop = getProgess();

			// No known top app: the lock is hidden only if the keyguard is up or a cancel is
			// pending.
			if (packageTop == null) {
				if (keyguard.inKeyguardRestrictedInputMode() || mCancel) {
					hideSecure();
				}
			} else {
				// Only a blocked package with nothing in progress is evaluated; authorization
				// checks run in order session, per-app, single use.
				if (findProcess(packageTop) && mPackageFound == null) {
					// The lock is never shown over the keyguard.
					if (keyguard.inKeyguardRestrictedInputMode()) {
						hideSecure();
						return interval;
					}
					
					// While a cancel is pending the package is not recorded, so the lock will
					// hide.
					if (!mCancel) {
						setPackageFound(packageTop);							
					}					
							
					if (mAutorized.isSesion()) {
						Log.d(TAG, "Loging Session Exists");
						hideSecure();						
						return interval;
					} 
					if (mAutorized.containsProcess(packageTop)) {
						Log.d(TAG, "Process Already Autorized");
						hideSecure();						
						return interval;
					} 
					if (mAutorized.isSingleAutorization(packageTop)) {
						Log.d(TAG, "Process Single Autorization");
						// Uses the urgent hide, which also drops any queued show.
						hideSecureUrgent();						
						return interval;
					}
					// This app is locked only while one of its activities is bound; otherwise it
					// is simply cleared.
					if (packageTop.equals(Global.THIS_PROCESS)) {
						if (mClients.isEmpty()) {
							setPackageFound(null);				
						} else {
							showSecure(packageTop);
						}
					} else {
						showSecure(packageTop);
					}
				}

				// The recorded package left the front, so it is cleared; with a cancel pending the
				// lock hides after mCancelDelay and scanning slows down.
				if (!packageTop.equals(mPackageFound)) {
					setPackageFound(null);
					if (mCancel) {
						hideSecureDelayed(mCancelDelay);
						interval = SCAN_INTERVAL_IDLE;
					}							
	            }				
			}
		}
		return interval;
	}
	
	// Find package that is on top  
	
	private String getProgess() throws Exception {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getProcessNew() : getProgessOld();
	}  
	
	@SuppressWarnings("deprecation")
	private String getProgessOld() throws Exception {
		String topPackageName = null;
		// Asks for only the most recent task.
		final List<ActivityManager.RunningTaskInfo> runningTask = Services.getActivity(this).getRunningTasks(1);
		if (runningTask != null) {
			final ActivityManager.RunningTaskInfo taskTop = runningTask.get(0);
			final ComponentName componentTop = taskTop.topActivity;
			topPackageName = componentTop.getPackageName();
		}
		return topPackageName;
	}  
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private String getProcessNew() throws Exception {
		String topPackageName = null;
		final UsageStatsManager usage = Services.getStatistics(this);
		final long tyme = System.currentTimeMillis();
		// Only stats from the last 60 s are asked for.
		final List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, tyme - ONE_MINUTE, tyme);		
		if (stats != null) {
			SortedMap<Long,UsageStats> statsByLastUse = new TreeMap<Long,UsageStats>();
			for (UsageStats usageStats: stats) {
				statsByLastUse.put(usageStats.getLastTimeUsed(), usageStats);
			}
			if (statsByLastUse.isEmpty()) {
				topPackageName =  null;
			} else {
				// lastKey is the greatest time, so the most recently used package wins: times 100
				// and 250 pick the 250 entry.
				final UsageStats usageStats = statsByLastUse.get(statsByLastUse.lastKey());
				topPackageName = usageStats.getPackageName();
			}
		}
		return topPackageName;
	}	

	
	private boolean findProcess(final String processName) {
		boolean found = false;
		if (mList == null) {
			Log.i(TAG, "Blocking List Empty ");
		} else {
			// Relies on mList being sorted by Loader; a negative result means not found.
			if (Arrays.binarySearch(mList, processName) >= 0) {
				found = true;
			}
		}
		return found;
	}	
	
	/**
	 * Adds a package to the block database off the main thread, then authorizes it and reloads the
	 * list.
	 */
	@SuppressWarnings("deprecation")
	private final class Submit extends AsyncTask<Object, Object, Boolean> {
		
		private String mPackageTop = null;
		
		public void submit(ActivityManager activityManager, final String processName) {
			// Ignored while another Submit is running; the home launcher package can never be
			// added.
			if (!mSubmit) {
				if (processName != null) {
					mPackageTop = processName;
				} else {
					try {				
						mPackageTop = getProgess();
					} catch (Exception e) {
						Log.d(TAG, "No Top Process Found", e);
					}		
				}
				if (mPackageTop != null && mPackageTop.equals(Implements.getLauncherPackage(Monitor.this))) {
					Toast.makeText(getApplicationContext(), R.string.cant_add_launcher_info, Toast.LENGTH_LONG).show();
				} else if (mPackageTop == null) {
					Toast.makeText(getApplicationContext(), R.string.application_not_saved, Toast.LENGTH_LONG).show();
				} else {
					execute();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			mSubmit = true;
			if (mFloating != null) {
				mFloating.setEnabled(false);				
			}
		}

		/**
		 * false for a required package while "addRequire" is on, for the multitask package while
		 * "lockMultitask" is on, and for a package already blocked. Otherwise it returns the
		 * database result. binarySearch needs Constant.REQUIRE_PROCESS to be sorted.
		 */
		@Override
		protected Boolean doInBackground(Object... manager) {
			try {
				final SharedPreferences preference = PreferenceLoader.getDefaultSharedPreferences(Monitor.this);

				final boolean require = preference.getBoolean("addRequire", true);
				final boolean multitask = preference.getBoolean("lockMultitask", true);

				final BlockDatabase database = BlockConnector.getDatabase(Monitor.this);	
				if (BlockConnector.validDatabase()) {
					if (Arrays.binarySearch(Constant.REQUIRE_PROCESS, mPackageTop) >= 0) {
						if (require) {
							return false;
						}
					} 
					if (MULTITASK_PACKAGE.equals(mPackageTop)) {
						if (multitask) {
							return false;
						}
					} 
					if (findProcess(mPackageTop)) {
						return false;
					}
					
					return database.addPackage(mPackageTop, "1");		
				}
			} finally {
				BlockConnector.leaveDatabase();
			}			
			return false;
		}

		/**
		 * The new package is authorized at once so the app in front is not locked straight away,
		 * and loadProcess refreshes mList from the database.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			mSubmit = false;
			if (mFloating != null) {
				mFloating.setEnabled(true);				
			}
			if (result.booleanValue()) {
				if (mPackageTop != null) {
					mAutorized.addProcess(mPackageTop);
				}
				loadProcess();
				Toast.makeText(getApplicationContext(), R.string.application_saved, Toast.LENGTH_SHORT).show();				
			} else {
				Toast.makeText(getApplicationContext(), R.string.application_not_saved, Toast.LENGTH_LONG).show();
			}
		}
	} 
	
	// Timer implementation 
	
	private final class Timer extends Interval<Object> {
		private boolean mScreenAction = false;
		private boolean mScreenOff = false;
		
		private int mInterval = SCAN_INTERVAL;

		@Override
		protected int interval(Object... object) throws Exception {			
			final PowerManager power = Services.getPower(Monitor.this);			
			if (power.isScreenOn()) {
				mScreenAction = true;
				if (mScreenOff) {
					mScreenOff = false;
					// On the first tick after the screen comes back on, login is reset if it was
					// off long enough, unless the floating add screen is shown.
					if (mResetScreen && isScreenTimeout()) {
						if (mFloating != null && mFloating.isShowing()) {
							Log.d(TAG, "Floating Visible");
						} else {
							Log.d(TAG, "Screen Reset Login");
							resetLogin(true);
						}
					}
				}
				// While a blocked app is handled the login clock keeps restarting, so only time
				// spent outside blocked apps counts; after 180000 ms of that, login resets.
				if (mResetTimeout) {
					if (mPackageFound != null) {
						mTimeLogin = System.currentTimeMillis();
					}			
					if (isLoginTimeout()) {
						Log.d(TAG, "Timeout Reset Login");
						mTimeLogin = System.currentTimeMillis();
						resetLogin(true);
					}
				}
				if (mResetMovement) {
					// One reset per quiet period: the pending flag is cleared until onMovement
					// sees movement again.
					if (mMovementResetPending && (System.currentTimeMillis() - mMovementTimeout) > mMovementLogin) {
						mResetMovemntLogin = true;
						mMovementResetPending = false;
					}
					if (mResetMovemntLogin) {
						Log.d(TAG, "Movement Reset Login");
						resetLogin(false);
						mResetMovemntLogin = false;
					}
				}
				mInterval = scanProcess();
				return mInterval;
			} else {
				// While the screen is off a pending cancel hides the lock on every tick.
				if (mCancel) {
					Log.d(TAG, "Emergency Lock Hide");
					setPackageFound(null);
					hideSecure();							
				}
				// Only the first off tick records the time and switches to idle; later off ticks
				// return that idle interval again.
				if (mScreenAction) {
					mScreenAction = false;
					mScreenOff = true;
					mTimeScreen = System.currentTimeMillis();
                    setPackageFound(null);
					mInterval = SCAN_INTERVAL_IDLE;
					return mInterval;
				}				
			}
			return mInterval;
		}
	}
	
	// Handler 
	
	@SuppressWarnings("deprecation")
	private final class ExternalHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// The first client stops the foreground notification, and each new client is told
			// whether the floating screen is shown.
			case REGISTER_CLIENT:            
				Log.i(TAG, "Activity Connected");  
				if (mClients.isEmpty()) {
					stopBackground();
				}
				mClients.add(message.replyTo);
				sendClient(Message.obtain(null, SHOWING_ADD, Boolean.valueOf(mFloating != null && mFloating.isShowing())));
				break;
			// When the last client leaves, instant mode clears authorizations unless the floating
			// screen is shown; then the service goes foreground again if active, or stops itself.
			case REMOVE_CLIENT:
				mClients.remove(message.replyTo);  
				if (mClients.isEmpty()) {
					if (mResetInstant) {
						if (mFloating != null && mFloating.isShowing()) {
							Log.d(TAG, "Floating Visible");
						} else {
							Log.d(TAG, "Clear Autorized");
							mAutorized.clearProcess(false);
						}						
					}				
					if (mActive) {
						startBackground();
					} else {
						stopSelf();
					}
				}
				break;
			case UPDATE_LIST:
				loadProcess();
				sendClient(Message.obtain(null, UPDATE_LIST_OK));
				break;
			case PROCESS_AUTORIZED:
				final String process = (String) message.obj;
				if (process != null) {
					Log.d(TAG, "Add Autorized " + process);
					mAutorized.addProcess(process);		
				}
				break;
			case PROCESS_UNAUTORIZED:
				final String processUnautoized = (String) message.obj;
				if (processUnautoized != null) {
					Log.d(TAG, "Remove Autorized " + processUnautoized);
					mAutorized.removeProcess(processUnautoized);		
				}
				break;
			// Runs the same Submit path as the floating button, with the given package.
			case ADD_PROECESS:
				final String processAdd = (String) message.obj;
				if (processAdd != null) {
					new Submit().submit(null, processAdd);
				}
				break;
			case UPDATE_CONFIG:
				Log.d(TAG, "Config Update");
				loadConfig(false);
				// The session follows the new mode at once.
				if (mSessionMode) {
					mAutorized.createSesion();
				} else {
					mAutorized.destroySesion();					
				}				
				break;
			case SHOW_ADD: {
				// Only one floating screen is kept; a new one is built only when none is showing.
				if (mFloating == null || !mFloating.isShowing()) {
					mFloating = new FloatingScreen(Monitor.this, Monitor.this);
					mFloating.showFloating();
				}
				break;
		    }
			// Authorizes this app so that it is not locked, then saves the state synchronously
			// with commit and reports it to clients.
			case SET_ACTIVE: {
				mAutorized.addProcess(Global.THIS_PROCESS);
				mActive = true;
				SharedPreferences.Editor edit = PreferenceLoader.getDefaultSharedPreferences(Monitor.this).edit();
				edit.putBoolean("saveMode", mActive);
				edit.commit();
				sendClient(Message.obtain(null, IS_STATE, Boolean.valueOf(mActive)));
				Toast.makeText(getApplicationContext(), R.string.lock_active, Toast.LENGTH_SHORT).show();
				Log.d(TAG, "Lock Is Active");
				break;
			}
		    case SET_PASIVE: { 
		    	mActive = false;
				SharedPreferences.Editor edit = PreferenceLoader.getDefaultSharedPreferences(Monitor.this).edit();
				edit.putBoolean("saveMode", mActive);
				edit.commit();	    	
		    	sendClient(Message.obtain(null, IS_STATE, Boolean.valueOf(mActive)));
				Toast.makeText(getApplicationContext(), R.string.lock_inactive, Toast.LENGTH_SHORT).show();
		    	Log.d(TAG, "Lock Is Inactive");
		    	break;
		    }
		    case GET_STATE: {
		    	sendClient(Message.obtain(null, IS_STATE, Boolean.valueOf(mActive)));
		    	Log.d(TAG, "Lock State " + mActive);
		    	break;
		    }
			case RESET_LOGIN:
				Log.d(TAG, "Reset Login");
				resetLogin(false);
				break;				
			case HIDE_ADD:
				if (mFloating != null && mFloating.isShowing()) {
					mFloating.hideFloating();
					mFloating = null;						
				}					
				break;	
			default:
				super.handleMessage(message);
				break;
			}
		}
	}

	/**
	 * All creation, showing and removal of mSecure happens here, in the order the messages arrive.
	 */
	private final class InternalHandler extends Handler {
		
		public void hide() {
			// Setting mSecure to null makes the next show build a fresh screen with the current
			// settings.
			if (mSecure != null && mSecure.isShowning()) {
				mSecure.hideSecure();
				mSecure = null;
			}
		}
		
		public void show(final String packageName) {
			// Pattern-only and password-only options are applied to the matching screen type; the
			// shared options are applied after the switch.
			if (mSecure == null) {
				switch (mLockType) {
				case LOCK_PATTERN:
					mSecure = new SecurePatern(Monitor.this, Monitor.this, mLauncher);
					mSecure.setPatternElements(mDrawLines, mDrawDots);	
					mSecure.setRescueActive(mRescueActive);
					break;
				case LOCK_PASSWORD:
					mSecure = new SecurePassword(Monitor.this, Monitor.this, mLauncher, mRandomizeKeypad);
					mSecure.setPasswordElements(mDrawInput, mDrawTouch);
					mSecure.setTimePassword(mTimePassword);
					break;
				default:
					break;
				}
				mSecure.setAnimation(mAnimation);
				mSecure.setNavigation(mNavigation);
				
				mSecure.setWallpaper(mShowWallpaper, mDrawable);
				
				mSecure.setStatusbar(mStatusbar);
				
				mSecure.setCompatible(mCompatible);
				
				mSecure.setBorderMode(mShowBorder);
			}
			// A visible screen only swaps the package; a hidden one gets the temporary-disable
			// values and full colors first.
			if (mSecure.isShowning()) {
				mSecure.updateSecure(packageName, mSessionMode, mSmallScreen);				
			} else {
				mSecure.setTemporary(mTemporaryDisable, mTimeoutDisable);
				mSecure.showSecure(packageName, mSessionMode, mElemetsColor, mBackgroundColor, mLayerAlpha, mSmallScreen);
			}
		}
			
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case SECURE_VISIBLE:
				// Drops a cached wallpaper that has since become a live one before the screen uses
				// it.
				checkWallpaper();	 
				show((String) message.obj);
				break;
			case SECURE_GONE:
				hide();
				break;
			}
		}
	}

	
    /**
     * Each client gets its own copy from Message.obtain, since one Message cannot be sent twice.
     * The loop runs backwards so remove(i) after a RemoteException skips no one.
     */
    private void sendClient(Message message) {
    	if (!mClients.isEmpty()) {
    		message.replyTo = mMessenger;
    		for (int i = mClients.size() - 1; i >= 0; i--) {
    			try {
    				mClients.get(i).send(Message.obtain(message));
    			} catch (RemoteException e) {
    				mClients.remove(i);  
    			} catch (Exception e) {
    				Log.e(TAG, "Service Send Message" + e.getLocalizedMessage());
    			}    		
    		}
    	}
    }

    // Screen layout 
    
	private void setScreenConfiguration(Configuration configuration) {
    	// Small means below the large size and not in portrait: a normal-size phone in landscape
    	// gives true, a large tablet never does.
    	mSmallScreen = !(Implements.isLayoutSizeAtLeast(configuration.screenLayout, Configuration.SCREENLAYOUT_SIZE_LARGE) ||
    			configuration.orientation ==  Configuration.ORIENTATION_PORTRAIT);
	}
	
    /**
     * A visible lock screen relayouts with the new mSmallScreen value.
     */
    @Override
   	public void onConfigurationChanged(Configuration newConfig) {
   		super.onConfigurationChanged(newConfig);
        setScreenConfiguration(newConfig);
   		if (mSecure != null && mSecure.isShowning()) {
   			mSecure.onConfigurationChanged(mSmallScreen);
   		}
   	}	
	
	// Process List 
	
	private void loadProcess() {
		Log.d(TAG, "Update List");
		// Asynchronous; mList changes only when Loader finishes.
		new Loader().execute();
	}

	private void clearProcess() {
		Log.d(TAG, "Clear List");
		mList = null;
	}
	
	/**
	 * Holds a wake lock of up to ONE_MINUTE while the block list is read, and releases it in
	 * onPostExecute.
	 */
	private final class Loader extends MultiThreded<Object, Object, String[]> {
		@Override
		protected void onPreExecute() {
			Wake.getLock(Monitor.this, ONE_MINUTE);
		}
		
		@Override
		protected String[] doInBackground(Object... object) {
			String[] list = null;
			try {
				final BlockDatabase database = BlockConnector.getDatabase(Monitor.this);
				if (BlockConnector.validDatabase()) {
					final SharedPreferences preference = PreferenceLoader.getDefaultSharedPreferences(Monitor.this);
					// The same two preferences as in Submit decide which built-in packages the
					// database adds; the list is sorted for binarySearch.
					list = database.selectPackages(Monitor.this, preference.getBoolean("addRequire", true), preference.getBoolean("lockMultitask", true));
					if (list != null) {
						Arrays.sort(list);
					}
				}
			} finally {
				BlockConnector.leaveDatabase();
			}
			return list;
		}

		@Override
		protected void onPostExecute(String[] lista) {
			// A null or empty result keeps the old list, so mList is never set to an empty array
			// here.
			if (lista != null && lista.length > 0) {
				mList = lista;
				for (String element : lista) {
					Log.d(TAG, "Blocking " + element);
				}
			}
			Wake.leaveLock();
		}
	}

	/**
	 * A queued hide is dropped first so it cannot undo this show; if sending fails, the send is
	 * tried once more.
	 */
	private void showSecure(String packageTop) {
		mInternalHandler.removeMessages(SECURE_GONE);
		boolean sukces = false; 
		try {
			sukces = mInternalHandler.sendMessage(mInternalHandler
					.obtainMessage(Monitor.SECURE_VISIBLE, packageTop));		
		} catch (Exception e) {
			Log.e(TAG, "Internal Message Fail" + e.getLocalizedMessage());
		}
		if (!sukces) {
			mInternalHandler.sendMessage(mInternalHandler
					.obtainMessage(Monitor.SECURE_VISIBLE, packageTop));		
		}
	}
	
	/**
	 * Does nothing when a show or hide is already queued, so a queued show wins over this hide.
	 */
	private void hideSecure() {
		if (mSecure != null && !mInternalHandler.hasMessages(SECURE_VISIBLE) && !mInternalHandler.hasMessages(SECURE_GONE)) {
			try {
				Log.i(TAG, "Secure Will Gone");
				mInternalHandler.sendMessage(mInternalHandler
						.obtainMessage(Monitor.SECURE_GONE));		
			} catch (Exception e) {
				Log.e(TAG, "Internal Message Fail" + e.getLocalizedMessage());
			}			
		}
	}
	
	/**
	 * Unlike hideSecure it removes queued shows and always queues a hide.
	 */
	private void hideSecureUrgent() {
		if (mSecure != null) {
			try {
				mInternalHandler.removeMessages(SECURE_VISIBLE);
				mInternalHandler.sendMessage(mInternalHandler
						.obtainMessage(Monitor.SECURE_GONE));		
			} catch (Exception e) {
				Log.e(TAG, "Internal Message Fail" + e.getLocalizedMessage());
			}					
		}
	}

    /**
     * Runs the hide on the calling thread without a message.
     */
    private void hideSecureNow() {
    	mInternalHandler.hide();
    }
	
	/**
	 * Uses the same rule as hideSecure, but the hide arrives after time ms.
	 */
	private void hideSecureDelayed(long time) {
		if (mSecure != null && !mInternalHandler.hasMessages(SECURE_VISIBLE) && !mInternalHandler.hasMessages(SECURE_GONE)) {
			try {
				Log.i(TAG, "Secure Will Gone With Delay" + time);	
				mInternalHandler.sendMessageDelayed(mInternalHandler
					.obtainMessage(SECURE_GONE), time);
			} catch (Exception e) {
				Log.e(TAG, "Internal Message Fail" + e.getLocalizedMessage());
			}							
		}
	}

	// Wallpaper 
	
	private void checkWallpaper() {
		if (mShowWallpaper && mCompatible) {
			final WallpaperManager manager = WallpaperManager.getInstance(Monitor.this);	
			if (mDrawable != null && manager.getWallpaperInfo() != null) {
				Log.d(TAG, "Unload Wallpaper");
				mDrawable = null;
			}
		}		
	}	
	
	/**
	 * The old image is always dropped; a new one is loaded only in compatible mode with a static
	 * wallpaper.
	 */
	private void loadWallpaper() {
		if (mDrawable != null) {
			Log.d(TAG, "Remove Wallpaper");
			mDrawable = null;
		}
		if (mShowWallpaper && mCompatible) {
			final WallpaperManager manager = WallpaperManager.getInstance(Monitor.this);	
			if (mDrawable == null && manager.getWallpaperInfo() == null) {
				Log.d(TAG, "Load Wallpaper");
				new Wallpaper().execute(manager);				
			}		
		}
	}
	
	private final class Wallpaper {
	
		private volatile boolean mRunning = false;
		
		/**
		 * Synchronized with mRunning so that this object starts only one load until its result
		 * arrives.
		 */
		public synchronized void execute(WallpaperManager manager) {
			if (!mRunning) {
				mRunning = true;
				new Load().execute(manager);				
			}
		}
		
		private final class Load extends AsyncTask<WallpaperManager, Object, Drawable> {
			@Override
			protected Drawable doInBackground(WallpaperManager... instance) {
				try { 
					Drawable drawable = instance[0].getFastDrawable();
					if (drawable != null) {
						return drawable;
					} 
				} catch (Exception e) {
					Log.d(TAG, "Can Not Load Wallpaper", e);
				} catch (OutOfMemoryError e) {
					Log.d(TAG, "Can Not Load Wallpaper", e);
				} 
				return null;
			}

			@Override
			protected void onPostExecute(Drawable drawable) {
				// A null result simply leaves no wallpaper.
				mRunning = false;
				mDrawable = drawable; 
			}			
		}
	}
	
	/**
	 * Registered on the application context, so unregisterReceiver must use it as well; a repeated
	 * register or unregister is only logged.
	 */
	private final class Reciver extends BroadcastReceiver {
	    
    	public void registerReceiver(Context context) {
    		try {
	    		context.getApplicationContext().registerReceiver(this, getFilter());
    		} catch (IllegalArgumentException e) {
    			Log.e(TAG, "Register Receiver", e);
    		}
    	}
    	
        public void unregisterReceiver(Context context) {
    		try {
    			context.getApplicationContext().unregisterReceiver(this);
    		} catch (IllegalArgumentException e) {
    			Log.e(TAG, "Unregister Receiver", e);
    		}
        }

        private IntentFilter getFilter() {
			final IntentFilter filter = new IntentFilter();
			// Listens only for wallpaper changes, at the highest system priority.
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
			return filter;
        }
   	     
    	/**
    	 * A wallpaper change reloads the cached image through loadWallpaper.
    	 */
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent.getAction().equals(Intent.ACTION_WALLPAPER_CHANGED)) {
    			loadWallpaper();	
    		}
    	}    
    }	
}

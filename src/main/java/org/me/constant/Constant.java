/*
 * Shared constants for the app, declared in an interface so that classes such as AppsMover,
 * Interval and Movement can implement it and use the names unqualified. The values cover buffer
 * sizes, system package names, settings keys, time spans in milliseconds and colors.
 */
package org.me.constant;

import android.graphics.Color;

public interface Constant {
	final static int DEFAULT_IO_BUFFER = 8 * 1024;
	final static int DEFAULT_BUFFER = 1024;
	/**
	 * AppsMover.restoreApplications accepts only this value or "1" as the active field of a backup
	 * line.
	 */
	public static final String INACTIVE = "0";
	public static final int DEFAULT_LAYER_ALPHA = 80;
	public final static String MULTITASK_PACKAGE = "com.android.systemui";
	public final static String PHONE_PROCESS = "com.android.phone";
	public final static String APLICATION_SETTINGS_PROCESS ="com.android.settings";
	/**
	 * Raw service-name string that Services.getStatistics passes to getSystemService in place of a
	 * Context field.
	 */
	public final static String USAGE_STATS_SERVICE ="usagestats";
	/**
	 * The settings entry reuses APLICATION_SETTINGS_PROCESS, so the two values cannot drift apart.
	 * Kept in natural order for Arrays.binarySearch.
	 */
	public final static String[] REQUIRE_PROCESS = {
		"com.android.packageinstaller", 
		APLICATION_SETTINGS_PROCESS, 
		"com.android.vending", 
		"com.google.android.packageinstaller"
	};
	/**
	 * Interval uses this as its first wait, until the first interval() result replaces it;
	 * ConditionVariable.block takes milliseconds, so this is 100 ms there.
	 */
	public final static int SCAN_INTERVAL = 100;
	public final static int SCAN_INTERVAL_IDLE = 400;
	public static final String EMPTY_STRING = "";
	public static final String SPACE_STRING = " ";
	/**
	 * The string values, not the field names, are the keys, and several differ from their names:
	 * CONFIG_NAME_LOCK_DEFAULT is "addRequire" and CONFIG_NAME_ACTIVE_MODE is "saveMode". Search
	 * by value when tracing a key.
	 */
	public static final String CONFIG_NAME_HIDE_NAVIGATION = "hideNavigation";
	public static final String CONFIG_NAME_ENABLE_FEEDBACK = "enableFeedback";
	public static final String CONFIG_NAME_HIDE_STATUSBAR = "hideStatusbar";
	public static final String CONFIG_NAME_REMOVE_LAUNCHER = "removeLauncher";
	public static final String CONFIG_NAME_RANDOMIZE_KEYPAD = "randomizeKeypad";
	public static final String CONFIG_NAME_COMPATIBLE_MODE = "compatibleMode";
	public static final String CONFIG_NAME_LOCK_MULTITASK = "lockMultitask";
	public static final String CONFIG_NAME_DRAWE_GUIDES = "drawGuides";
	public static final String CONFIG_NAME_DRAWE_REACTIONS = "drawReactions";
	public static final String CONFIG_NAME_ACTIVE_MODE = "saveMode";
	public static final String CONFIG_NAME_BORDER_MODE = "enable_border_mode";
	public static final String CONFIG_NAME_SHOW_ADVANCED_GROUP = "show_advanced";
	public static final String CONFIG_NAME_SHOW_WALLPAPER = "showWallpaper";
	public static final String CONFIG_NAME_SHOW_NOTIFICATION = "showNotification";
	public static final String CONFIG_NAME_TEMPORARY_DISABLE = "temporaryDisable";
	public static final String CONFIG_NAME_BACKGROUND_COLOR = "background_color";
	public static final String CONFIG_NAME_ADVANCED_GROUP = "advanced_group";
	public static final String CONFIG_NAME_ELEMENTS_COLOR = "elements_color";
	public static final String CONFIG_NAME_PROTECTION_INFO = "protection_info";
	public static final String CONFIG_NAME_RESCUE_ACTIVE = "rescueActive";
	public static final String CONFIG_NAME_LOCK_DEFAULT = "addRequire";
	public static final String CONFIG_NAME_ADD_ADMINISTRATOR = "addAdministrator";
	public static final String CONFIG_NAME_SESSION_MODE = "sessionMode";
	public static final String CONFIG_NAME_TIMEOUT_DISABLE = "timeoutDisable";
	public static final String CONFIG_NAME_TIME_PASSWORD = "timePassword";
	public static final String CONFIG_NAME_CANCEL_HIDE_DELAY = "cancel_hide_delay";
	public static final String CONFIG_NAME_RESET_LOGIN_SCREEN = "resetLoginScreen";
	public static final String CONFIG_NAME_RESET_LOGIN_TIMEOUT = "resetLoginTimeout";
	public static final String CONFIG_NAME_RESET_LOGIN_INSTANT = "resetLoginInstant";
	public static final String CONFIG_NAME_RESET_LOGIN_MOVEMENT = "resetLoginMovement";
	public static final String CONFIG_NAME_RESET_TIMEOUT = "resetLoginExpire";
	public static final String CONFIG_NAME_RESET_MOVEMENT = "resetLoginMovementExpire";
	public static final String CONFIG_NAME_SCREEN_TIMEOUT = "resetScreenExpire";
	public static final String CONFIG_NAME_FEEDBACK_INTENSITY = "feedbackForce";
	public static final String CONFIG_NAME_MOVE_SENSITIVITY = "movementSensivity";
	public static final String CONFIG_NAME_LAYER_ALPHA = "layerAlpha";
	public static final String CONFIG_NAME_SECURE_TYPE = "secureType";
	public static final String CONFIG_NAME_SHOW_ANIMATION = "enableAnimation";
	public static final int CANCEL_DELAY = 100;
	/**
	 * Log tag used by the Log calls in AppsMover, Feedback, Interval and Movement.
	 */
	public static final String LOG = "Guardian";
	/**
	 * The time spans chain in milliseconds: ONE_MINUTE is 60,000, ONE_HOUR 3,600,000 and ONE_DAY
	 * 86,400,000. They are long because ONE_YEAR (31,536,000,000, a fixed 365 days) exceeds the
	 * int range. Movement uses ONE_SECOND as the quiet time before it clears its movement flag.
	 */
	public static final long ONE_SECOND = 1000;
	public static final long ONE_MINUTE = ONE_SECOND * 60;
	public static final long ONE_HOUR = ONE_MINUTE * 60;
	public static final long ONE_DAY = ONE_HOUR * 24;
	public static final long ONE_WEEK = ONE_DAY * 7;
	public static final long ONE_YEAR = ONE_DAY * 365;
	/**
	 * Five minutes: 5 * 60,000 = 300,000 ms.
	 */
	public static final long AUTORIZED_CACHE_EXPIRE = ONE_MINUTE * 5;
	public static final String SAVE_EXT = ".txt";
	public static final float ANIMATION_DELAY = 1.0f;
	public static final int MIN_DISTANCE_FOR_FLING = 25;
	public static final int MAX_SETTLE_DURATION = 600;
	public static final int SLIDE_MARGIN_THRESHOLD = 48;
	/**
	 * Color.rgb packs the channels into an ARGB int with full alpha 0xFF, so these colors are
	 * opaque.
	 */
	public static final int SUKCES_COLOR =  Color.rgb(0, 138, 0);
	public static final int FAIL_COLOR =  Color.rgb(217, 0, 0);
	public static final String FAKE_INPUT = "0";
	public static final long LOGS_LIMIT = 50;
	public static final long LOGS_TRIM = 25;
	/**
	 * PATTERN_TYPE shares the value "0" with INACTIVE and FAKE_INPUT, so an equality test cannot
	 * tell those constants apart.
	 */
	public static final String PATTERN_TYPE = "0";
	public static final String PASSWORD_TYPE = "1";
	
	
	
}

package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.BlockConnector;
import org.me.encryption.PasswordManager;
import org.me.preference.PreferenceLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 13: wrong patterns on the lock window bring its rescue, which opens Main with RESCUE_ACTION;
 * Main's RescueCheck takes the rescue password.
 */
@RunWith(RobolectricTestRunner.class)
public class RescueTest {

	private static final String LOCKED = "com.example.locked";

	private Context mContext;
	private ShadowApplication mApplication;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mApplication = shadowOf(RuntimeEnvironment.getApplication());
		SharedPreferences.Editor edit = PreferenceLoader.getDefaultSharedPreferences(mContext).edit();
		PasswordManager.createPasword(edit, "main_pattern_storage", "1235", false);
		PasswordManager.createPasword(edit, "main_rescue_storage", "1234", false);
		edit.putString("secureType", "0").commit();
		try {
			BlockConnector.getDatabase(mContext).addPackage(LOCKED, "1");
		} finally {
			BlockConnector.leaveDatabase();
		}
	}

	@After
	public void tearDown() throws Exception {
		Host.reset();
		Host.resetLockScreen();
	}

	/** The lock window over the locked app, as Monitor shows it. */
	private static View lockWindow() throws InterruptedException {
		Host.front(LOCKED);
		return Host.awaitWindow(true);
	}

	/** Three wrong patterns bring the window's rescue; its tap opens Main for the rescue, which asks for the password. */
	private Main rescue(String password) throws Exception {
		Host.startMonitor();
		View window = lockWindow();
		for (int i = 0; i < 3; i++) {
			Host.draw(window, "1236");
		}
		View retake = window.findViewById(R.id.retake);
		assertEquals(View.VISIBLE, retake.getVisibility());
		Host.tap(window, retake);
		Intent intent = mApplication.getNextStartedActivity();
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		assertEquals(Main.RESCUE_ACTION, intent.getAction());

		// Main comes to the front; its single authorisation takes the lock window away.
		Host.front(Global.THIS_PROCESS);
		Host.awaitWindow(false);
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.rescue)).setText(password);
		ShadowToast.reset();
		dialog.findViewById(R.id.rescue_check_button_ok).performClick();
		Host.idle();
		return main;
	}

	@Test
	public void rightRescuePasswordResetsFailCountAndOpensPatern() throws Exception {
		rescue("1234");
		assertEquals(Patern.class.getName(), mApplication.getNextStartedActivity().getComponent().getClassName());
		DataInputStream in = new DataInputStream(new FileInputStream(mContext.getFileStreamPath("suspend")));
		in.readBoolean();
		assertEquals(0, in.readInt());
		in.close();
	}

	@Test
	public void wrongRescuePasswordGoesHome() throws Exception {
		Main main = rescue("4321");
		assertEquals(mContext.getString(R.string.rescue_not_valid), ShadowToast.getTextOfLatestToast());
		Intent home = mApplication.getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(main.isFinishing());
		// The fail count is kept: back at the locked app, the lock window offers rescue at once.
		assertEquals(View.VISIBLE, lockWindow().findViewById(R.id.retake).getVisibility());
	}
}

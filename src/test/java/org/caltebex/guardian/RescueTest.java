package org.caltebex.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.encryption.PasswordManager;
import org.me.preference.PreferenceLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: rescue from the lock screen opens Main with RESCUE_ACTION, whose RescueCheck takes the rescue password. */
@RunWith(RobolectricTestRunner.class)
public class RescueTest {

	private Context mContext;
	private ShadowApplication mApplication;
	private File mSuspend;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		mApplication = shadowOf(RuntimeEnvironment.getApplication());
		PasswordManager.createPasword(PreferenceLoader.getDefaultSharedPreferences(mContext).edit(), "main_rescue_storage", "1234");
		// Three failed entries saved as SecureScreen saves its suspend state; Monitor restores it.
		mSuspend = mContext.getFileStreamPath("suspend");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(mSuspend));
		out.writeBoolean(false);
		out.writeInt(3);
		out.close();
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	/** The lock window's rescue: Monitor opens Main for the rescue, which asks for the password. */
	private Main rescue(String password) {
		Robolectric.buildActivity(Main.class).setup();
		Monitor monitor = Host.runServices();
		while (mApplication.getNextStartedActivity() != null) {
		}
		monitor.onRescue();
		Intent intent = mApplication.getNextStartedActivity();
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		assertEquals(Main.RESCUE_ACTION, intent.getAction());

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
		DataInputStream in = new DataInputStream(new FileInputStream(mSuspend));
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
		assertFalse(mSuspend.exists());
	}
}

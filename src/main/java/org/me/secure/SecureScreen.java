/*
 * Shows a full-screen lock view above other apps through the WindowManager and enforces a timed
 * lockout after failed entries. showSecure lets the subclass build the view in onShowSecure,
 * resumes any pending suspension, then adds the view; hideSecure stops the timer, removes the view
 * and calls back onHide. The showing flag, suspension flag, remaining time and fail count are
 * static, so every instance shares them. The suspension flag and fail count are also written to a
 * private file so restoreSuspendState can read them back. The inner Handler drives both the
 * one-second countdown display and the end of a suspension.
 */
package org.me.secure;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.caltebex.guardian.R;
import org.me.constant.Constant;
import org.me.constant.Implements;
import org.me.constant.Services;
import org.me.data.AplicationHolder;
import org.me.data.ApplicationStack;
import org.me.views.ProgressCircle;

public abstract class SecureScreen implements Constant {

    /**
     * Events reported to the owner of the screen; here hideSecure calls onHide once the view is
     * gone, and subclasses use mCallBack for the others.
     */
    public interface SecureInterface {

        void onHide();

        void onCancel(String mEnter);

        void onValid(String mEnter);

        void onNotValid();

        void onSettings();

        void onRescue();

        void onTouch();

    }

    /**
     * Bound to the Looper of the thread that first calls startTemporaryDisable; TEMPORARY_DISABLE
     * fires once after mWaitElapsed to end the suspension, while TEMPORARY_COUNTDOWN repeats every
     * ONE_SECOND to animate the progress circle.
     */
    private final class Temporary extends Handler {

        /**
         * Milliseconds left on the countdown display: set from mWaitElapsed, lowered by ONE_SECOND
         * per tick, and copied into mSuspendedLeft by abortTemporaryDisable.
         */
        private long mLapse = 0;

        public long getLapse() {
            // Reports a lapse only while suspended, above 0 and at most mWaitTimeout. Otherwise it
            // returns 0.
            if (isSuspended && mLapse > 0 && mLapse <= mWaitTimeout) {
                return mLapse;
            }

            return 0;
        }

        public void createCountdown() {
            // The guard keeps a second call from resetting mLapse or posting a parallel chain of
            // ticks.
            if (!hasMessages(TEMPORARY_COUNTDOWN)) {
                mLapse = mWaitElapsed;

                ProgressCircle mCircle = (ProgressCircle) findViewById(R.id.circle);
                mCircle.setIndetermin(false);
                // The circle gets the total and the remaining time, e.g. 10000 and 7000 ms; both
                // are cast to int.
                mCircle.setProgress((int) mWaitTimeout, (int) mLapse);
                TextView mLabel = (TextView) findViewById(R.id.label);
                mLabel.setVisibility(View.VISIBLE);

                sendEmptyMessageDelayed(TEMPORARY_COUNTDOWN, ONE_SECOND);
            }
        }

        public void removeCountdown() {
            if (hasMessages(TEMPORARY_COUNTDOWN)) {
                removeMessages(TEMPORARY_COUNTDOWN);

                ProgressCircle mCircle = (ProgressCircle) findViewById(R.id.circle);
                // Puts the circle back into its indeterminate look and hides the remaining-time
                // label.
                mCircle.setIndetermin(true);
                TextView mLabel = (TextView) findViewById(R.id.label);
                mLabel.setVisibility(View.GONE);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TEMPORARY_COUNTDOWN: {
                    // A tick arriving while hidden posts no successor, so the chain stops until
                    // createCountdown runs again.
                    if (isShowning()) {
                        // Example: from 3000 the ticks give 2000, 1000 and 0; at 0 no further tick
                        // is posted.
                        mLapse -= ONE_SECOND;

                        ProgressCircle mCircle = (ProgressCircle) findViewById(R.id.circle);
                        mCircle.setProgress((int) mWaitTimeout, (int) mLapse);
                        if (mLapse > 0) {
                            sendEmptyMessageDelayed(TEMPORARY_COUNTDOWN, ONE_SECOND);
                        }
                    }
                    break;
                }

                // Ends the suspension: the next wait is reset to the full mWaitTimeout, no
                // remaining time is kept, and the file is rewritten so it no longer records a
                // suspension.
                case TEMPORARY_DISABLE: {
                    isSuspended = false;
                    mWaitElapsed = mWaitTimeout;
                    mSuspendedLeft = 0;

                    // The view is only touched while shown; the state above is cleared either way.
                    if (isShowning()) {
                        enableInput();
                        removeCountdown();
                    }

                    saveSuspendState(mContext);
                    break;
                }
            }
        }
    }

    private static final int TEMPORARY_DISABLE = 1;

    private static final int TEMPORARY_COUNTDOWN = 2;

    /**
     * Cache of application entries shared by all screens; getApplication fills it, hideSecure
     * trims it and trimMemory empties it.
     */
    private static final ApplicationStack mAplicationStack = new ApplicationStack(5);

    /**
     * Static, so only one screen can be shown at a time; volatile so isShowning sees the latest
     * value from any thread.
     */
    private static volatile boolean mShowing = false;

    private static boolean isSuspended = false;

    /**
     * Milliseconds of suspension left when the timer was last aborted; kept only in memory, since
     * the file holds just the flag and the fail count.
     */
    private static long mSuspendedLeft = 0;

    /**
     * Failed-entry count shared by all screens and saved together with isSuspended.
     */
    private static int mFailCount = 0;

    private static final String SUSPEND_FILE = "suspend";

    public static synchronized void trimMemory() {
        mAplicationStack.clear();
    }

    private final static WindowManager.LayoutParams PARAMETRS;
    static {
        PARAMETRS = new WindowManager.LayoutParams();
        PARAMETRS.width = WindowManager.LayoutParams.MATCH_PARENT;
        PARAMETRS.height = WindowManager.LayoutParams.MATCH_PARENT;
        // TYPE_SYSTEM_ERROR places the view above ordinary app windows and needs the
        // system-alert-window permission; assigning flags replaces the defaults with
        // FLAG_WATCH_OUTSIDE_TOUCH alone.
        PARAMETRS.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        PARAMETRS.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    }

    private final Context mContext;
    private final View mView;
    private final WindowManager.LayoutParams mParametrs;

    private Temporary mTemporary = null;
    private Drawable mDrawable = null;

    private boolean mHideNavigation = false;
    private boolean mHideStatusbar = true;

    private boolean mShowWallpaper = false;
    private boolean mCompatibleMode = true;
    private boolean mBorderMode = false;

    protected boolean mWait = false;
    protected int mRescueThreashold = 3;
    protected int mWaitThreashold = 0;
    protected long mWaitTimeout = 10000;
    protected long mWaitElapsed = 0;
    protected boolean mDetalesGone = false;

    private final float mShadowCorner;
    private final int mShadowPadding;

    private final float mRadius[] = new float[8];
    private final Drawable mLayers[] = new Drawable[2];

    protected SecureInterface mCallBack = null;

    public SecureScreen(final Context context, final int layout) {
        mContext = context;
        LayoutInflater mInflater = Services.getLayoutInflater(mContext);
        mView = mInflater.inflate(layout, null);

        // Each instance works on its own copy, so flags, format and systemUiVisibility set later
        // do not leak into the shared template.
        mParametrs = new WindowManager.LayoutParams();
        mParametrs.copyFrom(PARAMETRS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mParametrs.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }

        mShadowCorner = context.getResources().getDimension(R.dimen.shadow_corners);
        mShadowPadding = (int) context.getResources().getDimension(R.dimen.shadow_padding);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Looks in the shared cache first and only on a miss asks the PackageManager, storing the
     * result for the next lookup.
     */
    protected AplicationHolder getApplication(String pPackage) {
        AplicationHolder mAplication = mAplicationStack.find(pPackage);
        if (mAplication == null) {
            PackageManager mPackageManager = getContext().getPackageManager();
            mAplication = Implements.getApplication(pPackage, mPackageManager, true);
            mAplicationStack.insert(mAplication);
        }

        return mAplication;
    }

    protected View findViewById(int id) {
        return mView.findViewById(id);
    }

    protected View getView() {
        return mView;
    }

    protected WindowManager.LayoutParams getLayoutParams() {
        return mParametrs;
    }

    protected View getEmptyView() {
        return new View(mContext);
    }

    protected WindowManager.LayoutParams getEmptyLayoutParams() {
        // A fresh copy of the template, so this instance's own params (the hardware-acceleration
        // flag among them) stay for the next show.
        WindowManager.LayoutParams mEmpty = new WindowManager.LayoutParams();
        mEmpty.copyFrom(PARAMETRS);

        return mEmpty;
    }

    /**
     * Only enabling has an effect; passing false leaves an animation set earlier in place.
     */
    public void setAnimation(boolean enbled) {
        if (enbled) {
            mParametrs.windowAnimations = android.R.style.Animation_Translucent;
        }
    }

    public void setNavigation(boolean hide) {
        mHideNavigation = hide;
    }

    public void setStatusbar(boolean hide) {
        mHideStatusbar = hide;
    }

    public void setWallpaper(boolean enabled, Drawable pDrawable) {
        mShowWallpaper = enabled;
        mDrawable = pDrawable;
    }

    /**
     * With pFailMax above 0 the lockout is armed, and a suspension still in effect resumes with
     * the saved remainder. Example: timeout 30000 and 12000 left gives mWaitElapsed 12000; exactly
     * 30000 left fails the strict check and also gives 30000. With pFailMax at 0 or below only the
     * rescue threshold falls back to 3.
     */
    public void setTemporary(int pFailMax, long pWaitTimeout) {
        mWaitTimeout = pWaitTimeout;
        if (pFailMax > 0) {
            long left = getSuspendedLeft();
            if (isSuspended && left >= 0 && left < mWaitTimeout) {
                mWaitElapsed = left;
            } else {
                mWaitElapsed = mWaitTimeout;
            }

            mRescueThreashold = pFailMax;
            mWaitThreashold = pFailMax;

            mWait = true;
        } else {
            mRescueThreashold = 3;
        }
    }

    /**
     * Empty hooks that subclasses override for their own input options.
     */
    public void setPatternElements(boolean intersectLines, boolean touchDots) {
    }

    public void setPasswordElements(boolean inputPassword, boolean touchPassword) {
    }

    public void setRescueActive(boolean enableRescue) {
    }

    public void setTimePassword(boolean pTime) {
    }

    public void setBorderMode(boolean pBorder) {
        mBorderMode = pBorder;
    }

    public void setCompatible(boolean pCompatible) {
        mCompatibleMode = pCompatible;
    }

    /**
     * Chooses one of three looks: wallpaper in compatible mode draws mDrawable in the layout's own
     * ImageView under a translucent panel; wallpaper otherwise asks the system to show the real
     * wallpaper behind a transparent window; without wallpaper the layout is filled opaque. Flags
     * are only ever ORed in, so a later call with other settings keeps earlier flags.
     */
    protected void setParamatrs(View mLayout, int pColor, int pAlpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mHideNavigation) {
                // Sticky immersive mode hides the navigation bar and lets a swipe bring it back
                // briefly.
                mParametrs.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                mParametrs.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
        }

        if (mShowWallpaper) {
            if (mCompatibleMode) {
                if (mHideStatusbar) {
                    mParametrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                }

                mParametrs.format = PixelFormat.RGBA_8888;
                mLayout.setBackgroundColor(pColor);

                // Without a drawable this path shows only the solid color and leaves the
                // background image and shadow views hidden.
                if (mDrawable != null) {
                    ImageView mBackround = (ImageView) mLayout.findViewById(R.id.background);
                    mBackround.setVisibility(View.VISIBLE);
                    mBackround.setImageDrawable(mDrawable);

                    View mShadow = mLayout.findViewById(R.id.shadow);
                    mShadow.setVisibility(View.VISIBLE);
                    applyShadow(mShadow, false, pColor, pAlpha, mBorderMode);
                }
            } else {
                mParametrs.flags |= WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
                mParametrs.format = PixelFormat.TRANSPARENT;
                mLayout.setBackgroundColor(0);

                View mShadow = mLayout.findViewById(R.id.shadow);
                mShadow.setVisibility(View.VISIBLE);

                applyShadow(mShadow, false, pColor, pAlpha, mBorderMode);
            }
        } else {
            if (mHideStatusbar) {
                mParametrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }

            mParametrs.format = PixelFormat.RGBA_8888;
            applyShadow(mLayout, true, pColor, 0, mBorderMode);
        }
    }

    /**
     * Builds two layers: a transparent base created once and reused, and a rounded rectangle in
     * pColor with all eight radii (x and y for four corners) set to mShadowCorner, inset by
     * mShadowPadding on every side. The result is a colored rounded panel with a clear margin.
     */
    private Drawable createShadow(int pColor) {
        if (mLayers[0] == null) {
            ShapeDrawable mTransparentBackround = new ShapeDrawable();
            mTransparentBackround.getPaint().setColor(0x00000000);
            mLayers[0] = mTransparentBackround;
        }

        ShapeDrawable mBackround = new ShapeDrawable();
        Arrays.fill(mRadius, mShadowCorner);
        mBackround.setShape(new RoundRectShape(mRadius, null, null));
        mBackround.getPaint().setColor(pColor);
        mLayers[1] = mBackround;

        LayerDrawable mLayerDrawable = new LayerDrawable(mLayers);
        mLayerDrawable.setLayerInset(1, mShadowPadding, mShadowPadding, mShadowPadding, mShadowPadding);

        return mLayerDrawable;
    }

    /**
     * When opaque is true the color is used as given and pAlpha is ignored.
     */
    private void applyShadow(View mShadow, boolean opaque, int pColor, int pAlpha, boolean pShadow) {
        // pShadow picks the rounded panel over a flat fill; when not opaque, pAlpha (0 to 255)
        // replaces the color's own alpha, e.g. 0xFF336699 with 128 gives 0x80336699.
        if (opaque) {
            if (pShadow) {
                Drawable mShadowDrawable = createShadow(pColor);
                atacheDrawable(mShadow, mShadowDrawable);
            } else {
                mShadow.setBackgroundColor(pColor);
            }
        } else {
            if (pShadow) {
                Drawable mShadowDrawable = createShadow(pColor);
                mShadowDrawable.setAlpha(pAlpha);
                atacheDrawable(mShadow, mShadowDrawable);
            } else {
                mShadow.setBackgroundColor(Color.argb(pAlpha, Color.red(pColor), Color.green(pColor), Color.blue(pColor)));
            }
        }
    }

    /**
     * setBackground exists from Jelly Bean on; older releases only have setBackgroundDrawable.
     */
    private void atacheDrawable(View mShadow, Drawable mDrawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mShadow.setBackground(mDrawable);
        } else {
            mShadow.setBackgroundDrawable(mDrawable);
        }
    }

    public void onConfigurationChanged(boolean pSmallScreen) {
    }

    public abstract void onShowSecure(String packageName, boolean session, int pElementsColor, int pColor, int pAlpha,
            boolean pSmallScreen);

    public abstract void onUpdateSecure(String packageName, boolean session, boolean pSmallScreen);

    protected void disableInput(boolean pFailed) {
    }

    protected void enableInput() {
    }

    /**
     * Order matters: mShowing is set first, the subclass builds the view, the timer then disables
     * input and finds the circle and label, and only after that is the view added to the window.
     */
    public synchronized void showSecure(String pAppName, boolean pSession, int pElementsColor, int pColor, int pAlpha,
            boolean pSmallScreen) {

        if (!isShowning()) {
            Log.d("Guardian", "Show Secure");

            mShowing = true;

            onShowSecure(pAppName, pSession, pElementsColor, pColor, pAlpha, pSmallScreen);
            // Only resumes a suspension already in effect; subclasses start a new one through
            // startTemporaryDisable.
            if (mWait) {
                if (isSuspended) {
                    startTemporaryDisable();
                }
            }

            WindowManager mWindow = Services.getWindow(mContext);
            mWindow.addView(mView, mParametrs);
        }
    }

    public synchronized void hideSecure() {
        if (isShowning()) {
            Log.d("Guardian", "Hide Secure");
            if (mWait) {
                // Passing true saves the state, which also stamps the file time that
                // getSuspendedLeft measures from.
                abortTemporaryDisable(true);
            }

            WindowManager mWindow = Services.getWindow(mContext);
            mWindow.removeView(mView);

            // With the navigation bar hidden and no window animation, a blank window built from
            // the template, without this instance's systemUiVisibility, is added and removed at
            // once.
            if (mHideNavigation && mParametrs.windowAnimations <= 0) {
                View mEmpty = getEmptyView();
                mWindow.addView(mEmpty, getEmptyLayoutParams());
                mWindow.removeView(mEmpty);
            }

            mAplicationStack.trim();

            // Cleared before onHide so the callback can show a screen again.
            mShowing = false;
            if (mCallBack != null)
                mCallBack.onHide();
        }
    }

    /**
     * Only while shown: the subclass refreshes its content, then the possibly changed params are
     * reapplied to the same view.
     */
    public synchronized void updateSecure(String pAppName, boolean pSession, boolean pSmallScreen) {
        if (isShowning()) {
            onUpdateSecure(pAppName, pSession, pSmallScreen);
            WindowManager mWindow = Services.getWindow(mContext);
            mWindow.updateViewLayout(mView, mParametrs);
        }

    }

    /**
     * Cancels the pending end and the countdown, then keeps the remaining lapse; getLapse returns
     * 0 unless suspended with a value within (0, mWaitTimeout].
     */
    protected void abortTemporaryDisable(boolean fullstop) {
        if (mTemporary != null) {
            mTemporary.removeMessages(TEMPORARY_DISABLE);
            mTemporary.removeCountdown();

            mSuspendedLeft = mTemporary.getLapse();

            if (fullstop) {
                saveSuspendState(mContext);
            }
        }
    }

    protected void startTemporaryDisable() {
        if (mTemporary == null) {
            mTemporary = new Temporary();
        }
        // Clears any earlier end message so only one is pending.
        abortTemporaryDisable(false);

        // sendEmptyMessageDelayed returns false when the Looper is quitting; the suspension is
        // then dropped and its file deleted.
        if (mTemporary.sendEmptyMessageDelayed(TEMPORARY_DISABLE, mWaitElapsed)) {
            isSuspended = true;
            disableInput(false);
            mTemporary.createCountdown();

            saveSuspendState(mContext);
        } else {

            isSuspended = false;
            mWaitElapsed = mWaitTimeout;
            mSuspendedLeft = 0;
            removeSuspendState(mContext);
        }
    }

    public boolean isShowning() {
        return mShowing;
    }

    /**
     * Subtracts the time since the file was last written, clamped to [0, mSuspendedLeft]. Example:
     * 8000 left and the file written 3000 ms ago gives 5000; 20000 ms ago gives 0; a clock set
     * back gives the full 8000. Without a file the result is mWaitTimeout.
     */
    protected long getSuspendedLeft() {
        long left = mWaitTimeout;

        File mSuspendFile = mContext.getFileStreamPath(SUSPEND_FILE);
        if (mSuspendFile.exists()) {
            final long now = System.currentTimeMillis();
            final long suspend = now - mSuspendFile.lastModified();

            final long elapsed = Math.max(Math.min(suspend, mSuspendedLeft), 0);
            left = mSuspendedLeft - elapsed;
        }

        return left;
    }

    protected void setFailCount(int pCount) {
        mFailCount = pCount;
    }

    protected void incFailCount() {
        ++mFailCount;
    }

    protected int getFailCount() {
        return mFailCount;
    }

    /**
     * Clears the count for every screen and persists it, keeping isSuspended as it is.
     */
    public static void resetFailCount(Context pContext) {
        mFailCount = 0;
        saveSuspendState(pContext);
    }

    /**
     * The file is deleted after loading even when loading fails, so it is read at most once.
     */
    public static void restoreSuspendState(Context pContext) {
        try {
            loadSuspend(pContext);
        } catch (Exception ex) {
            Log.d("Guardian", "Can't Load Suspend");
        }
        removeSuspendState(pContext);
    }

    /**
     * A failed write deletes the file so no partial record is left.
     */
    private static void saveSuspendState(Context pContext) {
        try {
            saveSuspend(pContext);
        } catch (Exception ex) {
            removeSuspendState(pContext);
        }
    }

    public static void removeSuspendState(Context pContext) {
        File mSuspendFile = pContext.getFileStreamPath(SUSPEND_FILE);
        if (mSuspendFile.exists()) {
            mSuspendFile.delete();
        }
    }

    /**
     * Reads a boolean then an int; a missing file leaves the fields unchanged, and a short file
     * throws, which restoreSuspendState catches.
     */
    private static void loadSuspend(Context pContext) throws Exception {
        File mSuspendFile = pContext.getFileStreamPath(SUSPEND_FILE);
        if (mSuspendFile.exists()) {
            DataInputStream in = null;
            try {
                FileInputStream fIn = new FileInputStream(mSuspendFile);
                in = new DataInputStream(fIn);

                isSuspended = in.readBoolean();
                mFailCount = in.readInt();

            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    /**
     * Overwrites the file rather than appending, in the same boolean-then-int order that
     * loadSuspend reads; if opening fails, out stays null and the exception reaches
     * saveSuspendState.
     */
    private static void saveSuspend(Context pContext) throws Exception {
        File mSuspendFile = pContext.getFileStreamPath(SUSPEND_FILE);

        DataOutputStream out = null;
        try {
            FileOutputStream pOut = new FileOutputStream(mSuspendFile, false);
            out = new DataOutputStream(pOut);

            out.writeBoolean(isSuspended);
            out.writeInt(mFailCount);

        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}

/*
 * Checks two custom views under Robolectric: an AnimatedSelector reversed mid-animation, and an
 * ImageButtonAnimated drawn without a drawable.
 */
package org.me.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The list rows' selection mark and the drawable button. */
@RunWith(RobolectricTestRunner.class)
public class AnimatedViewsTest {

	@Test
	public void selectorShownWhileSlidingOutStaysShown() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AnimatedSelector selector = new AnimatedSelector(activity);
		activity.setContentView(selector);
		// hide(true) starts the slide-out and show(true) interrupts it at once. After a second of
		// idle, the view must be VISIBLE rather than hidden by the finished slide-out.
		selector.hide(true);
		selector.show(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, selector.getVisibility());
	}

	@Test
	public void buttonWithoutDrawableDraws() {
		ImageButtonAnimated button = new ImageButtonAnimated(Robolectric.buildActivity(Activity.class).setup().get());
		// measure(0, 0) passes UNSPECIFIED specs, so the button takes its own size. The test
		// passes if draw completes without throwing.
		button.measure(0, 0);
		button.layout(0, 0, button.getMeasuredWidth(), button.getMeasuredHeight());
		button.draw(new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}

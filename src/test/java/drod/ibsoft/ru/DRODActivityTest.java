/*
 * Checks that the game activity, once set up, runs full screen, draws into the short-edge display
 * cutout and records itself as DRODActivity.instance.
 */
package drod.ibsoft.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DRODActivityTest {
  @Test
  public void startsFullScreenUnderTheCutout() {
    DRODActivity a = Robolectric.buildActivity(DRODActivity.class).setup().get();
    assertTrue(a.isResumed());
    WindowManager.LayoutParams w = a.getWindow().getAttributes();
    assertTrue((w.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
        w.layoutInDisplayCutoutMode);
    // The static field must point at the activity just set up.
    assertSame(a, DRODActivity.instance);
  }
}

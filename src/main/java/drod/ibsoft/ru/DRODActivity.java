/*
 * Runs the game as an SDL activity in full screen and exposes static methods that native code
 * calls to open native screens, read their results and query the display. onCreate stores the live
 * activity in a static field, which getDensity and getSafeInsets read; before that field is set,
 * they return fallback values. The screen methods only forward to NativeScreens, and activity
 * results are forwarded there too, so screen requests and their results go through that class
 * rather than this one.
 */
package drod.ibsoft.ru;

import android.content.Intent;
import android.os.Bundle;

import org.libsdl.app.SDLActivity;

public class DRODActivity extends SDLActivity {
  /**
   * Set in onCreate and never cleared here. It is null until the first onCreate, so the static
   * readers below must handle null.
   */
  static DRODActivity instance;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // HOME is set before super.onCreate so the environment is ready before SDL's setup begins,
    // pointing the engine at the files dir that DataActivity filled.
    DataActivity.setHome(this);
    instance = this;
    /* On a notched display, draw under the cutout so the safe-area insets
     * reach the renderer. Set before SDLActivity's window setup. */
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      getWindow().getAttributes().layoutInDisplayCutoutMode =
        android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    super.onCreate(savedInstanceState);
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwarded after SDL's own handling, so NativeScreens sees every result delivered to this
    // activity.
    NativeScreens.onActivityResult(requestCode, resultCode, data);
  }

  // ---- Native-screen bridge (called from native code) ----

  public static void showHoldPicker(int[] ids, String[] titles,
      String[] subtitles, int[] sections, boolean[] deletable, int currentID,
      boolean russian, int[] bg, int bw, int bh, String dir) {
    NativeScreens.showHoldPicker(ids, titles, subtitles, sections, deletable,
        currentID, russian, bg, bw, bh, dir);
  }

  public static void showMap(int[] pixels, int w, int h, int[] rooms,
      String title, boolean russian) {
    NativeScreens.showMap(pixels, w, h, rooms, title, russian);
  }

  public static int pollDetailsRequest() {
    return NativeScreens.pollDetailsRequest();
  }

  public static void deliverDetails(int id, String desc, String pos,
      int[] px, int w, int h) {
    NativeScreens.deliverDetails(id, desc, pos, px, w, h);
  }

  public static boolean isScreenDone() {
    return NativeScreens.isDone();
  }

  public static int getScreenResultAction() {
    return NativeScreens.getResultAction();
  }

  public static int getScreenResultID() {
    return NativeScreens.getResultID();
  }

  public static String[] getScreenResultPaths() {
    return NativeScreens.getResultPaths();
  }

  public static float getDensity() {
    if (instance != null)
      return instance.getResources().getDisplayMetrics().density;
    // Fallback when no activity exists yet: a density of 2.0, meaning 1 dp = 2 px.
    return 2.0f;
  }

  void hideSystemBars() {
    // Hide the status and navigation bars; a swipe from an edge shows them
    // transiently.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      android.view.WindowInsetsController c =
        getWindow().getInsetsController();
      if (c != null) {
        c.hide(android.view.WindowInsets.Type.statusBars()
          | android.view.WindowInsets.Type.navigationBars());
        c.setSystemBarsBehavior(
          android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(
        android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // This runs each time focus returns, for example after a dialog or an app switch, because the
    // system may show the bars again. The second call 500 ms later hides them again if they
    // reappear while focus settles.
    if (hasFocus) {
      hideSystemBars();
      // Re-assert shortly after focus settles.
      getWindow().getDecorView().postDelayed(this::hideSystemBars, 500);
    }
  }

  @Override
  protected String[] getLibraries() {
    // Replaces SDLActivity's default library list, so only the library named main is loaded.
    return new String[] { "main" };
  }

  /** Device safe-area insets [left, top, right, bottom, width] in pixels. */
  public static int[] getSafeInsets() {
    // Index 4 holds the decor width. Every entry stays 0 when no activity exists, and the width
    // stays 0 until the view is laid out.
    int[] out = { 0, 0, 0, 0, 0 };
    if (instance == null)
      return out;
    final android.view.View decor = instance.getWindow().getDecorView();
    out[4] = decor.getWidth();
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      // Root insets are null while the view is not attached, and the cutout is null on a display
      // without one; in either case the four insets stay 0.
      android.view.DisplayCutout c = decor.getRootWindowInsets() != null
        ? decor.getRootWindowInsets().getDisplayCutout() : null;
      if (c != null) {
        out[0] = c.getSafeInsetLeft();
        out[1] = c.getSafeInsetTop();
        out[2] = c.getSafeInsetRight();
        out[3] = c.getSafeInsetBottom();
      }
    }
    return out;
  }
}

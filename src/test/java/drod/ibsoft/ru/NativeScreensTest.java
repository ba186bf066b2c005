/*
 * Drives the screens DRODActivity opens for the engine: the hold picker and the level map. Each
 * test plays the engine through static calls (showHoldPicker, showMap, pollDetailsRequest,
 * deliverDetails) and idles the main looper so the dialog gets built. It then taps views, found by
 * their exact text, or presses back inside the latest dialog. Outcomes are read through
 * isScreenDone, getScreenResultAction, getScreenResultID and getScreenResultPaths, and
 * isScreenDone stays false while a screen is open. The last tests pin down the rules: one details
 * request per hold, late deliveries ignored, zoom clamped.
 */
package drod.ibsoft.ru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeScreensTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private DRODActivity activity;
  /**
   * This holds the decor view of the dialog opened last. find and tap search only inside it, so it
   * is reset whenever a new screen opens.
   */
  private View screen;

  @Before public void launch() {
    activity = Robolectric.buildActivity(DRODActivity.class).setup().get();
  }

  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** The engine opens the picker on two main games, a tutorial, an official add-on and a
   *  deletable player-made hold, with `playing` the hold being played. */
  private void picker(int playing) {
    // Ids run 1 to 5 in order, and only hold 5 is flagged true, the deletable one. The arguments
    // after playing stay at false, null and zeros.
    DRODActivity.showHoldPicker(new int[] { 1, 2, 3, 4, 5 },
        new String[] { "One. First Game", "Two. Second Game", "Tutorial", "Add-on", "Own Hold" },
        new String[] { "", "", "", "", "a player" },
        new int[] { NativeScreens.MAIN_GAMES, NativeScreens.MAIN_GAMES, NativeScreens.TUTORIALS,
                    NativeScreens.OFFICIAL_EXTRAS, NativeScreens.PLAYER_MADE },
        new boolean[] { false, false, false, false, true }, playing, false, null, 0, 0, null);
    idle();
    screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  /** Answers every request for details, as the engine does; returns the ids asked for. */
  private static List<Integer> deliverAll() {
    List<Integer> asked = new ArrayList<>();
    for (int id; (id = DRODActivity.pollDetailsRequest()) != -1; ) {
      asked.add(id);
      DRODActivity.deliverDetails(id, "About " + id, "Where " + id, new int[12], 4, 3);
    }
    idle();
    return asked;
  }

  /** The shown view whose text is `text`, or null. */
  static View find(View v, String text) {
    if (v.getVisibility() != View.VISIBLE) return null;
    // The whole text must match exactly, so "Own Hold" would not find "Own Hold  ✓". The first
    // match in depth-first order wins.
    if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
        View f = find(((ViewGroup) v).getChildAt(i), text);
        if (f != null) return f;
      }
    return null;
  }

  private View find(String text) { return find(screen, text); }

  private void tap(String text) {
    View v = find(text);
    assertNotNull(text, v);
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    v.performClick();
    idle();
  }

  private static void back(android.app.Dialog d) {
    // Both halves of a back press are sent, as a real key would send them.
    d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle();
  }

  private static void assertResult(int action, int id) {
    assertTrue(DRODActivity.isScreenDone());
    assertEquals(action, DRODActivity.getScreenResultAction());
    assertEquals(id, DRODActivity.getScreenResultID());
  }

  @Test public void theStoryShowsDetailsAndSelectsAGame() {
    picker(2);
    tap("The story");
    // With hold 2 playing, its card shows the part of the title before ". " with the PLAYING NOW
    // mark. "One. First Game" likewise shows "One" apart from "First Game".
    assertNotNull(find("Two · PLAYING NOW"));
    assertNotNull(find("One"));
    deliverAll();
    assertNotNull(find("About 2"));
    assertNotNull(find("Where 1"));
    assertFalse(DRODActivity.isScreenDone());
    tap("First Game");
    assertResult(NativeScreens.SELECT, 1);
  }

  @Test public void dungeonsOpenOnThePlayedTabAndPlay() {
    picker(5);
    tap("Dungeons");
    // Opened with hold 5 playing, the list starts on the tab that holds it and marks it with a
    // trailing check. The tutorial stays hidden until Official is tapped.
    assertNotNull(find("Own Hold  ✓"));
    assertNull(find("Tutorial"));
    tap("Official");
    assertNotNull(find("Tutorial"));
    assertNotNull(find("Add-on"));
    assertNull(find("Own Hold  ✓"));
    // Delete is offered only for the deletable hold, so it is absent on the official tab.
    assertNull(find("Delete"));
    tap("Play");
    // Play on that tab selects the tutorial, id 3.
    assertResult(NativeScreens.SELECT, 3);
  }

  @Test public void deleteIsConfirmedFirst() {
    picker(5);
    tap("Dungeons");
    tap("Delete");
    // Delete first opens a confirmation. Only its positive button ends the screen with DELETE.
    assertFalse(DRODActivity.isScreenDone());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertResult(NativeScreens.DELETE, 5);
  }

  private void importResult(File... files) {
    // The picker asks for files with OPEN_DOCUMENT for a result. The reply carries every chosen
    // file in ClipData: the first through newRawUri, the rest added as items.
    Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
    ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
    for (int i = 1; i < files.length; ++i) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
    Intent data = new Intent();
    data.setClipData(clip);
    shadowOf(activity).receiveResult(open, Activity.RESULT_OK, data);
    idle();
  }

  @Test public void importCopiesTheHoldFilesAlone() throws Exception {
    File hold = tmp.newFile("castle.hold"), notes = tmp.newFile("notes.txt");
    Files.writeString(hold.toPath(), "hold data");
    picker(2);
    tap("Dungeons");
    tap("Import ⤓");
    importResult(hold, notes);
    File copy = new File(activity.getCacheDir(), "import/castle.hold");
    // notes.txt is dropped. Only the .hold file is copied into cacheDir/import and handed back,
    // with id 0.
    assertResult(NativeScreens.IMPORT, 0);
    assertArrayEquals(new String[] { copy.getAbsolutePath() }, DRODActivity.getScreenResultPaths());
    assertEquals("hold data", Files.readString(copy.toPath()));
  }

  @Test public void importWithNoHoldFileSaysSoAndStaysOpen() throws Exception {
    picker(2);
    tap("Dungeons");
    tap("Import ⤓");
    importResult(tmp.newFile("notes.txt"));
    assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
        "Choose .hold files (DROD level sets)."));
    assertFalse(DRODActivity.isScreenDone());
  }

  @Test public void backPopsOneScreenAndCancelsFromTheStart() {
    picker(2);
    android.app.Dialog d = ShadowDialog.getLatestDialog();
    tap("The story");
    back(d);
    // The first back returns from the story screen to the start screen. Only the second back ends
    // the picker with CANCEL and closes it.
    assertNull(find("One"));
    assertNotNull(find("Where to?"));
    assertFalse(DRODActivity.isScreenDone());
    back(d);
    assertResult(NativeScreens.CANCEL, 0);
    assertFalse(d.isShowing());

    picker(2);
    tap("✕");
    assertResult(NativeScreens.CANCEL, 0);
  }

  /* A 30x20 map of three 10x10 rooms in a row: conquered, unconquered, the player's. */
  private static final int[] ROOMS = { 101, 0, 0, 10, 10, 1, 0,   102, 10, 0, 10, 10, 0, 0,
                                       103, 20, 0, 10, 10, 1, 1 };

  private NativeScreens.MapView map(int[] pixels) {
    // The map is 30×20 pixels, so 600 ints. Null pixels end the screen at once with MAP_CLOSE and
    // no dialog, and then null is returned.
    DRODActivity.showMap(pixels, 30, 20, ROOMS, "Level 1", false);
    idle();
    if (DRODActivity.isScreenDone()) return null;
    screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    ViewGroup content = screen.findViewById(android.R.id.content);
    return (NativeScreens.MapView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  private static void tapRoom(NativeScreens.MapView m, int room) {
    // Each room takes 7 ints: id, x, y, width, height, a conquered flag and a player's-room flag.
    // Room 1's centre is (10+5, 0+5) = (15, 5) in map pixels, then mapped to view pixels through
    // the view's matrix.
    float[] p = { ROOMS[room * 7 + 1] + 5, ROOMS[room * 7 + 2] + 5 };
    m.matrix.mapPoints(p);
    long t = SystemClock.uptimeMillis();
    m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
    m.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
    // Advances the looper clock by 500 ms so any delayed reaction to the tap runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  @Test public void mapTravelsToAConqueredRoomOnly() {
    NativeScreens.MapView m = map(new int[600]);
    tapRoom(m, 1);
    assertEquals("Not conquered yet — walk there to finish it", ShadowToast.getTextOfLatestToast());
    assertFalse(DRODActivity.isScreenDone());
    tapRoom(m, 0);
    // Only a conquered room travels, and it reports the room id 101 rather than its index.
    assertResult(NativeScreens.MAP_TRAVEL, 101);
  }

  @Test public void mapClosesOnThePlayersRoomTheCloseMarkAndBack() {
    tapRoom(map(new int[600]), 2);
    assertResult(NativeScreens.MAP_CLOSE, 0);
    map(new int[600]);
    tap("✕");
    assertResult(NativeScreens.MAP_CLOSE, 0);
    map(new int[600]);
    back(ShadowDialog.getLatestDialog());
    assertResult(NativeScreens.MAP_CLOSE, 0);
    assertNull(map(null));
    assertResult(NativeScreens.MAP_CLOSE, 0);
  }

  /* The rules the screens rest on. */

  @Test public void eachEntrysDetailsAreAskedForOnce() {
    picker(2);
    android.app.Dialog d = ShadowDialog.getLatestDialog();
    tap("The story");   // hold 2's start card and story card both wait for its details
    // Hold 2 is asked for only once, though two cards wait for it; the order is 2, 4, 1.
    assertEquals(List.of(2, 4, 1), deliverAll());
    back(d);
    tap("The story");
    // Coming back asks for nothing again, because delivered details are kept.
    assertEquals(List.of(), deliverAll());
    assertNotNull(find("About 1"));
  }

  @Test public void aDeliveryAfterThePickerClosedChangesNothing() {
    picker(2);
    tap("The story");
    tap("First Game");
    // Closing the picker already set the result. This late delivery with null pixels must neither
    // show anything nor change that result.
    DRODActivity.deliverDetails(2, "Late", "Late", null, 0, 0);
    idle();
    assertNull(find("Late"));
    assertResult(NativeScreens.SELECT, 1);
  }

  @Test public void zoomStaysWithinTheMapsBounds() {
    NativeScreens.MapView m = map(new int[600]);
    m.zoomBy(1000, 0, 0);
    // A 1000× zoom is clamped to maxScale, and the scaled 30×20 map must still cover the whole
    // view.
    assertEquals(m.maxScale, m.scale(), 1e-3f);
    android.graphics.RectF r = new android.graphics.RectF(0, 0, 30, 20);
    m.matrix.mapRect(r);
    assertTrue(r.left <= 0 && r.top <= 0 && r.right >= m.getWidth() && r.bottom >= m.getHeight());
    m.zoomBy(0.0001f, 0, 0);
    assertEquals(m.minScale, m.scale(), 1e-3f);
  }
}

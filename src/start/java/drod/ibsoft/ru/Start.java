/*
 * Plays both the host and the engine against the real activities under Robolectric, with native
 * graphics on an 800×480 landscape screen. DataActivity reads its replica list from the system
 * property data.urls, so the property is set before the gate is built. Nothing moves unless the
 * main looper is idled by hand. The engine side reaches DRODActivity only through static calls:
 * showHoldPicker opens the picker, then pollDetailsRequest and deliverDetails run until no request
 * is left.
 */
package drod.ibsoft.ru;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import replica.ReplicaServer;

/** The start (mvn test -Pstart): does the host's part and the native engine's part once. It serves
 *  stubs/replica on a free local port, runs the first-run gate until it starts the game, starts the
 *  game activity, opens the hold picker, answers its requests for details, prints the texts on it
 *  and saves a screenshot to target/picker.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class Start {
  @Test public void start() throws Exception {
    HttpServer server = ReplicaServer.serve(new File("stubs/replica"), "/data");
    System.setProperty("data.urls", ReplicaServer.url(server, "/data"));
    try {
      ActivityController<DataActivity> controller = Robolectric.buildActivity(DataActivity.class).create();
      DataActivity gate = controller.get();
      // The listeners are added before start(), so every later change to the gate's status texts
      // is printed too. Only TextViews shown with text at create time are watched.
      for (TextView t : texts(gate.getWindow().getDecorView(), new java.util.ArrayList<>())) {
        System.out.println("gate: " + t.getText());
        t.addTextChangedListener(new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
          public void onTextChanged(CharSequence s, int a, int b, int c) {}
          public void afterTextChanged(Editable s) { System.out.println("gate: " + s); }
        });
      }
      controller.start().postCreate(null).resume().visible();
      Intent game;
      // Sleeping gives the gate's other threads time to work, and idling runs what they queued on
      // the main thread. The loop ends only once the gate has started an activity.
      while ((game = shadowOf(gate).getNextStartedActivity()) == null) {
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
      }
      System.out.println("starting " + game.getComponent().getClassName());
      DRODActivity activity = Robolectric.buildActivity(DRODActivity.class, game).setup().get();

      // The engine's part: two main games, a tutorial, an official add-on, a player-made hold.
      DRODActivity.showHoldPicker(new int[] { 1, 2, 3, 4, 5 },
          new String[] { "Part One. The First Dungeon", "Part Two. The Deep Halls", "Tutorial",
                         "Flooded Cellars", "My Own Hold" },
          new String[] { "", "", "", "The makers", "A player" },
          new int[] { NativeScreens.MAIN_GAMES, NativeScreens.MAIN_GAMES, NativeScreens.TUTORIALS,
                      NativeScreens.OFFICIAL_EXTRAS, NativeScreens.PLAYER_MADE },
          new boolean[] { false, false, false, false, true }, 2, false, null, 0, 0,
          DataActivity.resDir(activity.getFilesDir()).getPath());
      shadowOf(Looper.getMainLooper()).idle();
      // -1 means no request is waiting. Each delivery is followed by an idle so its effects run
      // before the next poll.
      for (int id; (id = DRODActivity.pollDetailsRequest()) != -1; ) {
        int[] room = new int[48 * 32];
        // Each hold gets its own uniform 48×32 room colour. The OR keeps alpha opaque even when
        // the product passes 24 bits: id 5 gives 0x123DBA5, which becomes 0xFF23DBA5.
        Arrays.fill(room, 0xFF000000 | (id * 0x3A5F21));
        DRODActivity.deliverDetails(id, "The description of hold " + id + ".",
            "Level 1: Entrance", room, 48, 32);
        shadowOf(Looper.getMainLooper()).idle();
      }

      View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
      for (TextView t : texts(picker, new java.util.ArrayList<>()))
        System.out.println("picker: " + t.getText());
      // The bitmap takes the dialog's laid-out size; a width or height of 0 makes createBitmap
      // throw.
      Bitmap shot = Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888);
      picker.draw(new Canvas(shot));
      try (FileOutputStream os = new FileOutputStream("target/picker.png")) {
        shot.compress(Bitmap.CompressFormat.PNG, 100, os);
      }
      System.out.println("screenshot: target/picker.png");
    } finally {
      // This sits in finally so the port is released even when a step above throws.
      server.stop(0);
    }
  }

  /** The shown TextViews with text under v, in layout order. */
  static java.util.List<TextView> texts(View v, java.util.List<TextView> out) {
    // A view that is not VISIBLE skips its whole subtree. Views are visited depth-first, parent
    // before children.
    if (v.getVisibility() != View.VISIBLE) return out;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add((TextView) v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) texts(((ViewGroup) v).getChildAt(i), out);
    return out;
  }
}

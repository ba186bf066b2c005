/*
 * Runs the first-run gate against throwaway replica servers, then checks what it writes under
 * resDir(filesDir) and whether it starts DRODActivity. Each test points data.urls at one or more
 * replicas, launches the gate and idles the main looper until the gate starts the game or shows
 * Try again. A replica is a temp folder with a 1/ tree and a manifest of sizes and paths. A dead
 * replica is a URL on a port where nothing listens. The @After hook stops the server and clears
 * the property, so tests don't leak into each other.
 */
package drod.ibsoft.ru;

import static drod.ibsoft.ru.NativeScreensTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replica.ReplicaServer;

@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  private final File files = RuntimeEnvironment.getApplication().getFilesDir();
  private final File res = DataActivity.resDir(files);

  @After public void stop() {
    if (server != null) server.stop(0);
    System.clearProperty("data.urls");
  }

  /** Serves a replica whose manifest lists each {path, text} pair; returns its URL. */
  private String replica(String... pathsAndTexts) throws Exception {
    File root = tmp.newFolder();
    StringBuilder manifest = new StringBuilder();
    for (int i = 0; i < pathsAndTexts.length; i += 2) {
      File f = new File(root, "1/" + pathsAndTexts[i]);
      f.getParentFile().mkdirs();
      Files.writeString(f.toPath(), pathsAndTexts[i + 1]);
      // Each manifest line is the byte length, then the path, such as "9 drod5_0.dat" for "main
      // data". The length is read after writing, so it matches the served body.
      manifest.append(f.length()).append(' ').append(pathsAndTexts[i]).append('\n');
    }
    // Files sit under 1/, matching the version the gate later writes to data-version.txt.
    Files.writeString(new File(root, "1/manifest.txt").toPath(), manifest);
    server = ReplicaServer.serve(root, "/data");
    return ReplicaServer.url(server, "/data");
  }

  private static String deadReplica() throws Exception {
    // Port 0 picks a free port and the socket closes at once, so connections to that URL are
    // refused.
    try (ServerSocket s = new ServerSocket(0)) { return "http://127.0.0.1:" + s.getLocalPort() + "/data"; }
  }

  private static DataActivity launch(String urls) {
    System.setProperty("data.urls", urls);
    return Robolectric.buildActivity(DataActivity.class).setup().get();
  }

  /** Idles the main looper until the gate starts the game or shows Try again. */
  private static Intent awaitGame(DataActivity a) throws Exception {
    // 400 rounds of 25 ms give the gate about ten seconds.
    for (int i = 0; i < 400; ++i) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(a).getNextStartedActivity();
      if (next != null) return next;
      // A shown Try again is how a failed gate is told apart from a slow one.
      if (find(a.getWindow().getDecorView(), "Try again") != null) return null;
      Thread.sleep(25);
    }
    throw new AssertionError("the gate neither started the game nor failed");
  }

  private static void assertStartsGame(DataActivity a) throws Exception {
    Intent next = awaitGame(a);
    assertNotNull(next);
    assertEquals(DRODActivity.class.getName(), next.getComponent().getClassName());
  }

  private String read(String rel) throws Exception {
    return Files.readString(new File(res, rel).toPath());
  }

  @Test public void firstRunDownloadsEveryFileAndStartsTheGame() throws Exception {
    DataActivity a = launch(replica("drod5_0.dat", "main data", "Music/Two Words.ogg", "music",
        "Seed/seed.dat", "seed"));
    assertStartsGame(a);
    assertEquals("main data", read("drod5_0.dat"));
    assertEquals("music", read("Music/Two Words.ogg"));
    assertEquals("seed", read("Seed/seed.dat"));
    // The font is not in the manifest, yet it must still be present and non-empty after the first
    // run.
    assertTrue(new File(res, "LiberationSerif-Regular.ttf").length() > 0);
    assertEquals("22", read("assets-version.txt"));
    assertEquals("1", read("data-version.txt"));
  }

  @Test public void noReplicaShowsTheMessageAndTryAgainGoesOn() throws Exception {
    DataActivity a = launch(deadReplica());
    assertNull(awaitGame(a));
    View root = a.getWindow().getDecorView();
    assertNotNull(find(root, "Couldn't reach the server. Check your internet connection."));
    System.setProperty("data.urls", replica("drod5_0.dat", "main data"));
    find(root, "Try again").performClick();
    assertStartsGame(a);
  }

  @Test public void dataAlreadyPresentStartsTheGameWithNoRequest() throws Exception {
    res.mkdirs();
    // With data-version.txt at 1 and the main file present, the gate starts at once. The dead
    // replica proves this, since any request would fail.
    Files.writeString(new File(res, "data-version.txt").toPath(), "1");
    Files.writeString(new File(res, "drod5_0.dat").toPath(), "main data");
    assertStartsGame(launch(deadReplica()));
  }

  @Test public void seedFilesAreSkippedWhenAPlayerExists() throws Exception {
    // An existing player.dat under .caravel/drod-5_0 makes the gate leave out the Seed/ files.
    File player = new File(files, ".caravel/drod-5_0/player.dat");
    player.getParentFile().mkdirs();
    player.createNewFile();
    assertStartsGame(launch(replica("drod5_0.dat", "main data", "Seed/seed.dat", "seed")));
    assertTrue(new File(res, "drod5_0.dat").exists());
    assertFalse(new File(res, "Seed/seed.dat").exists());
  }

  @Test public void aBodyShorterThanTheManifestSaysFailsAndIsFetchedAgain() throws Exception {
    String url = replica("drod5_0.dat", "main data");
    // The tmp root holds only the replica's folder. The served file is cut to 4 bytes while the
    // manifest still says 9.
    File served = new File(tmp.getRoot().listFiles()[0], "1/drod5_0.dat");
    Files.writeString(served.toPath(), "main");
    DataActivity a = launch(url);
    assertNull(awaitGame(a));
    // A failed run leaves no data-version.txt, so the next attempt fetches again.
    assertFalse(new File(res, "data-version.txt").exists());
    Files.writeString(served.toPath(), "main data");
    find(a.getWindow().getDecorView(), "Try again").performClick();
    assertStartsGame(a);
    assertEquals("main data", read("drod5_0.dat"));
  }

  @Test public void aPathLeavingTheResFolderIsNotWritten() throws Exception {
    assertStartsGame(launch(replica("drod5_0.dat", "main data", "../escaped.txt", "out")));
    // "../escaped.txt" would resolve to the parent of res. That location must stay untouched while
    // the rest still installs.
    assertFalse(new File(res.getParentFile(), "escaped.txt").exists());
  }

  @Test public void aReplicaThatDoesNotAnswerIsPassedOver() throws Exception {
    String live = replica("drod5_0.dat", "main data");
    // The list is space-separated. The dead first entry is passed over and the live second one
    // serves the data.
    assertStartsGame(launch(deadReplica() + " " + live));
    assertEquals("main data", read("drod5_0.dat"));
  }
}

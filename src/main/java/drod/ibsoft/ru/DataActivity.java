/*
 * Checks at startup whether the game's resources are present under resDir, fills in whatever is
 * missing, then hands over to DRODActivity. onCreate builds a status screen and calls start, which
 * runs prepare on a worker thread and posts the outcome to the main thread through the ui Handler.
 * Success starts the game; failure shows a retry button that calls start again. prepare recopies
 * the bundled assets when the version code changes, then takes a manifest from the fastest replica
 * and downloads each missing or wrong-sized file. One-line marker files record which asset and
 * data versions are complete.
 */
package drod.ibsoft.ru;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** First-run gate: copies the engine resources bundled in the APK, then
 *  downloads the game-data tree from the first replica that answers into
 *  files/Library/Application Support/Caravel/res. Once complete it launches
 *  the game. */
public class DataActivity extends Activity {

  // Where the running game expects to find the unpacked resources. The app
  // sets HOME to getFilesDir() in DRODActivity.onCreate() for the same path.
  static File resDir(File base) {
    return new File(base, "Library/Application Support/Caravel/res");
  }

  // Points HOME at the app's files dir so the engine keeps its data there.
  static void setHome(Activity a) {
    // A failure is only logged; the engine then runs with whatever HOME the process already had.
    try { android.system.Os.setenv("HOME", a.getFilesDir().getAbsolutePath(), true); }
    catch (Exception e) { e.printStackTrace(); }
  }

  private TextView status;
  private ProgressBar progress;
  private Button retry;
  /**
   * Bound to the main looper so worker threads can update views by posting to it.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  /**
   * Read from the default locale on every call, so the text follows the current system language.
   */
  private static boolean russian() {
    return java.util.Locale.getDefault().getLanguage().equals("ru");
  }
  private static String L(String en, String ru) { return russian() ? ru : en; }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    setHome(this);
    // Keeps the screen on while the download runs.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setBackgroundColor(Color.rgb(29, 22, 16));
    int pad = dp(32);
    root.setPadding(pad, pad, pad, pad);

    TextView title = new TextView(this);
    title.setText("DROD");
    title.setTextColor(Color.rgb(242, 225, 184));
    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44);
    title.setGravity(Gravity.CENTER);
    root.addView(title);

    status = new TextView(this);
    status.setTextColor(Color.rgb(242, 225, 184));
    status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, dp(16), 0, dp(16));
    root.addView(status);

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    // Progress is measured in permille (0–1000), the unit showProgress computes.
    progress.setMax(1000);
    root.addView(progress, new LinearLayout.LayoutParams(dp(420), LinearLayout.LayoutParams.WRAP_CONTENT));

    retry = new Button(this);
    retry.setText(L("Try again", "Повторить"));
    retry.setVisibility(View.GONE);
    // The button is visible only after a failed attempt, so start is re-entered from here only
    // then.
    retry.setOnClickListener(v -> start());
    root.addView(retry);

    setContentView(root);
    start();
  }

  private int dp(int v) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
        getResources().getDisplayMetrics());
  }

  private void start() {
    retry.setVisibility(View.GONE);
    progress.setProgress(0);
    status.setText(L("Preparing game data…", "Подготовка игровых данных…"));
    // Network and file work stay off the main thread; views are touched only inside the posted
    // callback.
    new Thread(() -> {
      boolean ok = false;
      try { ok = prepare(); }
      catch (Exception e) { e.printStackTrace(); }
      final boolean done = ok;
      ui.post(() -> {
        if (done) {
          startActivity(new Intent(this, DRODActivity.class));
          // finish removes this screen, so Back from the game does not return to it.
          finish();
        } else {
          status.setText(L("Couldn't reach the server. Check your internet connection.",
              "Не удалось связаться с сервером. Проверьте подключение к интернету."));
          retry.setVisibility(View.VISIBLE);
        }
      });
    }).start();
  }

  /** Returns true when the resources are fully present. */
  private boolean prepare() throws IOException {
    File base = getFilesDir();
    File res = resDir(base);
    res.mkdirs();

    // 1) Engine resources from the APK; re-copied only when the app updates.
    File assetVer = new File(res, "assets-version.txt");
    String appVer = String.valueOf(BuildConfig.VERSION_CODE);
    // readText returns null for a missing marker. A fresh install, or a new version code such as
    // stored 21 against current 22, therefore recopies every asset.
    if (!appVer.equals(readText(assetVer))) {
      copyAssets(getAssets(), "Data", res);
      // The marker is written only after the copy succeeds, so an interrupted copy is redone on
      // the next run.
      writeText(assetVer, appVer);
    }

    // 2) Downloadable game data — fetched only once per data-version.
    File dataVer = new File(res, "data-version.txt");
    String want = BuildConfig.DATA_VERSION;
    // Both the marker and the main data file must exist. If drod5_0.dat has been deleted, the
    // download runs again.
    if (want.equals(readText(dataVer)) && new File(res, "drod5_0.dat").exists())
      return true;

    // Files under Seed/ are skipped when a player file already exists in either of the two data
    // locations.
    boolean skipSeed = new File(base, ".caravel/drod-5_0/player.dat").exists()
        || new File(base, ".local/share/Caravel/drod-5_0/player.dat").exists();

    // A data.urls system property overrides the built-in list, which is split on runs of
    // whitespace.
    String[] urls = System.getProperty("data.urls", BuildConfig.DATA_URLS).split("\\s+");
    AtomicReference<String> source = new AtomicReference<>();
    String manifest = fetchManifest(urls, source);
    if (manifest == null) return false;

    java.util.List<String[]> todo = new java.util.ArrayList<>();   // {size,rel}
    long total = 0;
    for (String line : manifest.split("\n")) {
      int sp = line.indexOf(' ');
      // Lines without a space, or starting with one, carry no size and are ignored; this also
      // drops blank lines.
      if (sp <= 0) continue;
      long size = Long.parseLong(line.substring(0, sp).trim());
      String rel = line.substring(sp + 1).trim();
      if (rel.startsWith("Seed/") && skipSeed) continue;
      File out = new File(res, rel);
      // Entries that would resolve outside res, such as ../x, are dropped.
      if (!isInside(res, out)) continue;
      // Files already present at the listed size are not fetched again. A retry therefore resumes
      // after the last finished file, and total counts only what remains.
      if (out.exists() && out.length() == size) continue;
      todo.add(new String[]{ String.valueOf(size), rel });
      total += size;
    }
    long done = 0;
    for (String[] e : todo) {
      long size = Long.parseLong(e[0]);
      File out = new File(res, e[1]);
      // Every file comes from the replica that answered the manifest first. A size mismatch after
      // a download fails the whole run, but files already completed stay and are skipped next
      // time.
      if (!download(source.get() + "/" + want + "/" + encodePath(e[1]), out, done, total)
          || out.length() != size)
        return false;
      done += size;
    }
    // The marker is written only after every file has succeeded.
    writeText(dataVer, want);
    return true;
  }

  /** Probe replicas concurrently, take the first successful manifest. */
  private String fetchManifest(String[] urls, AtomicReference<String> source) {
    // result and source are set together inside the lock, so only the first successful replica is
    // kept.
    AtomicReference<String> result = new AtomicReference<>();
    CountDownLatch found = new CountDownLatch(1);
    // all counts finished probes. When the last one ends without success, it releases found, so
    // await returns null instead of blocking.
    CountDownLatch all = new CountDownLatch(urls.length);
    for (String base : urls) {
      new Thread(() -> {
        try {
          String body = fetchText(base + "/" + BuildConfig.DATA_VERSION + "/manifest.txt");
          if (body != null) {
            synchronized (result) {
              if (result.get() == null) {
                result.set(body);
                source.set(base);
                found.countDown();
              }
            }
          }
        } finally {
          all.countDown();
          // Extra countDown calls on found after a success do nothing, since its count is already
          // zero.
          if (all.getCount() == 0) found.countDown();
        }
      }).start();
    }
    // This returns at the first success while slower probes may still be running; their results
    // are discarded.
    try { found.await(); } catch (InterruptedException ignored) {}
    return result.get();
  }

  private static String fetchText(String url) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(15000);
      c.setReadTimeout(15000);
      c.setUseCaches(false);
      // A non-200 status or any IO error yields null, which fetchManifest treats as that replica
      // failing.
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); return null; }
      StringBuilder sb = new StringBuilder();
      try (BufferedReader r = new BufferedReader(
          new InputStreamReader(c.getInputStream(), "UTF-8"))) {
        // Lines are rejoined with '\n', so the manifest parses the same whichever line endings the
        // server sent.
        String l; while ((l = r.readLine()) != null) sb.append(l).append('\n');
      }
      return sb.toString();
    } catch (IOException e) { return null; }
  }

  private boolean download(String url, File out, long doneBefore, long total) {
    // Data goes to a .part file and is renamed into place only after the stream ends, so out never
    // holds a partly written file.
    File part = new File(out.getPath() + ".part");
    try {
      out.getParentFile().mkdirs();
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(15000);
      c.setReadTimeout(60000);
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); return false; }
      byte[] buf = new byte[65536];
      long got = 0, lastUi = 0;
      try (InputStream in = c.getInputStream();
           OutputStream os = new FileOutputStream(part)) {
        int n;
        while ((n = in.read(buf)) > 0) {
          os.write(buf, 0, n);
          got += n;
          long now = System.currentTimeMillis();
          // Progress updates are throttled to at most one every 200 ms.
          if (now - lastUi > 200) {
            showProgress(doneBefore + got, total);
            lastUi = now;
          }
        }
      }
      // An existing out of the wrong size is removed first, because renameTo may not replace an
      // existing file.
      out.delete();
      return part.renameTo(out);
    } catch (IOException e) {
      e.printStackTrace();
      // The partial file is discarded, so a retry downloads this file from the start.
      part.delete();
      return false;
    }
  }

  private void showProgress(long done, long total) {
    // For example, 50 MB done of 200 MB gives 250. A zero total gives 0 instead of dividing by
    // zero.
    int permille = total > 0 ? (int) (done * 1000 / total) : 0;
    // done >> 20 converts bytes to whole MiB, for example 157286400 >> 20 = 150. Locale.US keeps
    // the digits ASCII.
    String s = String.format(java.util.Locale.US,
        L("Downloading game data: %d of %d MB\nKeep the app open — this happens only once.",
          "Загрузка игровых данных: %d из %d МБ\nНе закрывайте приложение — это нужно только один раз."),
        done >> 20, total >> 20);
    ui.post(() -> { progress.setProgress(permille); status.setText(s); });
  }

  /** True when f resolves to a location below base. */
  private static boolean isInside(File base, File f) throws IOException {
    // Canonical paths resolve .. and symbolic links. The trailing separator stops a sibling such
    // as res2 from matching res.
    String b = base.getCanonicalPath() + File.separator;
    return f.getCanonicalPath().startsWith(b);
  }

  /** Percent-encode one relative path, keeping the '/' separators. */
  private static String encodePath(String rel) throws IOException {
    StringBuilder o = new StringBuilder();
    for (String seg : rel.split("/")) {
      if (o.length() > 0) o.append('/');
      // URLEncoder writes a space as '+', which a URL path does not decode, so spaces become %20;
      // a literal '+' has already become %2B. For example, Seed/My Hold.hold becomes
      // Seed/My%20Hold.hold.
      o.append(java.net.URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
    }
    return o.toString();
  }

  static private void copyAssets(AssetManager am, String path, File out) throws IOException {
    // AssetManager.list returns an empty array for a file, which is how files are told apart from
    // directories below.
    String[] names = am.list(path);
    // path is "Data" or "Data/sub", so assets Data -> out, Data/sub -> out/sub.
    String rel = path.equals("Data") ? "" : path.substring("Data".length() + 1);
    if (names != null && names.length > 0) {
      new File(out, rel).mkdirs();
      // Recursion passes the full asset path, while out stays the root and rel places each entry
      // under it.
      for (String n : names)
        copyAssets(am, path + "/" + n, out);
    } else {
      File dst = new File(out, rel);
      dst.getParentFile().mkdirs();
      try (InputStream in = am.open(path); OutputStream os = new FileOutputStream(dst)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
      }
    }
  }

  private static String readText(File f) {
    try (BufferedReader r = new BufferedReader(new InputStreamReader(
        new java.io.FileInputStream(f), "UTF-8"))) {
      String l = r.readLine();
      // Only the trimmed first line is used. A missing or unreadable file returns null, which
      // never equals a version string.
      return l == null ? null : l.trim();
    } catch (IOException e) { return null; }
  }

  private static void writeText(File f, String s) throws IOException {
    try (OutputStream os = new FileOutputStream(f)) {
      os.write(s.getBytes("UTF-8"));
    }
  }
}

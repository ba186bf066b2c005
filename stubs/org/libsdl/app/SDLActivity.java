/* Stand-in for SDL's Java activity (org.libsdl.app.SDLActivity), which no registry here serves.
 * It does only what DRODActivity uses: loads the libraries that getLibraries() names and shows
 * an empty surface where the native engine would draw. The engine ("main") is no part of this
 * project; a library that can't be loaded is logged and passed over. */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

public class SDLActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (String lib : getLibraries()) {
      // Failures are only logged here; SDL's own activity shows an error dialog and stops.
      try { System.loadLibrary(lib); }
      catch (UnsatisfiedLinkError e) { Log.w("SDL", "lib" + lib + " not loaded: " + e.getMessage()); }
    }
    setContentView(new SurfaceView(this));
  }

  protected String[] getLibraries() {
    return new String[] { "main" };
  }
}

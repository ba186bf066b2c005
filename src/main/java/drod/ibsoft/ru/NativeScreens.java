/*
 * Builds two full-screen Android dialogs, a hold picker and a zoomable map viewer, and hands their
 * results to a caller on another thread through static volatile fields. Each show method resets
 * done and the result fields, turns packed pixel arrays into bitmaps on the calling thread, posts
 * the view building to the main-thread Handler and returns; the caller polls isDone() before
 * reading the results. The picker fetches entry details lazily: withDetails queues an id in
 * detailRequests, the caller drains the queue with pollDetailsRequest and answers with
 * deliverDetails, which posts the data to the open Picker. Both screens share done, resultAction
 * and resultID, so one screen is meant to be open at a time.
 */
package drod.ibsoft.ru;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The native (Android UI) screens: the hold picker and the map viewer,
 * real Views in a full-screen dialog.
 *
 * showHoldPicker()/showMap() reset the result, post the UI build to the
 * main thread and return at once; the caller polls isDone() and then
 * reads getResultAction()/getResultID()/getResultPaths().  While the
 * picker is up, it asks for entry details through pollDetailsRequest()
 * and receives them through deliverDetails(). */
public final class NativeScreens {
/**
 * Only static members are used, so no instances are made.
 */
private NativeScreens() {}

/**
 * May be null; both show methods check for that on the main thread before building anything.
 */
static Activity activity() { return DRODActivity.instance; }
/**
 * Converts dp to pixels for the current density and truncates toward zero; at density 1.5, dp(c,
 * 1.5f) gives 2.25 and so 2 pixels.
 */
static int dp(Context c, float v)
{return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());}

/* Parchment palette. */
static final int INK = 0xFF332112, INK_LIGHT = 0xFF664A2E;
static final int FRAME = 0xFF786947, GOLD = 0xFFB8872E;
/**
 * The paper fills have an alpha below full (0x9E and 0xCC), so the background picture shows
 * through the cards; the selected fill is the more opaque one.
 */
static final int PAPER = 0x9EF7F0D9, PAPER_SEL = 0xCCC7B085;
static final int BUTTON = 0xFF6B401F, BUTTON_TEXT = 0xFFFAF2E0;
static final int PICTURE_BG = 0xFF403324, PARCHMENT = 0xFFDBCCA8;

/* Liberation Serif, loaded best-effort from the given directory;
 * the system serif otherwise. */
static Typeface serif = Typeface.SERIF, serifBold = Typeface.create(Typeface.SERIF, Typeface.BOLD);
/**
 * Each call reloads both faces; if the first file loads and the second throws, serif takes the
 * file font while serifBold keeps its earlier value.
 */
static void loadFonts(String dataDir)
{
    try
    {
        serif = Typeface.createFromFile(dataDir + "/LiberationSerif-Regular.ttf");
        serifBold = Typeface.createFromFile(dataDir + "/LiberationSerif-Bold.ttf");
    }
    catch (Exception e) { /* keep serif fallback */ }
}

/* ARGB_8888 bitmap from packed pixels, or null when there are none. */
static Bitmap bitmap(int[] pixels, int w, int h)
{
    // Callers treat null as "no picture". Otherwise the array must hold at least w*h pixels, row
    // by row.
    if (pixels == null || w <= 0 || h <= 0) return null;
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
}

/**
 * Card background: selected cards get the denser fill and a 2.5dp gold stroke, the others a 1dp
 * frame stroke, both with 12dp corners.
 */
static GradientDrawable paper(Context c, boolean selected)
{
    GradientDrawable g = new GradientDrawable();
    g.setColor(selected ? PAPER_SEL : PAPER);
    g.setCornerRadius(dp(c, 12));
    g.setStroke(dp(c, selected ? 2.5f : 1), selected ? GOLD : FRAME);
    return g;
}

/**
 * The base for all text in these screens. A maxLines of 0 or less leaves the line count unlimited
 * with no ellipsis, as the dungeon description body uses.
 */
static TextView label(Context c, float sp, boolean bold, int color, int maxLines)
{
    TextView t = new TextView(c);
    t.setTypeface(bold ? serifBold : serif);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    if (maxLines > 0) { t.setMaxLines(maxLines); t.setEllipsize(TextUtils.TruncateAt.END); }
    return t;
}

/**
 * Primary buttons are light text on a dark fill; secondary ones use ink on the paper fill. Both
 * are single-line and bold.
 */
static TextView button(Context c, String text, boolean primary)
{
    TextView t = label(c, 18, true, primary ? BUTTON_TEXT : INK, 1);
    t.setText(text);
    t.setGravity(Gravity.CENTER);
    GradientDrawable g = new GradientDrawable();
    g.setColor(primary ? BUTTON : PAPER);
    g.setCornerRadius(dp(c, 9));
    g.setStroke(dp(c, 1), FRAME);
    t.setBackground(g);
    t.setPadding(dp(c, 18), dp(c, 8), dp(c, 18), dp(c, 8));
    return t;
}

/**
 * Cropped pictures fill the frame and cut off overflow; uncropped ones show the whole image
 * letterboxed. The 1dp padding keeps the image inside the stroke, and setClipToOutline clips it to
 * the rounded corners.
 */
static ImageView picture(Context c, boolean cropped)
{
    ImageView iv = new ImageView(c);
    iv.setScaleType(cropped ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    GradientDrawable g = new GradientDrawable();
    g.setColor(PICTURE_BG);
    g.setCornerRadius(dp(c, 6));
    g.setStroke(dp(c, 1), FRAME);
    iv.setBackground(g);
    iv.setClipToOutline(true);
    int m = dp(c, 1);
    iv.setPadding(m, m, m, m);
    return iv;
}

/* A full-screen, immersive dialog that also covers the display cutouts. */
static Dialog fullScreenDialog(Activity a)
{
    Dialog d = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    Window w = d.getWindow();
    // The window is guarded before flags are set; without one the dialog keeps its theme defaults.
    if (w != null)
    {
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The cutout mode field exists from API 28 on, so older systems skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
            /* Draw into the cutout area too. */
            w.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them for a
        // moment and they hide again.
        w.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    return d;
}

/**
 * All view work is posted here, which lets the show methods and deliverDetails be called from any
 * thread.
 */
static final Handler ui = new Handler(Looper.getMainLooper());

/* ---------------- Picker state (one picker alive at a time) -------- */

static final int CANCEL = 0, SELECT = 1, DELETE = 2, IMPORT = 3;     // action codes
/**
 * Sections used by in(): the start screen's story card lists MAIN_GAMES, its dungeons card counts
 * OFFICIAL_EXTRAS and PLAYER_MADE, and the official tab also lists TUTORIALS.
 */
static final int MAIN_GAMES = 0, TUTORIALS = 1, OFFICIAL_EXTRAS = 2, PLAYER_MADE = 3;

/**
 * One hold as passed to showHoldPicker; id 0 is used elsewhere to mean "none", so real holds need
 * nonzero ids.
 */
static final class Entry
{
    int id; String title, subtitle; int section; boolean deletable;
}

static final class Details
{
    /**
     * Empty defaults keep setText in the detail callbacks from receiving null; room stays null
     * when no pixels were given.
     */
    String description = "", position = "";
    Bitmap room;
}

/**
 * Set false before a screen is posted and true when it closes. The result fields are written
 * before it, so a thread that reads done as true through this volatile field also sees those
 * results.
 */
static volatile boolean done;
static volatile int resultAction, resultID;
static volatile String[] resultPaths = new String[0];
/**
 * Filled on the main thread by withDetails and drained by the caller's thread through
 * pollDetailsRequest, hence the concurrent queue.
 */
static final ConcurrentLinkedQueue<Integer> detailRequests = new ConcurrentLinkedQueue<>();
/**
 * The open picker, cleared in finish; deliveries and import results that arrive while it is null
 * are dropped.
 */
static volatile Picker current;

/** Shows the hold picker for the given entries over the given
 * background picture.  Returns at once; `done` turns true when the
 * picker closes with its result. */
static void showHoldPicker(int[] ids, String[] titles, String[] subtitles,
                           int[] sections, boolean[] deletable,
                           int currentID, boolean russian, int[] bg, int bw, int bh, String dir)
{
    // Reset before posting, so a poll right after this returns reads false instead of the previous
    // screen's result, and stale detail requests are not answered.
    done = false; resultAction = CANCEL; resultID = 0; resultPaths = new String[0];
    detailRequests.clear();
    // Converted on the calling thread; a null bitmap leaves the parchment colour behind the
    // picker.
    Bitmap background = bitmap(bg, bw, bh);
    ui.post(() -> {
        Activity a = activity();
        // With no activity the picker closes at once with the CANCEL result set above.
        if (a == null) { done = true; return; }   // defensive: nothing to show on
        // Fonts must be loaded before any label is built, since label() reads serif and serifBold.
        loadFonts(dir);
        Picker p = new Picker(a, currentID, russian, background);
        // The five arrays are parallel: each must have at least ids.length elements, and entry
        // order here is the order in every list.
        for (int i = 0; i < ids.length; ++i)
        {
            Entry e = new Entry();
            e.id = ids[i]; e.title = titles[i]; e.subtitle = subtitles[i];
            e.section = sections[i]; e.deletable = deletable[i];
            p.entries.add(e);
        }
        // Set before show(), because show() already queues detail requests whose deliveries look
        // up current.
        current = p;
        p.show();
    });
}

/** Next entry id whose details the picker waits for (-1 when none). */
static int pollDetailsRequest()
{
    // The caller should keep polling until -1; each id comes out once per pending request.
    Integer id = detailRequests.poll();
    return id != null ? id : -1;
}

/**
 * Null strings become empty and the bitmap is built here, off the main thread; the post keeps the
 * details map touched only on the main thread.
 */
static void deliverDetails(int id, String desc, String pos, int[] px, int w, int h)
{
    Details d = new Details();
    d.description = desc != null ? desc : "";
    d.position = pos != null ? pos : "";
    d.room = bitmap(px, w, h);
    // If the picker closed before this runs, the details are discarded.
    ui.post(() -> { Picker p = current; if (p != null) p.delivered(id, d); });
}

/** Hands the files chosen in the import document picker to the open picker. */
static void onActivityResult(int requestCode, int resultCode, Intent data)
{
    Picker p = current;
    // Only the import request with a chosen result is handled; a cancelled document picker leaves
    // the picker open as it was.
    if (requestCode == Picker.IMPORT_REQUEST && p != null && resultCode == Activity.RESULT_OK && data != null)
        p.imported(data);
}

/* ---------------- Map viewer ----------------------------------------
 * Pinch/spread to zoom, drag to pan, double-tap to zoom in or back out.
 * rooms[] holds 7 ints per room: id, x, y, width, height (in map
 * pixels), conquered flag, and the player's-room flag.
 */

static final class MapView extends View
{
    /**
     * Receives the index of the tapped room in rooms[], not its id.
     */
    interface TapHandler { void onTap(int roomIndex); }

    /**
     * Any trailing ints short of a whole room are ignored, because every loop runs to rooms.length
     * / 7.
     */
    MapView(Context context, Bitmap bitmap, int[] roomData)
    {
        super(context);
        map = bitmap; rooms = roomData;
        // Nearest-neighbour scaling keeps map pixels as sharp blocks when zoomed in.
        pixelPaint.setFilterBitmap(false);   // big crisp pixels, no smear
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(0xFFFFBF33);
        outline.setStrokeWidth(dp(context, 1.5f));
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            public boolean onScale(ScaleGestureDetector d)
            {
                // Each scale event multiplies the current zoom around the pinch centre; zoomBy
                // keeps the result within the scale limits.
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
            {
                // The distances are from the previous scroll event and positive when the finger
                // moves left or up, so they are negated to move the image with the finger.
                matrix.postTranslate(-dx, -dy); clamp(); invalidate(); return true;
            }
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                /* Which room was tapped? rooms[] is in map pixels; the
                 * matrix maps source->screen. */
                float[] p = { e.getX(), e.getY() };
                // Maps the screen point back into map pixels; with scale 2 and a 100px shift
                // right, screen (300, 50) becomes map (100, 25).
                Matrix inv = new Matrix(); matrix.invert(inv); inv.mapPoints(p);
                // The first matching room in array order wins; a tap outside every room is
                // consumed and does nothing.
                for (int i = 0; i < rooms.length / 7; ++i)
                {
                    // r indexes the room's x, so r+1 is y, r+2 width and r+3 height.
                    int r = i * 7 + 1;
                    if (p[0] >= rooms[r] && p[0] < rooms[r] + rooms[r + 2]
                        && p[1] >= rooms[r + 1] && p[1] < rooms[r + 1] + rooms[r + 3])
                    {
                        if (tapHandler != null) tapHandler.onTap(i);
                        return true;
                    }
                }
                return true;
            }
            public boolean onDoubleTap(MotionEvent e)
            {
                float cur = scale();
                // Below half the maximum zoom it zooms in 2.5 times; otherwise the factor returns
                // to fit scale, since minScale is fit times 0.9. With fit 0.5 and scale 8, the
                // factor is (0.45 / 0.9) / 8 = 0.0625, giving 0.5.
                zoomBy(cur < maxScale * 0.5f ? 2.5f : (minScale / 0.9f) / cur,
                    e.getX(), e.getY());
                return true;
            }
        });
    }

    final Bitmap map;
    final int[] rooms;
    final Matrix matrix = new Matrix();
    final ScaleGestureDetector scaler;
    final GestureDetector gestures;
    final Paint pixelPaint = new Paint(), outline = new Paint();
    TapHandler tapHandler;
    /**
     * Placeholder limits until onSizeChanged computes them from the view size.
     */
    float minScale = 1, maxScale = 12;
    boolean initialized;

    float scale()
    {
        // Reads only the x scale; the matrix is only ever scaled uniformly, so it equals the y
        // scale.
        float[] v = new float[9]; matrix.getValues(v); return v[Matrix.MSCALE_X];
    }

    void zoomBy(float factor, float fx, float fy)
    {
        float cur = scale();
        // Bounds the factor so the new scale stays within the limits; at scale 10 with a maximum
        // of 12, a factor of 1.5 becomes 1.2.
        float f = Math.max(minScale / cur, Math.min(maxScale / cur, factor));
        // Scaling about the focus point keeps the map point under the fingers in place.
        matrix.postScale(f, f, fx, fy);
        clamp();
        invalidate();
    }

    /** Keeps the image filling the view: centered when smaller,
     * never leaving an edge inside the view when larger. */
    void clamp()
    {
        // The map's bounds in screen coordinates after the current matrix.
        RectF r = new RectF(0, 0, map.getWidth(), map.getHeight());
        matrix.mapRect(r);
        float dx = 0, dy = 0;
        // A map narrower than the view is centred; a wider one is pulled back so that no edge
        // leaves a gap inside the view. The same rule follows for height.
        if (r.width() <= getWidth()) dx = getWidth() / 2f - r.left - r.width() / 2f;
        else if (r.left > 0) dx = -r.left;
        else if (r.right < getWidth()) dx = getWidth() - r.right;
        if (r.height() <= getHeight()) dy = getHeight() / 2f - r.top - r.height() / 2f;
        else if (r.top > 0) dy = -r.top;
        else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
        matrix.postTranslate(dx, dy);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh)
    {
        // Runs once: later size changes keep the user's zoom and pan. It waits for a nonzero width
        // and skips an empty bitmap, which would divide by zero.
        if (initialized || w == 0 || map.getWidth() == 0) return;
        initialized = true;
        // Scale that shows the whole map; a 1000x500 view over a 400x300 map gives min(2.5, 1.667)
        // = 1.667, so minScale 1.5 and maxScale max(10, 12) = 12.
        float fit = Math.min((float)w / map.getWidth(), (float)h / map.getHeight());
        minScale = fit * 0.9f;
        maxScale = Math.max(fit * 6, 12);
        /* Open showing the player's room in context. */
        float scale = fit, cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        // If several rooms carry the player flag, the last one decides the opening view; with
        // none, the whole map opens centred at fit scale.
        for (int i = 0; i < rooms.length / 7; ++i)
        {
            if (rooms[i * 7 + 6] == 0) continue;
            // Zooms so the room spans a quarter of the view width, bounded below by fit and above
            // by maxScale; a 1000px view and a 20px room give 12.5, cut to 12.
            scale = Math.max(fit, Math.min(w / (rooms[i * 7 + 3] * 4f), maxScale));
            cx = rooms[i * 7 + 1] + rooms[i * 7 + 3] / 2f;
            cy = rooms[i * 7 + 2] + rooms[i * 7 + 4] / 2f;
        }
        matrix.setScale(scale, scale);
        // Puts the chosen centre point at the view centre; clamp then pulls back any gap at the
        // edges.
        matrix.postTranslate(w / 2f - cx * scale, h / 2f - cy * scale);
        clamp();
    }

    @Override public boolean onTouchEvent(MotionEvent e)
    {
        // Both detectors see every event, and returning true keeps the whole gesture coming to
        // this view.
        scaler.onTouchEvent(e);
        gestures.onTouchEvent(e);
        return true;
    }

    @Override protected void onDraw(Canvas canvas)
    {
        // The matrix alone decides position and zoom; rooms are drawn over the scaled image
        // afterwards.
        canvas.drawBitmap(map, matrix, pixelPaint);
        for (int i = 0; i < rooms.length / 7; ++i)
        {
            if (rooms[i * 7 + 6] == 0) continue;           // only the player's room is outlined
            // Room rectangles are mapped to the screen before drawing, so the outline keeps a
            // fixed 1.5dp width at any zoom.
            RectF dst = new RectF(rooms[i * 7 + 1], rooms[i * 7 + 2],
                rooms[i * 7 + 1] + rooms[i * 7 + 3],
                rooms[i * 7 + 2] + rooms[i * 7 + 4]);
            matrix.mapRect(dst);
            canvas.drawRect(dst, outline);
        }
    }
}

/**
 * MAP_CLOSE has the same value as CANCEL and MAP_TRAVEL the same as SELECT, so the reset result in
 * showMap already reads as MAP_CLOSE.
 */
static final int MAP_CLOSE = 0, MAP_TRAVEL = 1;

/** Shows the map viewer.  Tapping a conquered room closes it with
 * MAP_TRAVEL and that room's id; tapping the player's room, the close
 * mark or Back closes it with MAP_CLOSE. */
static void showMap(int[] pixels, int w, int h, int[] roomsData, String title, boolean russian)
{
    done = false; resultAction = CANCEL; resultID = 0;
    Bitmap bmp = bitmap(pixels, w, h);
    ui.post(() -> {
        Activity a = activity();
        // Without an activity or pixels the map closes at once with MAP_CLOSE and id 0.
        if (a == null || bmp == null) { done = true; return; }
        Dialog d = fullScreenDialog(a);

        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(0xF5140F0A);

        /* map view */
        MapView map = new MapView(a, bmp, roomsData);
        root.addView(map, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The first call dismisses and sets done; later calls from the close mark, a tap or a
        // cancel return without effect. Results must be written before it runs.
        Runnable closeNow = () -> {
            if (done) return;   // already closed
            d.dismiss();
            done = true;
        };
        map.tapHandler = (roomIndex) -> {
            // Base index of the tapped room's seven ints; i + 5 is the conquered flag and i + 6
            // the player's-room flag.
            int i = roomIndex * 7;
            if (roomsData[i + 6] != 0)                        // your room
            {
                closeNow.run();
                return;
            }
            // Unconquered rooms only show a message and leave the map open.
            if (roomsData[i + 5] == 0)
            {
                /* Not conquered yet: say why. */
                android.widget.Toast.makeText(a,
                    russian ? "Комната ещё не пройдена — дойдите туда пешком"
                            : "Not conquered yet — walk there to finish it",
                    android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            // Written before closeNow sets done, so the polling side reads the travel target
            // together with done.
            resultAction = MAP_TRAVEL; resultID = roomsData[i];
            closeNow.run();
        };

        /* close mark, top left */
        final int parchment = 0xFFF2E1B8;
        // The first inset is added to the close mark's left padding so it clears a cutout on that
        // side.
        int[] safe = DRODActivity.getSafeInsets();
        TextView close = label(a, 30, true, parchment, 1);
        close.setText("\u2715");
        close.setPadding(dp(a, 14) + safe[0], dp(a, 6), dp(a, 14), dp(a, 6));
        close.setOnClickListener(v -> closeNow.run());
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        bp.gravity = Gravity.TOP | Gravity.START;
        root.addView(close, bp);

        /* title and hint at the bottom of the map */
        TextView hint = new TextView(a);
        hint.setTextColor(parchment); hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hint.setGravity(Gravity.CENTER);
        // The title comes first, then the localized tap hint on a second line.
        hint.setText(title + "\n" + (russian
            ? "Тап по пройденной комнате — перейти · по своей — закрыть"
            : "Tap a conquered room to go there · tap your room to close"));
        hint.setPadding(0, 0, 0, dp(a, 4));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        hp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        root.addView(hint, hp);

        d.setContentView(root);
        // Back cancels the dialog, which closes it with the reset result: MAP_CLOSE and id 0.
        d.setOnCancelListener(x -> closeNow.run());
        d.show();
    });
}

/**
 * Poll this before reading the three result getters below.
 */
static boolean isDone() { return done; }
static int getResultAction() { return resultAction; }
static int getResultID() { return resultID; }
/**
 * Non-empty only after a picker closes with IMPORT.
 */
static String[] getResultPaths() { return resultPaths; }

/** The full-screen hold picker: a start screen leading to the story
 * (the main games) and to the dungeons list with its detail panel. */
static final class Picker
{
    /**
     * Passed to startActivityForResult in importFiles and matched in the static onActivityResult.
     */
    static final int IMPORT_REQUEST = 4711;

    final Activity activity;
    final int currentID;
    final boolean russian;
    final Bitmap background;
    final List<Entry> entries = new ArrayList<>();
    /**
     * details caches each delivered id; waiting holds the callbacks for ids still requested. Both
     * are used only on the main thread.
     */
    final Map<Integer, Details> details = new HashMap<>();
    final Map<Integer, List<Runnable>> waiting = new HashMap<>();
    Dialog dialog;
    FrameLayout stack;
    /**
     * Navigation stack: the last view is the visible screen, and the first is the start screen.
     */
    final ArrayList<View> screens = new ArrayList<>();

    /* Dungeons list panel */
    boolean playerMadeTab;
    /**
     * Entries of the current tab and the adapter's data; replaced on each tab switch.
     */
    List<Entry> list = new ArrayList<>();
    TextView segOfficial, segPlayer, dTitle, dAuthor, dPosition, dBody, dPlay, dDelete;
    ImageView dPicture;
    ScrollView dBodyScroll;
    ListView listView;
    BaseAdapter adapter;
    /**
     * Entry in the detail panel, or 0 when the tab is empty.
     */
    int shownID;

    Picker(Activity a, int current, boolean ru, Bitmap bg)
    {
        activity = a; currentID = current; russian = ru; background = bg;
    }

    String L(String en, String ru) { return russian ? ru : en; }

    /**
     * Results follow the order of entries, not of the section arguments.
     */
    List<Entry> in(int... sections)
    {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries)
            for (int s : sections)
                if (e.section == s) out.add(e);
        return out;
    }

    /** Runs `then` once the details of `id` are known, queueing one
     * request for them if needed. */
    void withDetails(int id, Runnable then)
    {
        // Known details run the callback at once, synchronously.
        if (details.containsKey(id)) { then.run(); return; }
        List<Runnable> w = waiting.get(id);
        // Only the first waiter for an id queues a request, so each id is asked for once while
        // pending.
        if (w == null) { waiting.put(id, w = new ArrayList<>()); detailRequests.add(id); }
        w.add(then);
    }

    void delivered(int id, Details d)
    {
        // Stored before the callbacks run, because they read details.get(id); a delivery nobody
        // waited for is cached as well.
        details.put(id, d);
        List<Runnable> w = waiting.remove(id);
        if (w != null) for (Runnable r : w) r.run();
    }

    void finish(int action, int id, String[] paths)
    {
        // Results first and done last, so the polling side reads a complete result; clearing
        // current drops late deliveries and clearing the queue stops further fetching.
        resultAction = action; resultID = id; resultPaths = paths != null ? paths : new String[0];
        if (dialog != null) dialog.dismiss();
        detailRequests.clear();
        current = null;
        done = true;
    }

    /* ---------------- Navigation stack ---------------- */

    void show()
    {
        // The dialog root stacks the background picture under the screen stack.
        dialog = fullScreenDialog(activity);

        FrameLayout root = new FrameLayout(activity);
        /* The background picture, plain parchment where there is none. */
        ImageView bg = new ImageView(activity);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bg.setBackgroundColor(PARCHMENT);
        // Without a picture the parchment colour fills the screen.
        if (background != null) bg.setImageBitmap(background);
        root.addView(bg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        stack = new FrameLayout(activity);
        root.addView(stack, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        dialog.setContentView(root);
        /* Back pops one screen, or cancels the picker from the first one. */
        dialog.setOnKeyListener((dlg, code, ev) -> {
            // Only the key-up of Back is handled, and setCancelable(false) keeps the key-down from
            // cancelling the dialog, so one press pops one screen.
            if (code != KeyEvent.KEYCODE_BACK || ev.getAction() != KeyEvent.ACTION_UP)
                return false;
            back();
            return true;
        });
        dialog.setCancelable(false);

        // The start screen is pushed before show, so the dialog opens on it.
        push(startScreen());
        dialog.show();
    }

    void push(View v)
    {
        // The previous screen is hidden instead of removed, so its scroll position and tab survive
        // a return to it.
        if (!screens.isEmpty()) screens.get(screens.size() - 1).setVisibility(View.GONE);
        screens.add(v);
        stack.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    void back()
    {
        // Back from the first screen closes the picker with CANCEL.
        if (screens.size() <= 1) { finish(CANCEL, 0, null); return; }
        View top = screens.remove(screens.size() - 1);
        stack.removeView(top);
        screens.get(screens.size() - 1).setVisibility(View.VISIBLE);
    }

    /** A screen skeleton: header with back text, centered title and an
     * optional view on the right. */
    LinearLayout screen(String title, String backText, Runnable onBack, View right)
    {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        /* Keep clear of cutouts on either side. */
        int[] safe = DRODActivity.getSafeInsets();
        // The larger of the two side insets goes on both sides so the centred title stays centred.
        int inset = Math.max(safe[0], safe[2]);
        col.setPadding(inset, 0, inset, 0);

        FrameLayout header = new FrameLayout(activity);
        TextView t = label(activity, 22, true, INK, 1);
        t.setText(title);
        t.setGravity(Gravity.CENTER);
        // The title spans the whole header and is centred; the back text overlays its start edge.
        header.addView(t, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        TextView b = label(activity, 17, false, INK, 1);
        b.setText(backText);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
        b.setOnClickListener(v -> onBack.run());
        header.addView(b, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.START));

        if (right != null)
            header.addView(right, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.END));
        // Fixed 48dp header; each screen adds its content below with weight.
        col.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 48)));
        return col;
    }

    View startScreen()
    {
        // The start screen's close mark cancels the picker at once instead of popping.
        LinearLayout col = screen(L("Where to?", "Куда отправимся?"), "✕",
            () -> finish(CANCEL, 0, null), null);

        // Each card shows the first entry's picture, or the current hold's if it belongs to that
        // group; 0 for an empty group means no picture.
        List<Entry> story = in(MAIN_GAMES), dungeons = in(OFFICIAL_EXTRAS, PLAYER_MADE);
        int storyID = story.isEmpty() ? 0 : story.get(0).id;
        int dungeonsID = dungeons.isEmpty() ? 0 : dungeons.get(0).id;
        for (Entry e : story) if (e.id == currentID) storyID = e.id;
        for (Entry e : dungeons) if (e.id == currentID) dungeonsID = e.id;

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(dp(activity, 24), dp(activity, 4), dp(activity, 24), dp(activity, 12));

        View storyCard = bigCard(L("The story", "Сюжет"),
            L("The five DROD games, from King Dugan's Dungeon to The Second Sky",
              "Пять частей DROD — от King Dugan's Dungeon до The Second Sky"),
            storyID, () -> push(storyScreen()));
        row.addView(storyCard, cardParams());
        View gap = new View(activity);
        // A 24dp spacer; the two cards share the rest of the row equally.
        row.addView(gap, new LinearLayout.LayoutParams(dp(activity, 24), 1));
        View dungCard = bigCard(L("Dungeons", "Подземелья"),
            String.format(L("Official add-ons and player-made dungeons: %d",
                            "Официальные дополнения и подземелья игроков: %d"), dungeons.size()),
            dungeonsID, () -> push(dungeonsScreen()));
        row.addView(dungCard, cardParams());
        // Weight 1 with zero height gives the card row all height left below the header.
        col.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        return col;
    }

    LinearLayout.LayoutParams cardParams()
    {
        // Zero width with weight 1, so cards split the row width equally.
        return new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
    }

    /** Landing-page card: picture above, title, subtitle. */
    View bigCard(String title, String subtitle, int entryID, Runnable onClick)
    {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(paper(activity, false));
        col.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
        ImageView pic = picture(activity, true);
        // The picture takes whatever height the title and subtitle leave.
        col.addView(pic, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        TextView t = label(activity, 24, true, INK, 1);
        t.setText(title);
        t.setPadding(dp(activity, 2), dp(activity, 10), 0, 0);
        col.addView(t);
        TextView s = label(activity, 15, false, INK_LIGHT, 3);
        s.setText(subtitle);
        s.setPadding(dp(activity, 2), dp(activity, 4), 0, 0);
        col.addView(s);
        col.setOnClickListener(v -> onClick.run());
        pressable(col);
        // Details are fetched only for their room picture here; the callback runs at once if they
        // are cached.
        if (entryID != 0)
            withDetails(entryID, () -> {
                Details d = details.get(entryID);
                if (d.room != null) pic.setImageBitmap(d.room);
            });
        return col;
    }

    /* ---------------- Story: horizontal row of the main games ------ */

    void pressable(View v)
    {
        v.setOnTouchListener((view, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) view.setAlpha(0.75f);
            else if (ev.getAction() == MotionEvent.ACTION_UP
                     || ev.getAction() == MotionEvent.ACTION_CANCEL) view.setAlpha(1f);
            // Returning false lets the click listener still get the touch; the view only dims to
            // 0.75 while pressed.
            return false;
        });
    }

    View storyScreen()
    {
        LinearLayout col = screen(L("The story", "Сюжет"), "‹ " + L("Back", "Назад"),
            this::back, null);

        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(activity, 16), dp(activity, 4), dp(activity, 16), dp(activity, 8));
        scroll.addView(row, new HorizontalScrollView.LayoutParams(WRAP_CONTENT, MATCH_PARENT));

        View playing = null;
        for (Entry e : in(MAIN_GAMES))
        {
            View card = storyCard(e, e.id == currentID);
            // Cards have a fixed 270dp width, so the row scrolls when they overflow.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(activity, 270), MATCH_PARENT);
            p.rightMargin = dp(activity, 16);
            row.addView(card, p);
            if (e.id == currentID) playing = card;
        }
        col.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        if (playing != null)
        {
            View p = playing;
            // Posted so it runs after layout, when getLeft has its real value; the 40dp offset
            // leaves the previous card's edge in view.
            scroll.post(() -> scroll.scrollTo(Math.max(0, p.getLeft() - dp(activity, 40)), 0));
        }
        return col;
    }

    View storyCard(Entry e, boolean playing)
    {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(paper(activity, playing));
        col.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
        ImageView pic = picture(activity, true);
        // Picture and text split the card height 42 to 58.
        col.addView(pic, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 42));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(activity, 2), dp(activity, 8), dp(activity, 2), 0);
        int dot = e.title.indexOf(". ");
        // A title like "Name. Rest" is split at its first ". ": the label reads "Name" and the
        // heading "Rest". Without ". " the label uses the fixed fallback name and the heading the
        // whole title.
        String gameName = dot >= 0 ? e.title.substring(0, dot) : "DROD";
        TextView label = label(activity, 13, true, GOLD, 1);
        label.setText(playing ? gameName + " · " + L("PLAYING NOW", "СЕЙЧАС ИГРАЕТЕ") : gameName);
        text.addView(label);
        TextView t = label(activity, 20, true, INK, 2);
        t.setText(dot >= 0 ? e.title.substring(dot + 2) : e.title);
        text.addView(t);
        TextView pos = label(activity, 14, false, INK_LIGHT, 2);
        text.addView(pos);
        TextView desc = label(activity, 14, false, INK, 4);
        desc.setPadding(0, dp(activity, 6), 0, 0);
        text.addView(desc);
        col.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 58));

        // Tapping a story card starts that game at once with SELECT.
        col.setOnClickListener(v -> finish(SELECT, e.id, null));
        pressable(col);
        // Position, description and picture fill in when the details arrive; until then they stay
        // empty.
        withDetails(e.id, () -> {
            Details d = details.get(e.id);
            if (d.room != null) pic.setImageBitmap(d.room);
            pos.setText(d.position);
            desc.setText(d.description);
        });
        return col;
    }

    /* ---------------- Dungeons: list (segmented) + detail panel ----- */

    View dungeonsScreen()
    {
        TextView importBtn = label(activity, 17, false, INK, 1);
        importBtn.setText(L("Import", "Импорт") + " ⤓");
        importBtn.setGravity(Gravity.CENTER_VERTICAL);
        importBtn.setPadding(dp(activity, 16), 0, dp(activity, 16), 0);
        // The import button sits at the right of the header, passed to screen() as its right view.
        importBtn.setOnClickListener(v -> importFiles());

        LinearLayout col = screen(L("Dungeons", "Подземелья"), "‹ " + L("Back", "Назад"),
            this::back, importBtn);

        LinearLayout region = new LinearLayout(activity);
        region.setOrientation(LinearLayout.HORIZONTAL);
        region.setPadding(dp(activity, 12), dp(activity, 2), dp(activity, 12), dp(activity, 8));
        col.addView(region, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        /* List column */
        LinearLayout leftCol = new LinearLayout(activity);
        leftCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout segs = new LinearLayout(activity);
        segs.setOrientation(LinearLayout.HORIZONTAL);
        segs.setBackground(paper(activity, false));
        segOfficial = segment(L("Official", "Официальные"), () -> setTab(false));
        segPlayer = segment(L("Player-made", "Пользовательские"), () -> setTab(true));
        segs.addView(segOfficial, new LinearLayout.LayoutParams(0, dp(activity, 34), 1));
        segs.addView(segPlayer, new LinearLayout.LayoutParams(0, dp(activity, 34), 1));
        leftCol.addView(segs, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        listView = new ListView(activity);
        listView.setBackground(paper(activity, false));
        listView.setDivider(new android.graphics.drawable.ColorDrawable(FRAME));
        listView.setDividerHeight(1);
        listView.setSelector(new android.graphics.drawable.ColorDrawable(PAPER_SEL));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Each row is built fresh and reads shownID and currentID at call time, so
        // notifyDataSetChanged redraws the highlight and the check mark.
        adapter = new BaseAdapter()
        {
            public int getCount() { return list.size(); }
            public Object getItem(int i) { return list.get(i); }
            public long getItemId(int i) { return list.get(i).id; }
            public View getView(int i, View convert, ViewGroup parent)
            {
                Entry e = list.get(i);
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 8));
                // The shown entry gets the selected fill; the current hold is bold with a check
                // mark.
                if (e.id == shownID) row.setBackgroundColor(PAPER_SEL);
                TextView t = label(activity, 17, e.id == currentID, INK, 2);
                t.setText(e.id == currentID ? e.title + "  ✓" : e.title);
                row.addView(t);
                if (e.subtitle != null && !e.subtitle.isEmpty())
                {
                    TextView a = label(activity, 13, false, INK_LIGHT, 1);
                    a.setText(e.subtitle);
                    row.addView(a);
                }
                return row;
            }
        };
        listView.setAdapter(adapter);
        // A row tap only shows its details; playing needs the Play button.
        listView.setOnItemClickListener((parent, view, pos, id) -> showDetail(list.get(pos)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        lp.topMargin = dp(activity, 8);
        leftCol.addView(listView, lp);
        // List and detail panel split the width 38 to 62.
        region.addView(leftCol, new LinearLayout.LayoutParams(0, MATCH_PARENT, 38));

        View divider = new View(activity);
        // A 12dp gap between list and panel.
        region.addView(divider, new LinearLayout.LayoutParams(dp(activity, 12), 1));

        /* Detail panel */
        LinearLayout right = new LinearLayout(activity);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setBackground(paper(activity, false));
        right.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 10));

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        dPicture = picture(activity, false);
        // Picture and text share the top half 46 to 54.
        top.addView(dPicture, new LinearLayout.LayoutParams(0, MATCH_PARENT, 46));
        LinearLayout textCol = new LinearLayout(activity);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setPadding(dp(activity, 14), 0, 0, 0);
        dTitle = label(activity, 21, true, INK, 2);
        dAuthor = label(activity, 14, false, INK_LIGHT, 1);
        dAuthor.setPadding(0, dp(activity, 3), 0, 0);
        dPosition = label(activity, 13, false, INK_LIGHT, 2);
        dPosition.setPadding(0, dp(activity, 6), 0, 0);
        textCol.addView(dTitle); textCol.addView(dAuthor); textCol.addView(dPosition);
        View sp = new View(activity);
        // The weighted spacer pushes the buttons to the bottom of the text column.
        textCol.addView(sp, new LinearLayout.LayoutParams(1, 0, 1f));

        LinearLayout btns = new LinearLayout(activity);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        dPlay = button(activity, L("Play", "Играть"), true);
        // With nothing shown the button is hidden, and shownID 0 guards the click as well.
        dPlay.setOnClickListener(v -> { if (shownID != 0) finish(SELECT, shownID, null); });
        dDelete = button(activity, L("Delete", "Удалить"), false);
        dDelete.setOnClickListener(v -> askDelete());
        btns.addView(dPlay);
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        deleteParams.leftMargin = dp(activity, 10);
        btns.addView(dDelete, deleteParams);
        textCol.addView(btns);
        top.addView(textCol, new LinearLayout.LayoutParams(0, MATCH_PARENT, 54));
        right.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 50));

        dBodyScroll = new ScrollView(activity);
        // Unlimited lines, since the scroll view around it handles long descriptions.
        dBody = label(activity, 15, false, INK, 0);
        dBodyScroll.addView(dBody);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 50);
        bp.topMargin = dp(activity, 12);
        right.addView(dBodyScroll, bp);
        region.addView(right, new LinearLayout.LayoutParams(0, MATCH_PARENT, 62));

        /* Open on the player-made tab when the current hold is one. */
        boolean playerMade = false;
        // The dungeons screen opens on the tab holding the current hold. setTab runs last because
        // it needs the list, adapter and detail views built above.
        for (Entry e : in(PLAYER_MADE))
            if (e.id == currentID) playerMade = true;
        setTab(playerMade);
        return col;
    }

    TextView segment(String text, Runnable onClick)
    {
        TextView t = label(activity, 15, false, INK, 1);
        t.setText(text);
        t.setGravity(Gravity.CENTER);
        t.setOnClickListener(v -> onClick.run());
        return t;
    }

    void setTab(boolean playerMade)
    {
        playerMadeTab = playerMade;
        for (TextView seg : new TextView[]{segOfficial, segPlayer})
        {
            // A segment counts as selected when it is the player segment and the player tab is
            // wanted, or the official one and it is not.
            boolean selected = (seg == segPlayer) == playerMade;
            seg.setTypeface(selected ? serifBold : serif);
            GradientDrawable g = new GradientDrawable();
            g.setCornerRadius(dp(activity, 10));
            // Unselected segments are transparent and show the strip behind them.
            g.setColor(selected ? PAPER_SEL : Color.TRANSPARENT);
            seg.setBackground(g);
        }
        // The official tab lists tutorials too, in the order of entries.
        list = playerMade ? in(PLAYER_MADE) : in(OFFICIAL_EXTRAS, TUTORIALS);
        int select = 0;
        for (int i = 0; i < list.size(); ++i)
            if (list.get(i).id == currentID) select = i;
        // An empty list shows the import hint instead of an entry.
        showDetail(list.isEmpty() ? null : list.get(select));
        final int s = select;
        // Posted to run after layout, and scrolls so the selected row sits about two rows below
        // the top; with s = 5, row 3 is first, and s of 0 or 1 stays at the top.
        listView.post(() -> listView.setSelection(Math.max(0, s - 2)));
    }

    void showDetail(Entry e)
    {
        // shownID changes before notifyDataSetChanged so the highlight moves to the new row.
        shownID = e != null ? e.id : 0;
        adapter.notifyDataSetChanged();
        dTitle.setText(e != null ? e.title : L("Nothing here yet", "Здесь пока пусто"));
        dAuthor.setText(e != null && e.subtitle != null && !e.subtitle.isEmpty()
            ? L("by", "Автор:") + " " + e.subtitle : "");
        // The previous entry's position, text and picture are cleared before the new details
        // arrive.
        dPosition.setText("");
        dBody.setText(e == null
            ? L("Import .hold files with the button at the top right.",
                "Добавьте файлы .hold кнопкой справа сверху.") : "");
        dBodyScroll.scrollTo(0, 0);
        dPicture.setImageBitmap(null);
        dPlay.setVisibility(e != null ? View.VISIBLE : View.GONE);
        dDelete.setVisibility(e != null && e.deletable ? View.VISIBLE : View.GONE);
        if (e != null)
        {
            int id = e.id;
            withDetails(id, () -> {
                // A late callback for an entry no longer shown is ignored.
                if (shownID != id) return;          // selection changed meanwhile
                Details d = details.get(id);
                dPosition.setText(d.position);
                dBody.setText(d.description);
                if (d.room != null) dPicture.setImageBitmap(d.room);
            });
        }
    }

    void askDelete()
    {
        // The id is captured now, so confirming deletes the entry shown when the dialog opened.
        int id = shownID;
        if (id == 0) return;
        new AlertDialog.Builder(activity)
            .setTitle(dTitle.getText())
            .setMessage(L("Delete this dungeon and all progress in it?",
                          "Удалить это подземелье и весь прогресс в нём?"))
            .setNegativeButton(L("Cancel", "Отмена"), null)
            .setPositiveButton(L("Delete", "Удалить"),
                (d, which) -> finish(DELETE, id, null))
            .show();
    }

    void importFiles()
    {
        // Opens the system document picker for any type with multiple selection; the result comes
        // back through onActivityResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, IMPORT_REQUEST);
    }

    /* Called from NativeScreens.onActivityResult: copy the chosen files
     * into a cache folder and close the picker with IMPORT and the
     * copied file paths. */
    void imported(Intent data)
    {
        List<android.net.Uri> uris = new ArrayList<>();
        // Several chosen files come as clip data, a single one as the data URI.
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); ++i)
                uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null)
            uris.add(data.getData());
        File dir = new File(activity.getCacheDir(), "import");
        // The copies go into cache/import.
        dir.mkdirs();
        List<String> paths = new ArrayList<>();
        for (android.net.Uri uri : uris)
        {
            String name = displayName(uri);
            // Only .hold and .dmf names are copied, whatever their case; other files are skipped.
            if (!(name.toLowerCase().endsWith(".hold") || name.toLowerCase().endsWith(".dmf")))
                continue;
            // A file with the same name, earlier in this batch or from before, is overwritten.
            File out = new File(dir, name);
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 FileOutputStream os = new FileOutputStream(out))
            {
                byte[] buf = new byte[65536];
                // Copies until read returns -1. Any exception skips that file, and its path is
                // added only after its copy finishes.
                for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                paths.add(out.getAbsolutePath());
            }
            catch (Exception e) { e.printStackTrace(); }
        }
        // With nothing copied the picker stays open and only a message is shown.
        if (paths.isEmpty())
        {
            /* Nothing usable was chosen: tell the user and keep the picker open. */
            new AlertDialog.Builder(activity)
                .setMessage(L("Choose .hold files (DROD level sets).",
                              "Выберите файлы .hold (наборы уровней DROD)."))
                .setPositiveButton("OK", null).show();
            return;
        }
        // Closes with IMPORT, id 0 and the copied absolute paths.
        finish(IMPORT, 0, paths.toArray(new String[0]));
    }

    String displayName(android.net.Uri uri)
    {
        // The last path segment is the fallback when the provider has no display name.
        String name = uri.getLastPathSegment();
        try (android.database.Cursor c = activity.getContentResolver().query(
                uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null))
        {
            // The provider's display name, when there is one, replaces the fallback.
            if (c != null && c.moveToFirst()) name = c.getString(0);
        }
        catch (Exception e) { /* fall back to the path segment */ }
        /* Path separators would make the copy write outside cache/import. */
        return name != null ? name.replace('/', '_') : "import.hold";
    }
}

}

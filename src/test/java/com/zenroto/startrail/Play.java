package com.zenroto.startrail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric stands in for the Android device. This launcher builds MainActivity through the activity
 * lifecycle, then for each comma-separated step of -Dplay clicks the shown view whose text or content description
 * equals the step (in the open dialog while one is showing), or else sends the key of that name (UP, DOWN, LEFT, RIGHT, W, A, S, D,
 * SPACE, Z, BACK). It prints the texts on screen and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Play {
    @Test public void play() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get(); settle(activity);
        for (String step : System.getProperty("play", "").split(",")) { step = step.trim(); if (step.isEmpty()) continue;
            boolean clicked = click(activity, step); if (!clicked) key(activity, step); System.out.println("> " + step + (clicked ? "" : " (key)")); settle(activity); }
        System.out.println(activity.isFinishing() ? "The app has closed." : "Screen:"); for (String s : texts(activity.getWindow().getDecorView(), new ArrayList<>())) System.out.println("  " + s);
        Dialog dialog = dialog(); if (dialog != null) { System.out.println("Dialog:"); for (String s : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) System.out.println("  " + s); }
        View screen = activity.getWindow().getDecorView(); Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(bitmap); screen.draw(canvas);
        if (dialog != null) { View d = dialog.getWindow().getDecorView(); canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f); d.draw(canvas); }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); } System.out.println("Saved target/screen.png");
    }

    /** Lets MainActivity's worker finish, then runs what it posted to the main looper. */
    static void settle(MainActivity activity) throws Exception { do { while (activity.pending != null && !activity.pending.isDone()) Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); } while (activity.pending != null && !activity.pending.isDone()); }
    static Dialog dialog() { Dialog dialog = ShadowDialog.getLatestDialog(); return dialog != null && dialog.isShowing() ? dialog : null; }
    static View find(View view, String step) { if (!view.isShown()) return null; if (step.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView && step.equals(shown((TextView) view))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), step); if (found != null) return found; } return null; }
    static String shown(TextView view) { return view.getText().toString().replace("\n", " | "); }
    static List<String> texts(View view, List<String> out) { if (!view.isShown()) return out; if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(shown((TextView) view) + (view.isEnabled() ? "" : "  (disabled)"));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out); return out; }
    /** Clicks the shown view whose text or content description is the step: in the open dialog if there is one, else in the activity. */
    static boolean click(MainActivity activity, String step) { Dialog dialog = dialog(); View view = find((dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView(), step); if (view == null) return false;
        if (view.getParent() instanceof AbsListView) { AbsListView list = (AbsListView) view.getParent(); int at = list.getPositionForView(view); list.performItemClick(view, at, list.getItemIdAtPosition(at)); } else view.performClick(); return true; }
    static void key(MainActivity activity, String name) { Dialog dialog = dialog(); int code = KeyEvent.keyCodeFromString("KEYCODE_" + (name.matches("UP|DOWN|LEFT|RIGHT") ? "DPAD_" + name : name)); if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("No view or key named " + name);
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) { KeyEvent event = new KeyEvent(action, code); if (dialog != null) dialog.dispatchKeyEvent(event); else activity.dispatchKeyEvent(event); } }
}

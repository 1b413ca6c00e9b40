/*
 * Drives MainActivity end to end under Robolectric through Play's click, key and settle helpers,
 * checking screen texts, dialogs, saved preferences and the live game state. Tests set up a state
 * by writing the "startrail.v1" preferences (completed, unlocked, selected, room.N, endless.turn)
 * while the app is closed and then starting it; close() followed by start() stands for leaving and
 * relaunching. Cell numbers such as 322 are values of the first campaign room, read back from
 * a.game.
 */
package com.zenroto.startrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, run through MainActivity as a player would: taps, keys and swipes (Play's helpers). */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {
    ActivityController<MainActivity> controller; MainActivity a;
    /**
     * The app reads this file at launch, so keys written here before start() decide what the home
     * screen and the game show.
     */
    SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("startrail.v1", 0); }
    /**
     * setup() brings the activity up to resumed; settle then waits for any worker and drains the
     * main looper so the first screen is in place.
     */
    MainActivity start() throws Exception { controller = Robolectric.buildActivity(MainActivity.class).setup(); a = controller.get(); Play.settle(a); return a; }
    /**
     * Must run before the next start(), which replaces controller and a.
     */
    void close() { controller.pause().stop().destroy(); }
    MainActivity reopen() throws Exception { close(); return start(); }
    List<String> screen() { return Play.texts(a.getWindow().getDecorView(), new ArrayList<>()); }
    List<String> dialog() { return Play.texts(Play.dialog().getWindow().getDecorView(), new ArrayList<>()); }
    /**
     * Each step must match a shown view, with the step as the failure message, and the app settles
     * before the next step.
     */
    void tap(String... steps) throws Exception { for (String step : steps) { assertTrue(step, Play.click(a, step)); Play.settle(a); } }
    /**
     * Keys are not checked here; Play.key throws for a name with no key code.
     */
    void key(String... names) throws Exception { for (String name : names) { Play.key(a, name); Play.settle(a); } }
    /** A saved turn one step above the exit, every crate on its plate and the key held. */
    static String besideTheExit(GameCore.Room room) throws Exception { GameCore.Session s = new GameCore.Session(room); s.turn.crates = new HashSet<>(room.plates); s.turn.hasKey = true; s.turn.player = room.exit - GameCore.WIDTH; return GameData.sessionJSON(s).toString(); }

    @Test public void homeShowsTheJourney() throws Exception {
        start(); List<String> texts = screen();
        assertTrue(texts.contains("A sky waiting to be relit")); assertTrue(texts.contains("Start")); assertTrue(texts.contains("0 / 30"));
        // Endless stays disabled on a fresh install and shows its unlock condition.
        assertTrue(texts.contains("Endless challenges  ∞  (disabled)")); assertTrue(texts.contains("Light 6 chambers to unlock the endless challenges."));
        assertTrue(texts.contains("01    | The Dark Observatory · 1")); assertTrue(texts.contains("30   ◇ | The Last Light · 3  (disabled)")); assertTrue(texts.contains("Language · English"));
        // One finished chamber, index 0, turns Start into Continue and marks card 01.
        prefs().edit().putString("completed", "0").putInt("unlocked", 1).commit(); reopen(); texts = screen();
        assertTrue(texts.contains("Continue")); assertTrue(texts.contains("1 / 30")); assertTrue(texts.contains("01   ✦ | The Dark Observatory · 1"));
    }

    @Test public void aCardOpensItsChamberUnlessLocked() throws Exception {
        // Index 1 is still locked on a fresh install, so no game opens.
        start(); a.openRoom(1); assertNull(a.game);
        tap("01    | The Dark Observatory · 1"); assertTrue(screen().contains("01  The Dark Observatory")); assertTrue(screen().contains("0 steps  ·  0 pushes  ·  ✦ 0/3  ·  0/2"));
    }

    @Test public void movesByButtonKeyAndSwipePushButNeverPull() throws Exception {
        start(); tap("Start"); key("LEFT"); assertTrue(screen().contains("Blocked: crates can be pushed, not pulled."));
        // Right pushes the crate at 322 to 323 and puts the player on 322; A then steps back to
        // 321 while that crate stays on 323.
        tap("Right"); assertEquals(new HashSet<>(List.of(133, 323)), a.game.turn.crates); key("A"); assertEquals(new HashSet<>(List.of(133, 323)), a.game.turn.crates); assertEquals(321, a.game.turn.player);
        View board = a.board; long now = SystemClock.uptimeMillis(); board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0)); board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 300, 0));
        // The swipe runs 200 pixels downward, from y 100 to 300, and counts as one more step.
        assertEquals(385, a.game.turn.player); assertEquals(3, a.game.turn.steps); // swiped down
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888); board.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()]; bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Set<Integer> colours = new HashSet<>(); for (int p : pixels) colours.add(p); assertTrue(colours.contains(0xffe8efe9)); assertTrue(colours.contains(0xffa97b3c)); // the player and a crate off its plate
    }

    @Test public void undoTakesBackATurn() throws Exception {
        // Z puts the crate back on 322, the player on 321 and steps back to 0.
        start(); tap("Start", "Right"); key("Z"); assertEquals(new HashSet<>(List.of(133, 322)), a.game.turn.crates); assertEquals(321, a.game.turn.player); assertEquals(0, a.game.turn.steps);
        // The Undo button has the same effect as Z.
        tap("Right", "Undo"); assertEquals(0, a.game.turn.steps);
    }

    @Test public void restartAsksThenStartsFresh() throws Exception {
        // The second Restart hits the dialog's button, because click searches an open dialog
        // first.
        start(); tap("Start", "Right", "Restart"); assertTrue(dialog().contains("Restart this chamber?")); tap("Restart");
        // Restarting also empties the undo history.
        assertNull(Play.dialog()); assertEquals(0, a.game.turn.steps); assertTrue(a.game.history.isEmpty());
    }

    @Test public void hintShowsTheNextDirection() throws Exception {
        start(); tap("Start", "Hint"); assertTrue(screen().contains("Hint: go up."));
    }

    @Test public void howToPlayExplainsTheRules() throws Exception {
        start(); tap("Start", "How to play"); assertTrue(dialog().contains("How to play")); assertTrue(String.join(" ", dialog()).contains("Walk into a crate to push it."));
    }

    @Test public void aWinIsSavedAndLeadsOn() throws Exception {
        // Plays the stored solution through act(), then walks the route to the exit.
        start(); tap("Start"); GameCore.Room room = a.game.room; for (int move : room.solution) a.act(move); for (int move : a.game.route(room.exit)) a.act(move);
        assertTrue(dialog().contains("One more light restored")); assertTrue(String.join(" ", dialog()).contains("pushes"));
        // Winning chamber 0 saves it as completed and unlocks index 1.
        tap("Next chamber"); assertTrue(screen().contains("02  The Dark Observatory")); assertEquals("0", prefs().getString("completed", "")); assertEquals(1, prefs().getInt("unlocked", 0));
        // after the last chamber the journey screen comes back
        close(); prefs().edit().putInt("unlocked", 29).putInt("selected", 29).putString("room.29", besideTheExit(a.data.campaign.get(29))).commit(); start();
        // DOWN steps onto the exit and wins; with no chamber after index 29, Next chamber returns
        // home, and completed becomes "0,29", shown as 2 / 30.
        key("DOWN"); tap("Next chamber"); assertNull(a.game); assertTrue(screen().contains("2 / 30")); assertEquals("0,29", prefs().getString("completed", ""));
    }

    @Test public void caughtOffersUndo() throws Exception {
        start(); close(); GameCore.Room room = a.data.campaign.get(10); GameCore.Session s = new GameCore.Session(room); s.turn.player = room.patrol.get(2); // two cells ahead of the keeper
        // The saved turn goes under room.10 with selected 10, so the relaunch opens that chamber
        // with the player already placed.
        prefs().edit().putInt("unlocked", 10).putInt("selected", 10).putString("room.10", GameData.sessionJSON(s).toString()).commit(); start();
        // Waiting one turn leads to capture; undoing it brings tick back to 0.
        tap("Wait one turn"); assertTrue(dialog().contains("The keeper saw you")); tap("Undo this turn"); assertNull(Play.dialog()); assertFalse(a.game.turn.caught); assertEquals(0, a.game.turn.tick);
    }

    @Test public void endlessUnlocksGeneratesResumesAndGoesOn() throws Exception {
        prefs().edit().putString("completed", "0,1,2,3,4,5").putInt("unlocked", 6).commit(); start();
        // Play.click is called directly, without settling, so the generating notice is seen while
        // the worker runs; BACK then returns to the journey screen.
        assertTrue(Play.click(a, "Endless challenges  ∞")); assertTrue(screen().contains("Generating a chamber…")); Play.key(a, "BACK"); assertTrue(screen().contains("Your journey"));
        // The first challenge uses seed(0).
        tap("Endless challenges  ∞"); assertTrue(screen().contains("Challenge 1")); long seed = a.game.room.seed; assertEquals(GameCore.seed(0), seed);
        // pending stays null and the seed matches, so the saved endless turn is resumed in the
        // same room.
        close(); prefs().edit().putString("endless.turn", besideTheExit(a.game.room)).commit(); start(); assertNull(a.pending); assertEquals(seed, a.game.room.seed);
        // The next challenge takes seed(1), and endless wins leave the six completed campaign
        // chambers unchanged.
        key("DOWN"); tap("Next chamber"); assertTrue(screen().contains("Challenge 2")); assertEquals(GameCore.seed(1), a.game.room.seed); assertEquals(6, a.completed.size());
    }

    @Test public void languageChangesEveryTextAndDirectionAndIsKept() throws Exception {
        // Choosing Arabic changes the texts and flips the root view to right-to-left.
        start(); tap("Language · English", "العربية"); assertTrue(screen().contains("ابدأ")); assertEquals(View.LAYOUT_DIRECTION_RTL, a.root.getLayoutDirection());
        // The choice survives a relaunch.
        reopen(); assertTrue(screen().contains("رحلتك")); assertTrue(a.data.rtl());
    }

    @Test public void privacyLinksOpenOrSayNoAppCan() throws Exception {
        start(); tap("Privacy & support", "Privacy policy"); Intent intent = shadowOf(a).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW, intent.getAction()); assertEquals("https://startrail.example/privacy.html", intent.getDataString());
        // checkActivities(true) makes Robolectric refuse to start an activity that nothing can
        // handle, so this link ends in the app's toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); tap("Privacy & support", "help@startrail.example"); assertEquals("No app on this device can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void reopeningResumesTheChamberAndTurn() throws Exception {
        // After relaunch, the first chamber and its one-step turn are restored, with the player on
        // 322.
        start(); tap("Start", "Right"); reopen(); assertTrue(screen().contains("01  The Dark Observatory")); assertEquals(1, a.game.turn.steps); assertEquals(322, a.game.turn.player);
    }

    @Test public void backGoesHomeThenCloses() throws Exception {
        // The first BACK leaves the game for home; the second finishes the activity.
        start(); tap("Start"); key("BACK"); assertNull(a.game); assertTrue(screen().contains("Your journey")); key("BACK"); assertTrue(a.isFinishing());
    }
}

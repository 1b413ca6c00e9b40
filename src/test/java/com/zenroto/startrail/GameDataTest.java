/*
 * Runs GameData against the app's real assets under Robolectric: the campaign's size, order and
 * validity, text lookup with its fallbacks and placeholders, and which saved turns restore
 * accepts. Each test builds its own GameData, so removing a text in one test leaves the others
 * untouched.
 */
package com.zenroto.startrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    @Test public void theCampaignHasThirtyValidChambersThatEndlessNeverRepeats() throws Exception {
        GameData data = new GameData(RuntimeEnvironment.getApplication()); assertEquals(30, data.campaign.size());
        for (int i = 0; i < 30; i++) { GameCore.Room room = data.campaign.get(i); assertTrue("chamber " + (i + 1), GameCore.validate(room));
            // Chamber i sits in chapter i/3 at place i%3, so i=13 is chapter 4, chamber 1; every
            // campaign seed lies below seed(0), the seed of the first endless challenge.
            assertEquals(i / 3, room.chapter); assertEquals(i % 3, room.chamber); assertTrue(room.seed < GameCore.seed(0)); }
    }

    @Test public void textsFallBackToEnglishThenTheKeyAndFillPlaceholders() throws Exception {
        GameData data = new GameData(RuntimeEnvironment.getApplication());
        data.language("xx"); assertEquals("en", data.language);
        assertEquals("Row 2, column 5", data.text("game.position", "row", 2, "column", 5)); assertEquals("no.such.key", data.text("no.such.key"));
        data.language("ar"); assertTrue(data.rtl()); assertEquals("الصف 2، العمود 5", data.text("game.position", "row", 2, "column", 5));
        data.texts.get("ar").remove("ui.back"); assertEquals("Back", data.text("ui.back"));
    }

    @Test public void restorePutsBackOnlyATurnStillInPlay() throws Exception {
        GameCore.Room room = new GameData(RuntimeEnvironment.getApplication()).campaign.get(0); GameCore.Session played = new GameCore.Session(room);
        played.move(1); String saved = GameData.sessionJSON(played).toString();
        GameCore.Session s = new GameCore.Session(room); GameData.restore(s, saved); assertEquals(played.turn.crates, s.turn.crates); assertEquals(1, s.turn.steps);
        // The won and caught variants rely on toString writing keys and values without spaces;
        // each of the four inputs must leave the turn fresh.
        for (String raw : new String[] { "", "{oops", saved.replace("\"won\":false", "\"won\":true"), saved.replace("\"caught\":false", "\"caught\":true") }) {
            s = new GameCore.Session(room); GameData.restore(s, raw); assertEquals(raw, 0, s.turn.steps); assertEquals(room.crates, s.turn.crates); }
    }
}

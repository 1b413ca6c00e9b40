/*
 * Checks GameCore's rules on a small hand-built arena: pushing and blocking, when the exit opens,
 * the patrol's capture and its undo, the solver, the hint and seeded generation. Each test builds
 * its own room(), since tests change crates, keys and patrols in place. By the asserts, move codes
 * are 0 up, 1 right, 2 down and 3 left: from (2,2), move(1) pushes the crate at (3,2) onto (4,2).
 */
package com.zenroto.startrail;

import static com.zenroto.startrail.GameCore.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class GameCoreTest {
    /** A 5×3 arena, a crate at (3,2) beside its plate at (4,2), the key at (1,1), the exit below (3,3); the player starts at (2,2). */
    static GameCore.Room room() { GameCore.Room r = new GameCore.Room(); for (int y = 1; y <= 3; y++) for (int x = 1; x <= 5; x++) r.puzzle.add(cell(x, y));
        // The exit (3,4) is floor but not puzzle, so the player can walk onto it while a crate
        // pushed there is blocked.
        r.floor.addAll(r.puzzle); r.exit = cell(3, 4); r.floor.add(r.exit); r.crates.add(cell(3, 2)); r.plates.add(cell(4, 2)); r.start = cell(2, 2); r.key = cell(1, 1); return r; }
    static Set<Integer> cells(Integer... cells) { return new HashSet<>(Arrays.asList(cells)); }
    static void walk(GameCore.Session s, List<Integer> moves) { for (int move : moves) s.move(move); }

    @Test public void cratesArePushedNeverPulledAndBlockedMovesCostNothing() {
        GameCore.Room room = room(); room.crates.add(cell(3, 3)); GameCore.Session s = new GameCore.Session(room);
        // Right from (2,2) pushes (3,2) onto (4,2), and the player takes the crate's old cell.
        s.move(1); assertEquals(cells(cell(4, 2), cell(3, 3)), s.turn.crates); assertEquals(1, s.turn.pushes); assertEquals(cell(3, 2), s.turn.player);
        // Down would push (3,3) onto the exit cell; the refused move adds nothing to history.
        s.move(2); assertTrue(s.blocked); assertEquals(cell(3, 2), s.turn.player); assertEquals(1, s.history.size()); // a crate never leaves the arena
        // Stepping left, away from the crate at (4,2), leaves it in place and clears blocked.
        s.move(3); assertFalse(s.blocked); assertEquals(cells(cell(4, 2), cell(3, 3)), s.turn.crates); assertEquals(cell(2, 2), s.turn.player);
        room = room(); room.crates.add(cell(4, 2)); s = new GameCore.Session(room);
        s.move(1); assertTrue(s.blocked); assertEquals(cells(cell(3, 2), cell(4, 2)), s.turn.crates); // crate into crate
        // The first up reaches (2,1); the second would leave the arena, so steps stays at 1.
        s.move(0); s.move(0); assertTrue(s.blocked); assertEquals(cell(2, 1), s.turn.player); assertEquals(1, s.turn.steps); // wall
    }

    @Test public void theExitOpensOnlyWithEveryCrateOnAPlateAndTheKey() {
        GameCore.Session s = new GameCore.Session(room());
        // The crate now sits on (4,2), so every plate is covered, but without the key the gate
        // stays shut.
        s.move(1); s.move(2); assertTrue(s.powered()); assertFalse(s.gateOpen());
        // From (3,3), down is the shut exit, so the player does not move.
        s.move(2); assertTrue(s.blocked); assertEquals(cell(3, 3), s.turn.player);
        walk(s, s.route(cell(1, 1))); assertTrue(s.turn.hasKey); assertTrue(s.gateOpen());
        walk(s, s.route(s.room.exit)); assertTrue(s.turn.won); assertEquals(s.room.exit, s.turn.player);
    }

    @Test public void thePatrolCatchesAndUndoRewindsIt() {
        GameCore.Room room = room(); room.key = -1; room.patrol.addAll(Arrays.asList(cell(1, 1), cell(1, 2), cell(1, 3), cell(1, 2))); GameCore.Session s = new GameCore.Session(room);
        // After one wait the keeper stands on the second patrol cell, (1,2).
        s.waitTurn(); assertFalse(s.turn.caught); assertEquals(cell(1, 2), s.guardCell()); // it looks down, away from (2,2)
        // Up to (2,1), then left to (1,1) on tick 3, when the keeper is back on (1,2).
        s.move(0); s.move(3); assertTrue(s.turn.caught); // into its sight: it stands at (1,2) again, looking up
        s.move(1); assertEquals(cell(1, 1), s.turn.player); // no move after a capture
        // Undo returns to tick 2, with the keeper on the third patrol cell and the player at
        // (2,1).
        s.undo(); assertFalse(s.turn.caught); assertEquals(2, s.turn.tick); assertEquals(cell(1, 3), s.guardCell()); assertEquals(cell(2, 1), s.turn.player);
    }

    @Test public void solveFindsTheFewestPushesOrNothing() {
        GameCore.Room r = room();
        GameCore.Proof proof = GameCore.solve(cell(2, 2), cells(cell(3, 2)), cells(cell(3, 3)), r.puzzle, 1000);
        // Up to (2,1), right to (3,1), then down pushes (3,2) onto (3,3).
        assertEquals(1, proof.pushes); assertEquals(Arrays.asList(0, 1, 2), proof.moves); // walk round to (3,1), then push down
        // From (1,2), the crate at (2,2) needs two pushes right to reach (4,2).
        assertEquals(2, GameCore.solve(cell(1, 2), cells(cell(2, 2)), cells(cell(4, 2)), r.puzzle, 1000).pushes);
        assertNull(GameCore.solve(cell(2, 2), cells(cell(3, 2)), cells(cell(4, 2), cell(2, 3)), r.puzzle, 1000)); // more plates than crates
        assertNull(GameCore.solve(cell(2, 2), cells(cell(1, 1)), cells(cell(4, 2)), r.puzzle, 1000)); // crate in a corner
        assertNull(GameCore.solve(cell(3, 2), cells(cell(3, 2)), cells(cell(4, 2)), r.puzzle, 1000)); // player on the crate
        // To push down from (3,1) the player would have to stand at (3,0), outside the arena.
        assertNull(GameCore.solve(cell(2, 2), cells(cell(3, 1)), cells(cell(3, 3)), r.puzzle, 1000)); // stuck against the wall
    }

    @Test public void hintPointsAtTheNextMoveOrNothing() {
        // One push right puts the only crate on its plate.
        GameCore.Room r = room(); assertEquals(Integer.valueOf(1), new GameCore.Session(r).hint());
        r.crates = cells(cell(3, 1)); assertNull(new GameCore.Session(r).hint());
    }

    @Test public void generateIsSeededAndValidated() {
        GameCore.Room a = GameCore.generate(3, 77), b = GameCore.generate(3, 77);
        assertEquals(a.floor, b.floor); assertEquals(a.crates, b.crates); assertEquals(a.plates, b.plates); assertEquals(a.start, b.start); assertEquals(a.solution, b.solution); assertEquals(77, a.seed);
        // Clearing the stored solution alone makes validate reject the room.
        assertTrue(GameCore.validate(a)); a.solution.clear(); assertFalse(GameCore.validate(a));
    }
}

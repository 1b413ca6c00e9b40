package com.zenroto.startrail;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Grid puzzle logic without platform dependencies:
 *  - solve():    exact min-pushes Sokoban solver (dead cells, A*)
 *  - generate(): seeded room generator
 *  - validate(): plays a generated room through relics, key, crates and gate
 *                with a turn-accurate guard model.
 */
public final class GameCore {

  /** Grid width. Index = x + y*WIDTH. */
  static final int WIDTH = 64;

  /** N, E, S, W deltas in the grid. */
  static final int[] DELTA = { -WIDTH, 1, WIDTH, -1 };

  // ---------- Grid helpers shared by the engine and tests ----------

  public static int cell(int x, int y) {
    return x + y * WIDTH;
  }

  public static int x(int cell) {
    // Masking and shifting only match cell() because WIDTH is 64 = 2^6 and x stays in 0..63. For
    // example, cell(3, 2) = 131, 131 & 63 = 3 and 131 >> 6 = 2. Negative cells do not round-trip.
    return cell & (WIDTH - 1);
  }

  public static int y(int cell) {
    // The shift by 6 divides by WIDTH for the same 2^6 reason as x().
    return cell >> 6;
  }

  /** Canonical, stable ordering used wherever set order must be reproducible. */
  static List<Integer> sorted(Set<Integer> set) {
    List<Integer> list = new ArrayList<>(set);
    Collections.sort(list);
    return list;
  }

  /** Flood fill from start over floor cells, avoiding blocked cells. */
  static Set<Integer> access(int start, Set<Integer> blocked, Set<Integer> floor) {
    Set<Integer> seen = new HashSet<>();
    Deque<Integer> queue = new ArrayDeque<>();
    seen.add(start);
    queue.add(start);
    while (!queue.isEmpty()) {
      int position = queue.remove();
      for (int delta : DELTA) {
        int next = position + delta;
        if (floor.contains(next) && !blocked.contains(next) && seen.add(next)) {
          queue.add(next);
        }
      }
    }
    return seen;
  }

  /** Shortest BFS player route from start to goal as directions, or null if unreachable. */
  public static List<Integer> walk(int start, int goal, Set<Integer> blocked, Set<Integer> floor) {
    Map<Integer, int[]> previous = new HashMap<>();
    Set<Integer> seen = new HashSet<>();
    Deque<Integer> queue = new ArrayDeque<>();
    seen.add(start);
    queue.add(start);
    while (!queue.isEmpty()) {
      int position = queue.remove();
      if (position == goal) {
        List<Integer> route = new ArrayList<>();
        while (previous.containsKey(position)) {
          int[] step = previous.get(position);
          route.add(step[1]);
          position = step[0];
        }
        Collections.reverse(route);
        return route;
      }
      for (int index = 0; index < 4; index++) {
        int next = position + DELTA[index];
        if (floor.contains(next) && !blocked.contains(next) && seen.add(next)) {
          previous.put(next, new int[] { position, index });
          queue.add(next);
        }
      }
    }
    return null;
  }

  // ---------- Exact Sokoban solver ----------

  /** A* state for the exact solver. */
  static final class Node {
    Set<Integer> crates;
    /**
     * player is the cell held after this node's push. action is the walk plus the push direction
     * that produced the node.
     */
    int player;
    int cost;
    int score;
    int serial;
    List<Integer> action;
    Node parent;
  }

  /** Proven solution. */
  public static final class Proof {
    /** Full player movement moves, including each exact walk to the crate side. */
    public final List<Integer> moves;

    public final int pushes;

    Proof(List<Integer> moves, int pushes) {
      this.moves = moves;
      this.pushes = pushes;
    }
  }

  static String key(Set<Integer> crates, Set<Integer> reachable) {
    // The smallest reachable cell names the player's whole region, so player positions that can
    // walk to each other share one state key.
    return sorted(crates).toString() + ":" + Collections.min(reachable);
  }

  /** Lower bound: minimal total Manhattan distance over all crate-to-plate assignments. */
  static int estimate(List<Integer> crates, List<Integer> plates, int index, int used) {
    if (index == crates.size()) {
      return 0;
    }
    // This stays at MAX_VALUE if there are fewer plates than crates. solve() only calls with equal
    // counts, so the addition below never overflows.
    int best = Integer.MAX_VALUE;
    for (int plate = 0; plate < plates.size(); plate++) {
      // The used mask caps plates at 31. With at most 4 crates the search visits at most 4! = 24
      // assignments. Manhattan distance never overestimates pushes, since each push moves one
      // crate one cell.
      int bit = 1 << plate;
      if ((used & bit) == 0) {
        int crate = crates.get(index);
        int target = plates.get(plate);
        int distance = Math.abs(x(crate) - x(target)) + Math.abs(y(crate) - y(target));
        best = Math.min(best, distance + estimate(crates, plates, index + 1, used | bit));
      }
    }
    return best;
  }

  /**
   * A* over push states (crate positions plus the player's reachable region);
   * the player walks between pushes are stored with each state and joined when
   * the solution is reconstructed. Returns {@code null} for invalid input, a
   * crate on a dead cell, an exhausted state limit, interruption or no solution.
   */
  public static Proof solve(int player, Set<Integer> crates, Set<Integer> plates, Set<Integer> floor, int limit) {
    // More than 4 crates is refused, which keeps the exhaustive estimate cheap.
    if (crates.isEmpty() || crates.size() != plates.size() || crates.size() > 4 || !floor.contains(player)
        || !floor.containsAll(crates) || crates.contains(player)) {
      return null;
    }
    // A crate shoved into a corner that is not a plate can never be moved onto a plate.
    Set<Integer> dead = new HashSet<>();
    for (int position : floor) {
      if (plates.contains(position)) {
        continue;
      }
      for (int index = 0; index < 4; index++) {
        // Consecutive directions pair up as N+E, E+S, S+W and W+N. A non-plate cell with walls on
        // two such sides is a corner, and a crate there can never move again.
        if (!floor.contains(position + DELTA[index]) && !floor.contains(position + DELTA[(index + 1) % 4])) {
          dead.add(position);
        }
      }
    }
    if (!Collections.disjoint(crates, dead)) {
      return null;
    }
    List<Integer> plateList = sorted(plates);
    Map<String, Integer> bestCost = new HashMap<>();
    PriorityQueue<Node> queue = new PriorityQueue<>(
        Comparator.comparingInt((Node node) -> node.score)
            .thenComparingInt(node -> node.cost)
            .thenComparingInt(node -> node.serial));
    Node root = new Node();
    root.player = player;
    root.crates = new HashSet<>(crates);
    root.action = Collections.emptyList();
    root.score = estimate(sorted(crates), plateList, 0, 0);
    queue.add(root);
    // Only the root key is recorded here; the root keeps cost 0 and serial 0.
    bestCost.put(key(crates, access(player, crates, floor)), 0);
    int serial = 0;
    // The limit bounds the distinct keys recorded, not the nodes expanded. The thread interrupt is
    // polled once per node.
    while (!queue.isEmpty() && bestCost.size() < limit && !Thread.currentThread().isInterrupted()) {
      Node node = queue.remove();
      Set<Integer> reach = access(node.player, node.crates, floor);
      // This is lazy deletion. A queued node whose cost is no longer the best recorded for its key
      // was replaced by a cheaper entry and is skipped.
      if (bestCost.getOrDefault(key(node.crates, reach), -1) != node.cost) {
        continue; // stale queue entry
      }
      if (node.crates.equals(plates)) {
        List<List<Integer>> actions = new ArrayList<>();
        Node current = node;
        while (current != null) {
          actions.add(current.action);
          current = current.parent;
        }
        Collections.reverse(actions);
        List<Integer> moves = new ArrayList<>();
        for (List<Integer> action : actions) {
          moves.addAll(action);
        }
        // Each push costs 1, so the cost is the push count.
        return new Proof(moves, node.cost);
      }
      for (int crate : sorted(node.crates)) {
        for (int index = 0; index < 4; index++) {
          int push = DELTA[index];
          int side = crate - push;
          int target = crate + push;
          if (!reach.contains(side) || !floor.contains(target) || node.crates.contains(target) || dead.contains(target)) {
            continue;
          }
          Set<Integer> nextCrates = new HashSet<>(node.crates);
          nextCrates.remove(crate);
          nextCrates.add(target);
          // After the push the player stands on the crate's old cell, so its region is flooded
          // from there.
          String nextKey = key(nextCrates, access(crate, nextCrates, floor));
          int nextCost = node.cost + 1;
          if (bestCost.getOrDefault(nextKey, Integer.MAX_VALUE) > nextCost) {
            bestCost.put(nextKey, nextCost);
            Node next = new Node();
            next.crates = nextCrates;
            next.player = crate;
            next.cost = nextCost;
            next.score = nextCost + estimate(sorted(nextCrates), plateList, 0, 0);
            next.serial = ++serial;
            next.parent = node;
            // The side cell is in reach, so walk finds a route, which is empty if the player
            // already stands there. It returns a fresh list, so appending the push direction is
            // allowed.
            next.action = walk(node.player, side, node.crates, floor);
            next.action.add(index);
            queue.add(next);
          }
        }
      }
    }
    return null;
  }

  // ---------- Procedural generator ----------

  /** Generated room layout and its solution. */
  public static final class Room {
    public int chapter;

    public int chamber;

    public int width;

    public int height;

    /** All walkable cells, including the side alcove and exit shaft outside the puzzle. */
    public Set<Integer> floor = new HashSet<>();

    /** Crate arena. */
    public Set<Integer> puzzle = new HashSet<>();

    public Set<Integer> crates = new HashSet<>();

    public Set<Integer> plates = new HashSet<>();

    public int start;

    /** Cell holding the gate key, or -1 if the room has none. */
    public int key = -1;

    public Set<Integer> relics = new HashSet<>();

    public List<Integer> patrol = new ArrayList<>();

    public int exit;

    /** Player moves of the crate solution found by the solver. */
    public List<Integer> solution = new ArrayList<>();

    public int parPushes;

    public long seed;
  }

  /** Deterministic seed per level index. */
  public static long seed(int level) {
    // Negative levels share the seed of level 0. For example, level 2 gives 9162026 + 209458 =
    // 9371484.
    return 9162026L + Math.max(0, level) * 104729L;
  }

  /**
   * Generates a room from the seed: a crate arena scrambled by pulling crates off
   * their plates, a side alcove with a relic (and a patrol on higher tiers) and an
   * exit shaft, and validates it before returning it. Returns {@code null} if no
   * valid room is found within the attempt budget or the thread is interrupted.
   */
  public static Room generate(int level, long seed) {
    // The tier rises every 5 levels and caps at 5. For example, level 12 gives tier 2, 3 plates
    // and a minimum of 9 pushes.
    int tier = Math.min(Math.max(0, level) / 5, 5);
    int plateCount = tier < 2 ? 2 : tier < 4 ? 3 : 4;
    int minimumSize = 5 + tier * 2;
    RandomSeed random = new RandomSeed(seed);
    for (int attempt = 0; attempt < 400 && !Thread.currentThread().isInterrupted(); attempt++) {
      // Width is 7..9 below tier 3 and 7..10 from tier 3 on; height is 7..8. Every column used
      // stays under WIDTH, so cells never wrap into the next row.
      int width = 7 + random.next(tier < 3 ? 2 : 3);
      int height = 7 + random.next(2);
      // Start from a full rectangle, then cut a corner and interior pockets while
      // keeping the floor connected.
      Set<Integer> shell = new HashSet<>();
      for (int y = 1; y <= height; y++) {
        for (int x = 1; x <= width; x++) {
          shell.add(cell(x, y));
        }
      }
      // Cut one corner cell.
      int notch = random.next(4);
      // notch 0..3 selects one of the four corners. Even values pick x = 1 and odd values x =
      // width; 0 and 1 pick y = 1.
      shell.remove(cell(notch % 2 == 0 ? 1 : width, notch / 2 == 0 ? 1 : height));
      for (int i = 0; i < 5 + tier / 2; i++) {
        int candidate = cell(2 + random.next(width - 2), 2 + random.next(height - 2));
        List<Integer> pocket = new ArrayList<>();
        pocket.add(candidate);
        if (i % 3 == 0) {
          // Every third pocket grows a second cell, east on even attempts and south on odd ones.
          // It may land on the border and is then skipped below.
          pocket.add(candidate + DELTA[attempt % 2 == 0 ? 1 : 2]);
        }
        for (int cellValue : pocket) {
          if (x(cellValue) <= 1 || x(cellValue) >= width || y(cellValue) <= 1 || y(cellValue) >= height) {
            continue;
          }
          Set<Integer> candidateFloor = new HashSet<>(shell);
          candidateFloor.remove(cellValue);
          // A cell is only removed if the remaining floor stays one connected region.
          if (access(Collections.min(candidateFloor), Collections.emptySet(), candidateFloor).size() == candidateFloor.size()) {
            shell = candidateFloor;
          }
        }
      }
      List<Integer> plateCandidates = new ArrayList<>();
      for (int cellValue : sorted(shell)) {
        int openNeighbours = 0;
        for (int delta : DELTA) {
          if (shell.contains(cellValue + delta)) {
            openNeighbours++;
          }
        }
        // Plates go only on interior cells with at least 3 open neighbours.
        if (x(cellValue) > 1 && x(cellValue) < width && y(cellValue) > 1 && y(cellValue) < height && openNeighbours >= 3) {
          plateCandidates.add(cellValue);
        }
      }
      if (plateCandidates.size() < plateCount + 3) {
        continue;
      }
      Set<Integer> plates = new HashSet<>(random.shuffle(plateCandidates).subList(0, plateCount));
      Set<Integer> initialCrates = new HashSet<>(plates);
      Set<Integer> candidateFloor = new HashSet<>(shell);
      candidateFloor.removeAll(initialCrates);
      int start = random.choose(sorted(candidateFloor));
      int lastCrate = -1;
      int lastPush = -1;
      // Scramble by pulling crates away from the plates, never undoing the previous pull.
      for (int move = 0; move < 50 + tier * 14; move++) {
        Set<Integer> reach = access(start, initialCrates, shell);
        List<int[]> pulls = new ArrayList<>();
        for (int crate : sorted(initialCrates)) {
          for (int direction = 0; direction < 4; direction++) {
            // This is a reverse push: the player on impact steps back to side and drags the crate
            // onto impact.
            int impact = crate + DELTA[direction];
            int side = impact + DELTA[direction];
            if (!reach.contains(impact) || !shell.contains(side) || initialCrates.contains(side)
                || (crate == lastCrate && direction == lastPush)) {
              continue;
            }
            pulls.add(new int[] { crate, impact, side, direction });
          }
        }
        if (pulls.isEmpty()) {
          break;
        }
        int[] chosen = random.choose(pulls);
        initialCrates.remove(chosen[0]);
        initialCrates.add(chosen[1]);
        start = chosen[2];
        // Together with lastPush, this forbids the opposite pull on the crate's new cell, which
        // would put it straight back.
        lastCrate = chosen[1];
        lastPush = (chosen[3] + 2) % 4;
      }
      Set<Integer> startReach = access(start, initialCrates, shell);
      // Scrambles are rejected if they leave a crate on a plate or give the player fewer than 12
      // reachable cells.
      if (!Collections.disjoint(initialCrates, plates) || startReach.size() < 12) {
        continue;
      }
      Proof proof = solve(start, initialCrates, plates, shell, 16000);
      // The solver proves the room solvable, and its push count must reach minimumSize.
      if (proof == null || proof.pushes < minimumSize) {
        continue;
      }
      // Reward cells are reachable from the start without moving a crate and are neither plates
      // nor the start cell.
      startReach.removeAll(plates);
      startReach.remove(start);
      List<Integer> rewards = random.shuffle(sorted(startReach));
      if (rewards.size() < 4) {
        continue;
      }
      Room room = new Room();
      room.chapter = Math.min(9, tier * 2);
      room.width = width + 6;
      room.height = height + 5;
      room.puzzle = shell;
      room.floor = new HashSet<>(shell);
      room.start = start;
      room.crates = initialCrates;
      room.plates = plates;
      room.seed = seed;
      if (tier > 0) {
        room.key = rewards.remove(rewards.size() - 1);
      }
      room.relics.add(rewards.remove(rewards.size() - 1));
      room.relics.add(rewards.remove(rewards.size() - 1));
      // The exit shaft hangs below the bottom row. gateColumn lies between 4 and 6, so it is never
      // the cut corner.
      int gateColumn = width / 2 + 1;
      int gateRow = height / 2;
      // This is a 3x3 alcove east of the arena, in columns width+2..width+4 and rows
      // gateRow..gateRow+2. Its centre holds the extra relic.
      for (int cellX = width + 2; cellX <= width + 4; cellX++) {
        for (int cellY = gateRow; cellY <= gateRow + 2; cellY++) {
          room.floor.add(cell(cellX, cellY));
        }
      }
      // Single-cell neck connecting the side alcove to the arena.
      room.floor.add(cell(width + 1, gateRow + 1));
      for (int cellY = height + 1; cellY <= height + 3; cellY++) {
        room.floor.add(cell(gateColumn, cellY));
      }
      room.exit = cell(gateColumn, height + 3);
      room.relics.add(cell(width + 3, gateRow + 1));
      if (tier >= 2) {
        // The patrol circles the alcove ring. Consecutive cells, including last to first, are
        // adjacent, which danger() relies on to derive the facing.
        room.patrol.addAll(Arrays.asList(
            cell(width + 2, gateRow), cell(width + 3, gateRow), cell(width + 4, gateRow),
            cell(width + 4, gateRow + 1), cell(width + 4, gateRow + 2), cell(width + 3, gateRow + 2),
            cell(width + 2, gateRow + 2), cell(width + 2, gateRow + 1)));
      }
      room.solution = proof.moves;
      room.parPushes = proof.pushes;
      if (validate(room)) {
        return room;
      }
    }
    return null;
  }

  /**
   * Plays the room: collects the arena relics and the key, replays the crate
   * solution without being caught or blocked, then requires an open gate, a
   * route to the exit, a safe path that wins with all relics, and a win along
   * the direct exit route.
   */
  public static boolean validate(Room room) {
    if (!room.floor.contains(room.start) || !room.puzzle.containsAll(room.crates) || !room.puzzle.containsAll(room.plates)
        || access(room.start, Collections.emptySet(), room.floor).size() != room.floor.size()) {
      return false;
    }
    Session session = new Session(room);
    Set<Integer> relicTargets = new HashSet<>(room.relics);
    // Only arena relics are collected first. The alcove relic is left for the escape search.
    relicTargets.retainAll(room.puzzle);
    List<Integer> targets = sorted(relicTargets);
    if (room.key >= 0) {
      targets.add(room.key);
    }
    for (int target : targets) {
      List<Integer> route = session.route(target);
      if (route == null) {
        return false;
      }
      for (int move : route) {
        session.move(move);
      }
    }
    // The crate solution starts from the start cell, and the earlier routes never move crates, so
    // the player returns there before replaying it.
    List<Integer> dock = session.route(room.start);
    if (dock == null) {
      return false;
    }
    dock.addAll(room.solution);
    for (int move : dock) {
      session.move(move);
      if (session.turn.caught || session.blocked) {
        return false;
      }
    }
    if (!session.gateOpen()) {
      return false;
    }
    List<Integer> openExit = session.route(room.exit);
    if (openExit == null) {
      return false;
    }
    // This is a breadth-first search over player cell, patrol phase and relics held. Pushing moves
    // are skipped so the gate stays powered, move 4 is a wait, and caught states are dropped.
    ArrayDeque<Session> escapes = new ArrayDeque<>();
    Set<String> visited = new HashSet<>();
    escapes.add(session.copy());
    boolean relicsPreserved = false;
    while (!escapes.isEmpty() && !Thread.currentThread().isInterrupted()) {
      Session current = escapes.remove();
      if (current.turn.won && current.turn.relics.equals(room.relics)) {
        relicsPreserved = true;
        break;
      }
      for (int move = 0; move < 5; move++) {
        Session candidate = current.copy();
        if (move == 4) {
          candidate.waitTurn();
        } else if (!candidate.turn.crates.contains(candidate.turn.player + DELTA[move])) {
          candidate.move(move);
        } else {
          continue;
        }
        if (!candidate.turn.caught) {
          String id = candidate.turn.player + ":"
              + candidate.turn.tick % Math.max(1, room.patrol.size()) + ":" + sorted(candidate.turn.relics);
          if (visited.add(id)) {
            escapes.add(candidate);
          }
        }
      }
    }
    // openExit was computed before the search, which only used copies, so it still starts from
    // this session's player cell.
    for (int move : openExit) {
      session.move(move);
    }
    return relicsPreserved && session.turn.won;
  }

  // ---------- Session: the real-time engine ----------

  /** Mutable state of one turn. */
  public static final class Turn {
    public Set<Integer> crates = new HashSet<>();

    public int player;

    public int steps;

    public int pushes;

    public int tick;

    public boolean hasKey;

    public Set<Integer> relics = new HashSet<>();

    public boolean caught;

    public boolean won;

    public Turn copy() {
      Turn next = new Turn();
      next.crates = new HashSet<>(crates);
      next.player = player;
      next.steps = steps;
      next.pushes = pushes;
      next.tick = tick;
      next.hasKey = hasKey;
      next.relics = new HashSet<>(relics);
      next.caught = caught;
      next.won = won;
      return next;
    }
  }

  /** A run through a room: current turn state, patrol tick and undo history. */
  public static final class Session {
    public final Room room;

    public Turn turn;

    public final Deque<Turn> history = new ArrayDeque<>();

    public boolean blocked;

    public Session(Room room) {
      this.room = room;
      turn = new Turn();
      turn.player = room.start;
      turn.crates.addAll(room.crates);
      // A room without a key counts the key as already held.
      turn.hasKey = room.key < 0;
    }

    public Session copy() {
      Session clone = new Session(room);
      clone.turn = turn.copy();
      return clone;
    }

    public boolean powered() {
      return turn.crates.equals(room.plates);
    }

    public boolean gateOpen() {
      return powered() && turn.hasKey;
    }

    public int guardCell() {
      return room.patrol.isEmpty() ? -1 : room.patrol.get(turn.tick % room.patrol.size());
    }

    public int guardNext() {
      return room.patrol.isEmpty() ? -1 : room.patrol.get((turn.tick + 1) % room.patrol.size());
    }

    /** The guard's cell plus up to two open cells ahead in its walking direction. */
    public Set<Integer> danger() {
      Set<Integer> result = new HashSet<>();
      int guard = guardCell();
      if (guard < 0) {
        return result;
      }
      // The facing is the step to the next patrol cell, which is one of the DELTA values when
      // patrol cells are adjacent.
      int direction = guardNext() - guard;
      result.add(guard);
      for (int distance = 1; distance <= 2; distance++) {
        int ahead = guard + direction * distance;
        if (!room.floor.contains(ahead) || turn.crates.contains(ahead)) {
          break;
        }
        result.add(ahead);
      }
      return result;
    }

    /** One turn of player motion; the patrol acts at the end of the turn. */
    public void move(int direction) {
      // Rejected and blocked moves leave no history entry, so undo never restores a no-op.
      if (direction < 0 || direction > 3 || turn.won || turn.caught) {
        return;
      }
      blocked = false;
      int step = turn.player + DELTA[direction];
      // The exit cell acts as a wall until the gate is open.
      if (!room.floor.contains(step) || (step == room.exit && !gateOpen())) {
        blocked = true;
        return;
      }
      int beyond = step + DELTA[direction];
      boolean pushing = turn.crates.contains(step);
      // Crates can only be pushed within the arena, never into the alcove or shaft.
      if (pushing && (!room.puzzle.contains(beyond) || turn.crates.contains(beyond))) {
        blocked = true;
        return;
      }
      history.addLast(turn.copy());
      // Guard cell before the patrol advances.
      int guard = guardCell();
      if (pushing) {
        turn.crates.remove(step);
        turn.crates.add(beyond);
        turn.pushes++;
      }
      turn.player = step;
      turn.steps++;
      turn.tick++;
      if (step == room.key) {
        turn.hasKey = true;
      }
      if (room.relics.contains(step)) {
        turn.relics.add(step);
      }
      // Caught when stepping onto the guard's previous cell (head-on) or into its new sight.
      turn.caught = step == guard || danger().contains(step);
      // A win needs the gate open on arrival and no capture on that same turn.
      turn.won = !turn.caught && step == room.exit && gateOpen();
    }

    public void waitTurn() {
      if (turn.won || turn.caught) {
        return;
      }
      history.addLast(turn.copy());
      turn.tick++;
      turn.steps++;
      blocked = false;
      // The patrol has advanced; check the player's cell against its sight.
      turn.caught = danger().contains(turn.player);
    }

    public void undo() {
      if (!history.isEmpty()) {
        // This restores the whole turn copy, including tick, so the patrol rewinds too.
        turn = history.removeLast();
        blocked = false;
      }
    }

    public List<Integer> route(int goal) {
      return walk(turn.player, goal, turn.crates, room.floor);
    }

    /** First move towards the next goal: the arena, the crate solution, then key and exit. */
    public Integer hint() {
      if (turn.won || turn.caught) {
        return null;
      }
      List<Integer> path = null;
      if (powered()) {
        // Without a key, room.key is -1 but hasKey is already true, so the route goes to the exit.
        path = route(turn.hasKey ? room.exit : room.key);
      } else if (!room.puzzle.contains(turn.player)) {
        // Outside the arena the hint heads for the nearest arena cell; the loop walks every puzzle
        // cell.
        List<Integer> shortest = null;
        for (int cell : sorted(room.puzzle)) {
          List<Integer> candidate = route(cell);
          if (candidate != null && (shortest == null || candidate.size() < shortest.size())) {
            shortest = candidate;
          }
        }
        path = shortest;
      } else {
        // Solving over the puzzle cells keeps the hinted route inside the arena.
        Proof proof = solve(turn.player, turn.crates, room.plates, room.puzzle, 35000);
        if (proof != null) {
          path = proof.moves;
        }
      }
      // There is no hint when no route exists or the player already stands on the goal.
      return path == null || path.isEmpty() ? null : path.get(0);
    }
  }

  /** Seeded deterministic random source based on a 64-bit LCG. */
  static final class RandomSeed {
    long state;

    RandomSeed(long seed) {
      state = seed;
    }

    int next(int bound) {
      // 64-bit LCG; the high 32 bits are reduced modulo the bound.
      state = state * 6364136223846793005L + 1442695040888963407L;
      // state >>> 32 is non-negative, so the result is in 0..bound-1. A bound of 0 or less yields
      // 0.
      return (int) ((state >>> 32) % Math.max(1, bound));
    }

    <T> T choose(List<T> values) {
      // values must be non-empty.
      return values.get(next(values.size()));
    }

    <T> List<T> shuffle(List<T> values) {
      // This is a Fisher–Yates shuffle on a copy; the caller's list is left unchanged.
      List<T> copy = new ArrayList<>(values);
      for (int index = copy.size() - 1; index > 0; index--) {
        Collections.swap(copy, index, next(index + 1));
      }
      return copy;
    }
  }
}

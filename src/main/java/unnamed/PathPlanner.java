/*
 * Moves two units and three traffic items over a road graph built from the tile map, and keeps all
 * shared state in MissionGame. buildGraph makes a node of every cell whose attribute byte has bit
 * 64 and links each node to the next one along its row and along its column. As a result, children
 * 0–3 hold the neighbours toward −y, +x, +y and −x, the same numbering that directionOf returns.
 * Each update recomputes two tile windows around the view centre, replans each unit's route by A*
 * toward the cars entry named by its snapshot index, lets each dispatched body pick its next node
 * when flag 4096 is set, and may spawn one item into the ring between the windows. A body is known
 * by the id stored in its timer field, 3–4 for units and 5–7 for items, and nodes record that id
 * as their last owner. The scratch arrays are shared across methods, so calls must not overlap in
 * the arrays they write.
 */
package unnamed;

public class PathPlanner {
   public MissionGame game;
   /**
    * Scratch vectors reused by many methods. A caller may keep one across a call only if no callee
    * writes it; for example, moveBody keeps tmpCur and tmpTarget while applyNodeOffset and
    * distanceTo write tmpVec.
    */
   public int[] tmpCur = new int[2];
   public int[] tmpTarget = new int[2];
   public int[] tmpDelta = new int[2];
   public int[] tmpPoint = new int[2];
   public int[] tmpVec = new int[2];
   public int[] tmpOffset = new int[2];
   public int[] tmpPos = new int[2];
   public int[] tmpDir = new int[2];
   public int[] tmpPos2 = new int[2];
   public int[] tmpVel = new int[2];
   /**
    * Five-int buffer handed to the physics grid. toTile reads the cell from entries 2–3 after
    * pixelToCell, and toWorld reads the pixel from entries 0–1 after locateCell.
    */
   public int[] scratch = new int[5];
   /**
    * Layer info array saved by initGrid. The bounds below limit the cells buildGraph scans, with
    * maxX and maxY exclusive.
    */
   public int[] gridRect;
   public int minX;
   public int minY;
   public int maxX;
   public int maxY;

   public PathPlanner(MissionGame game) {
      this.game = game;
   }

   public void begin(boolean rebuild) {
      // resetRound runs first, so both units end with state 0, index 8 and ids 3 and 4, and all
      // items are cleared before the counters below are zeroed.
      this.resetRound();
      // Lane side 2 makes applyNodeOffset shift lane points by +13312 across the heading.
      this.game.laneSide = 2;
      this.game.counterTotal = 0;
      this.game.counter2 = 0;
      this.game.counter3 = 0;
      this.game.counter4 = 0;
      // Without rebuild, the node array and nodeCount from an earlier build are reused.
      if (rebuild) {
         this.buildGraph();
      }

      this.game.configureAi(2, 0);

      for(int i = 0; i < 2; ++i) {
         Snapshot s = this.game.units[i];
         // Bit 1 is set on each unit; pushApart gives a body without it the 3000-tick wait and the
         // first call on applyDamage.
         s.actor.height |= 1;
         if (this.isActive(s)) {
            // Events 1 and 2 must both succeed. The second is asked only if the first agrees, and
            // a refusal leaves the unit at state 0.
            boolean ok = this.game.onUnitEvent(1, 0, false, s.actor.timer, i);
            if (ok) {
               ok = this.game.onUnitEvent(2, 0, false, s.actor.timer, i);
            }

            if (ok) {
               Node destNode = null;
               // findPath returns the nearest node with a clear tile rectangle to the position, or
               // null when none is visible.
               Node nav = this.findPath(this.getPosition(s.actor), destNode);
               s.actor.previousNode = nav;
               this.attachToNode(s.actor, destNode);
               s.actor.height &= -4097;
            } else {
               s.actor.state = 0;
            }
         }
      }

   }

   public void update(int simTime) {
      // Bounds come first so that item reachability and spawn candidates this tick use the current
      // view centre.
      this.computeBounds(simTime);

      // An exception is printed and swallowed, so a failure skips the rest of this tick's pass
      // without stopping later updates.
      try {
         for(int i = 0; i < 2; ++i) {
            Snapshot s = this.game.units[i];
            if (this.isActive(s)) {
               this.updateUnit(s, simTime);
            }
         }

         for(int i = 0; i < 3; ++i) {
            TileMapHolder item = this.game.items[i];
            if (this.isItemActive(item)) {
               this.updateItem(item, simTime);
            }
         }

         // At most one item spawns per tick, and only while trafficCount is below trafficLimit.
         // resetRound sets both to 0, so nothing spawns until setLimit raises the limit.
         if (this.game.trafficCount < this.game.trafficLimit) {
            this.spawnItem(simTime);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Clears the state (0 means inactive for isBodyActive), the wait tick in type, the blocker link
    * in next, and the steering accumulators zIndex, group and index that updateSteering keeps
    * between ticks.
    */
   public void resetBody(Actor actor) {
      actor.state = 0;
      actor.type = 0;
      actor.next = null;
      actor.zIndex = 0;
      actor.group = 0;
      actor.index = 0;
   }

   /**
    * acceleration holds the world point in fixed point (pixel << 10) and position holds its tile,
    * so both are written together. For example, (51200, 20480) is pixel (50, 20), which is what
    * pixelToCell receives.
    */
   public void setPosition(Actor actor, int[] value) {
      actor.acceleration[0] = value[0];
      actor.acceleration[1] = value[1];
      this.toTile(value, actor.position);
   }

   /**
    * Sets this tick's steering target in velocity from the lane points of node and previousNode.
    * It raises flag 4096 when the body has reached its node, so dispatchMode picks the next one.
    */
   public void moveBody(Actor actor, int stepSize) {
      int[] held = this.tmpCur;
      int[] goal = this.tmpTarget;
      int[] toGoal = this.tmpDelta;
      if (actor.node != null) {
         actor.height &= -4097;
         // dir is the heading from previousNode to node (4 when they are not linked). It picks the
         // lane side and the direction in which the target is pushed ahead.
         int dir = this.neighborIndex(actor.previousNode, actor.node);
         this.applyNodeOffset(actor.node, dir, held);
         // Without a previous node, the old target in velocity stands in for the start lane point.
         if (actor.previousNode != null) {
            this.applyNodeOffset(actor.previousNode, dir, goal);
         } else {
            goal[0] = actor.velocity[0];
            goal[1] = actor.velocity[1];
         }

         this.distanceTo(actor, goal);
         // residual is the fixed-point Manhattan distance from the body to the current node's lane
         // point.
         int residual = this.distanceTo(actor, held);
         FixedMath.subtract(toGoal, held, goal);
         // Lane points under 1024 apart (one pixel) leave no segment to follow, so the target
         // snaps to the node's lane point and arrival is flagged at once.
         if (Math.abs(toGoal[0]) + Math.abs(toGoal[1]) < 1024) {
            actor.velocity[0] = held[0];
            actor.velocity[1] = held[1];
            actor.height |= 4096;
         } else {
            // The target starts as the body's projection onto the segment's lane line. For a
            // heading along y (0 or 2), x comes from the lane and y from the body; for x headings
            // it is the reverse.
            int[] aligned = this.tmpPoint;
            int off;
            if (dir == 0 || dir == 2) {
               aligned[0] = goal[0];
               aligned[1] = actor.acceleration[1];
               off = Math.abs(goal[0] - actor.acceleration[0]);
            } else {
               aligned[0] = actor.acceleration[0];
               aligned[1] = goal[1];
               off = Math.abs(goal[1] - actor.acceleration[1]);
            }

            // lift pushes the target up to 40960 (40 pixels) ahead along the heading, minus the
            // body's sideways offset from the lane. Example: heading 1, lane y 50000, body at
            // (90000, 60000) gives off 10000, lift 30960 and target (120960, 50000).
            int lift = 40960 - off;
            actor.velocity[0] = aligned[0];
            actor.velocity[1] = aligned[1];
            if (lift > 0) {
               switch(dir) {
               case 0:
                  actor.velocity[1] -= lift;
                  break;
               case 1:
                  actor.velocity[0] += lift;
                  break;
               case 2:
                  actor.velocity[1] += lift;
                  break;
               case 3:
                  actor.velocity[0] -= lift;
               }
            }

            // Within 112640 (110 pixels) of the node, flag 8192 marks the approach that
            // findNearestOther checks. Within 40960 that flag is cleared and 4096 is set, which
            // counts as arrival.
            if (residual < 112640) {
               if (residual < 40960) {
                  actor.height &= -8193;
                  actor.height |= 4096;
               } else {
                  actor.height |= 8192;
               }
            }
         }
      } else {
         // Off the graph, the body asks for a node on every call and aims at its previous node's
         // point.
         actor.height |= 4096;
         if (actor.previousNode != null) {
            this.nodeWorldPos(actor.previousNode, actor.velocity);
         }
      }

   }

   public int[] getPosition(Actor actor) {
      return actor.acceleration;
   }

   public void followRoute(Actor actor, Node e, int[] offset) {
      int[] pos = this.tmpVec;
      // The node becomes previousNode with no current node, so the next pickNextNode leaves from
      // it. The body is then placed on the node's point.
      actor.previousNode = e;
      this.attachToNode(actor, null);
      this.nodeWorldPos(e, pos);
      this.setPosition(actor, pos);
   }

   public void initBody(Actor actor) {
      this.resetBody(actor);
      this.attachToNode(actor, null);
      actor.previousNode = null;
      actor.prev = null;
      // 272 is bits 256 and 16. updateUnit and updateItem dispatch a body only while 256 is set,
      // and raise their event 3 callback while 16 is set.
      actor.height = 272;
      actor.flags = 92160;
      // The starting previousNode is the nearest visible node. It must be non-null before
      // pickNextNode runs off the graph.
      actor.previousNode = this.findPath(actor.acceleration, null);
      // State 1 makes the body active but matches no case in dispatchMode, so the body only moves
      // once a caller sets another state.
      actor.state = 1;
   }

   /**
    * On arrival at a node, moves on to a random neighbour other than the one it came from and
    * shifts node into previousNode. Off the graph, it picks any neighbour of previousNode.
    */
   public void pickNextNode(Actor actor) {
      Node next;
      if (actor.node != null) {
         next = this.pickRandomNeighbor(actor.node, actor.previousNode);
         actor.previousNode = actor.node;
      } else {
         next = this.pickRandomNeighbor(actor.previousNode, null);
      }

      this.attachToNode(actor, next);
   }

   public void resolveBlock(Actor actor) {
      Snapshot source = null;

      for(int i = 0; i < 2; ++i) {
         Snapshot s = this.game.units[i];
         if (s.actor.timer == actor.timer) {
            source = s;
            break;
         }
      }

      // The unit's snapshot is found by matching id, so actor must be a unit body (id 3 or 4). The
      // pop also advances buffer.target along the route.
      int d = this.popRouteStep(source.buffer);
      // 4 means the route stack is empty. The route target is dropped and the body leaves its
      // node, keeping it as previousNode, so moveBody then aims at that node's point.
      if (d == 4) {
         source.buffer.target = null;
         if (actor.node != null) {
            actor.previousNode = actor.node;
            this.attachToNode(actor, null);
         }
      } else {
         if (actor.node != null) {
            actor.previousNode = actor.node;
         }

         // Otherwise the body steps into the neighbour of its last node in the popped direction. A
         // missing link gives null, which leaves it off the graph.
         this.attachToNode(actor, this.neighborAt(actor.previousNode, d));
      }

   }

   /**
    * Picks the next node so as to flee the cars entry at targetTimer, choosing among the
    * neighbours of the current node or, off the graph, of previousNode. An index of 8 or more, or
    * a null entry, leaves chosen null and the body detaches.
    */
   public void chooseNode(Actor actor, int targetTimer) {
      Node chosen = null;
      int[] pos = this.tmpDir;
      int[] delta = this.tmpPos2;
      if (targetTimer < 8) {
         Camera helper = this.game.cars[targetTimer];
         if (helper != null) {
            Node[] nroads;
            if (actor.node != null) {
               nroads = actor.node.children;
            } else {
               nroads = actor.previousNode.children;
            }

            pos[0] = helper.position[0];
            pos[1] = helper.position[1];
            FixedMath.subtract(delta, pos, actor.acceleration);
            // rev points away from the car. For example, a car due +x (delta (5000, 0)) gives
            // directionOf 1 and rev 3.
            int rev = this.oppositeDir(this.directionOf(delta));
            int cur = this.neighborIndex(actor.previousNode, actor.node);

            // A neighbour in the rev direction wins at once. Otherwise the first existing
            // neighbour is the fallback. A later one replaces it when it is neither toward the car
            // nor the current heading, or when it is the current heading and the fallback points
            // toward the car.
            for(int i = 0; i < 4; ++i) {
               Node e = nroads[i];
               if (e != null) {
                  if (i == rev) {
                     chosen = e;
                     break;
                  }

                  if (chosen == null) {
                     chosen = e;
                  } else if (i != this.directionOf(delta)) {
                     if (i != cur) {
                        chosen = e;
                     } else if (chosen == nroads[this.directionOf(delta)]) {
                        chosen = e;
                     }
                  }
               }
            }
         }
      }

      // The current node becomes previousNode before the move, so moveBody takes the new heading
      // from it.
      if (actor.node != null) {
         actor.previousNode = actor.node;
      }

      this.attachToNode(actor, chosen);
   }

   /**
    * Flees the car assigned to the unit sharing this body's id, so actor must be a unit body with
    * id 3 or 4.
    */
   public void snapToUnit(Actor actor) {
      Snapshot source = null;

      for(int i = 0; i < 2; ++i) {
         Snapshot s = this.game.units[i];
         if (s.actor.timer == actor.timer) {
            source = s;
            break;
         }
      }

      this.chooseNode(actor, source.index);
   }

   /**
    * Runs per-tick movement by state. Each case first chooses a node when flag 4096 marks arrival,
    * then calls moveBody. States 2 and 4 wander at random, 3 flees cars entry 0, 5 and 6 follow
    * the planned route, and 7 flees its unit's own car. States 0, 1 and any others do nothing.
    */
   public void dispatchMode(Actor actor, int simTime) {
      switch (actor.state) {
         case 2:
         case 4:
            if ((actor.height & 4096) != 0) {
               this.pickNextNode(actor);
            }

            this.moveBody(actor, simTime);
            break;
         case 3:
            if ((actor.height & 4096) != 0) {
               this.chooseNode(actor, 0);
            }

            this.moveBody(actor, simTime);
            break;
         case 5:
         case 6:
            // Flag 2 means planRoute is steering straight at the car, so the route step and
            // moveBody are skipped to keep that target.
            if ((actor.height & 2) != 0) {
               break;
            }

            if ((actor.height & 4096) != 0) {
               this.resolveBlock(actor);
            }

            this.moveBody(actor, simTime);
            break;
         case 7:
            if ((actor.height & 4096) != 0) {
               this.snapToUnit(actor);
            }

            this.moveBody(actor, simTime);
            break;
         default:
            break;
      }

   }

   /**
    * Converts a fixed-point world point to its tile by dropping the 10 fraction bits and asking
    * the physics grid for the cell.
    */
   public void toTile(int[] world, int[] tile) {
      int[] window = this.scratch;
      this.game.physics.pixelToCell(0, world[0] >> 10, world[1] >> 10, window);
      tile[0] = window[2];
      tile[1] = window[3];
   }

   /**
    * Gives the cell's pixel position from locateCell, shifted into fixed point.
    */
   public void toWorld(int[] tile, int[] world) {
      int[] window = this.scratch;
      this.game.physics.locateCell(0, tile[0], tile[1], window);
      world[0] = window[0] << 10;
      world[1] = window[1] << 10;
   }

   /**
    * Returns the dominant axis of delta as a direction number. Equal magnitudes go to y, so (5,
    * −5) gives 0, and (0, 0) also gives 0.
    */
   public int directionOf(int[] delta) {
      if (Math.abs(delta[0]) > Math.abs(delta[1])) {
         return delta[0] > 0 ? 1 : 3;
      } else {
         return delta[1] > 0 ? 2 : 0;
      }
   }

   /**
    * Swaps 0 with 2 and 1 with 3; any value outside 0–3, such as the no-link 4, maps to 4.
    */
   public int oppositeDir(int dir) {
      return dir < 4 && dir >= 0 ? (dir + 2) % 4 : 4;
   }

   /**
    * computeVelocity keeps the body still until missionTicks reaches the tick stored in type.
    * States 5 and 7 are never delayed.
    */
   public void scheduleAt(Actor actor, int delay) {
      if (actor.state != 5 && actor.state != 7) {
         actor.type = this.game.missionTicks + delay;
      }

   }

   public boolean isActive(Snapshot snap) {
      return snap != null && this.isBodyActive(snap.actor);
   }

   /**
    * Index 8 means no car is assigned, which planRoute and chooseNode treat as nothing to chase or
    * flee.
    */
   public void deactivate(Snapshot snap) {
      this.resetBody(snap.actor);
      snap.index = 8;
      this.resetRoute(snap.buffer);
   }

   public void prepareUnit(Snapshot snap) {
      this.initBody(snap.actor);
   }

   public void updateUnit(Snapshot snap, int time) {
      // planRoute runs even while flag 256 is clear, so the route stays current while dispatch is
      // paused.
      this.planRoute(snap, time);
      if ((snap.actor.height & 256) != 0) {
         this.dispatchMode(snap.actor, time);
      }

      if ((snap.actor.height & 16) != 0) {
         // The event index is the unit's slot, its id minus 3.
         this.game.onUnitEvent(3, time, true, snap.actor.timer, snap.actor.timer - 3);
      }

   }

   public boolean isItemActive(TileMapHolder item) {
      return item != null && this.isBodyActive(item.actor);
   }

   public boolean isItemReachable(TileMapHolder item) {
      // tightOnly skips the inner-window test, so any tile inside the outer window counts.
      return this.inBounds(item.actor.position, true);
   }

   public void resetItem(TileMapHolder item) {
      this.resetBody(item.actor);
   }

   public void initItem(TileMapHolder item) {
      this.initBody(item.actor);
   }

   /**
    * A traffic item leaving the outer window is removed and the traffic count drops by one.
    */
   public void updateItem(TileMapHolder item, int time) {
      if (!this.isItemReachable(item)) {
         this.game.onTrafficEvent(4, time, false, item.actor.timer, this.itemIndexOf(item.actor.timer));
         this.game.trafficCount--;
         this.resetBody(item.actor);
      } else {
         if ((item.actor.height & 256) != 0) {
            this.dispatchMode(item.actor, time);
         }

         if ((item.actor.height & 16) != 0) {
            this.game.onTrafficEvent(3, time, true, item.actor.timer, this.itemIndexOf(item.actor.timer));
         }
      }

   }

   /**
    * Spawns only after 7000 ticks, into a free item, at a node far from every body. The spawn is
    * kept only if both game callbacks accept it; otherwise its state goes back to 0.
    */
   public void spawnItem(int time) {
      TileMapHolder spawn = null;
      int i;
      if (this.game.missionTicks >= 7000) {
         for(i = 0; i < 3; ++i) {
            if (this.game.items[i].actor.state == 0) {
               spawn = this.game.items[i];
               break;
            }
         }

         if (spawn == null) {
            return;
         }

         // The candidate is a ring node whose nearest active body is over 102400 away; with none,
         // nothing spawns this tick.
         Node destNode = this.pickBestCandidate();
         if (destNode == null) {
            return;
         }

         // With all three counters at 0, nothing spawns.
         if (this.game.counterTotal <= 0) {
            return;
         }

         // The draw falls into the counters in turn: under counter2 gives state 2, within the next
         // counter3 state 3, and the rest (counter4) state 4.
         i = MissionGame.randomInt(this.game.counterTotal);
         // Example: counters 2, 3 and 5 (total 10) and a draw of 4. 4 − 2 = 2 is not negative, but
         // 2 − 3 = −1 is, so the item gets state 3.
         int remaining = i - this.game.counter2;
         int state;
         if (remaining < 0) {
            state = 2;
         } else {
            remaining -= this.game.counter3;
            if (remaining < 0) {
               state = 3;
            } else {
               state = 4;
            }
         }

         int[] offset = this.tmpOffset;
         this.zeroVec(offset);
         // initItem resets the body before the state is set. routeItemTo then replaces the
         // previousNode it found with the spawn node and moves the body there.
         this.initItem(spawn);
         spawn.actor.state = state;
         this.routeItemTo(spawn, destNode, offset);
         int idx = this.itemIndexOf(spawn.actor.timer);
         // Event 2 is asked only if event 1 agrees. A refusal sets the state back to 0, leaving
         // the body placed but inactive and uncounted.
         boolean ok = this.game.onTrafficEvent(1, time, false, spawn.actor.timer, idx);
         if (ok) {
            ok = this.game.onTrafficEvent(2, time, false, spawn.actor.timer, idx);
         }

         if (ok) {
            ++this.game.trafficCount;
         } else {
            spawn.actor.state = 0;
         }
      }

   }

   public void routeItemTo(TileMapHolder item, Node dest, int[] offsets) {
      this.followRoute(item.actor, dest, offsets);
   }

   /**
    * Gives units ids 3 and 4 and items ids 5–7 in their timer fields; unitIndexOf, itemIndexOf and
    * bodyById invert this numbering.
    */
   public void resetRound() {
      for(int i = 0; i < 2; ++i) {
         this.game.units[i].actor.timer = 3 + i;
         this.deactivate(this.game.units[i]);
      }

      for(int i = 0; i < 3; ++i) {
         this.game.items[i].actor.timer = 5 + i;
         this.resetItem(this.game.items[i]);
      }

      this.game.trafficCount = 0;
      this.game.trafficLimit = 0;
   }

   /**
    * laneSide 1 and 2 pick opposite lane offsets in applyNodeOffset; any other value uses node
    * points unshifted.
    */
   public void setMode(int mode) {
      this.game.laneSide = mode;
   }

   /**
    * A unit coming from state 0 is initialised first. Flag 4096 then makes the next dispatch
    * choose a node for the new state.
    */
   public void setUnitState(int id, int state) {
      Snapshot s = this.game.units[id];
      if (s.actor.state == 0) {
         this.prepareUnit(s);
      }

      s.actor.state = state;
      s.actor.height |= 4096;
   }

   public void setUnitPosition(int id, int[] pos) {
      this.setPosition(this.game.units[id].actor, pos);
   }

   public void ignore(int unused, int id) {
   }

   public void setUnitBase(int id, int[] pos) {
      this.setBasePos(this.game.units[id].actor, pos);
   }

   /**
    * The slot selects the cars entry that planRoute chases and snapToUnit flees; 8 or more means
    * none.
    */
   public void setUnitSlot(int id, int slot) {
      this.game.units[id].index = slot;
   }

   /**
    * trafficLimit caps trafficCount, which spawnItem raises and item removal lowers.
    */
   public void setLimit(int max) {
      this.game.trafficLimit = max;
   }

   /**
    * Negative values clamp to 0; counterTotal is kept as the sum of the three counters, which bounds
    * the random draw in spawnItem.
    */
   public void setCounter(int type, int value) {
      if (value < 0) {
         value = 0;
      }

      switch (type) {
         case 2:
            this.game.counter2 = value;
            break;
         case 3:
            this.game.counter3 = value;
            break;
         case 4:
            this.game.counter4 = value;
      }

      this.game.counterTotal = this.game.counter2 + this.game.counter3 + this.game.counter4;
   }

   public void setItemPosition(int id, int[] pos) {
      this.setPosition(this.game.items[id].actor, pos);
   }

   public void setItemBase(int id, int[] pos) {
      this.setBasePos(this.game.items[id].actor, pos);
   }

   /**
    * Performs the same removal as an item leaving the outer window, reported with time 0. An
    * inactive item is left alone.
    */
   public void removeItem(int id) {
      TileMapHolder it = this.game.items[id];
      if (this.isItemActive(it)) {
         this.game.onTrafficEvent(4, 0, false, it.actor.timer, this.itemIndexOf(it.actor.timer));
         --this.game.trafficCount;
         this.resetItem(it);
      }
   }

   /**
    * Flag 256 lets updateItem dispatch the item; clearing it stops node choice and target updates.
    */
   public void enableItemFlag(int id) {
      this.game.items[id].actor.height |= 256;
   }

   public void disableItemFlag(int id) {
      this.game.items[id].actor.height &= -257;
   }

   /**
    * Inverse of itemIndexOf: slot 0 is id 5.
    */
   public int itemIdOf(int id) {
      return 5 + id;
   }

   public void getItemPosition(int id, int[] out) {
      TileMapHolder it = this.game.items[id];
      out[0] = it.actor.acceleration[0];
      out[1] = it.actor.acceleration[1];
   }

   public void updateItemSteering(int id, boolean[] flags) {
      this.updateSteering(this.game.items[id].actor, flags);
   }

   public void updateUnitSteering(int id, boolean[] flags) {
      this.updateSteering(this.game.units[id].actor, flags);
   }

   /**
    * Reports event 4 for an active unit, then clears its body, car slot and route.
    */
   public void dropUnit(int id) {
      Snapshot s = this.game.units[id];
      if (this.isActive(s)) {
         this.game.onUnitEvent(4, 0, false, s.actor.timer, this.unitIndexOf(s.actor.timer));
         this.deactivate(s);
      }
   }

   /**
    * Puts a unit back on the graph from its current position. With a visible node, it clears flag
    * 2, leaves any current node, keeps the found node as previousNode and sets 256 so dispatch
    * resumes. Otherwise previousNode becomes null and false is returned.
    */
   public boolean tryAttach(int id) {
      Actor a = this.game.units[id].actor;
      Node destNode = null;
      Node nav = null;
      boolean ok = false;
      nav = this.findPath(this.getPosition(a), destNode);
      a.previousNode = nav;
      if (nav != null) {
         a.height &= -3;
         a.previousNode = nav;
         this.attachToNode(a, destNode);
         // 4096 is cleared here, and moveBody raises it again on its next call because the body
         // has no current node.
         a.height &= -4097;
         a.height |= 256;
         ok = true;
      }

      return ok;
   }

   public void disableUnitFlag(int id) {
      this.game.units[id].actor.height &= -257;
   }

   public int unitIdOf(int id) {
      return 3 + id;
   }

   /**
    * Maps id 3 to 0 and 4 to 1; anything else, such as item id 5, gives −1.
    */
   public int unitIndexOf(int id) {
      id -= 3;
      if (id < 0) {
         return -1;
      } else {
         return id >= 2 ? -1 : id;
      }
   }

   /**
    * Maps ids 5–7 to slots 0–2 and anything else to −1.
    */
   public int itemIndexOf(int id) {
      id -= 5;
      if (id < 0) {
         return -1;
      } else {
         return id >= 3 ? -1 : id;
      }
   }

   public void getUnitPosition(int id, int[] out) {
      Snapshot s = this.game.units[id];
      out[0] = s.actor.acceleration[0];
      out[1] = s.actor.acceleration[1];
   }

   /**
    * Ids 3–4 give units and 5–7 items; below 3 gives null, and above 7 the item index is out
    * of range.
    */
   public Actor bodyById(int id) {
      Actor a = null;
      int idx = id;
      id = id - 3;
      if (id >= 0) {
         if (id < 2) {
            a = this.game.units[id].actor;
         } else {
            // For ids past the units, the item slot is id − 5; for example, id 6 gives items[1].
            idx -= 2;
            idx -= 3;
            if (idx < 3) {
               a = this.game.items[idx].actor;
            }
         }
      }

      return a;
   }

   /**
    * Handles contact between two bodies by id. Each gets a wait (3000 ticks if its bit 1 is clear,
    * else 2000) unless it is in state 5 or 7. When both exist and neither is in state 6, the first
    * body with bit 1 clear is passed to applyDamage as the first id, with its target vector and
    * 50.
    */
   public void pushApart(int mode, int id1, int id2) {
      Actor a = this.bodyById(id1);
      Actor b = this.bodyById(id2);
      boolean aFast = false;
      boolean bFast = false;
      if (a != null) {
         aFast = (a.height & 1) == 0;
         if (a.state != 5 && a.state != 7) {
            this.scheduleAt(a, aFast ? 3000 : 2000);
         }
      }

      if (b != null) {
         bFast = (b.height & 1) == 0;
         if (b.state != 5 && b.state != 7) {
            this.scheduleAt(b, bFast ? 3000 : 2000);
         }
      }

      if (a != null && b != null && a.state != 6 && b.state != 6) {
         if (aFast) {
            this.game.applyDamage(id1, id2, 2, a.velocity, 50, false);
         } else if (bFast) {
            this.game.applyDamage(id2, id1, 2, b.velocity, 50, false);
         }
      }

   }

   /**
    * Turns dir toward the body's current target, by at most 115 FixedMath angle units either way;
    * dir is rotated in place.
    */
   public void nudgeToward(int unused, int id, int[] dir) {
      Actor a = this.bodyById(id);
      if (a != null) {
         int[] toTarget = this.tmpOffset;
         FixedMath.subtract(toTarget, a.velocity, a.acceleration);
         int ang = FixedMath.angleBetween(dir, toTarget);
         int mag = Math.abs(ang);
         int sign = ang == mag ? 1 : -1;
         if (mag > 115) {
            ang = 115 * sign;
         }

         FixedMath.rotate(dir, dir, ang);
      }

   }

   /**
    * Writes a spawn candidate node's point into world (direction 4 adds no lane offset) and always
    * reports 4 in mode[0]. Returns false when pickBestCandidate finds nothing.
    */
   public boolean findNodeNear(int[] from, int[] world, int[] mode) {
      Node destNode = null;
      int closest = 4;
      destNode = this.pickBestCandidate();
      if (destNode != null) {
         this.applyNodeOffset(destNode, closest, world);
      }

      mode[0] = closest;
      return destNode != null;
   }

   /**
    * Centres two windows on the cell under the middle of the view: inner ±6 cells in x and ±8 in
    * y, outer ±10 and ±12. For example, centre cell (50, 40) gives inner 44–56 by 32–48 and outer
    * 40–60 by 28–52.
    */
   public void computeBounds(int time) {
      Matrix grid = this.game.physics;
      int anchorX = grid.getScrollX();
      int anchorY = grid.getScrollY();
      int[] pos = this.scratch;
      grid.pixelToCell(0, anchorX + this.game.physics.getViewWidth() / 2, anchorY + this.game.physics.getViewHeight() / 2, pos);
      this.game.innerMin[0] = pos[2] - 6;
      this.game.innerMin[1] = pos[3] - 8;
      this.game.innerMax[0] = pos[2] + 6;
      this.game.innerMax[1] = pos[3] + 8;
      this.game.outerMin[0] = pos[2] - 10;
      this.game.outerMin[1] = pos[3] - 12;
      this.game.outerMax[0] = pos[2] + 10;
      this.game.outerMax[1] = pos[3] + 12;
   }

   /**
    * True inside the outer window but, unless tightOnly, outside the inner one, which forms the
    * spawn ring. With the windows above, (58, 40) passes, (52, 40) fails unless tightOnly, and
    * (61, 40) always fails.
    */
   public boolean inBounds(int[] tile, boolean tightOnly) {
      int inView = 0;
      int inCore = 0;
      if (tile[0] >= this.game.outerMin[0] && tile[0] <= this.game.outerMax[0]) {
         if (tile[1] >= this.game.outerMin[1] && tile[1] <= this.game.outerMax[1]) {
            inView = 1;
            if (!tightOnly && tile[0] >= this.game.innerMin[0] && tile[0] <= this.game.innerMax[0]) {
               if (tile[1] >= this.game.innerMin[1] && tile[1] <= this.game.innerMax[1]) {
                  inCore = 1;
               }
            }
         }
      }

      return inView != 0 && inCore == 0;
   }

   /**
    * Stores a ring node with its nearest-body distance in the next slot. Returning true at the
    * fourth stored node stops searchNodes, so at most four are kept per search.
    */
   public boolean addCandidate(Node cand) {
      Node e = cand;
      int[] world = this.tmpOffset;
      if (e != null && this.inBounds(e.position, false)) {
         this.game.slots[this.game.slotCount] = e;
         this.nodeWorldPos(e, world);
         this.game.slotDists[this.game.slotCount] = this.nearestBodyDist(world);
         ++this.game.slotCount;
      }

      return this.game.slotCount == 4;
   }

   /**
    * Resets the slots, gathers up to four ring nodes in node order and picks the one farthest from
    * every active body, with earlier slots winning ties. It is returned only if that distance
    * exceeds 102400 (100 pixels).
    */
   public Node pickBestCandidate() {
      Node best = null;
      this.game.slotCount = 0;
      this.searchNodes(1, true);
      if (this.game.slotCount > 0) {
         int idx = 0;

         for(int i = 0; i < this.game.slotCount; ++i) {
            if (this.game.slotDists[i] > this.game.slotDists[idx]) {
               idx = i;
            }
         }

         if (this.game.slotDists[idx] > 102400) {
            best = this.game.slots[idx];
         }
      }

      return best;
   }

   /**
    * Walks nodes 0 to nodeCount − 1, passing each to addCandidate (mode 1) or pushNode (mode 3),
    * and stops at the first whose result equals needle; a full walk returns null. pushNode returns
    * e == null, so in mode 3 with needle true every node is visited.
    */
   public Node searchNodes(int mode, boolean needle) {
      Node found = null;
      Node[] roster = this.game.effects;
      int count = this.game.nodeCount;

      int i;
      for(i = 0; i < count; ++i) {
         Node cur = roster[i];
         boolean hit;
         if (mode == 1) {
            hit = this.addCandidate(cur);
            if (hit == needle) {
               found = cur;
               break;
            }
         } else if (mode == 3) {
            hit = this.pushNode(cur);
            if (hit == needle) {
               found = cur;
               break;
            }
         }
      }

      if (i == count) {
         found = null;
      }

      return found;
   }

   /**
    * Removes and returns the nearest remaining node among the six slots, resetting that slot to
    * empty with 32767; null when every slot is empty.
    */
   public Node popBestNode() {
      int idx = 0;

      int i;
      for(i = 0; i < 6; ++i) {
         if (this.game.nearest[i] != null) {
            if (this.game.nearest[idx] == null) {
               idx = i;
            } else if (this.game.nearestDists[i] < this.game.nearestDists[idx]) {
               idx = i;
            }
         }
      }

      Node best = this.game.nearest[idx];
      this.game.nearest[idx] = null;
      this.game.nearestDists[idx] = 32767;
      return best;
   }

   /**
    * Keeps the six nodes nearest slotPos in tile Manhattan distance. A node closer than the
    * current worst slot replaces it, then the worst slot is found again.
    */
   public boolean pushNode(Node node) {
      Node e = node;
      int dist = this.manhattan(e.position, this.game.slotPos);
      if (dist < this.game.nearestDists[this.game.worstSlot]) {
         this.game.nearest[this.game.worstSlot] = e;
         this.game.nearestDists[this.game.worstSlot] = dist;
      }

      this.updateWorstSlot();
      return e == null;
   }

   /**
    * The first empty slot counts as worst, so new nodes fill empty slots before replacing any.
    * With all six full, the worst is the largest distance.
    */
   public void updateWorstSlot() {
      this.game.worstSlot = 0;

      for(int i = 0; i < 6; ++i) {
         if (this.game.nearest[i] == null) {
            this.game.worstSlot = i;
            break;
         }

         if (this.game.nearestDists[i] > this.game.nearestDists[this.game.worstSlot]) {
            this.game.worstSlot = i;
         }
      }

   }

   public void resetSlots(int[] pos) {
      // slotPos becomes the tile of pos, the point every pushNode distance is measured from.
      this.toTile(pos, this.game.slotPos);

      for(int i = 0; i < 6; ++i) {
         this.game.nearest[i] = null;
         this.game.nearestDists[i] = 32767;
      }

      this.updateWorstSlot();
   }

   /**
    * Finds the node a body at position should join. The six nearest nodes by tile distance are
    * tried nearest first, and the first whose cell rectangle to position has no blocking tile is
    * returned, or null if none. destNode is set to null on entry, so that first visible node is
    * always the answer.
    */
   public Node findPath(int[] position, Node destNode) {
      Node closest = null;
      if (destNode != null) {
         destNode = null;
      }

      this.resetSlots(position);
      this.searchNodes(3, true);

      while(true) {
         Node e = this.popBestNode();
         if (e == null) {
            return closest;
         }

         if (this.hasLineOfSight(this.game.slotPos, e.position)) {
            if (closest == null) {
               closest = e;
               if (destNode == null) {
                  return closest;
               }
            } else if (this.isNeighbor(closest, e)) {
               return closest;
            }
         }
      }
   }

   /**
    * Tries the four neighbours from a random start, skipping avoid. At a dead end, where avoid is
    * the only neighbour, the second round takes avoid; a node with no neighbours gives from.
    */
   public Node pickRandomNeighbor(Node from, Node avoid) {
      // Example: from a dead end whose only neighbour is avoid at index 2, with a draw of 1.
      // Offsets 1 to 5 pass over nulls and avoid, and 6 reaches avoid again with offset ≥ first +
      // 4, so it is returned.
      int offset = MissionGame.randomInt(4);
      int first = offset;

      while(true) {
         Node node = from.children[offset % 4];
         if (node != null && (node != avoid || offset >= first + 4) || offset >= first + 8) {
            if (node == null) {
               node = from;
            }

            return node;
         }

         ++offset;
      }
   }

   /**
    * A route is a stack of direction bytes in data, with length as the next free index, range the
    * car tile it was planned for, and target the node the route has reached so far.
    */
   public void resetRoute(ReadBuffer route) {
      route.length = 0;
      route.range[0] = 0;
      route.range[1] = 0;
      route.target = null;
   }

   public void setRouteDest(ReadBuffer route, int[] pos) {
      route.range[0] = pos[0];
      route.range[1] = pos[1];
   }

   /**
    * Steps are pushed from the goal back toward the start, so pops return them start first.
    */
   public void pushRouteStep(ReadBuffer route, int dir) {
      route.data[route.length] = (byte)dir;
      ++route.length;
   }

   public int popRouteStep(ReadBuffer route) {
      byte dir = 4;
      if (route.length > 0) {
         --route.length;
         dir = route.data[route.length];
      }

      // target follows the route, moving to the neighbour in each popped direction.
      if (dir != 4 && route.target != null) {
         route.target = route.target.children[dir];
      }

      return dir;
   }

   /**
    * Keeps a unit's route toward its assigned car current. It steers straight at the car while
    * flag 2 is set and the two tiles see each other. Otherwise it replans when 4096 is set or the
    * car has moved 8 or more tiles from the tile the route was built for. The plan is an A* search
    * over the node graph, and its steps land in the snapshot buffer for resolveBlock.
    */
   public void planRoute(Snapshot snap, int time) {
      boolean finished = false;
      int[] cellPos = this.tmpDir;
      int[] worldPos = this.tmpPos;
      Camera helper = null;
      // State 7 units and units without a car (index 8) keep no route.
      if (snap.actor.state != 7 && snap.index < 8) {
         helper = this.game.cars[snap.index];
         worldPos[0] = helper.position[0];
         worldPos[1] = helper.position[1];
         this.toTile(worldPos, cellPos);
         // With direct-chase flag 2, a clear rectangle from the unit's tile to the car's tile
         // keeps it aiming at the car. Once blocked, the flag drops and 4096 forces a replan and a
         // node choice.
         if ((snap.actor.height & 2) != 0) {
            if (this.hasLineOfSight(snap.actor.position, cellPos)) {
               snap.actor.velocity[0] = worldPos[0];
               snap.actor.velocity[1] = worldPos[1];
               return;
            }

            snap.actor.height &= -3;
            snap.actor.height |= 4096;
         }

         if ((snap.actor.height & 4096) != 0 || this.manhattan(snap.buffer.range, cellPos) >= 8) {
            // The goal node is the visible node nearest the car; with none, the old route is kept.
            Node targetNode = this.findPath(worldPos, null);
            if (targetNode == null) {
               return;
            }

            Node start = null;
            Node best = null;
            Node cutoff = null;
            Node[] roster = this.game.effects;
            int count = this.game.nodeCount;

            int i;
            Node e;
            for(i = 0; i < count; ++i) {
               e = roster[i];
               // size is the cost so far and depth the Manhattan estimate to the goal. Bit 16
               // marks nodes on the open list and bit 8 expanded ones, and mask −25 clears both.
               e.size = 0;
               e.depth = 0;
               // count of 4 means no predecessor; after the search, a target still at 4 was never
               // reached through an edge.
               e.count = 4;
               e.type &= -25;
            }

            // The car's tile is stored as the new destination before the search, so even a failed
            // search updates range.
            this.resetRoute(snap.buffer);
            this.setRouteDest(snap.buffer, cellPos);
            start = snap.actor.node;
            best = snap.actor.previousNode;
            // The search starts from the current node, else the previous one, else the nearest
            // visible node.
            if (start == null) {
               if (best != null) {
                  start = best;
               } else {
                  start = this.findPath(this.getPosition(snap.actor), null);
               }
            }

            start.size = 0;
            start.depth = this.nodeDistance(start, targetNode);
            start.parent = null;
            // The open list is a chain through parent ordered by size + depth, not a path; the way
            // back to each node is held in count.
            cutoff = start;
            start.type |= 16;

            // A* search over the road graph; cutoff heads the open list sorted by estimated cost
            while(cutoff != null) {
               e = cutoff;
               // The head has the lowest size + depth. It leaves the open list here, and the
               // search stops when it is the goal.
               cutoff = cutoff.parent;
               e.type &= -17;
               if (e == targetNode) {
                  finished = true;
                  break;
               }

               for(i = 0; i < 4; ++i) {
                  Node next = e.children[i];
                  // count holds the direction back to the node this one was reached from, so
                  // skipping it stops the search from stepping straight back along its own edge.
                  if (next != null && i != e.count) {
                     // d is the cost through e, counting the edge in tile Manhattan steps.
                     int d = e.size + this.nodeDistance(e, next);
                     // A node neither open nor expanded, or one reached more cheaply, takes the
                     // new cost and back-direction. A node already open keeps its list position
                     // with the lower cost, while an expanded one is reopened and inserted.
                     if (!this.hasAnyMark(next) || next.size > d) {
                        next.size = d;
                        next.depth = this.nodeDistance(next, targetNode);
                        next.count = this.neighborIndex(next, e);
                        if (this.isRestricted(next)) {
                           continue;
                        }

                        if (this.isMarked(next)) {
                           next.type &= -9;
                        }

                        // the last node slot serves as a temporary head for the sorted insert
                        Node head = this.game.effects[255];
                        // The node at index 255 must not be a graph node, since its parent is
                        // overwritten at every insert.
                        head.parent = cutoff;

                        Node trail;
                        // Walks to the first open node with a larger estimate, so nodes with equal
                        // size + depth keep arrival order. For example, inserting 12 into 10, 12,
                        // 15 places it between 12 and 15.
                        for(trail = head; trail.parent != null && next.size + next.depth >= trail.parent.size + trail.parent.depth; trail = trail.parent) {
                        }

                        next.parent = trail.parent;
                        trail.parent = next;
                        next.type |= 16;
                        // The sentinel's parent is the head, which changes only when next went in
                        // front.
                        cutoff = head.parent;
                     }
                  }
               }

               // Bit 8 marks e as expanded; a cheaper path found later can clear it and reopen e.
               e.type |= 8;
            }

            // An exhausted open list leaves the route empty while range already holds the new car
            // tile. The next replan therefore waits for 4096 or another 8 tiles of car movement.
            if (!finished) {
               return;
            }

            // count still 4 on the goal means the goal is the start itself. The unit then aims
            // straight at the car if their tiles see each other.
            if (targetNode.count == 4) {
               if (this.hasLineOfSight(snap.actor.position, cellPos)) {
                  snap.actor.height |= 2;
                  snap.actor.velocity[0] = worldPos[0];
                  snap.actor.velocity[1] = worldPos[1];
               }
            } else {
               // Walks back from the goal through count, pushing the forward step into each node.
               // Example: S to A by direction 1 and A to goal T by 2; T pushes 2, A pushes 1, and
               // popRouteStep yields 1 then 2. The walk also stops at previousNode, so no steps
               // before it are stored.
               for(Node n = targetNode; n != best && n != start; n = n.children[n.count]) {
                  int rd = this.oppositeDir(n.count);
                  this.pushRouteStep(snap.buffer, rd);
               }

               // target starts at the start node and moves with each popped step.
               snap.buffer.target = start;
            }
         }
      }

   }

   /**
    * Called here with tile coordinates.
    */
   public int manhattan(int[] a, int[] b) {
      return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]);
   }

   public int nodeDistance(Node a, Node b) {
      return this.manhattan(a.position, b.position);
   }

   public boolean isBodyActive(Actor a) {
      return a != null && a.state != 0;
   }

   /**
    * Returns the fixed-point Manhattan distance from query to the closest active unit or item, or
    * 1024000 when none is active.
    */
   public int nearestBodyDist(int[] query) {
      int best = 1024000;
      Actor nearest = null;

      for(int i = 0; i < 2; ++i) {
         Actor a = this.game.units[i].actor;
         if (this.isBodyActive(a)) {
            int d = this.distanceTo(a, query);
            if (d < best) {
               best = d;
               nearest = a;
            }
         }
      }

      for(int i = 0; i < 3; ++i) {
         Actor a = this.game.items[i].actor;
         if (this.isBodyActive(a)) {
            int d = this.distanceTo(a, query);
            if (d < best) {
               best = d;
               nearest = a;
            }
         }
      }

      return best;
   }

   /**
    * Finds the body that blocks self on its node and records it in self.next. While approaching
    * (flag 8192), that is the node's recorded owner if still valid. Otherwise it is the nearest
    * other body on the node's occupant chain, within max, that is no farther from the node point
    * than self.
    */
   public Actor findNearestOther(Actor self, int max) {
      Actor pick = null;
      int best = max;
      int[] world = this.tmpPos;
      Node node = self.node;
      if (node != null) {
         Actor synced;
         if ((self.height & 8192) != 0 && (synced = this.unitAtNode(node)) != null && synced != self) {
            pick = synced;
         } else {
            this.nodeWorldPos(node, world);
            int nodeDist = this.distanceTo(self, world);

            for(Actor occupant = node.actor; occupant != null; occupant = occupant.prev) {
               if (occupant != self && this.distanceTo(occupant, world) <= nodeDist) {
                  int d = this.distanceTo(self, occupant.acceleration);
                  if (d < best) {
                     best = d;
                     pick = occupant;
                  }
               }
            }
         }
      }

      // drop the pick if following its chain leads back to self
      for(Actor cur = pick; cur != null; cur = cur.next) {
         if (cur == self) {
            pick = null;
            break;
         }
      }

      self.next = pick;
      return pick;
   }

   /**
    * Returns the fixed-point Manhattan distance from the body's world point to target; writes
    * tmpVec.
    */
   public int distanceTo(Actor actor, int[] target) {
      int[] offset = this.tmpVec;
      FixedMath.subtract(offset, target, actor.acceleration);
      return Math.abs(offset[0]) + Math.abs(offset[1]);
   }

   /**
    * size holds the body's base vector, which updateSteering compares with the desired vector from
    * computeVelocity.
    */
   public void getBasePos(Actor actor, int[] out) {
      out[0] = actor.size[0];
      out[1] = actor.size[1];
   }

   public void setBasePos(Actor actor, int[] value) {
      actor.size[0] = value[0];
      actor.size[1] = value[1];
   }

   /**
    * Moves the body to next. The node it leaves gets onNodeEnter and records the body as owner
    * (setting flag 16384 on the body); next, when non-null, gets onNodeExit.
    */
   public void attachToNode(Actor actor, Node next) {
      Node previous = actor.node;
      if (actor.node != null) {
         this.onNodeEnter(actor.node, actor);
         this.setNodeOwner(actor.node, actor);
      }

      actor.node = next;
      if (next != null) {
         this.onNodeExit(next, actor);
      }

   }

   /**
    * Turns the angle and length gap between the base and desired vectors into four flags: flags[0]
    * and flags[1] from the zIndex accumulator, flags[2] and flags[3] from group. Each accumulator
    * fires at ±200 and keeps the remainder. For example, an angle of −20 adds 100 per tick, giving
    * 100, then 200, which sets flags[0] and drops back to 0.
    */
   public void updateSteering(Actor actor, boolean[] flags) {
      boolean right = false;
      boolean left = false;
      boolean slow = false;
      boolean fast = false;
      int[] base = this.tmpDir;
      int[] desired = this.tmpPos2;
      this.getBasePos(actor, base);
      int baseLen = FixedMath.length(base);
      this.computeVelocity(actor, desired);
      int desiredLen = FixedMath.length(desired);
      boolean hit = false;
      int ang = FixedMath.angleBetween(base, desired);
      // Angles below −180 leave zIndex unchanged; between −8 and 8 it is halved by shifting.
      if (ang >= -180) {
         if (ang < -28) {
            actor.zIndex = 200;
         } else if (ang < -16) {
            actor.zIndex += 100;
         } else if (ang < -8) {
            actor.zIndex += 20;
         } else if (ang < 8) {
            actor.zIndex >>= 1;
         } else if (ang < 16) {
            actor.zIndex -= 20;
         } else if (ang < 28) {
            actor.zIndex -= 100;
         } else if (ang <= 180) {
            actor.zIndex = -200;
         }
      }

      if (actor.zIndex > 100) {
         hit = true;
         if (actor.zIndex >= 200) {
            right = true;
            actor.zIndex -= 200;
         }
      } else if (actor.zIndex < -100) {
         hit = true;
         if (actor.zIndex <= -200) {
            left = true;
            actor.zIndex += 200;
         }
      }

      // While a turn is building, the desired length caps at 2048.
      if (hit && desiredLen > 2048) {
         desiredLen = 2048;
      }

      // Near a node (flags 4096 or 8192), the desired length caps at 4096.
      if ((actor.height & 12288) != 0 && desiredLen > 4096) {
         desiredLen = 4096;
      }

      int dl = desiredLen - baseLen;
      // A near-zero desired vector forces group to −200, which sets flags[3] this tick.
      if (desiredLen < 10) {
         actor.group = -200;
      } else if (dl < -1024) {
         actor.group -= 200;
      } else if (dl < -512) {
         actor.group -= 50;
      } else if (dl >= 250) {
         if (dl < 500) {
            actor.group += 50;
         } else {
            actor.group += 200;
         }
      }

      if (actor.group > 100) {
         if (actor.group >= 200) {
            slow = true;
            actor.group -= 200;
         }
      } else if (actor.group < -100 && actor.group <= -200) {
         fast = true;
         actor.group += 200;
      }

      // Turn flags are dropped when there is nothing to aim at, when the base length is under
      // 1024, or when it is under 2048 while flags[3] is set.
      if (desiredLen < 10) {
         right = false;
         left = false;
      } else if (baseLen < 2048 && (fast || baseLen < 1024)) {
         right = false;
         left = false;
      }

      // flags[2] on 15 ticks in a row calls applyDamage with this body's id, 8, its target and
      // 100, then restarts the count; any tick without it resets the count.
      if (slow) {
         ++actor.index;
         if (actor.index >= 15) {
            actor.index = 0;
            this.game.applyDamage(actor.timer, 8, 2, actor.velocity, 100, false);
         }
      } else {
         actor.index = 0;
      }

      flags[0] = right;
      flags[1] = left;
      flags[2] = slow;
      flags[3] = fast;
   }

   /**
    * Computes the desired velocity toward the target held in velocity. It is zero while waiting
    * for the tick in type, while another body within 102400 blocks (states 5 and 7 ignore
    * blockers), or within 2048 of the target. Otherwise it is the unit direction scaled by 4096
    * within 10240 and 7168 beyond, or by 3072 and 5120 for state 6 in mission type 4.
    */
   public void computeVelocity(Actor actor, int[] out) {
      int[] direction = this.tmpVel;
      out[0] = 0;
      out[1] = 0;
      if (this.game.missionTicks >= actor.type && (actor.state == 5 || actor.state == 7 || this.findNearestOther(actor, 102400) == null)) {
         FixedMath.subtract(direction, actor.velocity, actor.acceleration);
         int degree = 0;

         try {
            // If the length throws, degree stays 0 and the result is zero.
            degree = FixedMath.length(direction);
         } catch (Exception e) {
         }

         if (degree < 2048) {
            FixedMath.setZero(out);
         } else {
            FixedMath.divide(direction, direction, degree);
            if (actor.state == 6 && this.game.mission.type == 4) {
               if (degree < 10240) {
                  FixedMath.scale(out, direction, 3072);
               } else {
                  FixedMath.scale(out, direction, 5120);
               }
            } else if (degree < 10240) {
               FixedMath.scale(out, direction, 4096);
            } else {
               FixedMath.scale(out, direction, 7168);
            }
         }
      }

   }

   public void zeroVec(int[] v) {
      v[0] = 0;
      v[1] = 0;
   }

   /**
    * Empty hook; attachToNode calls it for the node being left.
    */
   public void onNodeEnter(Node e, Actor actor) {
   }

   /**
    * Empty hook; attachToNode calls it for the node being joined.
    */
   public void onNodeExit(Node e, Actor actor) {
   }

   /**
    * Builds a node's world point from the cell origin given by toWorld. It subtracts layer entry 5
    * from x unless node flag 16 is set, and layer entry 4 from y unless flag 32 is set, both in
    * fixed point.
    */
   public void nodeWorldPos(Node e, int[] out) {
      this.toWorld(e.position, out);
      int[] view = this.game.physics.getLayerInfo(0);
      if ((e.flags & 16) == 0) {
         out[0] -= view[5] << 10;
      }

      if ((e.flags & 32) == 0) {
         out[1] -= view[4] << 10;
      }

   }

   /**
    * Shifts the node point sideways by 13312 to either side depending on laneSide; any other
    * laneSide gives the node centre.
    */
   public void applyNodeOffset(Node e, int dir, int[] out) {
      int[] offsets = this.tmpVec;
      int amount = 0;
      switch (this.game.laneSide) {
         case 1:
            amount = -13312;
            break;
         case 2:
            amount = 13312;
            break;
         default:
            amount = 0;
      }

      this.nodeWorldPos(e, out);
      offsets[0] = 0;
      offsets[1] = 0;
      // The shift is perpendicular to dir: headings along y (0, 2) shift x, and headings along x
      // (1, 3) shift y. The sign flips for the opposite heading, so the lane stays on the same
      // side relative to travel, and dir 4 adds nothing. For example, with laneSide 2, heading 0
      // shifts x by +13312 and heading 2 by −13312.
      switch (dir) {
         case 0:
            offsets[0] = amount;
            break;
         case 1:
            offsets[1] = amount;
            break;
         case 2:
            offsets[0] = -amount;
            break;
         case 3:
            offsets[1] = -amount;
      }

      FixedMath.add(out, out, offsets);
   }

   public boolean isNeighbor(Node a, Node b) {
      return this.neighborIndex(a, b) != 4;
   }

   public Node neighborAt(Node e, int dir) {
      return e.children[dir];
   }

   /**
    * Returns which child slot of e holds n, or 4 when either is null or they are not linked.
    */
   public int neighborIndex(Node e, Node n) {
      int dir = 4;
      if (e != null && n != null) {
         for(int i = 0; i < 4; ++i) {
            if (e.children[i] == n) {
               dir = i;
               break;
            }
         }

         return dir;
      } else {
         return dir;
      }
   }

   /**
    * Returns the node's last owner if that body is still active, still carries owner flag 16384
    * and is within 56320 of the node point. Otherwise it clears the record to 8 and returns null.
    */
   public Actor unitAtNode(Node e) {
      Actor actor = null;
      int[] world = this.tmpOffset;
      if (e.state != 8) {
         // Ids 3–4 map to units and 5–7 to items, matching the timer values set in resetRound.
         int idx = e.state - 3;
         idx -= 2;
         if (idx >= 0) {
            actor = this.game.items[idx].actor;
         } else {
            actor = this.game.units[e.state - 3].actor;
         }

         if (!this.isBodyActive(actor)) {
            e.state = 8;
            actor = null;
         } else if ((actor.height & 16384) == 0) {
            e.state = 8;
            actor = null;
         } else {
            this.nodeWorldPos(e, world);
            if (this.distanceTo(actor, world) > 56320) {
               e.state = 8;
               actor = null;
            }
         }
      }

      return actor;
   }

   /**
    * Stores the body's id (3–7) as owner, or 8 when actor is null.
    */
   public void setNodeOwner(Node e, Actor actor) {
      if (actor != null) {
         e.state = (byte)actor.timer;
         actor.height |= 16384;
      } else {
         e.state = 8;
      }

   }

   /**
    * Either the open bit 16 or the expanded bit 8 counts as already seen in planRoute.
    */
   public boolean hasAnyMark(Node e) {
      return 0 != (e.type & 24);
   }

   public boolean isMarked(Node e) {
      return 8 == (e.type & 8);
   }

   public boolean isRestricted(Node e) {
      return 16 == (e.type & 16);
   }

   /**
    * Tests visibility over the axis-aligned rectangle between two tiles, inclusive. Any cell whose
    * attribute word 10 has both low bits set blocks, while cells with no attributes do not. For
    * example, (2, 3) and (4, 1) check nine cells.
    */
   public boolean hasLineOfSight(int[] a, int[] b) {
      boolean blocked = false;
      int[] window = this.scratch;
      int minx;
      int maxx;
      if (a[0] < b[0]) {
         minx = a[0];
         maxx = b[0];
      } else {
         minx = b[0];
         maxx = a[0];
      }

      int minyx;
      int maxyx;
      if (a[1] < b[1]) {
         minyx = a[1];
         maxyx = b[1];
      } else {
         minyx = b[1];
         maxyx = a[1];
      }

      for(int yx = minyx; yx <= maxyx; ++yx) {
         for(int xx = minx; xx <= maxx; ++xx) {
            this.game.physics.locateCell(0, xx, yx, window);
            short[] tile = this.game.physics.getTileAttrs(window, null);
            if (tile != null && (tile[10] & 3) >= 3) {
               blocked = true;
               break;
            }
         }

         if (blocked) {
            break;
         }
      }

      return !blocked;
   }

   /**
    * Appends at nodeCount with no capacity check and clears the neighbour links and owner; 8 in
    * state means no owner.
    */
   public int createNode(byte kind, int x, int y) {
      int i = this.game.nodeCount;
      Node e = this.game.effects[i];
      ++this.game.nodeCount;
      e.position[0] = x;
      e.position[1] = y;
      e.flags = kind;

      for(int a = 0; a < 4; ++a) {
         e.children[a] = null;
      }

      e.actor = null;
      e.state = 8;
      return i;
   }

   /**
    * Linear search by position only; kind is not compared. Returns −1 when absent, but buildGraph
    * only asks for cells it created nodes on.
    */
   public int findNode(byte kind, int x, int y) {
      Node[] roster = this.game.effects;
      int count = this.game.nodeCount;

      int i;
      for(i = 0; i < count; ++i) {
         if (roster[i].position[0] == x && roster[i].position[1] == y) {
            break;
         }
      }

      if (i == count) {
         i = -1;
      }

      return i;
   }

   /**
    * a gets b as its direction-1 (+x) neighbour, and b gets a as direction 3; buildGraph passes
    * the lower-x node as a.
    */
   public void linkNorthSouth(byte kind, int a, int b) {
      Node ea = this.game.effects[a];
      Node eb = this.game.effects[b];
      ea.children[1] = eb;
      eb.children[3] = ea;
   }

   /**
    * a gets b as direction 2 (+y), and b gets a as direction 0; buildGraph passes the lower-y node
    * as a.
    */
   public void linkEastWest(byte kind, int a, int b) {
      Node ea = this.game.effects[a];
      Node eb = this.game.effects[b];
      ea.children[2] = eb;
      eb.children[0] = ea;
   }

   /**
    * Builds the graph in three passes: create a node per bit-64 cell, then link consecutive nodes
    * along each row and along each column. A cell with either low bit set and no bit 64 breaks the
    * chain; other cells, including ones with no attributes, do not. For example, in a row of node,
    * empty, node, wall, node, only the first two nodes are linked.
    */
   public void buildGraph() {
      // nodeCount is reset, so createNode fills the node array again from slot 0.
      this.game.nodeCount = 0;
      short[] tile = null;
      byte flags = 0;
      int[] window = this.scratch;
      this.initGrid();

      int y;
      int x;
      for(y = this.minY; y < this.maxY; ++y) {
         for(x = this.minX; x < this.maxX; ++x) {
            this.game.physics.locateCell(0, x, y, window);
            tile = this.game.physics.getTileAttrs(window, null);
            if (tile != null) {
               flags = (byte)tile[10];
               if ((flags & 64) != 0) {
                  this.createNode(flags, x, y);
               }
            }
         }
      }

      for(y = this.minY; y < this.maxY; ++y) {
         int dustbin = -1;

         for(x = this.minX; x < this.maxX; ++x) {
            this.game.physics.locateCell(0, x, y, window);
            tile = this.game.physics.getTileAttrs(window, null);
            if (tile != null) {
               flags = (byte)tile[10];
               if ((flags & 64) != 0) {
                  int e = this.findNode(flags, x, y);
                  if (dustbin != -1) {
                     this.linkNorthSouth(flags, dustbin, e);
                  }

                  dustbin = e;
               } else if ((flags & 3) != 0) {
                  dustbin = -1;
               }
            }
         }
      }

      for(x = this.minX; x < this.maxX; ++x) {
         int dustbin = -1;

         for(y = this.minY; y < this.maxY; ++y) {
            this.game.physics.locateCell(0, x, y, window);
            tile = this.game.physics.getTileAttrs(window, null);
            if (tile != null) {
               flags = (byte)tile[10];
               if ((flags & 64) != 0) {
                  int e = this.findNode(flags, x, y);
                  if (dustbin != -1) {
                     this.linkEastWest(flags, dustbin, e);
                  }

                  dustbin = e;
               } else if ((flags & 3) != 0) {
                  dustbin = -1;
               }
            }
         }
      }

   }

   public void initGrid() {
      int[] v = this.game.physics.getLayerInfo(0);
      this.gridRect = v;
      this.minX = 0;
      this.minY = 0;
      // Cell counts come from layer entries: x is entry 1 over entry 3, and y is entry 0 over
      // entry 2, with the scan starting at cell 0.
      this.maxX = v[1] / v[3];
      this.maxY = v[0] / v[2];
   }
}

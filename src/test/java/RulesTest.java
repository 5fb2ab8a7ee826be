/*
 * Exercises single game rules on tiny maps built from character rows, stepping the loop by hand
 * after Phone.hold so that every tick is counted. load feeds a map text through GameMap's cache
 * and resets sprites, timer, key, score and prompt flags, so one test may load several maps in a
 * row. at and tile turn a column and row into the row-major index used by the map's objects array
 * and by player.tile. The last tests call the scoring, timer, table, purchase-record, map-file and
 * animation methods directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, run tick by tick with the game loop held. */
public class RulesTest {
    GameCanvas game;

    @Before
    public void hold() {
        // hold stops the loop so that ticks happen only when Phone.tick or Phone.play runs them,
        // and music is turned off.
        game = Phone.toStartMenu();
        Phone.hold();
        game.musicOn = false;
    }

    /** Loads a map given as rows of cells (the map file's characters) as a level is loaded. */
    void load(String[] rows) {
        // The header line gives width and height, such as "7 3" for a seven-column, three-row map,
        // followed by one line per row.
        StringBuffer text = new StringBuffer(rows[0].length() + " " + rows.length + "\n");
        for (int i = 0; i < rows.length; i++) {
            text.append(rows[i]).append('\n');
        }
        GameMap.read(57);
        // Id 999 is put in the cache so the GameMap built next reads this text instead of a map
        // file.
        GameMap.cache.put(new Integer(999), text.toString());
        game.map = new GameMap(0, 0, 999);
        game.resetSprites();
        game.loadSprites(game.map.objects, true);
        // Sprites load from the map's object cells before centring, so the view centres on the
        // player sprite just made.
        game.centerOnPlayer();
        game.state = 0;
        game.resetTimer();
        game.tipsOn = false;
        game.tipText = null;
        game.hasKey = false;
        game.tablePromptArmed = false;
        // Every per-level flag is cleared so a second load in the same test starts like the first.
        game.pendingEvent = -1;
        game.pendingScore = 0;
        game.totalScore = 0;
        Phone.play("");
    }

    int at(int col, int row) {
        // Row-major lookup: in a seven-column map, column 3 row 1 is 1 * 7 + 3 = 10.
        return game.map.objects[row * game.map.columns() + col];
    }

    int tile(int col, int row) {
        return row * game.map.columns() + col;
    }

    @Test
    public void aPushNeedsFloorBeyond() {
        load(new String[] {"1111111", "1PA.A11", "1111111"});
        Phone.play("R");
        // The first push moves the box from column 2 to 3, and the player follows into column 2.
        assertEquals(49, at(3, 1));
        assertEquals(tile(2, 1), game.player.tile);
        Phone.play("R");
        // The box at column 3 now has the box at column 4 beyond it, so the push is refused and
        // nothing moves.
        assertEquals(tile(2, 1), game.player.tile);
        assertEquals(49, at(3, 1));
        assertEquals(49, at(4, 1));
    }

    @Test
    public void touchingBatteriesRefuseAPushThenVanishTogether() {
        load(new String[] {"1111111", "1PE.E.1", "1111111"});
        Phone.play("R");
        assertEquals(45, at(3, 1));
        // The pushed battery now touches the other one, and a second push is refused.
        Phone.play("R");
        assertEquals(tile(2, 1), game.player.tile);
        assertEquals(45, at(3, 1));
        // After 12 ticks the touching pair vanishes and scores 40.
        Phone.tick(12);
        assertEquals(-1, at(3, 1));
        assertEquals(-1, at(4, 1));
        assertEquals(40, game.totalScore);
    }

    @Test
    public void oneKeyIsCarriedAndOpensOneDoor() {
        load(new String[] {"111111111", "1PKD.D..1", "11K111111", "111111111"});
        Phone.play("R");
        assertTrue(game.hasKey);
        // Taking the key does not move the player.
        assertEquals(tile(1, 1), game.player.tile);
        Phone.play("RD");
        // While one key is carried, the second key at column 2 row 2 stays on the map.
        assertEquals(53, at(2, 2));
        Phone.play("R");
        // The door at column 3 opens and uses up the key.
        assertEquals(-1, at(3, 1));
        assertFalse(game.hasKey);
        Phone.play("RRR");
        assertEquals(tile(4, 1), game.player.tile);
        // Without a key the second door at column 5 stays shut, so three moves right stop at
        // column 4.
        assertEquals(50, at(5, 1));
        assertEquals(40, game.totalScore);
    }

    @Test
    public void poisonLosesAndTheMilkBottleWins() {
        load(new String[] {"111111", "1XPM.1", "111111"});
        Phone.play("L");
        // Stepping left onto the poison ends in state 14 with event 52 queued.
        assertEquals(14, game.state);
        assertEquals(52, game.pendingEvent);
        load(new String[] {"1111111", "1CPM..1", "1111111"});
        Phone.play("R");
        // Reaching the bottle with a sweet still on the map gives result 0; the map without the
        // sweet gives result 1, the case applyBonus rewards.
        assertEquals(15, game.state);
        assertEquals(0, game.resultState);
        assertEquals(100, game.pendingScore);
        load(new String[] {"111111", "1.PM.1", "111111"});
        Phone.play("R");
        assertEquals(1, game.resultState);
    }

    @Test
    public void theBombCountsDownThenClearsAroundItButWallsAndDoors() {
        String[] map = {"1111111", "11.1..1", "1PQ.C.1", "111D111", "1111111"};
        load(map);
        Phone.play("R");
        // 30 ticks after the push, the bomb sits at column 3 as id 54 and is the sprite tracked by
        // bombIdx.
        Phone.tick(30);
        assertEquals(54, at(3, 2));
        assertEquals(game.spriteIndexAt(tile(3, 2)), game.bombIdx);
        Phone.play("L");
        // Stepping left gets out of reach before the blast clears column 3 and the sweet at column
        // 4. The door below and the wall above survive, and play goes on in state 0.
        Phone.tick(40);
        assertEquals(-1, at(3, 2));
        assertEquals(-1, at(4, 2));
        assertEquals(50, at(3, 3));
        assertEquals(1, game.map.ground[tile(3, 1)]);
        assertEquals(0, game.state);
        // a baby beside the blast dies
        load(map);
        Phone.play("R");
        // Staying beside the bomb ends the level within 70 ticks.
        Phone.tickUntil(new Phone.Condition() {
            public boolean holds() {
                return game.state != 0;
            }
        }, 70);
        assertEquals(14, game.state);
        assertFalse(game.player.visible);
        // a level left while the bomb counts down: the next level draws
        load(map);
        Phone.play("R");
        Phone.tick(5);
        // Loading a new map during the countdown must go through without failing.
        load(new String[] {"1111", "1P.1", "1111"});
    }

    @Test
    public void aSleepingDogWakesWhenPassedAndBitesTheNextTime() {
        load(new String[] {"11111111", "1P.....1", "1..Z...1", "11111111"});
        int dog = game.spriteIndexAt(tile(3, 2));
        // The dog starts with status 1.
        assertEquals(1, game.sprites[dog].status);
        Phone.play("RRRR");
        // Walking past along the row above changes its status to 0 without ending the level.
        assertEquals(0, game.sprites[dog].status);
        assertEquals(0, game.state);
        Phone.tick(25);
        Phone.play("LL");
        // Coming back next to the dog ends the level once the animation reaches phase 4, leaving
        // id 60 on its tile.
        Phone.tickUntil(new Phone.Condition() {
            public boolean holds() {
                return game.animPhase == 4;
            }
        }, 20);
        assertEquals(14, game.state);
        assertEquals(60, at(3, 2));
        assertFalse(game.player.visible);
    }

    @Test
    public void aDogEatsABoneAndFallsAsleep() {
        load(new String[] {"11111111", "1PO.G..1", "11111111"});
        int dog = game.spriteIndexAt(tile(4, 1));
        Phone.play("R");
        // Pushing the bone against the dog at column 4 removes the bone and sets status 3; five
        // ticks later the status is 1 and play continues.
        assertEquals(3, game.sprites[dog].status);
        assertEquals(-1, at(3, 1));
        Phone.tick(5);
        assertEquals(1, game.sprites[dog].status);
        assertEquals(0, game.state);
    }

    @Test
    public void aMuzzledDogDoesNotBite() {
        load(new String[] {"11111111", "1P.G...1", "11111111"});
        // Record 43 gives one of shop item 2, which prepareItemPlacement readies for placing.
        game.setRecordInt(43, 1);
        game.shopIndex = 2;
        game.prepareItemPlacement();
        // tryPlace on the dog's tile returns the dog's sprite index, sets its status to 10 and
        // spends the only one owned.
        int dog = game.tryPlace(tile(3, 1), 2);
        assertEquals(10, game.sprites[dog].status);
        assertEquals(0, game.getLevelCount(2));
        // With none left, a second placement returns -1.
        assertEquals(-1, game.tryPlace(tile(3, 1), 2 + 5));
        Phone.play("R");
        Phone.tick(60);
        assertEquals(0, game.state);
        // After moving beside the muzzled dog and waiting 60 ticks, play continues and its tile
        // shows 56.
        assertEquals(56, at(3, 1));
    }

    @Test
    public void collectingScoresOnceAndTheTableIsOfferedOnce() {
        load(new String[] {"111111", "1PCN.1", "111111"});
        game.loadHighScoreTable();
        // Ten below the seventh high score, so the first collection lifts the run into the table.
        game.totalScore = game.highScores[6] - 10;
        game.tablePromptArmed = true;
        Phone.play("R");
        assertEquals(30, game.pendingScore);
        assertEquals(36, game.state);
        // The prompt keeps state 0 to return to, and the 30 points float up as text.
        assertEquals(0, game.returnState);
        assertEquals(30, ((int[]) game.floatingTexts.lastElement())[1]);
        game.state = 0;
        Phone.play("RR");
        // The next collection adds 50 more points without raising the prompt again.
        assertEquals(80, game.pendingScore);
        assertEquals(0, game.state);
    }

    @Test
    public void theBonusIsThirtyPercentWhenEverythingWasCollected() {
        game.pendingScore = 170;
        game.totalScore = 1000;
        game.resultState = 1;
        game.applyBonus();
        // 30 percent of 170 is 51; result 0 gives no bonus and leaves the total as it was.
        assertEquals(51, game.bonusScore);
        assertEquals(1051, game.totalScore);
        game.resultState = 0;
        game.applyBonus();
        assertEquals(0, game.bonusScore);
        assertEquals(1051, game.totalScore);
    }

    @Test
    public void theTimerTextAndPausesShiftingTheDeadline() {
        game.deadline = System.currentTimeMillis() + 75500;
        // 75500 ms left shows as 01:15 and 9500 ms as 00:09, so partial seconds are dropped; a
        // passed deadline shows OVER.
        assertEquals("01:15", game.getTimeText());
        game.deadline = System.currentTimeMillis() + 9500;
        assertEquals("00:09", game.getTimeText());
        game.deadline = System.currentTimeMillis() - 1500;
        assertEquals("OVER", game.getTimeText());
        game.deadline = 100000;
        // Five seconds paused push the deadline from 100000 to about 105000, and the check allows
        // a second of slack.
        game.nowTime = System.currentTimeMillis() - 5000;
        game.pauseTimer();
        assertTrue(Math.abs(game.deadline - 105000) < 1000);
        game.resetTimer();
        game.startTimer();
        // A reset followed by a start sets the deadline about 180000 ms (three minutes) from now.
        assertTrue(Math.abs(game.deadline - System.currentTimeMillis() - 180000) < 1000);
    }

    @Test
    public void aHighScoreIsInsertedBelowEqualOnes() {
        game.loadHighScoreTable();
        int[] before = new int[7];
        System.arraycopy(game.highScores, 0, before, 0, 7);
        game.totalScore = before[3];
        game.playerName = "Equal";
        game.playCount = 2;
        // An equal score goes below the existing one: entry 3 keeps its holder and the new name
        // lands at entry 4.
        game.updateHighScores();
        assertEquals(before[3], game.highScores[3]);
        assertEquals("Equal", game.highScoreNames[4]);
        assertEquals(2, game.getRecordInt(26));
        // The records move with the table: record 6 holds the old entry 4, record 7 the old entry
        // 5, and record 26 the play count.
        assertEquals(before[4], game.getRecordInt(6));
        assertEquals(before[5], game.getRecordInt(7));
        game.totalScore = 1;
        // A score of 1 does not qualify and leaves the records unchanged.
        game.updateHighScores();
        assertEquals(before[5], game.getRecordInt(7));
    }

    @Test
    public void thePurchaseRecordsAreSavedLoadedAndDeletedKeepingThemContiguous() {
        String text = game.buildPurchaseText("时光机5个", (short) 2, 2);
        // The text is built from the item name, a price of 2 and 2 per message, which makes one
        // message to send.
        assertTrue(text.startsWith("购买时光机5个，您需要花费2元，需发送1条收费短信，2元/条，合计2元"));
        assertTrue(text.endsWith("您已经发送0条短信。还需发送1条短信\n"));
        GameCanvas.smsSent = 0;
        for (int item = 1; item <= 3; item++) {
            // Items 1 to 3 are saved with no messages sent, then item 3 is saved again with one
            // sent.
            game.saveGame(game.storeId, item);
        }
        GameCanvas.smsSent = 1;
        game.saveGame(game.storeId, 3);
        game.deleteGame(game.storeId, 2);
        // The deleted item no longer loads, and loading item 3 restores its sent count of 1.
        assertFalse(game.loadGame(game.storeId, 2));
        assertTrue(game.loadGame(game.storeId, 3));
        assertEquals(1, GameCanvas.smsSent);
        ChargeStore store = new ChargeStore();
        assertTrue(store.open(game.storeId));
        // Read directly, field 1 of record 2 holds 1 and of record 3 holds 3, and there is no
        // record 4, so the deletion leaves no gap.
        assertEquals(1, store.read(2)[1]);
        assertEquals(3, store.read(3)[1]);
        assertNull(store.read(4));
        store.close();
    }

    @Test
    public void aMapFileLoadsAndTileOfFollowsAWalk() {
        GameMap map = new GameMap(58);
        assertEquals(10, map.columns());
        assertEquals(14, map.rows());
        assertEquals(28, map.objects[11]);
        assertEquals(1, map.ground[0]);
        assertEquals(0, map.ground[12]);
        for (int k = 0; k < map.layout.ids.length; k++) {
            // Layout positions are pixels in 36-pixel tiles on a 10-column map; each maps back to
            // the object it names, and only tile 33 carries action 1.
            int tile = map.layout.xs[k] / 36 + map.layout.ys[k] / 36 * 10;
            assertEquals(map.objects[tile], map.layout.ids[k]);
            assertEquals(tile == 33 ? 1 : 0, map.layout.actions[k]);
        }
        load(new String[] {"11111", "1..P1", "11111"});
        // After one tick of direction 2 and a release, tileOf already reports the tile the player
        // is moving into.
        game.lastKey = 2;
        Phone.tick();
        game.lastKey = 0;
        assertEquals(tile(2, 1), game.map.tileOf(game.player));
        Phone.tick(3);
        Phone.play("R");
        assertEquals(tile(3, 1), game.map.tileOf(game.player));
        game.lastKey = 2;
        Phone.tick();
        game.lastKey = 0;
        Phone.tick(3);
        // With direction 5 set, tileOf still gives column 2 after three ticks and gives column 3
        // one tick later.
        game.lastKey = 5;
        Phone.tick(3);
        assertEquals(tile(2, 1), game.map.tileOf(game.player));
        Phone.tick();
        assertEquals(tile(3, 1), game.map.tileOf(game.player));
    }

    @Test
    public void anActionPlaysItsLoopsThenStopsOnItsLastFrame() {
        Actor actor = new Actor(Resource.getAnimation(248), 0, 0);
        // playAction(1, 1) runs action 1 once: seven updates keep it animating, and the eighth
        // stops it on frame 3.
        actor.playAction(1, 1);
        for (int i = 0; i < 7; i++) {
            actor.update();
            assertTrue(actor.animating);
        }
        actor.update();
        assertFalse(actor.animating);
        assertEquals(3, actor.frame);
        // A count of -1 keeps action 0 running even after 20 updates.
        actor.playAction(0, -1);
        for (int i = 0; i < 20; i++) {
            actor.update();
        }
        assertTrue(actor.animating);
    }
}

/*
 * Drives the game through Phone key presses and checks what each step leaves in the canvas: the
 * menu item under the cursor, the state number reached, the level index, scores and saved records.
 * Each test starts from the start menu given by Phone.toStartMenu. All but the first jump into a
 * level with Phone.level before walking or pressing keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Playing levels through the running game and its keys. */
public class PlayTest {
    /**
     * The canvas of the run, fetched anew by start before each test so that no state carries over
     * from one test to the next.
     */
    GameCanvas game;

    @Before
    public void start() {
        game = Phone.toStartMenu();
    }

    @Test
    public void newGameThroughStoryAndChapterMapThenLevelOneWonWithBonusAndNextLevel() {
        assertEquals(121, game.menuItems[game.menuCursor]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(31));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reaches(30));
        assertEquals(107, game.menuItems[game.menuCursor]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(0));
        assertEquals(0, game.levelIndex);
        assertEquals("game", game.musicName);
        assertTrue(game.tipsOn);
        // the walk: sweets score, the map scrolls, a tip comes beside the ball
        Phone.walk("RRR");
        // Three steps right earn 30 points, the same walk and score the mid-run table test relies
        // on.
        assertEquals(30, game.totalScore);
        assertTrue(game.map.x > 0);
        Phone.walk("DRRDLL");
        assertTrue(game.tipShown[1]);
        // The first nine moves of the solution were already walked as "RRR" and "DRRDLL", so only
        // the rest of the level's solution remains.
        Phone.walk(Phone.solution(0).substring(9));
        assertTrue(Phone.reaches(2));
        assertEquals(1, game.resultState);
        Phone.press(Phone.FIRE);
        assertEquals(2, game.resultState);
        // The bonus is 30 percent of the level's 210 points (210 * 0.3 = 63), and 210 + 63 gives
        // the total of 273.
        assertEquals(210, game.pendingScore);
        assertEquals(63, game.bonusScore);
        assertEquals(273, game.totalScore);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reaches(0));
        assertEquals(1, game.levelIndex);
        // Winning saves progress: record 20 now holds the next level index and record 21 holds the
        // total.
        assertEquals(1, game.getRecordInt(20));
        assertEquals(273, game.getRecordInt(21));
    }

    @Test
    public void poisonLosesAndTheLevelIsRetried() {
        Phone.level(2);
        // A known score lets the retry be checked to restore it rather than keep whatever the
        // failed attempt changed.
        game.totalScore = 100;
        Phone.walk("DDRRRWRDDLLD");
        assertTrue(Phone.reaches(-1));
        assertEquals(93, game.menuItems[game.menuCursor]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(0));
        assertEquals(2, game.levelIndex);
        assertEquals(100, game.totalScore);
        // Tile 11 is where the retried level places the player again.
        assertEquals(11, game.player.tile);
    }

    @Test
    public void aWokenDogBitesAndQuittingReturnsToTheMenu() {
        Phone.level(1);
        Phone.walk("RRD");
        assertTrue(Phone.reaches(-1));
        // After the bite the player object is gone, so only the menu keys still act.
        assertFalse(game.player != null);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reaches(12));
    }

    @Test
    public void theTimerRunningOutEndsTheLevel() {
        Phone.level(0);
        assertTrue(game.getTimeText().startsWith("0"));
        // Moving the deadline a second into the past ends the level on a later tick without
        // waiting out the clock.
        game.deadline = System.currentTimeMillis() - 1000;
        assertTrue(Phone.reaches(-1));
    }

    @Test
    public void fireBrowsesTheMapAndReturns() {
        Phone.level(3);
        game.tipsOn = false;
        int x = game.map.x;
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reaches(4));
        game.keyPressed(Phone.code(Phone.RIGHT));
        Phone.ticks(5);
        game.keyReleased(Phone.code(Phone.RIGHT));
        // Five ticks of held right scroll the map at least 48 pixels; only this lower bound is
        // checked.
        assertTrue(game.map.x >= x + 48);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reaches(0));
        // Leaving the browse puts the view back exactly where play left it.
        assertEquals(x, game.map.x);
    }

    @Test
    public void pauseMenuEntries() {
        Phone.level(3);
        // Pause menu item ids in cursor order, paired by index with the state each opens; a 0 in
        // shows means play resumes at once.
        int[] entries = {83, 93, 265, 81, 82, 78};
        int[] shows = {0, 0, 10, 11, 32, 18};
        for (int i = 0; i < entries.length; i++) {
            Phone.press(Phone.RIGHT_SOFT);
            assertTrue(Phone.reaches(16));
            assertEquals(entries[0], game.menuItems[0]);
            // Pressing down i times moves the cursor from the first entry to entry i.
            Phone.press(Phone.DOWN, i);
            assertEquals(entries[i], game.menuItems[game.menuCursor]);
            Phone.press(Phone.LEFT_SOFT);
            assertTrue("entry " + entries[i], Phone.reaches(shows[i]));
            if (shows[i] != 0) {
                // back to play: from the table the left soft key, elsewhere the right one
                Phone.press(shows[i] == 10 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
                assertTrue("back from " + entries[i], Phone.reaches(0));
            }
            assertNotNull(game.player);
        }
        // Entry 4 is opened again, and this time the left soft key on its screen quits to the main
        // menu and its music.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reaches(16);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(32));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(12));
        assertEquals("menu", game.musicName);
    }
}

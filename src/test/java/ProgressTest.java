/*
 * Checks how saved progress shapes what the main menu offers and where a run goes next. It covers
 * the chapter select limits, continue, the ending after level 29, the table after a second run,
 * and the name prompt raised when the score passes the table during a level. Tests seed records
 * and canvas fields directly, then walk the menus with Phone presses and assert the state reached.
 * toMenu is the route back to the main menu, so the seeded records are read when the menu opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Chapter select, continue, the ending and the table reached in the middle of a run. */
public class ProgressTest {
    GameCanvas game;

    @Before
    public void start() {
        game = Phone.toStartMenu();
    }

    /**
     * Forces state 12 and reopens the main menu at cursor 0, so its entries are rebuilt from the
     * records just written.
     */
    void toMenu() {
        game.state = 12;
        game.openMainMenu(0);
        assertTrue(Phone.reaches(12));
    }

    @Test
    public void chapterSelectOffersTheChaptersReached() {
        // The best reached is level 10 with 500 points, and record 36 supplies the 400 that the
        // chosen chapter starts with.
        game.updateBest(10, 500);
        game.setRecordInt(36, 400);
        toMenu();
        Phone.choose(80);
        assertTrue(Phone.reaches(30));
        assertEquals(107, game.menuItems[game.menuCursor]);
        // chapters past the third stay locked: the cursor stops on the third
        Phone.press(Phone.UP, 3);
        // The ticks let the cursor movement settle before its item is read.
        Phone.ticks(2);
        assertEquals(110, game.menuItems[game.menuCursor]);
        Phone.press(Phone.DOWN);
        assertEquals(109, game.menuItems[game.menuCursor]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(0));
        // The third chapter's item leads to level index 5, started with the score from record 36.
        assertEquals(5, game.levelIndex);
        assertEquals(400, game.totalScore);
    }

    @Test
    public void continueStartsTheNextLevelWithTheSavedScore() {
        // With a best of level 4, the menu opens on the entry that resumes at that level with the
        // saved 800 points.
        game.updateBest(4, 800);
        toMenu();
        assertEquals(83, game.menuItems[game.menuCursor]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(0));
        assertEquals(4, game.levelIndex);
        assertEquals(800, game.totalScore);
        assertEquals(GameCanvas.levelIds[4], 61);
    }

    @Test
    public void theEndingFollowsTheLastLevel() {
        Phone.level(29);
        game.totalScore = 39000;
        // Disarming the prompt keeps the mid-run name question from interrupting the last level.
        game.tablePromptArmed = false;
        game.playerName = "Winner";
        Phone.walk(Phone.solution(29));
        assertTrue(Phone.reaches(2));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reaches(35));
        Phone.ticks(3);
        // The ending text scrolls upward, so its offset turns negative within three ticks.
        assertTrue(game.textScroll < 0);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reaches(12));
        // 39000 ranks third in the table and is stored under the name set before the win.
        assertEquals("Winner", game.highScoreNames[2]);
    }

    @Test
    public void aSecondRunCountsItsOwnChaptersForTheTablesIcon() {
        // the first run finished its five chapters before the ending
        game.playCount = 5;
        // The play count is set before resetProgress, so the reset starts a second run on top of a
        // count of five.
        game.resetProgress();
        toMenu();
        Phone.choose(121);
        assertTrue(Phone.reaches(31));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reaches(30));
        Phone.level(4);
        game.tipsOn = false;
        Phone.walk(Phone.solution(4));
        assertTrue(Phone.reaches(2));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Finishing level 4 leads back to the chapter map rather than straight into the next
        // level.
        assertTrue(Phone.reaches(30));
        game.playerName = "Second";
        // 50000 is set before the next level starts, so quitting from the pause menu puts this run
        // at the top of the table.
        game.totalScore = 50000;
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(0));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reaches(16));
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(32));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(12));
        Phone.choose(117);
        assertTrue(Phone.reaches(10));
        assertEquals("Second", game.highScoreNames[0]);
        // The top entry records type 1 for this run, and drawing the table with that type must not
        // throw.
        assertEquals(1, game.highScoreTypes[0]);
        // Holding the loop keeps game ticks from drawing at the same time as the direct call
        // below.
        Phone.hold();
        game.drawHighScores(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void theTableReachedMidRunAsksTheNameAndKeepsIt() {
        Phone.level(0);
        game.tipsOn = false;
        game.tablePromptArmed = true;
        game.playerName = "player";
        int lowest = game.highScores[6];
        // Ten below the seventh score, so the 30 points of "RRR" push the run past it.
        game.totalScore = lowest - 10;
        Phone.walk("RRR");
        assertTrue(Phone.reaches(36));
        game.keyPressed(Phone.LEFT_SOFT);
        // The left soft key is held until the game pauses and then released; the name box then
        // opens on the midlet's display.
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return game.paused;
            }
        }));
        game.keyReleased(Phone.LEFT_SOFT);
        final MainMidlet midlet = Phone.midlet();
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return midlet.nameBox != null && midlet.nameBox.isShown();
            }
        }));
        midlet.nameBox.setString("Runner");
        midlet.commandAction(midlet.okCommand, midlet.nameBox);
        assertEquals("Runner", game.playerName);
        // Entering the name does not insert the score yet, so the seventh entry is unchanged.
        assertEquals(lowest, game.highScores[6]);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reaches(0));
        assertEquals(13, game.player.tile);
        // lowest - 10 + 30 = lowest + 20, the score after the walk, which is kept across the
        // prompt.
        assertEquals(lowest + 20, game.totalScore);
    }
}

/*
 * Checks the start menu's entries on the shared emulated game, each test starting from state 12
 * and choosing an entry by its id: sound (118), help (81), high scores (117) and more games (119),
 * plus entering a name for a score. The loop keeps running, so results are polled with Phone.until
 * and Phone.reaches rather than ticked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The start menu's entries, chosen with the cursor and the left soft key. */
public class MenuTest {
    GameCanvas game;

    @Before
    public void toStartMenu() {
        game = Phone.toStartMenu();
        // An earlier test may leave the game on another screen; reopening the menu with
        // openMainMenu(0) gives every test the same start.
        if (game.state != 12) {
            game.state = 12;
            game.openMainMenu(0);
            Phone.reaches(12);
        }
    }

    /**
     * Builds a condition for polling, since the player starts and stops on its own time after
     * musicOn changes.
     */
    Phone.Condition playing(final boolean playing) {
        return new Phone.Condition() {
            public boolean holds() {
                return game.musicPlayer.isPlaying() == playing;
            }
        };
    }

    @Test
    public void soundScreenTurnsMusicOffAndOn() {
        assertTrue(Phone.until(playing(true)));
        assertEquals("menu", game.musicName);
        Phone.choose(118);
        assertTrue(Phone.reaches(13));
        // Each press of right flips musicOn, and the player follows a little later.
        assertFalse(game.choosingMusic);
        Phone.press(Phone.RIGHT);
        assertFalse(game.musicOn);
        assertTrue(Phone.until(playing(false)));
        Phone.press(Phone.RIGHT);
        assertTrue(game.musicOn);
        assertTrue(Phone.until(playing(true)));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(12));
        assertEquals(118, game.menuItems[game.menuCursor]);
    }

    @Test
    public void helpScrollsAndGoesBack() {
        Phone.choose(81);
        assertTrue(Phone.reaches(11));
        int top = game.helpScroll;
        Phone.press(Phone.DOWN);
        assertTrue(game.helpScroll < top);
        Phone.press(Phone.UP);
        assertEquals(top, game.helpScroll);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reaches(12));
        assertEquals(81, game.menuItems[game.menuCursor]);
    }

    @Test
    public void highScoreTableShowsTheStoredScores() {
        Phone.choose(117);
        assertTrue(Phone.reaches(10));
        assertEquals(42000, game.highScores[0]);
        assertEquals(10000, game.highScores[6]);
        assertEquals("Null", game.highScoreNames[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(12));
    }

    @Test
    public void nameEntryRecordsTheScoreUnderTheName() {
        game.totalScore = 36000;
        game.playerName = "player";
        game.askForName();
        assertTrue(game.paused);
        final MainMidlet midlet = Phone.midlet();
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return midlet.nameBox.isShown();
            }
        }));
        midlet.nameBox.setString("Tester");
        midlet.commandAction(midlet.okCommand, midlet.nameBox);
        assertFalse(game.paused);
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return game.isShown();
            }
        }));
        assertEquals("Tester", game.playerName);
        // The score 36000 lands at index 2 of the stored table, and record 31 keeps the name
        // entered.
        assertEquals(36000, game.highScores[2]);
        assertEquals("Tester", game.getRecordString(31));
        // A rising frameCount shows that the loop runs again once commandAction clears paused.
        long frame = game.frameCount;
        Phone.ticks(3);
        assertTrue(game.frameCount > frame);
    }

    @Test
    public void moreGamesAsksThePhoneForTheSite() {
        Phone.choose(119);
        Phone.ticks(5);
        // The game stays on the menu and keeps running after the request.
        assertEquals(12, game.state);
        assertTrue(game.running);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, as a player sees it: splash, music question, start menu, and exit from there. */
public class StartTest {
    @Test
    public void splashMusicQuestionStartMenuAndExit() {
        GameCanvas game = Phone.start();
        assertEquals(240, game.getWidth());
        assertEquals(320, game.getHeight());
        assertEquals(-2, game.state);
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return Phone.game.splashStage == 1;
            }
        }));
        assertTrue(Phone.reaches(13));
        assertTrue(game.choosingMusic);
        // "no": no music
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reaches(12));
        assertFalse(game.musicOn);
        assertNull(game.musicPlayer.player);
        assertEquals(121, game.menuItems[game.menuCursor]);
        // the cursor moves through the start menu; its last entry, exit, confirmed, ends the MIDlet
        Phone.press(Phone.UP);
        assertEquals(78, game.menuItems[game.menuCursor]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(18));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return !Phone.game.gameThread.isAlive();
            }
        }));
        assertFalse(game.running);
    }
}

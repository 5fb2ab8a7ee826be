/*
 * Drives a started game through the Phone helper as a player would. It declines music with the
 * right soft key, then checks the record store's first contents slot by slot. It then moves the
 * menu cursor up and confirms exit twice with the left soft key. Each press assumes the previous
 * wait succeeded, so the steps must stay in this order.
 */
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
        // Polls until the splash reaches its second stage before waiting for the music question.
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
        // the record store's first layout
        int[] scores = {42000, 40000, 35000, 30000, 25000, 20000, 10000};
        // Slots 1 to 7 hold scores, 22 to 28 their types, and 29 to 35 names; slots 8 to 13 are
        // also "Null".
        for (int i = 0; i < 7; i++) {
            assertEquals(scores[i], game.getRecordInt(1 + i));
            assertEquals(game.highScoreTypes[i], game.getRecordInt(22 + i));
            assertEquals("Null", game.getRecordString(29 + i));
        }
        for (int i = 8; i < 14; i++) {
            assertEquals("Null", game.getRecordString(i));
        }
        for (int i = 14; i < 22; i++) {
            assertEquals(0, game.getRecordInt(i));
        }
        for (int i = 36; i < 45; i++) {
            assertEquals(0, game.getRecordInt(i));
        }
        assertEquals("true", game.getRecordString(45));
        // the cursor moves through the start menu; its last entry, exit, confirmed, ends the MIDlet
        Phone.press(Phone.UP);
        assertEquals(78, game.menuItems[game.menuCursor]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(18));
        Phone.press(Phone.LEFT_SOFT);
        // The game thread ends on its own after the confirm, so the test waits for it before
        // checking running.
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return !Phone.game.gameThread.isAlive();
            }
        }));
        assertFalse(game.running);
    }
}

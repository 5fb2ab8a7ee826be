/*
 * Plays every level with its own line from solutions.txt, in order, while the test holds the game
 * loop and ticks it itself, checking each map and that the run ends in state 15 or 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class LevelsTest {
    /** Every level loads, has the baby and one milk bottle, and its solution wins it. */
    @Test
    public void everyLevelLoadsAndCanBeWon() throws Exception {
        GameCanvas game = Phone.toStartMenu();
        Phone.hold();
        game.musicOn = false;
        BufferedReader solutions = new BufferedReader(
                new InputStreamReader(getClass().getResourceAsStream("/solutions.txt")));
        for (int level = 0; level < GameCanvas.levelIds.length; level++) {
            String solution = solutions.readLine();
            // Each level starts from play state 0 with a fresh timer, because the previous level
            // left a finished state.
            game.resetTimer();
            game.state = 0;
            game.levelIndex = level;
            assertTrue("level " + (level + 1), game.startGame(level));
            int bottles = 0;
            for (int i = 0; i < game.map.objects.length; i++) {
                // Type 55 is counted as the milk bottle, and exactly one is required.
                bottles += game.map.objects[i] == 55 ? 1 : 0;
            }
            assertEquals(1, bottles);
            assertTrue(game.player != null);
            Phone.play(solution);
            assertTrue("level " + (level + 1) + " in state " + game.state, game.state == 15 || game.state == 2);
        }
    }
}

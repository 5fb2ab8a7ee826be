/*
 * Drives the map editor end to end on the shared emulated game: it opens the editor, raises the
 * map colour, places the baby and a wall, saves into the first slot, reads the record back into a
 * fresh map, then lists and deletes it, and checks that a full store keeps the editor open. Steps
 * wait on states through Phone.reaches, so each assert sees a finished tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The custom-map editor, its slot list and delete, reached through runCommand(2) and (1). */
public class EditorTest {
    GameCanvas game;

    /**
     * Pauses the running loop first so runCommand does not race a tick, then lets the loop resume.
     */
    void command(int command) {
        Phone.hold();
        game.runCommand(command);
        game.paused = false;
    }

    /**
     * Keeps a key down for a number of loop ticks, for inputs that act while held, such as a
     * colour value rising.
     */
    void hold(int action, int ticks) {
        game.keyPressed(Phone.code(action));
        Phone.ticks(ticks);
        game.keyReleased(Phone.code(action));
        Phone.ticks(1);
    }

    @Test
    public void editSaveIntoASlotListAndDelete() {
        game = Phone.toStartMenu();
        command(2);
        assertTrue(Phone.reaches(5));
        assertEquals("map", game.mapName);
        Phone.press(Phone.DOWN, 3);
        assertEquals(3, game.fieldSel);
        int red = GameCanvas.colorR;
        hold(Phone.RIGHT, 10);
        assertTrue(GameCanvas.colorR > red + 5);
        red = GameCanvas.colorR;
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(7));
        assertEquals(10, game.map.columns());
        assertEquals(10, game.map.rows());
        // the baby's start at column 1, row 1; a wall below it
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(game.editMode);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.editTool);
        Phone.press(Phone.FIRE);
        // Cell 11 is column 1, row 1 in the 10-column map (1 * 10 + 1).
        assertEquals(0, game.map.objects[11]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 14);
        assertEquals(15, game.editTool);
        Phone.press(Phone.FIRE);
        // Cell 21 is column 1, row 2: the tile below the start.
        assertEquals(1, game.map.ground[21]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(16));
        Phone.press(Phone.DOWN);
        assertEquals(13, game.menuItems[game.menuCursor]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(12));
        // Record 8 holds the first slot's name; the loop below fills records 8 to 13 as all six
        // slots.
        assertEquals("map", game.getRecordString(8));
        // the record read back into the template map
        game.map = new GameMap(0);
        game.loadMapRecord(1);
        assertEquals(0, game.map.objects[11]);
        assertEquals(-1, game.map.objects[12]);
        assertEquals(1, game.map.ground[21]);
        // The colour set before saving comes back with the record.
        assertEquals(red, GameCanvas.colorR);
        game.map = null;
        // the slot list shows it; its menu's third entry deletes it
        command(1);
        assertTrue(Phone.reaches(1));
        assertEquals("map", game.saveNames[0]);
        assertEquals("Null", game.saveNames[1]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(16));
        Phone.press(Phone.DOWN, 2);
        assertEquals(15, game.menuItems[game.menuCursor]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(1));
        assertEquals("Null", game.saveNames[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reaches(12));
        // with all six slots taken, saving stays in the editor and says the storage is full
        for (int i = 8; i < 14; i++) {
            game.setRecordString(i, "full");
        }
        command(2);
        assertTrue(Phone.reaches(5));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(7));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(16));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(7));
        assertTrue(game.storageFull);
    }
}

/*
 * Covers buying shop items through the charge prompt, placing owned items on the map, and the
 * all-levels prompt that follows the third level. SmsSender.answer decides how each send turns
 * out: 0 pays, and the After method sets it back to 2 so the next test starts unpaid. aim steers
 * the placement marker with held-then-released keys, and openShop enters the shop screen from
 * play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The item shop and the unlock prompt after level 3: unpaid, and paid through the stand-in. */
public class ShopTest {
    /**
     * A fresh canvas from the start menu for each test.
     */
    GameCanvas game;

    @Before
    public void start() {
        game = Phone.toStartMenu();
    }

    @After
    public void unpaid() {
        // Restores the unpaid answer so a paying test does not carry over into the next one.
        SmsSender.answer = 2;
    }

    /** Moves the aiming marker one tile a move: the direction is held two ticks of its four. */
    void aim(String moves) {
        for (int i = 0; i < moves.length(); i++) {
            int code = Phone.code(moves.charAt(i) == 'R' ? Phone.RIGHT : Phone.DOWN);
            game.keyPressed(code);
            Phone.ticks(2);
            game.keyReleased(code);
            // Releasing the key and waiting four ticks between moves keeps each key press to one
            // step.
            Phone.ticks(4);
        }
    }

    void openShop() {
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(34));
    }

    @Test
    public void buyingUnpaidReturnsToThePrompt() {
        Phone.level(3);
        openShop();
        // None of item 0 is owned before buying.
        assertEquals(0, game.getLevelCount(0));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(39));
        assertTrue(game.messages[0].startsWith("购买超级炸弹5个，您需要花费2元，需发送1条收费短信，2元/条"));
        Phone.press(Phone.LEFT_SOFT);
        // Unpaid, the send stops at stage 1 and no items are granted.
        assertEquals(1, game.smsStage);
        assertEquals(0, game.getLevelCount(0));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reaches(34));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reaches(0));
    }

    @Test
    public void buyingPaidGivesFiveAndAnOwnedBombClearsABall() {
        Phone.level(0);
        game.tipsOn = false;
        openShop();
        SmsSender.answer = 0;
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(39));
        Phone.press(Phone.LEFT_SOFT);
        // Paid, the send reaches stage 3, and leaving the prompt grants five of item 0.
        assertEquals(3, game.smsStage);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(34));
        assertEquals(5, game.getLevelCount(0));
        // the ball at column 3, row 3, two tiles right and down of the baby
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(37));
        aim("RRDD");
        // On this nine-column map, column 3 row 3 is tile 3 * 9 + 3 = 30, the ball's cell.
        assertEquals(3 * 9 + 3, game.placeSprite.tile);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(0));
        assertEquals(-1, game.map.objects[30]);
        // The placed bomb removes the ball and spends one of the five.
        assertEquals(4, game.getLevelCount(0));
    }

    @Test
    public void anOwnedTimeMachineRestartsTheTimerAndAMuzzleStopsADog() {
        Phone.level(1);
        game.tipsOn = false;
        // Records 42 and 43 grant one each of items 1 and 2 without buying.
        game.setRecordInt(42, 1);
        game.setRecordInt(43, 1);
        // The deadline is pulled 100000 ms earlier so that the restart shows: afterwards more than
        // 170000 ms remain.
        game.deadline -= 100000;
        openShop();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(37));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(0));
        assertTrue(game.deadline - System.currentTimeMillis() > 170000);
        assertEquals(0, game.getLevelCount(1));
        // the sleeping dog at column 3, row 3
        openShop();
        // Two presses down select item 2, which is placed on the dog the same way as the bomb was
        // aimed.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(37));
        aim("RRDD");
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(0));
        int dog = game.spriteIndexAt(33);
        assertEquals(10, game.sprites[dog].status);
        assertEquals(0, game.getLevelCount(2));
    }

    @Test
    public void unlockPromptAfterLevelThreeDeclinedThenPaid() {
        Phone.level(2);
        Phone.walk(Phone.solution(2));
        assertTrue(Phone.reaches(2));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reaches(39));
        // The prompt asks 4 yuan in two messages.
        assertTrue(game.messages[0].startsWith("购买全部关卡，您需要花费4元，需发送2条收费短信"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.reaches(12));
        // paid: two messages of 2 yuan, then level 4, and the prompt is not asked again
        game.levelIndex = 2;
        game.resultState = 2;
        game.state = 2;
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reaches(39));
        SmsSender.answer = 0;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, game.smsStage);
        assertEquals(0, game.smsState);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        // Each message is confirmed separately, and smsState moves from 0 to 1 after two more
        // presses.
        assertEquals(1, game.smsState);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.reaches(0));
        assertEquals(3, game.levelIndex);
        // After paying, record 45 holds "false", and the same finish then skips the prompt and
        // goes straight to level index 3.
        assertEquals("false", game.getRecordString(45));
        game.levelIndex = 2;
        game.resultState = 2;
        game.state = 2;
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reaches(0));
        assertEquals(3, game.levelIndex);
    }
}

/*
 * Each test starts a stage with play, forces enemies or turrets to zero health, sleeps so the
 * running game can react, then checks the static GameView fields it shares with the game.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tank.Emulator.awaitMenu;
import static tank.Emulator.key;
import static tank.Emulator.play;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class StageTest {

    /**
     * Counts tiles in one row whose value lies in 26 to 28 inclusive, which the tests treat as
     * closed gates.
     */
    private static int closedGates(int row) {
        int count = 0;
        for (int col = 0; col < GameView.stage.getCols(); col++) {
            int tile = GameView.stage.getTile(col, row);
            if (tile >= 26 && tile <= 28) {
                count++;
            }
        }
        return count;
    }

    private static int closedGates() {
        int count = 0;
        for (int row = 0; row < GameView.stage.getRows(); row++) {
            count += closedGates(row);
        }
        return count;
    }

    /**
     * Zeroes health for indexes from up to but not including to, so destroy(0, 7) hits 0 to 6,
     * then waits 1.5 s for the game to process the deaths.
     */
    private static void destroy(int from, int to) throws InterruptedException {
        for (int i = from; i < to; i++) {
            GameView.enemies[i].health = 0;
        }
        Thread.sleep(1500);
    }

    @Test
    public void gatesOpenOnceTheFirstEightEnemiesFallStageAfterStage() throws Exception {
        int[] stages = { 18, 19, 22 };
        for (int i = 0; i < stages.length; i++) {
            play(stages[i]);
            assertTrue(closedGates() > 0);
            // Seven fallen enemies must still leave a gate closed; only the eighth, index 7, opens
            // them all without winning the stage.
            destroy(0, 7);
            assertTrue(closedGates() > 0);
            destroy(7, 8);
            assertEquals(0, closedGates());
            assertFalse(GameView.won);
        }
    }

    @Test
    public void stageTwentyOpensItsGateRowsInTurn() throws Exception {
        play(20);
        assertTrue(GameView.stage.getRows() >= 35);
        // Each batch clears one gate row: two enemies open row 34, two more open row 25, three
        // more open the rest.
        destroy(0, 2);
        assertEquals(0, closedGates(34));
        assertTrue(closedGates(25) > 0);
        destroy(2, 4);
        assertEquals(0, closedGates(25));
        assertTrue(closedGates(15) > 0);
        destroy(4, 7);
        assertEquals(0, closedGates());
    }

    @Test
    public void finalStageTurretsAndBomberThenTheEnding() throws Exception {
        play(25);
        assertNull(GameView.enemies[0]);
        assertNotNull(GameView.turretA);
        assertNotNull(GameView.turretB);
        BombDrop drop = GameView.bombDrop;
        // Polls up to 200 times at 50 ms, about 10 s, until the drop has a blast.
        for (int i = 0; i < 200 && drop.blast == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(GameView.hero.posX, drop.targetX);
        assertNotNull(drop.blast);
        GameView.turretA.health = 0;
        Thread.sleep(1500);
        // One dead turret leaves state 1; both bring state 9 with the hero finished and the bomb
        // drop cleared.
        assertEquals(1, GameView.state);
        GameView.turretB.health = 0;
        Thread.sleep(1500);
        assertEquals(9, GameView.state);
        assertTrue(GameView.hero.finished);
        assertNull(GameView.bombDrop);
        key(-7);
        assertEquals(0, GameView.state);
        awaitMenu(0);
    }
}

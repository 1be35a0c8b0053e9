/*
 * Drives the field cell by cell with the frame loop stopped: hit() strikes a cell from a side,
 * frames() steps the game, and each test reads cells, overlay, the tile queue and Score after each
 * step, on levels 1 and 2 of /levels.dat.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The field's own mechanics, on the cells of /levels.dat.
public class FieldTest extends PhoneTest {

    byte[][] cells() {
        return Game.level.cells;
    }

    @Test
    public void aRockHitClearsTheRocksAroundItRingByRingWithTheirNeighbours() throws Exception {
        stopLoop();
        toLevel(1);
        // One ring per frame: the struck rock clears first for 150, then its three neighbours add
        // 450 more, and the chain stops once nothing is left to queue.
        hit(0, 0, 0);
        frames(1);
        assertEquals(0, cells()[0][0]);
        assertEquals(GameLevel.ROCK, cells()[1][0]);
        assertEquals(150, Game.Score);
        frames(1);
        assertTrue(cells()[1][0] == 0 && cells()[0][1] == 0 && cells()[1][1] == 0);
        assertEquals(600, Game.Score);
        assertEquals(GameLevel.BONUS_TRAP, cells()[2][0]);
        frames(1);
        assertEquals(0, cells()[2][0]);
        assertEquals(GameLevel.ROCK, cells()[3][0]);    // two cells away from the last rock
        frames(1);
        assertEquals(Game.level.head, Game.level.tail);
    }

    @Test
    public void aBlastRevealsTheOverlayCodesOfItsTypeRingByRing() throws Exception {
        stopLoop();
        toLevel(1);
        hit(5, 1, 0);                                   // BLAST_H
        frames(1);
        // Cell (5, 3) is empty after one frame and shows its overlay code on the next, while (0,
        // 3), further away, is still empty.
        assertEquals(0, cells()[5][3]);
        frames(1);
        assertEquals(GameLevel.COLORED_1, cells()[5][3]);
        assertEquals(0, cells()[0][3]);
        frames(10);
        byte[] row = new byte[9];
        for (int x = 0; x < 9; x++) {
            row[x] = cells()[x][3];
        }
        assertArrayEquals(new byte[] { GameLevel.PATH, GameLevel.GEM, GameLevel.DIAMOND, GameLevel.ROCK, GameLevel.COLORED_0,
                GameLevel.COLORED_1, GameLevel.COLORED_2, GameLevel.COLORED_3, GameLevel.EMPTY }, row);
        // Cell (4, 6) ends as 9 with its overlay kept, while (0, 6) stays empty under an overlay
        // this blast does not reveal.
        assertTrue(cells()[4][6] == 9 && Game.level.overlay[4][6] == 14);
        assertTrue(cells()[0][6] == 0 && Game.level.overlay[0][6] == 40);   // BLAST_V's
    }

    @Test
    public void aBombClearsItsRowOnBothSides() throws Exception {
        stopLoop();
        toLevel(2);
        hit(5, 1, 0);
        frames(1);
        // The first frame clears the cells two to each side of the bomb at (5, 1) but not the PATH
        // beyond; two more frames reach both ends of the row and leave row 2 alone.
        assertTrue(cells()[3][1] == 0 && cells()[7][1] == 0);
        assertEquals(GameLevel.PATH, cells()[2][1]);
        frames(2);
        assertTrue(cells()[0][1] == 0 && cells()[10][1] == 0);
        assertEquals(GameLevel.COLORED_0, cells()[0][2]);
    }

    @Test
    public void aHitTrapChangesSlowerAndSlowerAndClearsWhenItEndsAsAFastTrap() throws Exception {
        stopLoop();
        toLevel(1);
        int[] changes = new int[4];
        for (int tries = 0; cells()[2][4] != 0; tries++) {
            assertTrue(tries < 40);
            int score = Game.Score;
            hit(2, 4, 0);
            java.util.Arrays.fill(changes, 0);
            // Each try watches 80 frames and counts changes in four 20-frame windows; frame 80
            // falls into the last window but is not counted.
            for (int frame = 1; frame <= 80; frame++) {
                byte before = cells()[2][4];
                frames(1);
                changes[Math.min(frame, 79) / 20] += (cells()[2][4] != before && frame < 80) ? 1 : 0;
            }
            assertArrayEquals(new int[] { 9, 5, 3, 2 }, changes);
            // Only the try that leaves the cell empty scores, 1500; the 40-try check bounds the
            // loop.
            assertEquals(score + (cells()[2][4] == 0 ? 1500 : 0), Game.Score);
        }
    }

    @Test
    public void chargedCellsGoOffTogether18FramesAfterTheLastIsCharged() throws Exception {
        stopLoop();
        toLevel(1);
        for (int x = 0; x < 8; x += 2) {
            hit(x, 7, 0);
        }
        frames(30);
        // Four charged cells still hold 19 after 30 frames. The fifth restarts the wait, and all
        // five clear together on the 19th frame after it, for 300 each.
        assertEquals(19, cells()[0][7]);
        hit(8, 7, 0);
        frames(18);
        assertEquals(19, cells()[8][7]);
        frames(1);
        for (int x = 0; x <= 8; x += 2) {
            assertEquals(0, cells()[x][7]);
        }
        assertEquals(1500, Game.Score);
    }

    @Test
    public void aHitSpawningCellMovesToAnEmptyCell() throws Exception {
        stopLoop();
        toLevel(2);
        hit(0, 4, 0);
        assertEquals(0, cells()[0][4]);
        int count = 0;
        for (int x = 0; x < 11; x++) {
            for (int y = 0; y < 10; y++) {
                count += (cells()[x][y] == 16) ? 1 : 0;
            }
        }
        // The struck cell empties and its 16 turns up elsewhere, leaving two 16s on the field; the
        // move scores 15.
        assertEquals(2, count);
        assertEquals(15, Game.Score);
    }

    @Test
    public void eachCellTypeBreaksOrHoldsByItsOwnRule() throws Exception {
        stopLoop();
        int[][] colored = { { 0, 1, 0 }, { 2, 0, 1 }, { 7, 2, 0 }, { 9, 0, 2 } };  // x, holding side, breaking side
        for (int i = 0; i < 4; i++) {
            // Each coloured cell holds when struck from one side and breaks from another; the four
            // breaks score 750 each.
            assertEquals(4, hit(colored[i][0], 2, colored[i][1]));
            assertTrue(cells()[colored[i][0]][2] != 0);
            hit(colored[i][0], 2, colored[i][2]);
            assertEquals(0, cells()[colored[i][0]][2]);
        }
        assertEquals(3000, Game.Score);
        for (int i = 0; i < 24; i++) {
            hit(4, 2, 0);
        }
        // 24 hits turn (4, 2) vulnerable, and the 25th breaks it for 900.
        assertEquals(GameLevel.VULNERABLE, cells()[4][2]);
        hit(4, 2, 0);
        assertEquals(0, cells()[4][2]);
        assertEquals(3900, Game.Score);
        hit(0, 0, 0);
        assertEquals(GameLevel.TRAP, cells()[0][0]);
        hit(2, 0, 0);
        // Cell (2, 0) passes through 11 and a trap before clearing on its third hit; with (0, 0)
        // this adds 900.
        assertEquals(11, cells()[2][0]);
        hit(2, 0, 0);
        assertEquals(GameLevel.TRAP, cells()[2][0]);
        hit(2, 0, 0);
        assertEquals(0, cells()[2][0]);
        assertEquals(4800, Game.Score);
        Player.cooldown = 5;                            // during a pull a gem breaks at once
        hit(1, 0, 0);
        assertEquals(0, cells()[1][0]);
        assertEquals(5400, Game.Score);
    }

    @Test
    public void theBonusTrapEndsTheLevelAndTheBombTrapLosesEveryBall() throws Exception {
        stopLoop();
        toLevel(1);
        hit(2, 0, 0);
        frames(1);
        // The bonus trap on level 1 moves straight on to level 2 after one frame.
        assertEquals(2, Game.currentLevel);
        Car ball = ballAt(40, 150, 300, -800);
        // A split first doubles the balls; then the bomb at (0, 1) leaves only a newly served ball
        // on the paddle.
        Game.addPickup(21, 0, 0);
        hit(0, 1, 0);
        assertEquals(1, Game.carCount);
        assertNotSame(ball, Game.cars[0]);
        assertSame(Game.cars[0], Game.player.target);
    }
}

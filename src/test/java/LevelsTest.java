/*
 * Walks the level sequence. It checks the three file levels at their recorded place and size, and
 * the move to the next level once every counting cell is gone. Levels generated after the file
 * must match a LevelGenerator run from the same random sequence and keep their ships whole over
 * 300 seeds, and a level is generated when /levels.dat is absent.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Random;

import org.junit.Test;

// The level order: /levels.dat's levels, then generated ones.
public class LevelsTest extends PhoneTest {

    static boolean counts(int id) {
        // Cells that need not be cleared for a level to end: empty, VULNERABLE, and the IDs 16 and
        // 17.
        return id != 0 && id != GameLevel.VULNERABLE && id != 16 && id != 17;
    }

    @Test
    public void theFileLevelsComeInOrderEachDrawnAtItsOwnPlace() throws Exception {
        stopLoop();
        int[][] places = { { 0, 3, 11, 6 }, { 1, 2, 9, 9 }, { 0, 0, 11, 10 } };
        for (int n = 0; n < 3; n++) {
            toLevel(n);
            int[] place = { GameLevel.worldX, GameLevel.worldY, GameLevel.width, GameLevel.height };
            assertArrayEquals(places[n], place);
            // The level's top-left pixel in the buffer: 14 px columns from 11 and 7 px rows from
            // 24, less the 15 px shift, plus 1; level 1 gives (25, 24).
            int x = 11 + 14 * place[0], y = 24 + 7 * place[1] - 15 + 1;
            int[] rgb = new int[3];
            Game.buffer.getRGB(rgb, 0, 1, x + 1, y + 1, 1, 1);     // the level's first cell
            Game.buffer.getRGB(rgb, 1, 1, x - 2, y + 1, 1, 1);     // left of it
            Game.buffer.getRGB(rgb, 2, 1, x + 1, y - 2, 1, 1);     // above it
            assertTrue(rgb[0] != rgb[1] && rgb[0] != rgb[2]);
        }
    }

    @Test
    public void clearingEveryCellThatCountsStartsTheNextLevelWithAFasterFirstBall() throws Exception {
        stopLoop();
        byte[][] cells = Game.level.cells;
        for (int x = 0; x < GameLevel.width; x++) {
            for (int y = 0; y < GameLevel.height; y++) {
                // Each cell is struck from up to four sides, stopping once it no longer counts.
                for (int i = 0; i < 4 && counts(cells[x][y]); i++) {
                    hit(x, y, i);
                }
            }
        }
        frames(1);
        assertEquals(0, GameLevel.existing);
        frames(1);
        assertEquals(1, Game.currentLevel);
        assertEquals(1, Game.carCount);
        assertEquals(1056 + 5, Game.player.target.speed);
        ballAt(20, 214, 64, 1500);
        frames(3);
        assertNotNull(Game.player.target);
        int speed = Game.player.target.speed;
        // A later ball gets randomSpeed's range.
        assertTrue(speed >= 896 && speed <= 2048);
    }

    @Test
    public void afterTheFileLevelsALevelIsGeneratedAsLevelGeneratorMadeIt() throws Exception {
        stopLoop();
        toLevel(2);
        // generate() seeds from the clock: both runs below draw the same sequence instead
        LevelGenerator.rand = new Random() { public void setSeed(long seed) { } };
        LevelGenerator made = new LevelGenerator();
        made.generate();
        LevelGenerator.rand = new Random() { public void setSeed(long seed) { } };
        toLevel(3);
        assertTrue(LevelGenerator.noLevels);
        assertEquals(11, GameLevel.width);
        assertEquals(16, GameLevel.height);
        int count = 0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 11; x++) {
                // Level 3 is the first past the file's three, so its cells and overlay must equal
                // the generator's grid and picture_options at index x + 11y.
                assertEquals(made.grid[x + y * 11], Game.level.cells[x][y]);
                assertEquals(made.picture_options[x + y * 11], Game.level.overlay[x][y]);
                count += (made.grid[x + y * 11] != 0) ? 1 : 0;
                if (made.grid[x + y * 11] == 9) {
                    assertTrue(made.picture_options[x + y * 11] >= 1 && made.picture_options[x + y * 11] <= 14);
                }
            }
        }
        assertTrue(count >= 30);
    }

    // How many cells of grid[k]'s ID stand in a line through k: step 1 along its row, 11 down its column.
    static int line(int[] grid, int k, int step) {
        int n = 1;
        // The row test i / 11 == k / 11 keeps a horizontal run from wrapping into the next row,
        // while a column run only needs the bounds; k = 12 with step 1 looks at 11 and 13, both in
        // row 1.
        for (int i = k - step; i >= 0 && (step == 11 || i / 11 == k / 11) && grid[i] == grid[k]; i -= step) {
            n++;
        }
        for (int i = k + step; i < 176 && (step == 11 || i / 11 == k / 11) && grid[i] == grid[k]; i += step) {
            n++;
        }
        return n;
    }

    @Test
    public void generatedLevelsKeepTheirShipsWholeInsideTheGridAndEachGetsABonusShipOrTheExtraPowerUp() throws Exception {
        stopLoop();
        for (int n = 0; n < 300; n++) {
            int[][] grids = new int[2][];
            for (int after = 0; after < 2; after++) {
                final long seed = n;
                // The initializer seeds through the superclass, so seed n takes effect while later
                // setSeed calls are ignored.
                LevelGenerator.rand = new Random() { { super.setSeed(seed); } public void setSeed(long s) { } };
                // Both settings must give the same grid and leave has_bonus_ship true.
                LevelGenerator.has_bonus_ship = after == 1;     // as a level with a bonus ship leaves it
                LevelGenerator lg = new LevelGenerator();
                lg.generate();
                assertTrue(LevelGenerator.has_bonus_ship);
                grids[after] = lg.grid;
            }
            assertArrayEquals(grids[0], grids[1]);
            for (int k = 0; k < 256; k++) {
                int id = grids[0][k];
                // Only the first 176 entries, 11 by 16, may hold cells.
                if (k >= 176) {
                    assertEquals(0, id);
                } else if (id == 3 || id == 18 || (id >= 12 && id <= 15)) {
                    // Ship IDs must lie in a run of at least three along a row or a column.
                    assertTrue(line(grids[0], k, 1) >= 3 || line(grids[0], k, 11) >= 3);
                }
            }
        }
    }

    @Test
    public void withNoLevelFileTheGameStartsOnAGeneratedLevel() throws Exception {
        stopLoop();
        File file = new File(Game.class.getResource("/levels.dat").toURI());
        File away = new File(file.getPath() + ".away");
        // The resource is moved aside for one build and restored in finally, even when the build
        // fails.
        assertTrue(file.renameTo(away));
        try {
            new Game();
        } finally {
            away.renameTo(file);
        }
        assertEquals(0, Game.levelCount);
        assertTrue(LevelGenerator.noLevels);
        int count = 0;
        for (int x = 0; x < 11; x++) {
            for (int y = 0; y < 16; y++) {
                count += (Game.level.cells[x][y] != 0) ? 1 : 0;
            }
        }
        // A full generated level is built in place of file level 0.
        assertTrue(count >= 30);
    }
}

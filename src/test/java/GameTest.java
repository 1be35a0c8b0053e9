/*
 * Starts the real MIDlet through PhoneTest and checks the game end to end: the first level and
 * served ball, paddle steering, launch, wall and paddle bounces, a broken cell with its effect,
 * and a lost ball being replaced. Positions are in 1/256 px.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

// Building and starting the game: the field, the paddle, the ball and its bounces.
public class GameTest extends PhoneTest {

    @Test
    public void startsOnLevelZeroWithABallOnThePaddle() throws Exception {
        // Lets the running frame loop build and draw level 0.
        Thread.sleep(300);
        assertSame(midlet.game, Display.getDisplay(midlet).getCurrent());
        assertEquals(5, Game.screenState);
        assertEquals(GameLevel.GEM, Game.level.cells[0][0]);
        assertTrue(GameLevel.existing > 1);
        assertEquals(1, Game.carCount);
        Car ball = Game.cars[0];
        assertSame(ball, Game.player.target);
        // ball.y is posY less halfSize, plus 256, which is one pixel lower than a ball just
        // touching posY.
        assertEquals(Game.player.posY - ball.halfSize + 256, ball.y);
        // the buffer holds level 0's first cell in its frame's colour, not the background's
        int[] cell = new int[1], back = new int[1];
        // Buffer pixels: x is 11 + 5, inside the first column; y is the field top 24, plus level
        // 0's worldY 3 times 7 px rows, less the 15 px shift. Row 12 lies outside level 0's six
        // rows.
        Game.buffer.getRGB(cell, 0, 1, 11 + 5, 24 + 3 * 7 - 15 + 3, 1, 1);
        Game.buffer.getRGB(back, 0, 1, 11 + 5, 24 + 12 * 7 - 15, 1, 1);
        assertTrue(cell[0] != back[0]);
    }

    @Test
    public void leftAndRightMoveThePaddleFasterWhileHeldAndStopAtTheWalls() throws Exception {
        stopLoop();
        Player player = Game.player;
        int x = player.posX;
        press(Canvas.RIGHT);
        frames(1);
        int step = player.posX - x;
        frames(1);
        // The second frame moves more than twice the first, so the paddle speeds up while the key
        // is held.
        assertTrue(step > 0 && player.posX - x > 2 * step);
        release(Canvas.RIGHT);
        frames(1);
        x = player.posX;
        frames(1);
        assertEquals(x, player.posX);
        press(Canvas.LEFT);
        frames(60);
        // The walls stop the paddle's edges at 2560 and 42240, which are 10 px and 165 px.
        assertEquals(2560, player.posX - player.width / 2);
        press(Canvas.RIGHT);
        release(Canvas.LEFT);
        frames(60);
        assertEquals(42240, player.posX + player.width / 2);
    }

    @Test
    public void fireLaunchesTheBallUpward() throws Exception {
        stopLoop();
        Car ball = Game.cars[0];
        int y = ball.y;
        fire();
        frames(2);
        assertNull(Game.player.target);
        assertTrue(ball.vy < 0 && ball.y < y);
    }

    @Test
    public void theBallBouncesOffTheSideAndTopWalls() throws Exception {
        Car ball = ballAt(16, 150, -800, -300);
        frames(1);
        // The walls are at 11 px on the left, 165 px on the right and 24 px at the top.
        assertTrue(ball.vx > 0 && ball.x - ball.halfSize >= 11 << 8);
        ball.x = 160 << 8;
        ball.vx = 800;
        frames(1);
        assertTrue(ball.vx < 0 && ball.x + ball.halfSize <= 165 << 8);
        ball.y = 30 << 8;
        ball.vy = -800;
        frames(2);
        assertTrue(ball.vy > 0 && ball.y >= 24 << 8);
    }

    @Test
    public void thePaddleSendsTheBallBackAtAnAngleThatGrowsWithTheDistanceFromItsCentre() throws Exception {
        int[] offsets = { -4, 4, 12 };
        int[] vx = new int[3];
        Car ball = ballAt(88, 172, 0, 0);
        for (int i = 0; i < 3; i++) {
            ball.x = Game.player.posX + (offsets[i] << 8);
            ball.y = 172 << 8;
            ball.vx = 1;
            ball.vy = 1000;
            ball.speed = 1056;
            frames(2);
            assertTrue(ball.vy < 0);
            vx[i] = ball.vx;
        }
        // A hit left of the centre sends the ball left, a hit right of it sends the ball right,
        // and further out the angle grows.
        assertTrue(vx[0] < 0 && 0 < vx[1] && vx[1] < vx[2]);
    }

    @Test
    public void aHitCellBreaksAddsItsPointsAndItsEffectPlaysAndGoes() throws Exception {
        // level 0's bottom row is world row 8 (80-87 px); its cell 4 (67-81 px) is a plain cell
        Car ball = ballAt(74, 96, 64, -1000);
        frames(3);
        assertEquals(0, Game.level.cells[4][5]);
        assertEquals(300, Game.Score);
        assertTrue(ball.vy > 0);
        assertEquals(1, Game.effects.size());
        frames(4);
        // The hit effect is gone within four more frames.
        assertEquals(0, Game.effects.size());
    }

    @Test
    public void aLostBallIsGoneAndANewOneSitsOnThePaddle() throws Exception {
        Car ball = ballAt(20, 214, 64, 1500);
        // Three frames take the ball below 220 px, where frame() drops it and serves a new one.
        frames(3);
        assertEquals(1, Game.carCount);
        assertNotSame(ball, Game.cars[0]);
        assertSame(Game.cars[0], Game.player.target);
    }
}

/*
 * Checks that a wall hit leaves a tone for the next frame to play. It also checks that the ball, a
 * capsule and the paddle stand still while the MIDlet is paused or another screen is shown, and
 * move again afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

// Wall sounds, and the game standing still while the MIDlet is paused or its canvas hidden.
public class PauseTest extends PhoneTest {

    @Test
    public void aWallHitLeavesItsToneForTheFrameWhichPlaysAndClearsIt() throws Exception {
        Car ball = ballAt(16, 150, -800, -300);
        ball.move();
        assertEquals(Game.soundIds[Game.soundIndex], Game.pendingSound);
        frames(1);
        assertEquals(0, Game.pendingSound);
    }

    int[] positions(Car ball, Cloud cloud) {
        return new int[] { ball.x, ball.y, cloud.y, Game.player.posX };
    }

    void assertStill(Car ball, Cloud cloud) throws Exception {
        // The first 100 ms lets a frame already under way finish before the snapshot.
        Thread.sleep(100);
        assertEquals(0, Game.roadMoving);
        int[] before = positions(ball, cloud);
        Thread.sleep(250);
        // 250 ms spans several 40 ms frames.
        assertArrayEquals(before, positions(ball, cloud));
    }

    void assertMoving(Car ball, Cloud cloud) throws Exception {
        int[] before = positions(ball, cloud);
        Thread.sleep(250);
        int[] after = positions(ball, cloud);
        for (int i = 0; i < 4; i++) {
            // Every value must change, so a key has to be held for the paddle to move.
            assertTrue(before[i] != after[i]);
        }
    }

    @Test
    public void nothingMovesWhileTheMidletIsPausedOrItsCanvasHiddenAndThenItGoesOn() throws Exception {
        fire();
        Thread.sleep(150);
        Car ball = Game.cars[0];
        midlet.pauseApp();
        Thread.sleep(100);
        // Breaking (0, 5) while paused drops a capsule to watch.
        hit(0, 5, 0);
        Cloud cloud = (Cloud) Game.clouds.elementAt(0);
        press(Canvas.RIGHT);
        assertStill(ball, cloud);
        midlet.startApp();
        assertMoving(ball, cloud);
        release(Canvas.RIGHT);
        press(Canvas.LEFT);
        // Showing a Form hides the canvas, which stops the game through hideNotify.
        Display.getDisplay(midlet).setCurrent(new Form("away"));
        assertStill(ball, cloud);
        Display.getDisplay(midlet).setCurrent(midlet.game);
        assertMoving(ball, cloud);
    }
}

/*
 * Each test builds one situation with the PhoneTest helpers, steps frames by hand, and checks
 * capsules and paddle powers in the static Game state. Powers are switched on with Player.addEvent
 * and a number. Capsules come from hit on a level cell or from Game.addPickup.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Capsules and the paddle's powers.
public class PowerTest extends PhoneTest {

    @Test
    public void aClearedCellDropsItsCapsuleWhichThePaddleCatchesOrWhichFallsAway() throws Exception {
        stopLoop();
        hit(5, 5, 0);                                   // code 13, right above the paddle
        hit(0, 5, 0);                                   // code 11, by the left wall
        assertEquals(2, Game.clouds.size());
        Cloud caught = (Cloud) Game.clouds.elementAt(0);
        assertEquals(13, caught.sprite.frameSet);
        // The capsule's x is checked in the same 8-bit fixed point as car positions.
        assertEquals((5 * 14 + 11) << 8, caught.x);
        int y = caught.y;
        frames(1);
        // One frame moves the capsule down by 3 px, that is 768 in fixed point.
        assertEquals(y + (3 << 8), caught.y);
        // After sixty more frames both capsules have left the list, and the caught one has left
        // exactly bit 13 set in the player's flags.
        frames(60);
        assertEquals(0, Game.clouds.size());
        assertEquals(1 << 13, Game.player.flags);
    }

    @Test
    public void withCatchABallStaysOnThePaddleMovesWithItAndFireReleasesIt() throws Exception {
        Car ball = ballAt(100, 150, 1, 1000);
        Game.player.addEvent(2);
        frames(8);
        assertSame(ball, Game.player.target);
        // The ball's offset from the paddle is taken after the catch and must be unchanged after
        // the paddle has moved for three frames.
        int offset = ball.x - Game.player.posX;
        press(Canvas.LEFT);
        frames(3);
        release(Canvas.LEFT);
        frames(1);
        assertEquals(offset, ball.x - Game.player.posX);
        fire();
        frames(1);
        assertNull(Game.player.target);
        // On release the ball goes up (negative vy) and to the right.
        assertTrue(ball.vy < 0 && ball.vx > 0);
    }

    @Test
    public void withLaserFireShootsFromEachSideInTurnAndASparkClearsTheFirstCellItReaches() throws Exception {
        stopLoop();
        Player player = Game.player;
        player.addEvent(8);
        Game.level.cells[6][5] = GameLevel.VULNERABLE;
        GameLevel.hitCounts[6][5] = 25;
        fire();
        frames(1);
        // Just after the shot posY is above 45824, the value it is back at after the next frame.
        assertTrue(player.posY > 45824);                // the recoil
        assertTrue(Player.sparkYA[0] > 0);
        assertEquals(-1, Player.sparkYB[0]);
        int y = Player.sparkYA[0];
        frames(1);
        // A spark rises 5 px, 1280 in fixed point, each frame.
        assertEquals(y - 5 * 256, Player.sparkYA[0]);
        fire();                                         // within 200 ms: nothing
        frames(1);
        assertEquals(45824, player.posY);
        assertEquals(-1, Player.sparkYB[0]);
        assertEquals(-1, Player.sparkYA[1]);
        frames(20);
        assertEquals(-1, Player.sparkYA[0]);
        assertEquals(0, Game.level.cells[5][5]);        // the cell above the left gun
        // Waiting past 200 ms lets the next fire count as a new shot.
        Thread.sleep(210);
        fire();
        frames(22);
        assertTrue(Player.sparkYB[0] == -1 && Player.sparkYA[0] == -1);
        // The second spark reaches cell [6][5], which stays VULNERABLE while its hit count drops
        // from 25 to 24.
        assertEquals(GameLevel.VULNERABLE, Game.level.cells[6][5]);
        assertEquals(24, GameLevel.hitCounts[6][5]);
    }

    @Test
    public void withPullEveryBallTurnsTowardThePaddleKeepingItsSpeedAndLooksPulled() throws Exception {
        Car ball = ballAt(20, 30, -600, -800);
        Car other = new Car(ball, 0);
        other.x = 160 << 8;
        Game.cars[Game.carCount++] = other;
        Game.player.posX = 150 << 8;                    // far enough that dx^2 + dy^2 passes 2^31
        Game.player.addEvent(16);
        fire();
        frames(1);
        assertTrue(ball.vx > 0 && ball.vy > 0 && other.vx < 0 && other.vy > 0);
        // The old speed, the square root of 600 squared plus 800 squared, is 1000, and the new
        // speed must be within 8 of it.
        assertEquals(1000, Game.isqrt(ball.vx * ball.vx + ball.vy * ball.vy), 8);
        // frameSet is 1 right after the pull and back to 0 ten frames later.
        assertEquals(1, ball.sprite.frameSet);
        frames(10);
        assertEquals(0, ball.sprite.frameSet);
    }

    @Test
    public void withBlinkThePaddleBlinksInA104FramePattern() throws Exception {
        stopLoop();
        // This pixel, read before blinking starts, serves as the background colour.
        int background = paintedAt(30, 183);
        Game.player.addEvent(16384);
        boolean[] shown = new boolean[105];
        int count = 0;
        for (int i = 1; i <= 104; i++) {
            // Each paintedAt paints one more frame, so index i is frame i of the pattern.
            shown[i] = paintedAt(80, 183) != background;
            count += shown[i] ? 1 : 0;
        }
        assertFalse(shown[1]);
        assertTrue(shown[3] && shown[53] && shown[64] && shown[103]);
        assertFalse(shown[12] || shown[51] || shown[56]);
        // The paddle shows in 52 of the 104 frames, exactly half.
        assertEquals(52, count);
    }

    @Test
    public void code21SplitsEveryBallInPlayButNeverPastTheLimit() throws Exception {
        Car ball = ballAt(40, 100, -600, -800);
        hit(3, 5, 0);
        // The one ball became two, and the copy shares its x and its vertical speed.
        assertEquals(2, Game.carCount);
        assertTrue(Game.cars[1].x == ball.x && Game.cars[1].vy == ball.vy);
        // With two balls and the limit lowered to 3, a split that would double them stops at
        // three.
        Game.CARS_LIMIT = 3;
        Game.addPickup(21, 0, 0);
        assertEquals(3, Game.carCount);
    }
}

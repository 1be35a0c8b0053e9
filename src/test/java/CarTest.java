/*
 * Checks Car's bounce rules directly, on balls built at (100, 100) px in 1/256 px units, with the
 * frame loop stopped so nothing else moves them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The rules a ball's bounces rest on.
public class CarTest extends PhoneTest {

    Car ball(int vx, int vy) {
        Car car = new Car(100 << 8, 100 << 8, vx, vy);
        // Velocity is set again after construction, so each test starts from exactly the given vx
        // and vy.
        car.vx = vx;
        car.vy = vy;
        return car;
    }

    @Test
    public void aBlockReflectsTheAxisOfTheEdgesItTouches() throws Exception {
        stopLoop();
        Car car = ball(300, -1000);                     // up and right
        car.bounceOffBlock(12, 3584, 1792);             // both top corners: the top edge
        assertTrue(car.vx > 0 && car.vy > 0);
        car = ball(300, -1000);
        car.bounceOffBlock(5, 3584, 1792);              // both right corners: the right edge
        assertTrue(car.vx < 0 && car.vy < 0);
        car = ball(300, -1000);
        car.bounceOffBlock(6, 3584, 1792);              // two opposite corners: straight back
        assertTrue(car.vx < 0 && car.vy > 0);
        car = ball(300, -1000);
        int speed = car.speed;
        // A mask of 0 leaves direction and position alone and adds 16 to speed.
        car.bounceOffBlock(0, 3584, 1792);              // no corner: only faster
        assertTrue(car.vx > 0 && car.vy < 0);
        assertEquals(speed + 16, car.speed);
        assertEquals(100 << 8, car.x);
        assertEquals(100 << 8, car.y);
    }

    @Test
    public void thePaddleOnlyTurnsABallThatComesDown() throws Exception {
        stopLoop();
        Car car = ball(300, -1000);
        // An upward ball (vy < 0) is refused and left untouched.
        assertFalse(car.tryReverse(500, 0, true));
        assertEquals(-1000, car.vy);
        assertEquals(300, car.vx);
    }

    @Test
    public void aFlatCourseIsCappedAtSixToOne() throws Exception {
        stopLoop();
        Car car = ball(3000, 100);
        car.normalizeSpeed();
        // vx may be at most six times vy, within a rounding of 6, and the magnitude must still
        // match speed within 2.
        assertEquals(6 * car.vy, car.vx, 6);
        assertEquals(car.speed, Game.isqrt(car.vx * car.vx + car.vy * car.vy), 2);
    }
}

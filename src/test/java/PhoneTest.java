import javax.microedition.lcdui.Canvas;

import org.junit.runner.RunWith;

// What every test of the running game uses: the MIDlet MicroEmulator started, its loop stopped so
// that the test steps the frames, and keys given to the canvas.
@RunWith(Phone.class)
public abstract class PhoneTest {

    public GameMIDlet midlet;
    Game game;

    // Ends the MIDlet's own frame loop; from here on the test runs the frames.
    Game stopLoop() throws InterruptedException {
        game = midlet.game;
        Thread loop = game.loop;
        midlet.destroyApp(true);
        loop.join();
        return game;
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.frame();
        }
    }

    void press(int action) {
        game.keyPressed(game.getKeyCode(action));
    }

    void release(int action) {
        game.keyReleased(game.getKeyCode(action));
    }

    void fire() {
        press(Canvas.FIRE);
        release(Canvas.FIRE);
    }

    // Launches the served ball, then puts it at (x, y) px with the given velocity.
    Car ballAt(int x, int y, int vx, int vy) throws InterruptedException {
        stopLoop();
        fire();
        frames(1);
        Car car = Game.cars[0];
        car.x = x << 8;
        car.y = y << 8;
        car.vx = vx;
        car.vy = vy;
        return car;
    }
}

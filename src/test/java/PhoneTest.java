/*
 * Helpers that drive the game directly. stopLoop comes first, so that frames can then step Game
 * one frame at a time without a second thread also stepping it. press and release turn Canvas game
 * actions into the canvas's key codes. hit, paintedAt and ballAt each set up or read one
 * situation. Most helpers go through the static Game state, which belongs to the MIDlet that Phone
 * put into midlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.runner.RunWith;

// What every test of the running game uses: the MIDlet MicroEmulator started, its loop stopped so
// that the test steps the frames, and keys given to the canvas.
@RunWith(Phone.class)
public abstract class PhoneTest {

    /**
     * Set by the Phone runner through reflection before the test body runs, so it must stay public
     * and keep this name.
     */
    public GameMIDlet midlet;

    // Ends the MIDlet's own frame loop; from here on the test runs the frames.
    void stopLoop() throws InterruptedException {
        Thread loop = midlet.game.loop;
        // With no loop thread there is nothing to stop; otherwise join waits until that thread has
        // ended, so none of its frames overlap the test's.
        if (loop != null) {
            midlet.destroyApp(true);
            loop.join();
        }
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            midlet.game.frame();
        }
    }

    void press(int action) {
        midlet.game.keyPressed(midlet.game.getKeyCode(action));
    }

    void release(int action) {
        midlet.game.keyReleased(midlet.game.getKeyCode(action));
    }

    void fire() {
        press(Canvas.FIRE);
        release(Canvas.FIRE);
    }

    // Plays on to level n, ending each level before it.
    void toLevel(int n) {
        while (Game.currentLevel < n) {
            Game.EndLevel(0, true);
            frames(1);
        }
    }

    // Hits level cell (x, y) as a ball does, from the given side (GameLevel.getColZone's quadrant).
    int hit(int x, int y, int side) {
        // Cell coordinates are shifted by the level's world offset before hitCell sees them.
        return Game.level.hitCell(x + GameLevel.worldX, y + GameLevel.worldY, false, side, false, true);
    }

    // Runs a frame's paint into an image of the screen and reads the pixel at (x, y).
    int paintedAt(int x, int y) {
        // (x, y) must lie inside this 176 by 220 image, or getRGB throws.
        Image screen = Image.createImage(176, 220);
        midlet.game.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    // Launches the served ball, then puts it at (x, y) px with the given velocity.
    Car ballAt(int x, int y, int vx, int vy) throws InterruptedException {
        // The loop is stopped first so that the launch frame and every later one belong to the
        // test.
        stopLoop();
        fire();
        frames(1);
        Car car = Game.cars[0];
        // Positions are fixed point with 8 fraction bits, so 100 px is stored as 25600.
        car.x = x << 8;
        car.y = y << 8;
        car.vx = vx;
        car.vy = vy;
        return car;
    }
}

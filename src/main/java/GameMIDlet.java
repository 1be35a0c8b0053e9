/*
 * Builds the canvas once, shows it and starts its frame-loop thread. Pausing and resuming only
 * flip Game.roadMoving, and destroying ends the thread through game.loop.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// Starts the game: the canvas full-screen, its frame loop from level 0.
public class GameMIDlet extends MIDlet {

    Game game;

    protected void startApp() throws MIDletStateChangeException {
        // startApp also runs on resume, so only the first call builds.
        if (game == null) {
            try {
                game = new Game();
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
            }
            Display.getDisplay(this).setCurrent(game);
            game.loop = new Thread(game);
            game.loop.start();
        }
        Game.roadMoving = 1;
    }

    protected void pauseApp() {
        Game.roadMoving = 0;
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            // run() exits once loop no longer names its thread.
            game.loop = null;
        }
    }
}

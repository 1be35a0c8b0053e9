/*
 * Runs a brick-breaker field on one canvas: a thread calls frame() about every 40 ms, which steers
 * the paddle from held keys, moves each ball against the field and the paddle, collects capsules,
 * advances the field's queued and timed work, then paints synchronously and plays at most one
 * tone. All state is static and shared with the field, paddle and ball classes, so one Game is in
 * use at a time. startLevel() must run before the first frame. EndLevel() asks for it again by
 * leaving screenState off 5, and serve() keeps at least one ball in play.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

// The canvas and the frame loop: the paddle, the balls, the capsules and the field.
class Game extends Canvas implements Runnable {

    static Player player;
    static GameLevel level;
    /**
     * Balls in play occupy cars[0..carCount-1]; entries past carCount are stale and never read.
     * Order is not kept, since a lost ball's slot is filled with the last one.
     */
    static Car[] cars = new Car[100];
    static int carCount;
    /**
     * Upper bound for ball splitting in addPickup: a split stops adding copies once carCount
     * reaches it.
     */
    static int CARS_LIMIT;

    static SpriteSheet carSheet;
    static int[] carWidths = { 16, 22, 28, 34, 40 };   // paddle widths in px

    static Random random = new Random();

    // From /levels.dat's header: the level count and each level's offset
    static int levelCount;
    static int[] levelOffsets;
    static int currentLevel;

    static boolean firstCar;
    static int speedBonus;

    static int pendingSound;
    static int[] soundIds = { 76 };                   // tones (MIDI notes) for wall hits
    static int soundIndex;

    static int roadMoving;                              // 0 while the game is paused
    static int screenState;                             // 5 while a level is played
    static int Score;
    static int Multiplier = 1;

    static int collided;
    static boolean demo;
    static boolean shieldActive;

    static Image buffer;
    static Graphics backBuffer;                         // the field, 15 px higher than on screen
    static Image background;

    static Vector clouds = new Vector();                // falling capsules
    static Vector effects = new Vector();               // effect sprites

    // Game actions held down, and a FIRE press waiting for the next frame
    boolean left, right, fire;

    volatile Thread loop;                               // the frame loop's thread, null once ended

    Game() throws IOException {
        setFullScreenMode(true);
        // carSheet reads sprites[1], so the sheets are loaded first.
        SpriteSheet.load();
        carSheet = SpriteSheet.sprites[1];
        Player.sparkXA = new int[4];
        Player.sparkYA = new int[4];
        Player.sparkXB = new int[4];
        Player.sparkYB = new int[4];
        readLevelTable();

        background = Image.createImage("/background.png");
        // The buffer covers 176 by 220 px, and paint() copies it 15 px down, below the score bar
        // it draws at the top.
        buffer = Image.createImage(176, 220);
        backBuffer = buffer.getGraphics();
        backBuffer.fillRect(0, 0, 176, 220);

        player = new Player();
        level = new GameLevel();
        // startLevel needs level, player and backBuffer in place, hence it runs last.
        startLevel();
    }

    // Reads the level count and the level offsets; with no file there are no levels to read.
    static void readLevelTable() {
        try {
            // A missing resource gives null, so the first read fails and the catch leaves
            // levelCount 0. The layout is a short count followed by one int offset per level.
            DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/levels.dat"));
            levelCount = in.readShort();
            levelOffsets = new int[levelCount];
            for (int i = 0; i < levelCount; i++) {
                levelOffsets[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
            // Any read failure, also partway through the offsets, counts as no file levels.
            levelCount = 0;
        }
    }

    static void startLevel() {
        // True once currentLevel is past the file's levels, and true from level 0 when levelCount
        // is 0.
        LevelGenerator.noLevels = currentLevel >= levelCount;
        level.loadLevel(currentLevel);
        // Dropping the count discards every ball of the previous level.
        carCount = 0;
        player.target = null;
        clouds.removeAllElements();
        effects.removeAllElements();
        // Drawing the background over the back buffer wipes the previous level's field.
        backBuffer.drawImage(background, 11, 9, Graphics.TOP | Graphics.LEFT);
        speedBonus = currentLevel;
        firstCar = true;
        // With 5 set, frame() does not call startLevel again.
        screenState = 5;
        serve();
    }

    // A new ball on the paddle, carried until FIRE
    static void serve() {
        // Zero velocity; while it is player.target, frame() skips its movement. Needs carCount
        // below 100, the array's length.
        Car car = new Car(player.posX, player.posY, 0, 0);
        cars[carCount++] = car;
        player.target = car;
    }

    static int randomSpeed() {
        // The remainder lies in -1152..1152, so its absolute value is 0..1152 and the result is
        // 896..2048 inclusive; a remainder of -100 gives 996.
        return 896 + Math.abs(random.nextInt() % (2048 - 896 + 1));
    }

    static int sign(int value) {
        return (value > 0) ? 1 : ((value < 0) ? -1 : 0);
    }

    // Integer square root
    static int isqrt(long value) {
        // Truncates the double root, so 99 gives 9 and 100 gives 10.
        return (int) Math.sqrt(value);
    }

    static void addSprite(Sprite sprite) {
        effects.addElement(sprite);
    }

    // What a cleared cell holds: 1-14 a capsule that falls from the cell's bottom-left, 21 a
    // split of every ball in play.
    static void addPickup(int code, int x, int y) {
        if (code >= 1 && code <= 14) {
            Cloud cloud = new Cloud(SpriteSheet.sprites[2]);
            cloud.x = x;
            cloud.y = y;
            cloud.sprite.setFrameSet(code);
            clouds.addElement(cloud);
        } else if (code == 21) {
            // Walks down from the last original ball, so copies appended at the end are never
            // copied again: 2 balls become 4 and 3 become 6, limit permitting.
            for (int i = carCount - 1; i >= 0 && carCount < CARS_LIMIT; i--) {
                cars[carCount++] = new Car(cars[i], code);
            }
        }
    }

    // Ends the level; with next, the following level starts before the next frame.
    static void EndLevel(int reason, boolean next) {
        if (next) {
            currentLevel++;
            // screenState 0 makes the next frame() call startLevel with the raised currentLevel.
            screenState = 0;
        }
    }

    // The bomb trap: every ball in play is lost.
    static void triggerBomb() {
        // Zeroing the count drops every ball; serve() then puts a fresh one on the paddle at index
        // 0.
        carCount = 0;
        serve();
    }

    public void run() {
        // The loop ends once loop names another thread, as destroyApp does by setting it to null.
        // While roadMoving is 0 the loop keeps sleeping without advancing the game.
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            if (roadMoving != 0) {
                frame();
            }
            try {
                // Sleeps what is left of a 40 ms frame, but at least 5 ms, so a frame that took 50
                // ms still sleeps 5.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                // the next frame comes early
            }
        }
    }

    void frame() {
        // Any value other than 5, as EndLevel leaves it, starts currentLevel before anything moves
        // this frame.
        if (screenState != 5) {
            startLevel();
        }
        // LEFT wins when both are held; with neither held, the paddle is told to stop.
        if (left) {
            player.accelerate(false);
        } else if (right) {
            player.accelerate(true);
        } else {
            player.stopMoving(false);
        }
        if (fire) {
            // Cleared first, so one press launches once however long FIRE is held.
            fire = false;
            player.tryStartEvent();
            if (player.target != null) {
                player.releaseTarget();
            }
        }
        player.update();

        for (int i = 0; i < carCount; i++) {
            Car car = cars[i];
            // A carried ball rides the paddle and is not moved here.
            if (car == player.target) {
                continue;
            }
            // The ball makes two moves per frame, each followed by clipBody, so the field sees the
            // ball after every move.
            car.move();
            level.clipBody(car);
            car.move();
            level.clipBody(car);
            if (car.overlaps(player)) {
                // With paddle flag bit 2 set and nothing carried, the ball sticks: vx then holds
                // its offset from the paddle centre rather than a velocity.
                if ((player.flags & 2) != 0 && player.target == null) {
                    player.target = car;
                    car.vx = car.x - player.posX;
                } else {
                    // The sideways term grows linearly with the hit's distance from the centre and
                    // reaches ±speed at the paddle's edge. With width 7168 (28 px), speed 1056 and
                    // an offset of 1024 (4 px), it is 1024*2*1056/7168 = 301. A quarter of the
                    // paddle's speed is passed as well.
                    car.tryReverse((car.x - player.posX) * 2 * car.speed / player.width, player.speed >> 2, true);
                }
            }
            car.updateSprite();
            // Below 220 px the ball is lost: the last ball takes its slot, and i steps back so
            // that ball is still handled this frame.
            if ((car.y >> 8) > 220) {
                cars[i--] = cars[--carCount];
            }
        }
        // Keeps one ball in play at all times.
        if (carCount == 0) {
            serve();
        }

        // Walks backwards so a removal does not skip the next capsule.
        for (int i = clouds.size() - 1; i >= 0; i--) {
            Cloud cloud = (Cloud) clouds.elementAt(i);
            if (cloud.overlaps(player)) {
                clouds.removeElementAt(i);
                // Each capsule adds one bit to the paddle's event mask, chosen by its frame set.
                player.addEvent(1 << cloud.sprite.frameSet);
            }
        }

        // Runs only when the tile queue between head and tail is non-empty.
        if (level.head != level.tail) {
            level.processTileQueue();
        }
        level.updateBlast();
        level.updateCells();
        if (GameLevel.detonating) {
            level.updateDetonation();
        }

        repaint();
        // serviceRepaints waits for paint(), so this frame's state is drawn before the level-end
        // check below.
        serviceRepaints();
        if (GameLevel.existing == 0) {
            // With no counting cell left, the next frame starts the following level.
            EndLevel(0, true);
        }

        if (pendingSound != 0) {
            try {
                // A 40 ms tone at volume 50, at most one per frame; the slot is cleared even when
                // the phone cannot play it.
                Manager.playTone(pendingSound, 40, 50);
            } catch (MediaException e) {
                // no tone on this phone
            }
            pendingSound = 0;
        }
    }

    protected void paint(Graphics g) {
        // The field is painted into the back buffer and copied 15 px down. Capsules, balls, paddle
        // and effects are then drawn straight onto the screen, with the score bar over the top 15
        // rows last.
        level.paint(backBuffer);
        g.drawImage(buffer, 0, 15, Graphics.TOP | Graphics.LEFT);
        for (int i = clouds.size() - 1; i >= 0; i--) {
            Cloud cloud = (Cloud) clouds.elementAt(i);
            cloud.drawCloud(g, roadMoving != 0);
            // Capsules that fell past 220 px are dropped here, as well as on pickup.
            if ((cloud.y >> 8) > 220) {
                clouds.removeElementAt(i);
            }
        }
        for (int i = 0; i < carCount; i++) {
            cars[i].paint(g);
        }
        player.paint(g, false);
        for (int i = effects.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) effects.elementAt(i);
            sprite.paint(g, 0, 0, 0, true, false);
            // Checked after painting, so a finished effect is drawn this one last time.
            if (sprite.finished) {
                effects.removeElementAt(i);
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 15);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(Score), 88, 1, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        // Keys are reduced to game actions, so any key the phone maps to LEFT, RIGHT or FIRE
        // works.
        setKey(getGameAction(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        setKey(getGameAction(keyCode), false);
    }

    void setKey(int action, boolean down) {
        if (action == LEFT) {
            left = down;
        } else if (action == RIGHT) {
            right = down;
        } else if (action == FIRE && down) {
            // Only presses set fire, and frame() clears it after one use, so a release has nothing
            // to undo.
            fire = true;
        }
    }

    protected void hideNotify() {
        // Hiding the canvas stops frames just as pauseApp does; showNotify resumes them.
        roadMoving = 0;
    }

    protected void showNotify() {
        roadMoving = 1;
    }
}

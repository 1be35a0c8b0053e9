/*
 * Cuts one PNG into equal-width frames and draws them. Each frame set is a single frame of the
 * same index, with a shared duration and offset, and load() fills the static table the game
 * indexes by number.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A strip of equal frames side by side in one PNG; frame set k is frame k, one frame long.
class SpriteSheet {

    static SpriteSheet[] sprites;

    Image image;
    int width, height;              // frame size in px

    // Two ints per set: frame count, first frame. Four ints per frame: image frame, duration in
    // ticks, x and y offset in px.
    int[] frameTable;
    int[] frameData;

    // The frame (index into frameData) chosen by setFrame, and its duration
    int frame;
    int frameTime;

    SpriteSheet(String name, int frames, int ticks, int offsetX, int offsetY) throws IOException {
        image = Image.createImage(name);
        // Frame width is the image width over the frame count: a 64 px image with 8 frames gives 8
        // px frames.
        width = image.getWidth() / frames;
        height = image.getHeight();
        frameTable = new int[frames * 2];
        frameData = new int[frames * 4];
        for (int k = 0; k < frames; k++) {
            frameTable[k * 2] = 1;
            frameTable[k * 2 + 1] = k;
            frameData[k * 4] = k;
            frameData[k * 4 + 1] = ticks;
            frameData[k * 4 + 2] = offsetX;
            frameData[k * 4 + 3] = offsetY;
        }
    }

    // Loads every sheet the game paints: 0 paddle, 1 ball, 2 capsules, 18 cells, 22 and 37 hit
    // effects, 26 the paddle's side flame.
    static void load() throws IOException {
        // Slots not loaded below stay null.
        sprites = new SpriteSheet[38];
        sprites[0] = new SpriteSheet("/paddle.png", 20, 0, -14, 0);
        sprites[1] = new SpriteSheet("/ball.png", 8, 0, -4, -4);
        sprites[2] = new SpriteSheet("/capsules.png", 15, 0, 0, 0);
        sprites[18] = new SpriteSheet("/cells.png", 29, 6, 0, 1);
        sprites[22] = new SpriteSheet("/blast.png", 1, 4, 0, 1);
        sprites[26] = new SpriteSheet("/flame.png", 2, 0, 0, 0);
        sprites[37] = new SpriteSheet("/sparks.png", 1, 4, -5, -3);
    }

    void setFrame(int set, int index) {
        // For these one-frame sets, the first frame of set k is k, so setFrame(3, 0) picks frame
        // 3, and a non-zero index steps into the following sets.
        frame = frameTable[set * 2 + 1] + index;
        frameTime = frameData[frame * 4 + 1];
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    // Draws a frame (-1: the one setFrame chose) with its offset, inside the caller's clip.
    void paint(Graphics g, int frame, int x, int y) {
        int f = (frame < 0) ? this.frame : frame;
        // The source rectangle starts at the frame's image index times width, and the offset
        // shifts where it lands, so x and y can name a point other than the frame's top-left.
        g.drawRegion(image, frameData[f * 4] * width, 0, width, height, 0,
                x + frameData[f * 4 + 2], y + frameData[f * 4 + 3], Graphics.TOP | Graphics.LEFT);
    }
}

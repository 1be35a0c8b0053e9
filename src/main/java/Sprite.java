import javax.microedition.lcdui.Graphics;

class Sprite {

    private static int lastFrameTime;

    // The sheet containing the data for this sprite
    SpriteSheet sheet;
    
    // The position to paint the frame at - in fixed point 8.8
    int x;
    int y;
    
    // An offset to apply to the y coordinate when painting
    int offsetY;
    
    // The animation frame set that is currently playing
    int frameSet;
    
    // The current index within the frame set that is currently playing
    int frameIndex;
    
    // The ticks passed in the current frame
    int frameTick;
    
    // The length of the current frame
    int frameTime;
    
    int mode;
    
    // How much time passes per frame
    int tickStep;
    
    // Multiplier applied to the x position when painting
    int flip;
    
    // Should the animation restart when a different frame set is chosen?
    boolean loops;
    
    // Has this sprite completed its animation sequence ?
    boolean finished;
    
    // should the sprite stop being painted after its animation sequence has finished ?
    boolean hidden;
    
    Sprite(SpriteSheet sheet) {
        this.sheet = sheet;
        this.loops = true;
        this.mode = 0;
        this.tickStep = 1;
        this.flip = 1;
    }
    
    // Sets the paint position of the frame
    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    void setFrameSet(int newFrameSet) {
        // With loops false, switching frame set keeps the current index and tick. frameTime is
        // cleared in both cases.
        if (loops && newFrameSet != this.frameSet) {
            this.frameTick = 0;
            this.frameIndex = 0;
            this.finished = false;
        }
        this.frameSet = newFrameSet;
        this.frameTime = 0;
    }
    
    void advance(boolean doAdvance) {
        sheet.setFrame(frameSet, frameIndex);
        frameTime = sheet.frameTime;
        if(!doAdvance) return;
        // frameTable holds two ints per set: frame count, then first-frame offset. frameData holds
        // four ints per frame, and entry 1 is the duration in ticks.
        lastFrameTime = sheet.frameData[(sheet.frameTable[frameSet * 2 + 1] + frameIndex) * 4 + 1];
        if(lastFrameTime == 0) return; // frames with zero duration never advance
        frameTick += tickStep;
        if (frameTick < lastFrameTime) {
            return;
        }
        frameTick = 0;
        // Past the last frame, the sprite wraps to frame 0 and sets finished; it never stops on
        // its own.
        if (++frameIndex < sheet.frameTable[frameSet * 2]) {
            sheet.setFrame(frameSet, frameIndex);
            frameTime = sheet.frameTime;
            return;
        }
        frameIndex = 0;
        finished = true;
        sheet.setFrame(frameSet, frameIndex);
        frameTime = sheet.frameTime;
    }
    
    int getWidth() {
        return sheet.getWidth();
    }
    
    int getHeight() {
        return sheet.getHeight();
    }
    
    void paint(Graphics g, int camX, int camY, int layer, boolean doAdvance, boolean idlePos) {
        if (doAdvance) {
            advance(doAdvance);
        } else {
            sheet.setFrame(frameSet, frameIndex);
        }
        // hidden has an effect only once the sequence has finished at least once.
        if (hidden && finished) {
            return;
        }
        // flip multiplies the pixel x before camX is subtracted.
        sheet.paint(g, -1, this.flip * (x >> 8) - camX, (y + offsetY >> 8) - camY);
    }
}

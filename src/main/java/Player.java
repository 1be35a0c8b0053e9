/*
 * Moves the player's car sideways by speed on each update(), keeps it between the road edges, and
 * carries a grabbed Car in target. The flags bit set, filled by addEvent(), selects frame sets and
 * abilities. With bit 8, tryStartEvent() fires sparks that updateSparks() moves up into Game.level
 * cells. With bit 0x10 it starts a cooldown that turns the cars toward the player and that Car
 * also reads. The static spark arrays are shared and need four entries before update() or paint().
 */
import javax.microedition.lcdui.Graphics;

class Player {

    int posX, posY;                 // posX and posY are in fixed point with eight bits of fractional precision
    int width;
    int speed;
    int carIndex;
    int eventState;

    public int seenFlags;           // Keeps track of which events the player has encountered in this game
    int eventTimer;                 // Counts frames while eventState is set
    public int flags;               // The player's current state/events

    int blinkCounter;              // Frame counter for blinking the car

    static SpriteSheet flameSheet;
    static SpriteSheet defaultSheet;
    Sprite sprite;
    Sprite flameSprite;

    static boolean alarm = false;
    static boolean blocked = false;

        //Attributes for laser effect

    static int[] sparkXA;
    /**
     * Per-slot spark positions in 8.8 for the left (A) and right (B) columns. A Y of -1 marks an
     * idle slot.
     */
    static int[] sparkYA;
    static int[] sparkXB;
    static int[] sparkYB;
    static int sparkCount = 0;
    static int lastLane = -1;
    /**
     * Set to 10 by tryStartEvent and decremented on each update. While it is positive, Car caps
     * its speed and changes its frame set.
     */
    static int cooldown = 0;
    static boolean inSparkUpdate;
    static long lastSparkTime = 0;
    static boolean sparkSide = false;
    static long lastTick = 0;

    Player() {
        posX = 22528;
        posY = 45824;
        carIndex = 2;
        width = Game.carWidths[carIndex]<<8;

        if (defaultSheet == null) {
            defaultSheet = SpriteSheet.sprites[0];
        }
        sprite = new Sprite(defaultSheet);
        if (flameSheet == null) {
            flameSheet = SpriteSheet.sprites[26];
        }
        flameSprite = new Sprite(flameSheet);
        blinkCounter = 0;
    }

    /**
     * A press against the current direction first flips the sign and keeps the magnitude, then
     * adds 512 toward the chosen side, clamped to 2816 minus ten times the car width. Example:
     * width 24 and speed 1024 going backward give -1024, then -1536.
     */
    void accelerate(boolean goForward) {
        int factor = (goForward) ? 1 : -1;
        if (speed * factor < 0) {
            speed = -speed;
        }
        int maxSpeed = (11 * 256) - (10 * Game.carWidths[carIndex]);
        if (goForward) {
            if (speed == 0) {
                speed = 2 * 256;
            } else {
                speed += 2 * 256;
            }
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
        } else {
            if (speed == 0) {
                speed = -(2 * 256);
            } else {
                speed -= 2 * 256;
            }
            if (speed < -maxSpeed) {
                speed = -maxSpeed;
            }
        }
    }

    void stopMoving(boolean turnLeft) {
        speed = 0;
    }

    /**
     * Needs a target. vy is set to speed first, so a positive speed passes tryReverse's check and
     * sends the car upward. perpVel scales the car's offset from center: width/4 off gives
     * speed/2, so vx becomes 5·speed/8 before rescaling.
     */
    void releaseTarget() {
        target.vy = target.speed;
        target.tryReverse((target.x - posX) * 2 * target.speed / width, speed >> 2, true);
        target = null;
    }

    /**
     * The carried car, or null. While it is carried, its vx serves as its horizontal offset from
     * posX, and update() places it on every frame.
     */
    Car target;
    void update() {
         // Move the carried car along with the player, keeping it within the road edges

        if (target != null) {
            if (posX + target.vx + target.halfSize >= 42240) {
                target.vx = 42240 - posX - target.halfSize;
            }
            if (posX + target.vx - target.halfSize < 2816) {
                target.vx = 2816 - posX + target.halfSize;
            }
            target.x = posX + target.vx - 1 * 256;

            // Compared with the default, kinds 3328/3330 sit 2 px higher and get their frame set
            // here unless cooldown or blocked is on. Flag 2 lifts the car 1 px.
            if ((target.kind == 3328 || target.kind == 3330) 
                        && cooldown <= 0 && !blocked) 
            {
                if (target.kind == 3328) {
                    target.sprite.setFrameSet(2);
                } else {
                    target.sprite.setFrameSet(6);
                }
                target.y = posY - target.halfSize - 1 * 256;
            } else if ((Game.player.flags & 2) != 0) {
                target.y = posY - target.halfSize;
            } else {
                target.y = posY - target.halfSize + 1 * 256;
            }
        }

        width = (Game.carWidths[carIndex] << 8);

        // Trace: addEvent(4) sets eventState to 2 and the timer to 0. The 11th update after that
        // passes 10 and moves eventState to 1, or straight to 0 if bit 1 was seen. Another 11
        // updates clear it.
        if (eventState != 0 && ++eventTimer > 10) {
            eventTimer = 0;
            if (eventState == 2 && ((seenFlags & 1) == 0)) {
                eventState = 1;
            } else {
                eventState = 0;
            }
            flags = seenFlags;
        }

        // Below 2560 the left edge is put back at 2560; the right edge stops at 42240. Either way
        // speed drops to 0.
        posX += speed;
        if (posX - width / 2 < 2560) {
            posX = width / 2 + 2816 - 256;
            stopMoving(false);
        }
        if (posX + width / 2 > 42240) {
            posX = 42240 - width / 2;
            stopMoving(true);
        }

        if (Game.roadMoving == 0 && speed != 0) {
            speed = 0;
        }

        updateSparks();
    }

    // Updates the laser sparks and the pull on the cars
    void updateSparks() {

        int velX, velY, distance;
        // Only on the update where cooldown is exactly 10 does each car point straight at the
        // player and keep its velocity length. Example: offset (768, 1024) has distance 1280, so
        // length 1000 gives (600, 800).
        if (cooldown == 10) {
            // Point every car towards the player, keeping its speed
            for (int i = 0; i < Game.carCount; i++) {
                velX = Game.player.posX - Game.cars[i].x;
                velY = Game.player.posY - Game.cars[i].y;
                distance = Game.isqrt((long) velX * velX + (long) velY * velY);

                int length = Game.isqrt(Game.cars[i].vx * Game.cars[i].vx + Game.cars[i].vy * Game.cars[i].vy);

                // A car exactly on the player ends the method here. Later cars keep their heading,
                // cooldown stays 10 and the sparks do not move.
                if (distance == 0) {
                    return;
                }
                Game.cars[i].vx = velX * length / distance;
                Game.cars[i].vy = velY * length / distance;
            }
        }

        if (cooldown > 0) {
            cooldown--;
        }
        int column, row;
        // Each live spark climbs 5 px and maps to a 14 by 7 px cell from the corner (2816, 6144).
        // For example, x 12800 gives column 2. Any non-empty cell uses up the spark.
        for (int i = 0; i < 4; i++) {
            if (sparkYA[i] > 0) {
                sparkYA[i] -= 1 * 256 * 5;
                column = (sparkXA[i] - 2816) / 3584;
                row = (sparkYA[i] - 6144) / 1792;
                byte cell = Game.level.getHitCellId(column, row);
                // inSparkUpdate is true only around these hitCell calls. Any positive cell uses up
                // the spark. Cell 4 is passed false, the others true.
                inSparkUpdate = true;
                if (cell > 0 && cell != 4) {
                    Game.level.hitCell(column, row, true, 0, false, false);
                    sparkYA[i] = -1;
                } else if (cell > 0 && cell == 4) {
                    Game.level.hitCell(column, row, false, 0, false, false);
                    sparkYA[i] = -1;
                }
                inSparkUpdate = false;
            } else {
                sparkYA[i] = -1;
            }
            if (sparkYB[i] > 0) {
                sparkYB[i] -= 1 * 256 * 5;
                column = (sparkXB[i] - 2816) / 3584;
                row = (sparkYB[i] - 6144) / 1792;
                byte cell = Game.level.getHitCellId(column, row);
                inSparkUpdate = true;
                if (cell > 0 && cell != 4) {
                    Game.level.hitCell(column, row, true, 0, false, false);
                    sparkYB[i] = -1;
                } else if (cell > 0 && cell == 4) {
                    Game.level.hitCell(column, row, false, 0, false, false);
                    sparkYB[i] = -1;
                }
                inSparkUpdate = false;
            } else {
                sparkYB[i] = -1;
            }
        }
    }

    // Draws the laser sparks
    void paintSparks(Graphics g) {
        if ((flags & 8) != 0) {
            for (int i = 0; i < 4; i++) {
                if (sparkYA[i] > 0 && sparkYA[i] >> 8 > 24) {
                    g.setColor(255, 255, 0);
                    g.drawLine(sparkXA[i] >> 8, sparkYA[i] >> 8, sparkXA[i] >> 8, (sparkYA[i] >> 8) + 5);
                    g.setColor(255, 0, 0);
                    g.drawLine(1 + (sparkXA[i] >> 8), sparkYA[i] >> 8, 1 + (sparkXA[i] >> 8), (sparkYA[i] >> 8) + 5);
                    g.drawLine(-1 + (sparkXA[i] >> 8), sparkYA[i] >> 8, -1 + (sparkXA[i] >> 8), (sparkYA[i] >> 8) + 5);
                }
                if (sparkYB[i] > 0 && sparkYB[i] >> 8 > 24) {
                    g.setColor(255, 255, 0);
                    g.drawLine(sparkXB[i] >> 8, sparkYB[i] >> 8, sparkXB[i] >> 8, (sparkYB[i] >> 8) + 5);
                    g.setColor(255, 0, 0);
                    g.drawLine(1 + (sparkXB[i] >> 8), sparkYB[i] >> 8, 1 + (sparkXB[i] >> 8), (sparkYB[i] >> 8) + 5);
                    g.drawLine(-1 + (sparkXB[i] >> 8), sparkYB[i] >> 8, -1 + (sparkXB[i] >> 8), (sparkYB[i] >> 8) + 5);
                }
            }
        }
    }

    void tryStartEvent() {

        if ((flags & 8) != 0) {
            for (int i = 0; i < 4; i++) {
                // Fires into the first slot with both sides idle, at most once per call and at
                // least 200 ms apart. Only the side chosen by sparkSide gets a Y, and side B
                // starts 10 px lower.
                if (sparkYA[i] == -1 && sparkYB[i] == -1 && (System.currentTimeMillis() - lastSparkTime) > 200) {
                    lastSparkTime = System.currentTimeMillis();
                    int min = ((posX >> 8) - (Game.carWidths[carIndex] / 2));
                    int max = ((posX >> 8) + (Game.carWidths[carIndex] / 2));
                    sparkXA[i] = (min + 8) << 8;
                    sparkXB[i] = (max - 6) << 8;
                    sparkSide = !sparkSide;
                    sparkYA[i] = -1;
                    sparkYB[i] = -1;
                    if (sparkSide) {
                        sparkYA[i] = posY - 6;
                    } else {
                        sparkYB[i] = posY - 6 + 2560;
                    }
                    moved = true;
                    bounceOffset = -3;
                    break;
                }
            }
        }
        if ((flags & 0x10) != 0 && cooldown == 0) {
            if ((flags & 2) == 0 || Game.player.target == null) {
                cooldown = 10;
            }
        }

    }

    //Declarations pertaining to animated bounce offsets
    
    boolean moved = false;             
    /**
     * A recoil offset in pixels that paint() steps by bounceStep while it is non-zero. From -3 it
     * goes to -2, -1 and 0, moving posY down 2 px, then 1 px, then back.
     */
    public int bounceOffset = 0;
    int bounceStep = 1;                

    void addEvent(int flag) {
        // A flag with any bit already set is ignored, so a repeat does not restart the timer.
        // Values of 32 and above start eventState at 1; smaller ones start it at 2.
        if ((flag & flags) != 0) {
            return;
        }
        seenFlags |= flag;
        flags |= flag;
        if (flag >= 32) {
            eventState = 1;
        } else {
            eventState = 2;
        }
        eventTimer = 0;
    }

    void paint(Graphics g, boolean isFrenzy) {
        // While this flag is set the car blinks in a repeating pattern
        int phase;
        // Runs a blink cycle of 104 counts, advanced only while Game.screenState is 5. Phases 0-11
        // and 52-63 flicker 3 counts hidden and 3 shown, 12-51 hide the car, and 64-103 show it.
        // Hidden frames also skip sparks and flames.
        if ((flags & 16384) != 0) {
            if (Game.screenState == 5) {
                blinkCounter++;
            }
            phase = blinkCounter % 104;
            if (phase < 12) {
                if (blinkCounter % 6 < 3) {
                    return;
                }
            } else if (phase < 52) {
                return;
            } else if (phase < 64) {
                if (blinkCounter % 6 < 3) {
                    return;
                }
            }
        }

        g.setColor(0xFFFFFF);
        int offset = 0;
        if (moved) {
            moved = false;
            bounceOffset += bounceStep;
            offset = bounceOffset << 8;
        } else if (bounceOffset != 0) {
            bounceOffset += bounceStep;
            offset = bounceOffset << 8;
        }

        // posY is rewritten here, so the recoil moves the real position used by collisions. Screen
        // states 51 and 52 leave posY unchanged.
        if (isFrenzy) {
            posY = 7424 - offset;
        } else if (!(Game.screenState == 51 || Game.screenState == 52)) {
            posY = 45824 - offset;
        }
        // The frame set is carIndex plus 10 for flag 2, plus 5 for flag 8, or plus 15 for both.
        if (carIndex >= 0 && carIndex < 5) {
            sprite.setFrameSet(0 + carIndex);
            if ((flags & 2) != 0) {
                sprite.setFrameSet(10 + carIndex);
            }
            if ((flags & 8) != 0) {
                sprite.setFrameSet(5 + carIndex);
            }
            if ((flags & 2) != 0 && (flags & 8) != 0) {
                sprite.setFrameSet(15 + carIndex);
            }
        }
        sprite.setPosition(posX, posY);
        paintSparks(g);
        // Draws the base frame one screen row at a time. Row i is clipped 11 − i rows down while
        // the image shifts up 2 px per row, so the rows come out reversed and the car appears
        // upside down.
        if (isFrenzy) {
            int h = 12;
            int w = Game.carWidths[carIndex];
            sprite.setFrameSet(carIndex);
            sprite.sheet.setFrame(sprite.frameSet, sprite.frameIndex);
            for (int i = 0; i < h; ++i) {
                g.setClip((posX >> 8) - w / 2, (posY >> 8) + h - i - 1, w, 1);
                sprite.sheet.paint(g, -1, posX >> 8, ((posY >> 8) + h - (i * 2)));
            }
            g.setClip(0, 0, 176, 220);
        } else {
            sprite.paint(g, 1, 0, 0, true, false);
        }
        if (carIndex >= 0 && carIndex < 5) {
            int min = ((posX >> 8) - (Game.carWidths[carIndex] / 2));
            int max = ((posX >> 8) + (Game.carWidths[carIndex] / 2));
            int y = (posY >> 8);
            if (isFrenzy) {
                y -= 7;
            }
            // A flame shows on the side opposite the motion: set 1 at the left edge when moving
            // right, set 0 at the right edge when moving left.
            if (speed > 8) {
                flameSprite.setFrameSet(1);
                flameSprite.setPosition(((min + 9) - 7) << 8, y + 7 << 8);
                flameSprite.paint(g, 0, 0, 0, true, false);
            }
            if (speed < -8) {
                flameSprite.setFrameSet(0);
                flameSprite.setPosition(((max - 9) + 7) << 8, y + 7 << 8);
                flameSprite.paint(g, 0, 0, 0, true, false);
            }
        }
    }
}

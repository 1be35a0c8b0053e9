/*
 * Moves a car in 8.8 fixed point and bounces it off the left, right and top road edges in move()
 * and off level blocks in bounceOffBlock(). Each bounce raises its speed and sets Game.collided
 * from 0 to 1. normalizeSpeed() follows every velocity change: it clamps speed and slope, then
 * rescales (vx, vy) to a length of about speed. updateSprite() picks a frame set from Player's
 * static state, kind, silent and the stunTimer countdown that bounces start.
 */
import javax.microedition.lcdui.Graphics;

class Car {

    int x, y;                       // Fixed point 8.8
    int lastX, lastY;   // Starting position
    
    boolean turning = false;
    
    int vx, vy;                     // Velocity, fixed point 8.8
    int kind;
    int halfSize;
    int speed;
    boolean parked;
    
    int collisionTimer;
    int damagePoints;               // damage points of the cells this car hit
    boolean ignoreTraps = false;
    int stunTimer = 0;
    
    boolean silent;
    
    Sprite sprite;
    
    Car(int x, int y, int vx, int vy) {
        this.x = x;
        this.lastX = x;
        this.y = y;
        this.lastY = y;
        this.vx = vx;
        this.vy = vy;
        kind = 2304; 
        halfSize = kind / 2;
        
        // In play, only the first car built while Game.firstCar is set gets the base speed plus
        // five per speedBonus point, and it clears the flag so later cars use Game.randomSpeed().
        // Demo cars all get 1984.
        if (!Game.demo) {            
            if (Game.firstCar) {
                speed = 1056 + (5 * Game.speedBonus);
                Game.firstCar = false;
            }
            else{
                speed = Game.randomSpeed();
            }
        } else {
            speed = 1984;
        }

        silent = false;
        // A car built at rest stays at rest, because normalizeSpeed would turn a vy of 0 into
        // 1056.
        if (this.vx != 0 || this.vy != 0) {
            normalizeSpeed();
        }
        sprite = new Sprite(Game.carSheet);
    }
    
    Car(Car origCar, int typeId) {
        x = origCar.x;
        y = origCar.y;
        lastX = x;
        lastY = y;
        vx = origCar.vx;
        vy = origCar.vy;
        kind = origCar.kind;
        halfSize = origCar.halfSize;
        
        speed = origCar.speed;
        
        sprite = new Sprite(Game.carSheet);
    }
    
    /**
     * Returns false when vy already points the requested way (upward, vy < 0, for reverseY true).
     * Otherwise it sets vx to 5/4 of perpVel (400 gives 500), flips vy, adds speed and rescales.
     */
    boolean tryReverse(int perpVel, int parVelX, boolean reverseY) {
        if((vy < 0 && reverseY) || (vy > 0 && !reverseY))return false;
        vx = perpVel * 5 / 4;
        vy = -vy;
        if (Game.collided == 0) {
            Game.collided = 1;
        }
        this.speed += 12 + Game.speedBonus / 2;
        normalizeSpeed();
        return true;
    }
    
    // Reflects the velocity off a block, using positions relative to the block grid
    void bounceOffBlock(int hitEdge, int boxW, int boxH) {
        if(kind == 3330)return;
        byte quadrant = getQuadrant();
        
        // Moves the origin to the block grid's corner so the % boxW and % boxH values below are
        // offsets inside a cell; the same amounts are added back at the end, with no return in
        // between.
        x -= 11 * 256;
        y -= 6144;
        
        collisionTimer = 0;
        
        stunTimer = 6;
        if (Game.collided == 0) {
            Game.collided = 1;
        }
        this.speed += 16 + Game.speedBonus/2;
        // hitEdge is read as a bit set of 1, 2, 4 and 8. For a single bit, two quadrants flip a
        // fixed axis and one is settled by comparing the car corner's in-cell offset on x against
        // y. The fourth quadrant and unlisted values keep the velocity, though speed still rises.
        switch (hitEdge) {
            case 1:
                switch (quadrant) {
                    // Example: an x offset of 900 against a y offset of 400 flips vx; 300 against
                    // 400 flips vy.
                    case 1: if(((x - halfSize) % boxW) >= (y - halfSize) % boxH) {vx = -vx;} else {vy = -vy;} break;
                    case 4: vx = -vx; break;
                    case 2: vy = -vy; break;
                }
                break;
            case 2:
                switch (quadrant) {
                    case 2: if(((x + halfSize) % boxW) >= (y - halfSize) % boxH) {vx = -vx;} else {vy = -vy;} break;
                    case 8: vx = -vx; break;
                    case 1: vy = -vy; break;
                }
                break;
            case 3:
                switch (quadrant) {
                    case 1:
                    case 2:
                    vy = -vy; break;
                    case 4:
                    case 8:
                    vx = -vx; break;
                }
                break;
            case 4:
                switch (quadrant) {
                    case 1: vx = -vx; break;
                    case 4: if(((x - halfSize) % boxW) >= (y + halfSize) % boxH) {vx = -vx;} else {vy = -vy;} break;
                    case 8: vy = -vy; break;
                }
                break;
            case 5:
                switch (quadrant) {
                    case 1:
                    case 4:
                    vx = -vx; break;
                    case 2:
                    case 8:
                    vy = -vy; break;
                }
                break;
            case 8:
                switch (quadrant) {
                case 2: vx = -vx; break;
                case 8: if(((x + halfSize) % boxW) >= (y + halfSize) % boxH) {vx = -vx;} else {vy = -vy;} break;
                case 4: vy = -vy; break;
                }
                break;
            case 10:
                switch (quadrant) {
                    case 1:
                    case 4:
                    vy = -vy; break;
                    case 2:
                    case 8:
                    vx = -vx; break;
                }
                break;
            case 12:
                switch (quadrant) {
                    case 1:
                    case 2:
                    vx = -vx; break;
                    case 4:
                    case 8:
                    vy = -vy; break;
                }
                break;
            case 6: case 7: case 9: case 11: case 13: case 14: case 15:
            vx = -vx;
            vy = -vy;
            break;
        }
        normalizeSpeed();
        x += 11 * 256;
        y += 6144;
    }

    
    /**
     * Checks run in priority order: player cooldown or blocked, then kind, then silent, then the
     * stun countdown. Each branch above the stun one clears stunTimer, so the stun animation does
     * not resume later.
     */
    void updateSprite() {
        if (Player.cooldown > 0 || Player.blocked) {
            if (Player.alarm) {
                sprite.setFrameSet(5);
            } else {
                sprite.setFrameSet(1);
            }
            stunTimer = 0;
        } else if (kind == 3328 || kind == 3330) {
            if (kind == 3328) {
                sprite.setFrameSet(2);
            } else {
                sprite.setFrameSet(6);
            }
            stunTimer = 0;
        } else if (silent) {
            sprite.setFrameSet(7);
            stunTimer = 0;
        } else if (stunTimer != 0) {
            if (stunTimer == 6) {
                sprite.setFrameSet(4);
            } else if (stunTimer == 3) {
                sprite.setFrameSet(3);
            }
            stunTimer--;
        } else {
            sprite.setFrameSet(0);
        }
    }
    
    // Limits the slope, then scales the velocity to the current speed
    void normalizeSpeed() {
        if (speed < 56 * 16) {
            speed = 56 * 16;
        }

        // Keeps the division below defined and sends a horizontal car downward.
        if (vy == 0) {
            vy = 1056;
        }
        // Limits |vx/vy| to 6 in 8.8. Example: vx 3000 and vy 256 give 3000 > 1536, so vx becomes
        // 1536 with its own sign.
        if (Math.abs((vx << 8) / vy) > (6 * 256)) {
            vx = Game.sign(vx) * (((Math.abs(vy)) * 6 * 256) >> 8);
        }

        // Dividing by the current length leaves a length of about speed. In the example the length
        // is about 1557, so a speed of 1056 gives vx 1041 and vy 173.
        int length = Game.isqrt(vx * vx + vy * vy);
        vx = speed * vx / length;
        vy = speed * vy / length;
    }

    /**
     * In play, a zero component is nudged by 10 and that frame's step is skipped, so no car keeps
     * moving along an axis.
     */
    void move() {
        if (!Game.demo) {
            if (vy == 0) {
                vy += 10;
                return;
            }
            if (vx == 0) {
                vx += 10;
                return;
            }
        }

        // Speed above 2048, or any speed while Player.cooldown runs, becomes 2048. It takes effect
        // at the next normalizeSpeed.
        if (speed > 8 * 256 || Player.cooldown > 0) {
            speed = 8 * 256;
        }

         y += Game.sign(y) * (vy/2);
         x += Game.sign(x) * (vx/2);

        // The box is pushed back inside and vx reversed. All three edge bounces add 12 plus half
        // the bonus, start the stun and queue the current sound unless silent.
        if (x - halfSize <= 11 * 256) {
            stunTimer = 6;
            
            x = 11 * 256 + halfSize;
            vx = -vx;
            
            speed += 12 + Game.speedBonus/2;
            if (Game.collided == 0) {
                Game.collided = 1;
            }
            if(!silent)Game.pendingSound = Game.soundIds[Game.soundIndex];
            normalizeSpeed();
        } else if (x + halfSize >= 42240) {
            stunTimer = 6;
            x = 42240 - halfSize;
            vx = -vx;
            speed += 12 + Game.speedBonus/2;
            if (Game.collided == 0) {
                Game.collided = 1;
            }
            if(!silent)Game.pendingSound = Game.soundIds[Game.soundIndex];
            normalizeSpeed();
        }
        
        // The top test fires at 5632 but places the car at 6144 + halfSize. There is no bottom
        // test, so a car moving down leaves the road.
        if (y - halfSize <= 5632) {
            stunTimer = 6;
            y = 6144 + halfSize;
            vy = -vy;
            speed += 12 + Game.speedBonus/2;
            if (Game.collided == 0) {
                Game.collided = 1;
            }
            if(!silent)Game.pendingSound = Game.soundIds[Game.soundIndex];
            normalizeSpeed();
        }

    }
    
    void paint(Graphics g) {
        // Cars whose top is below row 196 are skipped, and their animation does not advance.
        g.setClip(0, 0, 176, 196);
        if ((y >> 8) < (196 + (halfSize >> 8))) {
            sprite.setPosition(x, y);
            sprite.paint(g, 0, 0, 0, true, false);
        }
        g.setClip(0, 0, 176, 220);
    }
    
    /**
     * Returns 1 for vx > 0 and vy > 0, 2 for vx ≤ 0 and vy > 0, 4 for vx > 0 and vy ≤ 0, and 8
     * otherwise. A zero component counts as non-positive.
     */
    public final byte getQuadrant() {
        byte quadrant;
        if (vx > 0) {
            if (vy > 0) {
                quadrant = 1;
            } else {
                quadrant = 4;
            }
        } else {
            if (vy > 0) {
                quadrant = 2;
            } else {
                quadrant = 8;
            }
        }
        return quadrant;
    }
    
    // Checks for collisions with the player's car
    public boolean overlaps(Player player) {
        // Intersects the car's square with the player's box, which spans posX ± width/2 across and
        // posY to posY + 2560 down. The strict > tests count boxes that only touch as overlapping.
        int x1 = Math.max(x - halfSize, player.posX - player.width / 2);
        int y1 = Math.max(y - halfSize, player.posY);
        int x2 = Math.min(x + halfSize, player.posX + player.width / 2);
        int y2 = Math.min(y + halfSize, player.posY + 10 * 256);
        if (x1 > x2) {
            return false;
        }
        if (y1 > y2) {
            return false;
        }
        return true;
    }
}

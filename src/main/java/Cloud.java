/*
 * Scrolls a cloud sprite down by speed on each moving frame, draws it clipped to the top 196 rows,
 * and tests it against the player's car.
 */
import javax.microedition.lcdui.Graphics;

class Cloud {
    
    int startX;
    int x, y;
    int speed = 3 * 256;
    
    Sprite sprite;
    
    Cloud(SpriteSheet sheet) {
        sprite = new Sprite(sheet);
    }
    
    void drawCloud(Graphics g, boolean moving) {
        if (moving) {
             y += speed;
        }
        
        if ((y >> 8) < (196 + 15)) {
            g.setClip(0, 0, 176,196);
            sprite.setPosition(x, y);
            sprite.paint(g, -1, 0, 0, true, false);
            g.setClip(0, 0, 176,220);
        } else {
            y *= 2;
        }
    }
    
    //Collision between the cloud and the player's car
    public boolean overlaps(Player player) {
        // Unlike Car, x and y here are the box's top-left corner. The player's box is only 3 px
        // tall, and touching edges do not count.
        int x1 = Math.max(x, player.posX - player.width / 2);
        int y1 = Math.max(y, player.posY);
        int x2 = Math.min(x + (sprite.getWidth() << 8), player.posX + player.width / 2);
        int y2 = Math.min(y + (sprite.getHeight() << 8), player.posY + 3 * 256);
        if (x1 >= x2) {
            return false;
        }
        if (y1 >= y2) {
            return false;
        }
        return true;
    }
}

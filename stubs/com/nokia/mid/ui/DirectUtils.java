/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. It hands out a
 * DirectGraphics that draws the whole image through MIDP's Graphics.drawRegion with the
 * matching transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    static int transform(int manipulation) {
        switch (manipulation) {
            case DirectGraphics.ROTATE_90:
                return Sprite.TRANS_ROT270;
            case DirectGraphics.ROTATE_180:
                return Sprite.TRANS_ROT180;
            case DirectGraphics.ROTATE_270:
                return Sprite.TRANS_ROT90;
            case DirectGraphics.FLIP_HORIZONTAL:
                return Sprite.TRANS_MIRROR;
            case DirectGraphics.FLIP_VERTICAL:
                return Sprite.TRANS_MIRROR_ROT180;
            default:
                return Sprite.TRANS_NONE;
        }
    }
}

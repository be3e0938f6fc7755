package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: images drawn with a manipulation.
 */
public interface DirectGraphics {

    /**
     * Nokia's FLIP_HORIZONTAL is 8192; this stub uses 1.
     */
    int FLIP_HORIZONTAL = 1;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}

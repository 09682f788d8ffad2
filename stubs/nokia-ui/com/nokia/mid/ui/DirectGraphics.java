/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the pixel-array
 * drawing the game calls, implemented in DirectUtils on top of MIDP's drawRGB.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;

    /** 16-bit pixels, 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);
}

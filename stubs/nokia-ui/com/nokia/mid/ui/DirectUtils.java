/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
 * DirectGraphics that draws through the given MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new PixelGraphics(g);
    }

    private static class PixelGraphics implements DirectGraphics {
        private final Graphics g;

        PixelGraphics(Graphics g) {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            if (format != TYPE_USHORT_4444_ARGB || width <= 0 || height <= 0) {
                return;
            }
            boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    // Each 4-bit channel n becomes the 8-bit n * 17 (0xF -> 0xFF).
                    int a = transparency ? ((p >> 12) & 0xF) * 17 : 0xFF;
                    int r = ((p >> 8) & 0xF) * 17;
                    int gr = ((p >> 4) & 0xF) * 17;
                    int b = (p & 0xF) * 17;
                    int dest = row * width + (flip ? width - 1 - col : col);
                    argb[dest] = a << 24 | r << 16 | gr << 8 | b;
                }
            }
            // drawn only where the clip lets it, as a phone's pixel drawing is
            int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
            int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
            int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
            if (left < right && top < bottom) {
                g.drawRGB(argb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, transparency);
            }
        }
    }
}

/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectGraphics, written from the game's callers: only
 * the members that MainCanvas calls. DirectUtils.getDirectGraphics gives the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /** One pixel a short: 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
        int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
        int width, int height, int manipulation, int format);
}

/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectUtils, written from the game's callers. Its
 * DirectGraphics works on MIDP 2: pixels are read from the mutable image behind the Graphics
 * (MicroEmulator's DisplayGraphics) with Image.getRGB and drawn with Graphics.drawRGB. Only the
 * 4444 ARGB format and no manipulation (0) are served, as the game uses them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                graphics.drawImage(image, x, y, anchor);
            }

            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
                int width, int height, int format)
            {
                int[] argb = new int[width * height];
                ((DisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x, y, width, height);
                for (int row = 0; row < height; row++)
                    for (int col = 0; col < width; col++)
                    {
                        int c = argb[row * width + col];
                        pixels[offset + row * scanlength + col] = (short) (((c >>> 28) << 12)
                            | (((c >> 20) & 0xF) << 8) | (((c >> 12) & 0xF) << 4) | ((c >> 4) & 0xF));
                    }
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format)
            {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++)
                    for (int col = 0; col < width; col++)
                    {
                        int p = pixels[offset + row * scanlength + col];
                        int alpha = transparency ? (p >> 12) & 0xF : 0xF;
                        // Each 4-bit channel n widens to n * 17, so 0xF gives 0xFF.
                        argb[row * width + col] = (alpha * 17 << 24) | (((p >> 8) & 0xF) * 17 << 16)
                            | (((p >> 4) & 0xF) * 17 << 8) | ((p & 0xF) * 17);
                    }
                graphics.drawRGB(argb, 0, width, x, y, width, height, true);
            }
        };
    }
}

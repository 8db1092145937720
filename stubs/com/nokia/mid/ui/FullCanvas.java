/*
 * Stand-in for the phone's com.nokia.mid.ui.FullCanvas, written from the game's callers: no
 * registry serves the phone maker's API. It is a MIDP 2 Canvas in full-screen mode, so getWidth and
 * getHeight give the whole screen and the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}

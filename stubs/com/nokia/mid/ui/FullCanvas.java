/*
 * Stand-in for the phone's Nokia UI class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves: a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves. GameHost extends it and uses only what MIDP's Canvas has, so it is a plain Canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
}

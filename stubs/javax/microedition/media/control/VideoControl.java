/*
 * Stand-in for the Mobile Media API's (JSR-135) VideoControl, which no registry serves here:
 * only the members the MIDlet calls. StubPlayer implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl
    extends Control
{
    int USE_GUI_PRIMITIVE = 0;

    /**
     * Returns the lcdui Item that shows the video.
     */
    Object initDisplayMode(int mode, Object arg);
}

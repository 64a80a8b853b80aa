/*
 * Stand-in for the Mobile Media API's (JSR-135) RecordControl, which no registry serves here:
 * only the members the MIDlet calls. StubPlayer implements it.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl
    extends Control
{
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;

    String getContentType();
}

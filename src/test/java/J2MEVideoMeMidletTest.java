/*
 * Drives the whole MIDlet end to end inside MicroEmulator. Each test starts it through the
 * Headless launcher, waits for screens by title with screen(), reads their text with text() and
 * presses commands with fire(). The helpers build on one another: select() picks a main-menu entry
 * and fires Select, record() runs a recording up to Stop and parses its byte count, and
 * uploadAnswer() waits out the upload message. Upload tests route the MIDlet's HTTP through a
 * proxy setting that points at a local UploadServer or at a socket that never answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the MIDlet in MicroEmulator, headless and in-process on a memory record store, and
 * fires the current screen's commands by their labels as a key press does.
 */
public class J2MEVideoMeMidletTest
{
    /**
     * Runs after every test, even a failing one, so that a no-camera or proxy setting does not
     * carry into the next start.
     */
    @After
    public void clearSettings()
    {
        System.clearProperty("stub.nocamera");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static Displayable start(String title)
        throws Exception
    {
        // Loading the MIDlet through the system class loader lets the test read the same static
        // J2MEVideoMeMidlet.display that the MIDlet sets.
        Headless.main(new String[] {"--appclassloader", "system", "J2MEVideoMeMidlet"});
        return screen(title);
    }

    /**
     * Waits until the current screen has this title.
     */
    private static Displayable screen(String title)
        throws Exception
    {
        Displayable d = null;
        // 200 tries of 25 ms give each screen about five seconds to appear. On timeout, the
        // failure message names the title and text actually shown.
        for (int i = 0; i < 200; i++)
        {
            d = J2MEVideoMeMidlet.display.getCurrent();
            if (d != null && title.equals(d.getTitle()))
            {
                return d;
            }
            Thread.sleep(25);
        }
        // fail throws, so the return below is never reached; it is there only because the method
        // must return a value.
        fail("expected " + title + ", shown " + (d == null ? null : d.getTitle() + text(d)));
        return null;
    }

    private static String text(Displayable d)
    {
        // An Alert gives its message. A Form gives the label and text of each StringItem in order,
        // skipping images and text fields. Any other screen, such as a List, gives an empty
        // string, because the loop condition rechecks instanceof Form.
        if (d instanceof Alert)
        {
            return ((Alert) d).getString();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++)
        {
            if (((Form) d).get(i) instanceof StringItem)
            {
                StringItem item = (StringItem) ((Form) d).get(i);
                // A null label counts as empty, so text appended as a plain string, such as
                // Recorded: 3072 bytes, comes back unchanged.
                sb.append(item.getLabel() == null ? "" : item.getLabel()).append(item.getText());
            }
        }
        return sb.toString();
    }

    private static void fire(String label)
        throws Exception
    {
        Displayable d = J2MEVideoMeMidlet.display.getCurrent();
        // getCommands is not public on MicroEmulator's Displayable, so it is reached by reflection
        // and made accessible before being invoked.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(d);
        for (int i = 0; i < commands.size(); i++)
        {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label))
            {
                // The first command with a matching label is fired. If none matches, the test
                // fails with the title of the screen that lacked it.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d.getTitle());
    }

    private static void select(String entry)
        throws Exception
    {
        // If no entry matches, the earlier selection stays, and Select acts on that entry instead.
        List menu = (List) screen("VideoMe");
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getString(i).equals(entry))
            {
                menu.setSelectedIndex(i, true);
            }
        }
        fire("Select");
    }

    /**
     * Records until Stop and returns the byte count shown.
     */
    private static int record()
        throws Exception
    {
        select("Record");
        Form form = (Form) screen("Record - ");
        // The camera's image item must already be the form's first item before recording is
        // stopped.
        assertTrue(form.get(0) instanceof ImageItem);
        // Half a second lets the camera write several frames before Stop.
        Thread.sleep(500);
        fire("Stop");
        String shown = text(screen("Record - Stopped"));
        // For example, Recorded: 3072 bytes gives the text between ": " and " bytes", that is
        // 3072.
        return Integer.parseInt(shown.substring(shown.indexOf(": ") + 2, shown.indexOf(" bytes")));
    }

    /**
     * Waits past the wait message and returns what the upload shows on the INFO form.
     */
    private static String uploadAnswer()
        throws Exception
    {
        String answer = text(screen("INFO"));
        // Waits up to another 200 times 25 ms while the text still starts with Uploading. If it
        // never changes, the wait message itself is returned, and the caller's assertion fails.
        for (int i = 0; answer.startsWith("Uploading") && i < 200; i++)
        {
            Thread.sleep(25);
            answer = text(screen("INFO"));
        }
        return answer;
    }

    @Test
    public void firstStartOpensMenuAndNextStartAsksActivation()
        throws Exception
    {
        List menu = (List) start("VideoMe");
        assertEquals("VideoMe", menu.getTitle());
        assertEquals(3, menu.size());
        assertEquals("Record PlayBack About", menu.getString(0) + " " + menu.getString(1) + " " + menu.getString(2));

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Form activation = (Form) screen("Activation");

        // A seven-digit code is rejected for its length before an eight-digit one is checked. Each
        // rejection shows an Activation Code screen and then returns to Activation, and the same
        // TextField is reused.
        TextField code = (TextField) activation.get(0);
        code.setString("1234567");
        fire("Activate");
        assertEquals("Activation Code should be 8 digits", text(screen("Activation Code")));
        screen("Activation");
        code.setString("12345678");
        fire("Activate");
        assertEquals("Invalid activation code", text(screen("Activation Code")));
        screen("Activation");
    }

    @Test
    public void phoneWithoutCameraShowsInfoAndExits()
        throws Exception
    {
        // The stub Manager then reports no capture protocol, so the MIDlet shows its INFO report
        // instead of the menu.
        System.setProperty("stub.nocamera", "true");
        String info = text(start("INFO"));
        assertTrue(info, info.startsWith("getSupportedContentTypes:\nvideo/x-gray8\ngetSupportedProtocols:\nmicroedition.platform:"));
        assertTrue(info, info.endsWith("capture://video is not supported.\ncapture://image is not supported.\n"));

        fire("Exit");
        assertNull(J2MEVideoMeMidlet.display);
    }

    @Test
    public void aboutListsCameraControlsAndGoesBack()
        throws Exception
    {
        start("VideoMe");
        select("About");
        String about = text(screen("About"));
        assertTrue(about, about.startsWith("J2MEVideoMe v1.1"));
        // The control class names come in the order of the stub player's getControls: the video
        // control first, then the recorder.
        assertTrue(about, about.endsWith("2 video controls:\n"
                + "0:javax.microedition.media.StubPlayer$Video"
                + "1:javax.microedition.media.StubPlayer$Recorder"));
        fire("Back");
        screen("VideoMe");
    }

    @Test
    public void savedRecordPlaysBack()
        throws Exception
    {
        start("VideoMe");
        select("PlayBack");
        screen("PlayBack - NoRecord");
        fire("Back");

        int length = record();
        assertTrue(length > 0);
        fire("Save");
        screen("Record - Saved");
        fire("Back");
        select("PlayBack");
        String found = text(screen("PlayBack - FindRecord"));
        // The found record must name the recorded type and the exact length shown at Stop, so the
        // saved metadata matches the clip.
        assertTrue(found, found.endsWith("Type:   video/x-gray8\nLength: " + length + "\n"));
        fire("Play");
        screen("PlayBack - endOfMedia");

        // Metadata that gives a length shorter than the stored clip: reading the clip fails.
        fire("Back");
        // Opening with false requires the store that Save created. addRecord appends, so this
        // metadata is added beside the saved record.
        RecordStore store = RecordStore.openRecordStore("RecordType", false);
        byte[] shorter = "video/x-gray8-:-10:-:now".getBytes();
        store.addRecord(shorter, 0, shorter.length);
        store.closeRecordStore();
        select("PlayBack");
        String error = text(screen("INFO"));
        assertTrue(error, error.startsWith("readRMS Error"));
        fire("Ok");
        screen("VideoMe");
    }

    @Test
    public void uploadPostsRecordToServer()
        throws Exception
    {
        // Port 0 lets the server pick a free port, and the proxy settings send the MIDlet's
        // request there while its URL stays unchanged.
        File folder = Files.createTempDirectory("uploads").toFile();
        HttpServer server = UploadServer.start(0, folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try
        {
            start("VideoMe");
            int length = record();
            fire("Upload");
            UploadForm upload = (UploadForm) screen("Upload To Server - ");
            // The extension in the URL is the subtype of the recorded type.
            assertTrue(upload.uploadUrl, upload.uploadUrl.endsWith("/AV/handleUploadV.php?ext=x-gray8"));
            fire("Upload");

            String answer = uploadAnswer();
            File[] stored = folder.listFiles();
            // Exactly one file must be stored. The reply must name it and give the length shown at
            // Stop, and its bytes must equal what UploadForm sent.
            assertEquals(1, stored.length);
            assertEquals("Stored " + stored[0].getName() + ": " + length + " bytes\n", answer);
            assertTrue(stored[0].getName().endsWith(".x-gray8"));
            assertTrue(Arrays.equals(UploadForm.getData(upload), Files.readAllBytes(stored[0].toPath())));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void uploadFailureIsShownAndOkReturnsToRecord()
        throws Exception
    {
        // Takes the connection and never answers, until the test closes it.
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        start("VideoMe");
        record();
        fire("Upload");
        screen("Upload To Server - ");
        // Back from the upload form must return to the stopped recording, where Upload is still
        // offered.
        fire("Back");
        screen("Record - Stopped");
        fire("Upload");
        screen("Upload To Server - ");
        fire("Upload");
        // The wait message stays while the connection hangs.
        assertEquals("Uploading, please wait... \n", text(screen("INFO")));
        // accept waits for the MIDlet's connection; closing it without a reply makes the upload
        // fail.
        silent.accept().close();
        silent.close();
        String answer = uploadAnswer();
        assertTrue(answer, answer.startsWith("Error - Exception:\n"));
        fire("Ok");
        screen("Record - Stopped");
    }
}

/*
 * Runs the recording screen's command flow. The constructor starts RecordTask with this form, and
 * RecordTask fills player, videoControl, recordControl and recordType through the static accessors
 * at the bottom. Stop ends the recording, copies recordStream into data, and swaps itself for Save
 * and Upload, so both of those run only once data is set. Save writes the metadata and then the
 * clip, each into a store of its own. Errors from Stop or Save go to errorForm, whose Ok leads
 * back to the parent screen.
 */
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStore;

/**
 * Shows the camera while RecordTask records into memory; the clip can then be saved to RMS, where
 * PlaybackForm reads it, or uploaded.
 */
public final class RecordForm
    extends Form implements CommandListener
{
    /**
     * Only errorForm carries this command, so the Ok branch of commandAction is reached only from
     * an error shown by showError.
     */
    private Command okCommand = new Command("Ok", Command.OK, 3);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command stopCommand = new Command("Stop", Command.OK, 2);
    private Command saveCommand = new Command("Save", Command.SCREEN, 3);
    private Command uploadCommand = new Command("Upload", Command.SCREEN, 4);
    private Form errorForm = null;

    private Displayable returnScreen;
    private Player player = null;
    private VideoControl videoControl = null;
    private RecordControl recordControl = null;
    private String recordType = null;
    /**
     * Null until Stop succeeds; Save and Upload read it, and they are added to the form only after
     * it is set.
     */
    private byte[] data = null;

    // Read by RecordTask: with useFMS it records into recordStream.
    boolean useFMS = true;
    /**
     * Stop turns its contents into data; if it or a control is still null at that point, the
     * NullPointerException is caught there and shown on errorForm.
     */
    ByteArrayOutputStream recordStream = null;

    public RecordForm(Displayable parent)
    {
        super("Record - ");
        returnScreen = parent;

        errorForm = new Form("INFO");
        errorForm.addCommand(okCommand);
        errorForm.setCommandListener(this);

        addCommand(backCommand);
        addCommand(stopCommand);
        setCommandListener(this);

        // RecordTask shows this form once the camera is up.
        new RecordTask(this).start();
    }

    public final void commandAction(Command c, Displayable s)
    {
        if (c == okCommand)
        {
            J2MEVideoMeMidlet.display.setCurrent(returnScreen);
        }
        else if (c == backCommand)
        {
            try
            {
                if (player != null)
                {
                    // Errors from closing are ignored, so Back returns to the parent screen even
                    // when the player has already failed or been closed.
                    player.close();
                }
            }
            catch (Exception ex)
            {
            }

            J2MEVideoMeMidlet.display.setCurrent(returnScreen);
        }
        else if (c == stopCommand)
        {
            try
            {
                // Recording is stopped and committed before the player stops, so the stream is
                // complete when it is copied. If any step throws, the catch shows the error and
                // Stop stays on the form, so it can be pressed again.
                recordControl.stopRecord();
                recordControl.commit();
                player.stop();
                data = recordStream.toByteArray();

                setTitle("Record - Stopped");
                // append adds a string item; the tests parse the byte count back out of this text.
                append("Recorded: " + data.length + " bytes\n");
                removeCommand(stopCommand);
                addCommand(saveCommand);
                addCommand(uploadCommand);
            }
            catch (Exception e)
            {
                showError(e);
            }
        }
        else if (c == saveCommand)
        {
            try
            {
                // For example, type video/x-gray8 and 3072 bytes give video/x-gray8-:-3072:-:
                // followed by the date text.
                Calendar mycal = Calendar.getInstance();
                Date mydate = mycal.getTime();
                // PlaybackForm reads "type-:-length:-:date".
                String record = new StringBuffer().
                                append(recordType).append("-:-").
                                append(data.length).append(":-:").
                                append(mydate.toString()).toString();
                System.out.println(record);
                // The metadata store is replaced before the clip store. If the second call throws,
                // the error form is shown while RecordType already holds the new metadata.
                replaceStore("RecordType", record.getBytes());
                replaceStore("RecordData", data);
                setTitle("Record - Saved");
                J2MEVideoMeMidlet.display.setCurrent(this);
            }
            catch (Exception e)
            {
                showError(e);
            }
        }
        else if (c == uploadCommand)
        {
            // The subtype after the slash becomes the upload extension, so video/x-gray8 gives
            // x-gray8; for a type without a slash, indexOf returns -1 and the whole type is
            // passed.
            String ext = recordType.substring(recordType.indexOf('/') + 1);
            new UploadForm(data, ext, this);
        }
    }

    /**
     * Replaces the store so that it holds exactly one record, as saveActivation does.
     */
    private static void replaceStore(String name, byte[] b)
        throws Exception
    {
        // listRecordStores returns null when the suite has no stores, so no delete is tried. If no
        // store has this name, deleteRecordStore throws, and the empty catch ignores it.
        if (RecordStore.listRecordStores() != null)
        {
            try
            {
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception e)
            {
            }
        }
        RecordStore recordStore = RecordStore.openRecordStore(name, true);
        recordStore.addRecord(b, 0, b.length);
        recordStore.closeRecordStore();
    }

    private void showError(Exception e)
    {
        // Clearing the form first keeps only the latest error on it.
        errorForm.deleteAll();
        String error = new StringBuffer().
                       append("Error - Exception:\n").
                       append(e.toString()).toString();
        errorForm.append(error);
        J2MEVideoMeMidlet.display.setCurrent(errorForm);
    }

    /**
     * Package-level accessors that RecordTask uses to reach private state.
     */
    static void setPlayer(RecordForm recordForm, Player player)
    {
        recordForm.player = player;
    }

    static Player getPlayer(RecordForm recordForm)
    {
        return recordForm.player;
    }

    static void setVideoControl(RecordForm recordForm, VideoControl videoControl)
    {
        recordForm.videoControl = videoControl;
    }

    static VideoControl getVideoControl(RecordForm recordForm)
    {
        return recordForm.videoControl;
    }

    static void setRecordControl(RecordForm recordForm, RecordControl recordControl)
    {
        recordForm.recordControl = recordControl;
    }

    static RecordControl getRecordControl(RecordForm recordForm)
    {
        return recordForm.recordControl;
    }

    static void setRecordType(RecordForm recordForm, String recordType)
    {
        recordForm.recordType = recordType;
    }

    static String getRecordType(RecordForm recordForm)
    {
        return recordForm.recordType;
    }

    static Form getForm(RecordForm recordForm)
    {
        return recordForm;
    }

    static Form getErrorForm(RecordForm recordForm)
    {
        return recordForm.errorForm;
    }
}

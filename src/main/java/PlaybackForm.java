/*
 * Shows the last stored recording and plays it back. The constructor shows the form, then
 * hasRecord loads metadata from the RecordType store and bytes from the RecordData store into
 * type, date and data; on success a Play command is added. Play builds a Player from those bytes
 * and puts its video item on the form, while playerUpdate mirrors each player event in the title.
 * Errors go to a separate INFO form whose Ok, like Back, returns to the screen passed in; Back
 * also closes any player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStore;

public final class PlaybackForm
    extends Form implements CommandListener, PlayerListener
{
    private Command okCommand = new Command("Ok", Command.OK, 3);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command playCommand = new Command("Play", Command.OK, 3);
    /**
     * Filled only on failure; its being non-empty is how the constructor knows an error screen is
     * up.
     */
    private Form errorForm = null;

    /**
     * Always this same form; the listener and player code refer to the screen through this field.
     */
    private Form playbackForm = null;
    private Displayable returnScreen;
    private RecordStore recordStore = null;
    private String date = null;
    private String type = null;
    private byte[] data = null;

    private Player player = null;
    private VideoControl videoControl = null;

    public PlaybackForm(Displayable parent)
    {
        super("PlayBack - ");
        returnScreen = parent;

        errorForm = new Form("INFO");
        errorForm.addCommand(okCommand);
        errorForm.setCommandListener(this);

        playbackForm = this;

        playbackForm.addCommand(backCommand);
        playbackForm.setCommandListener(this);

        // Showing the form before reading the stores gives a screen at once; hasRecord may then
        // replace it with the error form.
        J2MEVideoMeMidlet.display.setCurrent(playbackForm);

        // When hasRecord fails, its error form stays on screen and this form is not shown again.
        if (hasRecord())
        {
            playbackForm.setTitle("PlayBack - FindRecord");
            playbackForm.append("Date:   " + date);
            playbackForm.append("Type:   " + type + "\n");
            // data has the length read from the metadata, not the number of bytes the data store
            // returned.
            playbackForm.append("Length: " + data.length + "\n");
            playbackForm.addCommand(playCommand);
        }
        else
        {
            playbackForm.setTitle("PlayBack - NoRecord");
            playbackForm.append("There is no stored record find! Record/Save first!");
        }

        if (errorForm.size() == 0)
        {
            J2MEVideoMeMidlet.display.setCurrent(playbackForm);
        }

    }

    /**
     * Called by the player for each event; the title shows the event name, for example "PlayBack -
     * started" or "PlayBack - endOfMedia".
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        playbackForm.setTitle("PlayBack - " + event);

        String message = new StringBuffer().
                         append("playerUpdate: ").append(event).toString();
        System.out.println(message);

    }


    /**
     * Reads metadata from "RecordType" and the bytes from "RecordData". Both stores are created if
     * missing, and either one being empty, or a failed read, gives false.
     */
    private boolean hasRecord()
    {
        boolean hasRecord = true;

        try
        {
            // Starts at 5000 and keeps that value only when the metadata store has no records, so
            // data is then sized 5000.
            int len = 5000;
            byte[] recData = new byte[100];
            String RECORD_TYPE = "RecordType";
            recordStore = RecordStore.openRecordStore(RECORD_TYPE, true);

            String count = new StringBuffer().
                           append("RECORD_TYPE has: ").append(recordStore.getNumRecords()).
                           append(" record").toString();
            System.out.println(count);


            // An empty store marks no record but reading goes on, so the data store is still
            // opened.
            if (recordStore.getNumRecords() < 1)
                hasRecord = false;

            // Each record is parsed as type, "-:-", length, ":-:", date; with several records the
            // last one wins. Example: "video/3gpp-:-1200:-:..." gives type video/3gpp and len
            // 1200. A missing separator gives index -1, and substring or parseInt throws.
            for (int i = 1; i <= recordStore.getNumRecords(); i++)
            {
                len = recordStore.getRecord(i, recData, 0);
                String str = new String(recData, 0, len);
                int n1 = str.indexOf("-:-");
                int n2 = str.indexOf(":-:");
                type = str.substring(0, n1);
                len = Integer.parseInt(str.substring(n1 + 3, n2));
                date = str.substring(n2 + 3);
                count = new StringBuffer().append("Record #").append(i).append(": ").
                        append(type).append(" ").append(len).append(" ").
                        append(date).toString();
                System.out.println(count);
            }
            recordStore.closeRecordStore();

            // Sized from the metadata; a data record longer than this makes getRecord throw, and
            // hasRecord returns false.
            data = new byte[len];

            String RECORD_STORE = "RecordData";
            recordStore = RecordStore.openRecordStore(RECORD_STORE, true);

            count = new StringBuffer().append("RECORD_STORE has: ").
                    append(recordStore.getNumRecords()).append(" record").
                    toString();
            System.out.println(count);


            if (recordStore.getNumRecords() < 1)
                hasRecord = false;

            // Each record is copied into the same buffer from offset 0, so the last record's bytes
            // remain.
            for (int i = 1; i <= recordStore.getNumRecords(); i++)
            {
                len = recordStore.getRecord(i, data, 0);
                count = new StringBuffer().append("Record #").append(i).
                        append(": ").append(len).toString();
                System.out.println(count);
            }

            recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            hasRecord = false;
            // Closes the store that was open when the read failed, so that Save can replace it.
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception e)
            {
            }
            errorForm.deleteAll();
            String err = new StringBuffer().
                         append("readRMS Error - Exception:\n").
                         append(ex.toString()).toString();
            errorForm.append(err);
            // The error form becomes current here, and the constructor then leaves it on screen.
            J2MEVideoMeMidlet.display.setCurrent(errorForm);
        }

        return hasRecord;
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
                // Closing releases the player's resources before leaving; close errors are ignored
                // so Back still returns.
                if (player != null)
                {
                    player.close();
                }
            }
            catch (Exception ex)
            {
            }

            J2MEVideoMeMidlet.display.setCurrent(returnScreen);
        }
        else if (c == playCommand)
        {
            try
            {
                // Frees the player of an earlier Play before it is replaced.
                if (player != null)
                {
                    player.close();
                }
                // The stored MIME type selects the decoder; a type the device cannot play makes
                // createPlayer throw into the error form.
                player = Manager.createPlayer(new ByteArrayInputStream(data), type);
                player.realize();
                player.prefetch();
                player.start();
                // Listen to play status events.
                player.addPlayerListener(this);

                // Without a VideoControl, playback still runs and the form keeps its text.
                videoControl = (VideoControl) player.getControl("VideoControl");
                if (videoControl != null)
                {
                    Item item = (Item) videoControl.initDisplayMode(
                            VideoControl.USE_GUI_PRIMITIVE, null);
                    item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
                    // Replaces the metadata lines, or the earlier video item on a repeated Play,
                    // with the new item.
                    playbackForm.deleteAll();
                    playbackForm.append(item);
                }

            }
            catch (Exception e)
            {
                errorForm.deleteAll();
                String error = new StringBuffer().
                               append("Error - Exception:\n").
                               append(e.toString()).toString();
                errorForm.append(error);
                J2MEVideoMeMidlet.display.setCurrent(errorForm);
            }
            return;
        }
    }
}

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

/**
 * Each run works on the form given at construction, reading and writing that form's player,
 * controls and stream.
 */
final class RecordTask
    extends Thread
{

    private final RecordForm recordForm;

    RecordTask(RecordForm form)
    {
      recordForm = form;
    }

    public final void run()
    {

      try
        {
            // createPlayer, realize and prefetch can block while the camera starts, which is why
            // this work runs in its own thread.
            RecordForm.setPlayer(recordForm, Manager.createPlayer("capture://video"));
            //Once a player is created, you can use its video control to display the 
            //media on the MIDP device.
            RecordForm.getPlayer(recordForm).realize();
            RecordForm.getPlayer(recordForm).prefetch();
            RecordForm.setVideoControl(recordForm, (VideoControl) RecordForm.getPlayer(recordForm).getControl(
                    "VideoControl"));
            
            // getControl returns null where the device has no video control; the form then gets no
            // viewfinder, but the player is still started.
            if (RecordForm.getVideoControl(recordForm) != null)
            {
                Item item = (Item) RecordForm.getVideoControl(recordForm).initDisplayMode(VideoControl.USE_GUI_PRIMITIVE,
                            null);
                item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
                RecordForm.getForm(recordForm).append(item);
            }
            
            if (!recordForm.useFMS)
            {
                RecordForm.getPlayer(recordForm).start();

                // The form is shown only after start, so it appears with the preview already
                // running.
                J2MEVideoMeMidlet.display.setCurrent(RecordForm.getForm(recordForm));
            }
            else
            {
                RecordForm.setRecordControl(recordForm, (RecordControl) RecordForm.getPlayer(recordForm).getControl(
                        "RecordControl"));
                //You use the RecordControl to start, pause, and stop recording the data 
                //arriving from an input MediaStream.
                if (RecordForm.getRecordControl(recordForm) == null)
                {
                    RecordForm.getErrorForm(recordForm).deleteAll();
                    RecordForm.getErrorForm(recordForm).append(
                            "Your mobile does not support RecordControl!");
                    System.out.println("Your mobile does not support RecordControl!");
                    RecordForm.getPlayer(recordForm).stop();
                    RecordForm.getPlayer(recordForm).close();

                    J2MEVideoMeMidlet.display.setCurrent(RecordForm.getErrorForm(recordForm));

                    return;
                }

                // The content type reported by RecordControl is kept in the form; it describes the
                // bytes collected in recordStream.
                RecordForm.setRecordType(recordForm, RecordForm.getRecordControl(recordForm).getContentType());

                String recordType = new StringBuffer().
                                    append("recordType: ").
                                    append(RecordForm.getRecordType(recordForm)).toString();
                System.out.println(recordType);


                // A new stream is made on each run, so bytes from an earlier run are not mixed in.
                recordForm.recordStream = new ByteArrayOutputStream();
                
                RecordForm.getRecordControl(recordForm).setRecordStream(recordForm.recordStream);
                // With recording started before the player, recording begins as soon as the player
                // starts.
                RecordForm.getRecordControl(recordForm).startRecord();
                RecordForm.getPlayer(recordForm).start();

                J2MEVideoMeMidlet.display.setCurrent(RecordForm.getForm(recordForm));
            }

            return;
        }
        catch (MediaException e)
        {
            // MediaException is caught ahead of other exceptions so its message carries its own
            // label.
            RecordForm.getErrorForm(recordForm).deleteAll();
            
            String error = new StringBuffer().
                           append("Error - MediaException:\n").append(e.toString()).
                           toString();
            RecordForm.getErrorForm(recordForm).append(error);
            J2MEVideoMeMidlet.display.setCurrent(RecordForm.getErrorForm(recordForm));

            return;
        }
        catch (Exception e)
        {
            RecordForm.getErrorForm(recordForm).deleteAll();
            
            String error = new StringBuffer().
                           append("Error: Exception:\n").append(e.toString()).
                           toString();
            RecordForm.getErrorForm(recordForm).append(error);
            J2MEVideoMeMidlet.display.setCurrent(RecordForm.getErrorForm(recordForm));

            return;
        }

    }
}

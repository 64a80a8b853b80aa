/*
 * Lets the user send recorded bytes to a fixed server URL by HTTP POST. The constructor builds the
 * URL and Content-Type from the file extension and shows itself. Upload checks the URL, starts an
 * UploadTask thread and returns to the caller's screen. upload then sends the bytes and shows the
 * server's reply or the error on the INFO form, whose Ok returns to that same screen. The static
 * accessors give UploadTask the info form and the bytes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class UploadForm
    extends Form implements CommandListener
{

    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command uploadCommand = new Command("Upload", Command.OK, 2);
    private Command okCommand = new Command("Ok", Command.OK, 3);
    private TextField urlField;
    private Displayable returnScreen;
    private byte[] data;
    private String contentType;
    private Form infoForm = null;
    /**
     * Package-visible so UploadTask can read it; commandAction refreshes it from the field before
     * the thread starts.
     */
    String uploadUrl;

    public UploadForm(byte[] bytes, String ext, Displayable parent)
    {
        super("Upload To Server - ");
        returnScreen = parent;
        data = bytes;
        // Example: ext "3gp" gives Content-Type video/3gp and the query ext=3gp in the URL.
        contentType = "video/" + ext;

        uploadUrl = new StringBuffer().
                    append("http://www.videome.example/AV/handleUploadV.php?ext=").
                    append(ext).toString();

        // UNEDITABLE keeps the built URL in the field; 120 is its character limit.
        urlField = new TextField("Ready To Upload? ", uploadUrl, 120,
                                 TextField.UNEDITABLE |
                                 TextField.URL);

        infoForm = new Form("INFO");
        infoForm.addCommand(okCommand);
        infoForm.setCommandListener(this);


        addCommand(backCommand);
        addCommand(uploadCommand);
        append(urlField);
        setCommandListener(this);


        // Display the Upload Window
        J2MEVideoMeMidlet.display.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable s)
    {
        if (c == uploadCommand)
        {
            uploadUrl = urlField.getString();
            if (uploadUrl.toLowerCase().startsWith("http://"))
            {
                (new Thread(new UploadTask(this))).start();
                J2MEVideoMeMidlet.display.setCurrent(returnScreen);
            }
            else
            {
                infoForm.deleteAll();
                infoForm.append("Missing http:// ?");
                J2MEVideoMeMidlet.display.setCurrent(infoForm);
            }
        }
        else if (c == backCommand)
        {
            J2MEVideoMeMidlet.display.setCurrent(returnScreen);
        }
        else if (c == okCommand)
        {
            J2MEVideoMeMidlet.display.setCurrent(returnScreen);
        }
    }

    /**
     * Runs on the UploadTask thread; it sends the data argument, which shadows the field.
     */
    public final void upload(byte[] data, String url)
    {
        HttpConnection c = null;
        DataInputStream is = null;
        OutputStream os = null;
        StringBuffer b = new StringBuffer();

        try
        {
            c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

            // Set the request method and headers
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("User-Agent",
                                 "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            c.setRequestProperty("Content-Type", contentType);
            // Content-Length is the full array size, matching the single write below.
            c.setRequestProperty("Content-Length", String.valueOf(data.length));

            // Getting the output stream may flush the headers
            os = c.openOutputStream();
            os.write(data);

            // getResponseCode completes the request; any code other than 200 or 100 is thrown as
            // an IOException and shown on the info form.
            int rc = c.getResponseCode();
            if (rc != HttpConnection.HTTP_OK && rc != 100)
            {
                throw new IOException("HTTP response code: " + rc);
            }

            // Reading Response
            is = c.openDataInputStream();
            int ch;
            // Reads to the end of the stream, turning each byte into one char.
            while ((ch = is.read()) != -1)
            {
                b.append((char) ch);
            }

            System.out.println(b);
            String uploadResult = b.toString();
            infoForm.deleteAll();
            infoForm.append(uploadResult);
            J2MEVideoMeMidlet.display.setCurrent(infoForm);
            c.close();
        }
        catch (Exception e)
        {
            infoForm.deleteAll();
            String error = new StringBuffer().
                           append("Error - Exception:\n").append(e.toString()).
                           toString();
            infoForm.append(error);
            J2MEVideoMeMidlet.display.setCurrent(infoForm);
        }
        finally
        {
            // Closes the streams, and the connection on the exception path too.
            try
            {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
                if (c != null)
                    c.close();
            }
            catch (IOException e)
            {
            }
        }
    }


    static Form getInfoForm(UploadForm uploadForm)
    {
        return uploadForm.infoForm;
    }


    /**
     * Gives UploadTask the bytes passed to the constructor.
     */
    static byte[] getData(UploadForm uploadForm)
    {
        return uploadForm.data;
    }
}

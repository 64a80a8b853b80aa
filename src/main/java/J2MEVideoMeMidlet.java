/*
 * Starts the application. The constructor probes the device's media content types and protocols.
 * When a "capture" protocol is listed, it builds the main menu and an activation form, and shows
 * the menu only if isActivated accepts the stored code; otherwise the probe text goes to an INFO
 * form and nothing else is reachable. Codes are checked by validateCode, saved as a single record
 * by saveActivation and read back by isActivated. Menu choices pass the menu to RecordForm or
 * PlaybackForm as the screen to return to, or build an About screen listing the capture player's
 * controls. The static display is shared by every other screen class.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class J2MEVideoMeMidlet
    extends MIDlet implements CommandListener, ItemCommandListener
{

    /**
     * Set in the constructor and read statically by the other screens to switch what is shown;
     * destroyApp sets it back to null.
     */
    public static Display display = null;
    private List menuList = null;
    private Form infoForm = null;
    private RecordStore recordStore = null;
    private Form activationForm = null;
    private TextField activationField = null;
    private String recordTime = null;
    /**
     * Becomes true only when a protocol reported by Manager equals protocolName after lowercasing;
     * it decides between the menu and the INFO screen.
     */
    private boolean captureSupported = false;
    private String protocolName = "capture";

    private Command activateCommand = new Command("Activate", Command.ITEM, 2);
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    /**
     * Used both as the list's select command, so choosing an entry fires it, and as a visible
     * command on the list.
     */
    private Command selectCommand = new Command("Select", Command.ITEM, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    // Use ItemCommandListener
    private Command linkCommand = new Command("Link", Command.ITEM, 2);

    /**
     * Builds every start-up screen and chooses the first one; startApp is empty, so the screen set
     * here is what the user sees at launch.
     */
    public J2MEVideoMeMidlet()
    {
      // Check the Supported Content Types and Protocols
      StringBuffer sb = new StringBuffer("");

      sb.append("getSupportedContentTypes:\n");
      // A null argument asks Manager for the content types across all protocols; the protocol
      // query below uses null the same way for all types.
      String[] type = Manager.getSupportedContentTypes(null);
      for (int i=0; i<type.length; i++){
          sb.append(type[i]+"\n");
      }

      sb.append("getSupportedProtocols:\n");
      String[] protocol = Manager.getSupportedProtocols(null);
      for (int i=0; i<protocol.length; i++){
          sb.append(protocol[i]+"\n");
          // The whole entry must match after lowercasing, so "CAPTURE" sets the flag but an entry
          // with any extra text would not.
          if (protocol[i].toLowerCase().equals(protocolName))
              captureSupported = true;
      }
      sb.append("microedition.platform:\n");
      String platform = System.getProperty("microedition.platform");
      sb.append(platform+"\n");

      // Depends on the Platform, may use "capture://image" or "capture://video"
      String imageSupport = "capture://image is supported.\n";
      // Only whether createPlayer throws matters here. Image capture is tried first, and video
      // capture only when it fails; the video result is appended at once, so it comes before the
      // image line in the text.
      try{
          Manager.createPlayer("capture://image");
      }catch (Exception e){
          imageSupport = "capture://image is not supported.\n";
          try{
              Manager.createPlayer("capture://video");
              sb.append ("capture://video is supported.\n");
          }
          catch (Exception e1){
            sb.append ("capture://video is not supported.\n");
          }
      }
      sb.append (imageSupport);

      String info= new String(sb);
      System.out.println(info);

      String support = new StringBuffer().
      append("Your mobile's ").append(protocolName).
              append(" support is: ").append(captureSupported).toString();
      System.out.println(support);


      // InfoForm can display mass information, better than Alert.
      infoForm = new Form("INFO");
      // This form is shown only when capture is unsupported, so Exit is its only way out.
      infoForm.addCommand(exitCommand);
      infoForm.setCommandListener(this);

      display = Display.getDisplay(this);

      if(captureSupported)
      {
        try
        {
            // Icons are read from the /icons folder of the JAR; the same menuIcon is reused for
            // the Record and PlayBack entries.
            Image menuIcon = Image.createImage("/icons/command.png");
            Image aboutIcon = Image.createImage("/icons/about.png");
            
            // IMPLICIT makes choosing an entry fire the select command set below, which
            // commandAction then resolves by the entry's text.
            menuList = new List("VideoMe", Choice.IMPLICIT);
            menuList.append("Record", menuIcon);
            menuList.append("PlayBack", menuIcon);
            menuList.append("About", aboutIcon);

            menuList.setSelectCommand(selectCommand);
            menuList.addCommand(selectCommand);
            menuList.addCommand(exitCommand);
            menuList.setCommandListener(this);

            activationForm = new Form("Activation");
            // The field accepts up to 10 characters, but the Activate command only goes on with
            // exactly 8.
            activationField = new TextField("Activation Code: ", "", 10, TextField.EMAILADDR);
            activationForm.append(activationField);
            activationForm.append("You can get the free activation code at http://www.videome.example/j2me.php?url=getCode.php&product=J2MEVideoMe for this application.\n");
            activationForm.addCommand(activateCommand);
            activationForm.setCommandListener(this);
        }
        catch(Exception e)
        {
            String exp = new StringBuffer().
                         append("Exception").append(e.toString()).toString();
            System.out.println(exp);
        }
        
        // isActivated opens or creates the store, so each launch reads the saved code before any
        // screen but the INFO form is shown.
        if (isActivated())
        {
            display.setCurrent(menuList);
        }
        else
        {
            display.setCurrent(activationForm);
        }
      }
      else // ! captureSupported
      {

        // The same probe text goes on screen, so the user sees which types and protocols the
        // device reported.
        info= new String(sb);
        System.out.println(info);

        infoForm.append(new String(sb));

        display.setCurrent(infoForm);
      }
    }


    /**
     * Checks only the characters at indexes 1, 3, 5 and 7 against M, O, D and V; the others are
     * ignored. The input needs at least 8 characters or substring throws: the Activate path checks
     * the field size first, and isActivated passes the stored record, whose first 8 characters are
     * the saved code. Example: the placeholder 00000000 yields 0000 and fails.
     */
    private boolean validateCode(String code)
    {
        System.out.println(code);
        String mod = code.substring(1, 2);
        String odv = code.substring(3, 4);
        String dvm = code.substring(5, 6);
        String vmp = code.substring(7, 8);
        String ain = new StringBuffer().append(mod).append(odv).append(dvm).append(vmp).toString();
        System.out.println(ain);
        if (mod.equals("M") && odv.equals("O")
            && dvm.equals("D") && vmp.equals("V"))
            return true;
        return false;
    }

    private void saveActivation(String activationCode)
    {
        try
        {
            // Deleting and recreating the store is meant to leave exactly one record, the count
            // isActivated looks for.
            String STORE_NAME = "J2MEVideoMe";

            // Any delete failure, such as the store not existing yet, is ignored so the write
            // below still runs.
            if (RecordStore.listRecordStores() != null)
            {
                try
                {
                    RecordStore.deleteRecordStore(STORE_NAME);
                }
                catch (Exception e)
                {
                }
            }
            Calendar mycal = Calendar.getInstance();
            Date mydate = mycal.getTime();
            // The record is the code, then ":-:", then Date.toString(); validateCode only looks at
            // the first 8 characters, so the time suffix does not change later checks.
            recordTime = mydate.toString();
            recordStore = RecordStore.openRecordStore(STORE_NAME, true);
            String record = new StringBuffer().
                              append(activationCode).append(":-:").
                              append(recordTime).toString();
            // getBytes uses the platform default encoding, and isActivated decodes with the same
            // default.
            byte[] b = record.getBytes();
            recordStore.addRecord(b, 0, b.length);
            String rs = new StringBuffer().append(record).
                               append(" size: ").append(b.length).toString();
            System.out.println(rs);
            recordStore.closeRecordStore();
            System.out.println("SaveRMS ok");
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Opens or creates the store and validates its record when it holds exactly one. Any other
     * count writes the placeholder code 00000000 through saveActivation, a code validateCode
     * rejects.
     */
    private boolean isActivated()
    {
        boolean Activated = true;
        try
        {
            // A record longer than 100 bytes does not fit this buffer, and getRecord then throws.
            byte[] recData = new byte[100];
            String STORE_NAME = "J2MEVideoMe";
            recordStore = RecordStore.openRecordStore(STORE_NAME, true);
            String count = new StringBuffer().append("ACTIVATION_TYPE has: ").
                               append(recordStore.getNumRecords()).
                               append(" record").toString();
            System.out.println(count);
            if (recordStore.getNumRecords() == 1)
            {
                // Record IDs start at 1; together with the count check above, this reads the
                // single record.
                for (int i = 1; i <= recordStore.getNumRecords(); i++)
                {
                    int len = recordStore.getRecord(i, recData, 0);
                    String str = new String(recData, 0, len);
                    String recordStr = new StringBuffer().append("Record #").
                                       append(i).append(": ").
                                       append(str).toString();
                    System.out.println(recordStr);
                    Activated = validateCode(str);
                }
            }
            else
            {
                saveActivation("00000000");
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {

        }
        return Activated;
    }

    protected void startApp()
    {
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
      // Both exit paths call this right before notifyDestroyed.
      display = null;
    }

    // Use ItemCommandListener: catch off-screen 'Selected' itemCommand.
    // Link selected, then handles it.
    public void commandAction(Command c, Item i)
    {
      // Only the About link carries linkCommand. After the browser request, the MIDlet exits
      // whether or not platformRequest reported that exiting was needed; a failed request also
      // exits.
      if (c == linkCommand)
        {
            try
            {
                platformRequest("http://www.videome.example");
            }
            catch (Exception e)
            {
            }

            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * Dispatches by command identity: Select acts on the menu's current entry, Back returns to the
     * menu, Exit ends the MIDlet, and Activate checks the typed code.
     */
    public void commandAction(Command c, Displayable s)
    {
        if (c == selectCommand)
        {
            // Entries are matched by their text, so renaming a menu entry needs the same change in
            // these comparisons.
            String selected = menuList.getString(menuList.getSelectedIndex());
            if (selected.equals("Record")){
                // Neither form is kept: RecordTask shows the RecordForm, and PlaybackForm shows
                // itself from its own constructor.
                new RecordForm(menuList);
            }else if (selected.equals("PlayBack")){
                new PlaybackForm(menuList);
            }else if (selected.equals("About")){
                Form aboutForm = new Form("About");
            
                aboutForm.append(new StringItem("J2MEVideoMe v1.1", null));
            
                aboutForm.append(new StringItem("Author: ", "Alex Doe"));
                aboutForm.append(new StringItem("Date: ", "June 30, 2007"+"\n"));
            
                StringItem link = new StringItem(null, "http://www.videome.example"+"\n",
                        Item.HYPERLINK);
                link.setItemCommandListener(this);
                link.setDefaultCommand(linkCommand);
                aboutForm.append(link);
                aboutForm.append(new StringItem(null, "=================\n"));
            
                Control[] cs;
                Player p=null;
                try{
                    // A new capture player is made only to list its controls; realize must come
                    // before getControls returns them.
                    p = Manager.createPlayer("capture://video");
                    p.realize();
                    cs = p.getControls();

                    String num = new StringBuffer().append("Your mobile support ").
                            append(cs.length).append(" video controls:\n").toString();
                    System.out.println(num);
                    aboutForm.append(new StringItem(null, num));
                    int i;
                    for (i = 0; i < cs.length; i++) {
                        String controlInfo = new StringBuffer().append(i).append(":").
                                append(cs[i].toString()).append("\n").toString();
                        // Keeps the text before the '@' of the default Object.toString and drops
                        // the newline. For example, "0:SomeControl@1a2b" becomes "0:SomeControl".
                        // A string without '@' makes substring throw, which the catch handles.
                        String clazz = controlInfo.substring(0,controlInfo.indexOf("@"));
                        aboutForm.append(new StringItem(null, clazz));
                        System.out.println(controlInfo);
                    }
                    // Reached only when every step succeeds; the catch below closes the player
                    // otherwise.
                    p.stop();
                    p.close();
                }catch(Exception e){
                    System.out.println(e.toString());
                    if (p != null)
                        p.close();
                }

                aboutForm.addCommand(backCommand);
                aboutForm.setCommandListener(this);
                // The About form is rebuilt on every selection, so its control list comes from a
                // fresh player each time.
                display.setCurrent(aboutForm);
            }
        }
        else if (c == backCommand)
        {
            display.setCurrent(menuList);
        }
        else if (c == exitCommand)
        {
            destroyApp(false);
            notifyDestroyed();
        }
        else if (c == activateCommand)
        {
        // size() counts the typed characters; only exactly 8 reach validateCode, which needs that
        // many.
        if (activationField.size() != 8)
        {
            Alert activationErr = new Alert("Activation Code",
                                            "Activation Code should be 8 digits",
                                            null, AlertType.ERROR);
            activationErr.setTimeout(3000);
            // An Alert shown this way returns to the activation form when its timeout ends.
            display.setCurrent(activationErr);
        }
        else
        {
            if (validateCode(activationField.getString()))
            {
                // The code is saved only after it validates, and the menu then replaces the
                // activation form.
                saveActivation(activationField.getString());
                display.setCurrent(menuList);
            }
            else
            {
                Alert activationErr = new Alert("Activation Code",
                                                "Invalid activation code", null,
                                                AlertType.ERROR);
                activationErr.setTimeout(2000);
                display.setCurrent(activationErr);
            }
        }
        }
    }
}

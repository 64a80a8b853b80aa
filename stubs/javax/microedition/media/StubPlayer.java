/*
 * Stand-in for a phone's camera and video player (JSR-135), made by the stand-in Manager. The
 * camera films a generated moving gradient, shows it through its VideoControl and, while
 * recording, writes each frame to the RecordControl's stream. Made from a clip, it shows the
 * clip's frames and then tells its listeners "endOfMedia".
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class StubPlayer
    extends BasicPlayer implements Runnable
{
    static final int WIDTH = 32;
    static final int HEIGHT = 24;
    private static final int SCALE = 4;
    private static final int FRAME_MILLIS = 125;

    private final Video video = new Video();
    private final Recorder recorder;
    private final byte[] clip;

    /**
     * A camera when clip is null, else a player of the clip.
     */
    StubPlayer(byte[] clip)
    {
        this.clip = clip;
        recorder = clip == null ? new Recorder() : null;
    }

    public String getContentType()
    {
        return Manager.TYPE;
    }

    public Control[] getControls()
    {
        return recorder == null ? new Control[] {video} : new Control[] {video, recorder};
    }

    public Control getControl(String type)
    {
        // Any name ending in VideoControl or RecordControl matches in this stub. JSR-135 instead
        // takes a bare name as one in javax.microedition.media.control and returns null for other
        // names.
        if (type.endsWith("VideoControl"))
        {
            return video;
        }
        return type.endsWith("RecordControl") ? recorder : null;
    }

    public synchronized void start() throws MediaException
    {
        if (getState() != STARTED)
        {
            super.start();
            new Thread(this).start();
        }
    }

    public void close()
    {
        setState(CLOSED);
    }

    public void run()
    {
        byte[] frame = new byte[WIDTH * HEIGHT];
        for (int n = 0; getState() == STARTED; n++)
        {
            if (clip == null)
            {
                for (int i = 0; i < frame.length; i++)
                {
                    frame[i] = (byte) ((i % WIDTH + i / WIDTH + n) * 8);
                }
                recorder.write(frame);
            }
            else if ((n + 1) * frame.length <= clip.length)
            {
                System.arraycopy(clip, n * frame.length, frame, 0, frame.length);
            }
            else
            {
                setState(PREFETCHED);
                tell(PlayerListener.END_OF_MEDIA);
                // Showing the last frame again repaints the screen, with any new title.
                video.show(frame);
                return;
            }
            video.show(frame);
            try
            {
                Thread.sleep(FRAME_MILLIS);
            }
            catch (InterruptedException e)
            {
                return;
            }
            if (n == 0)
            {
                // Told once the first frame is on screen, as a device's event queue would.
                tell(PlayerListener.STARTED);
            }
        }
    }

    private void tell(String event)
    {
        Object[] listeners = getListenersVector().toArray();
        for (int i = 0; i < listeners.length; i++)
        {
            ((PlayerListener) listeners[i]).playerUpdate(this, event, null);
        }
    }

    final class Video
        implements VideoControl
    {
        private final ImageItem item = new ImageItem(null, null, Item.LAYOUT_DEFAULT, "video");

        public Object initDisplayMode(int mode, Object arg)
        {
            return item;
        }

        void show(byte[] frame)
        {
            int[] rgb = new int[frame.length * SCALE * SCALE];
            for (int i = 0; i < rgb.length; i++)
            {
                int x = i % (WIDTH * SCALE) / SCALE;
                int grey = frame[i / (WIDTH * SCALE * SCALE) * WIDTH + x] & 0xff;
                rgb[i] = 0xff000000 | grey << 16 | grey << 8 | grey;
            }
            item.setImage(Image.createRGBImage(rgb, WIDTH * SCALE, HEIGHT * SCALE, false));
        }
    }

    final class Recorder
        implements RecordControl
    {
        private OutputStream stream;
        private boolean recording;

        public void setRecordStream(OutputStream stream)
        {
            this.stream = stream;
        }

        public synchronized void startRecord()
        {
            if (stream == null)
            {
                throw new IllegalStateException("setRecordStream first");
            }
            recording = true;
        }

        public synchronized void stopRecord()
        {
            recording = false;
        }

        public synchronized void commit() throws IOException
        {
            recording = false;
            stream.flush();
        }

        public String getContentType()
        {
            return Manager.TYPE;
        }

        synchronized void write(byte[] frame)
        {
            try
            {
                if (recording)
                {
                    stream.write(frame);
                }
            }
            catch (IOException e)
            {
                // A failed write here only stops recording quietly, whereas a JSR-135 player posts
                // RECORD_ERROR to its listeners.
                recording = false;
            }
        }
    }
}

/*
 * Stand-in for a phone's Mobile Media API (JSR-135) Manager: the camera that MicroEmulator lacks.
 * It comes before MicroEmulator's own Manager on the class path and serves only what the MIDlet
 * uses: "capture://video" and "capture://image" give a StubPlayer that films generated frames,
 * and a stream of TYPE gives one that plays them back. Started with -Dstub.nocamera=true it is a
 * phone without a camera.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager
{
    /**
     * Frames of StubPlayer.WIDTH x StubPlayer.HEIGHT bytes, one grey level a byte.
     */
    static final String TYPE = "video/x-gray8";

    private static boolean hasCamera()
    {
        return !Boolean.getBoolean("stub.nocamera");
    }

    public static String[] getSupportedContentTypes(String protocol)
    {
        return new String[] {TYPE};
    }

    public static String[] getSupportedProtocols(String contentType)
    {
        return hasCamera() ? new String[] {"capture"} : new String[0];
    }

    public static Player createPlayer(String locator)
        throws IOException, MediaException
    {
        if (hasCamera() && (locator.equals("capture://video") || locator.equals("capture://image")))
        {
            return new StubPlayer(null);
        }
        throw new MediaException("Unsupported locator: " + locator);
    }

    public static Player createPlayer(InputStream stream, String type)
        throws IOException, MediaException
    {
        if (!TYPE.equals(type))
        {
            throw new MediaException("Unsupported type: " + type);
        }
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) != -1)
        {
            clip.write(buffer, 0, n);
        }
        return new StubPlayer(clip.toByteArray());
    }
}

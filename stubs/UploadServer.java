/*
 * Stand-in for the upload server's handleUploadV.php, which cannot be had here. It listens on a
 * loopback port and the program reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so UploadForm's URL stays as it is. POST /AV/handleUploadV.php?ext=EXT
 * stores the body in FOLDER as upload-MILLIS.EXT and answers with the name and the byte count.
 *
 * java UploadServer PORT FOLDER
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class UploadServer
    implements HttpHandler
{
    private final File folder;

    private UploadServer(File folder)
    {
        this.folder = folder;
    }

    public static HttpServer start(int port, File folder) throws IOException
    {
        folder.mkdirs();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new UploadServer(folder));
        server.start();
        System.out.println("UploadServer on port " + server.getAddress().getPort());
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        // Through a proxy the request line holds the whole URL; only its path and query count.
        URI uri = exchange.getRequestURI();
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        if (!exchange.getRequestMethod().equals("POST")
            || !uri.getPath().equals("/AV/handleUploadV.php") || !query.startsWith("ext="))
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            body.write(buffer, 0, n);
        }
        File file = new File(folder, "upload-" + System.currentTimeMillis() + "." + query.substring(4));
        OutputStream out = new FileOutputStream(file);
        body.writeTo(out);
        out.close();

        byte[] answer = ("Stored " + file.getName() + ": " + body.size() + " bytes\n").getBytes();
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}

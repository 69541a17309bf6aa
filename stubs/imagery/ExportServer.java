/*
 * Stand-in for the satellite imagery export service that CreateMapActivity downloads from, which
 * can't be reached from here. It is not a renderer: it answers an export request with a PNG of one
 * plain colour at the requested size, on 127.0.0.1 and a free port.
 */
package imagery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves {@code /export?bbox=a,b,c,d&size=W,H&f=image}. A size of more than 4096 px a side, a
 * missing size or a bbox that is not four numbers is refused with status 400.
 */
public final class ExportServer {

    private static final int MAX_SIDE = 4096;

    private final HttpServer mServer;
    private volatile String mLastQuery;

    private ExportServer(HttpServer server) {
        mServer = server;
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static ExportServer start() throws IOException {
        final ExportServer export = new ExportServer(
                HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        export.mServer.createContext("/export", exchange -> export.answer(exchange));
        export.mServer.start();
        return export;
    }

    /** The address format of the export service, with the bbox and size left to fill in. */
    public String urlFormat() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() +
                "/export?bbox=%f,%f,%f,%f&size=%d,%d&f=image";
    }

    /** The query of the last request received, or null. */
    public String lastQuery() {
        return mLastQuery;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        mLastQuery = query;
        Map<String, String> parameters = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        double[] bbox = numbers(parameters.get("bbox"), 4);
        double[] size = numbers(parameters.get("size"), 2);
        if (bbox == null || size == null || size[0] < 1 || size[1] < 1 ||
                size[0] > MAX_SIDE || size[1] > MAX_SIDE) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }

        BufferedImage image = new BufferedImage((int) size[0], (int) size[1],
                BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(0x4C7A3D));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream body = exchange.getResponseBody()) {
            png.writeTo(body);
        }
    }

    /** The comma-separated numbers of a parameter, or null unless there are exactly count. */
    private static double[] numbers(String value, int count) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",", -1);
        if (parts.length != count) {
            return null;
        }
        double[] numbers = new double[count];
        try {
            for (int i = 0; i < count; i++) {
                numbers[i] = Double.parseDouble(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return numbers;
    }
}

// Stand-in for the ad and tune-file server behind the app's .example hosts, reached as the JVM's HTTP proxy.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Serves /mohawk/advertise.xml (a Release element: name, version, open "yes"/"no", timeout in
 * seconds, the image URL as text; TuneFilesEN/CN: url attribute, comma-separated names as text),
 * /mohawk/ad.png and /mohawk/tune/en|cn/NAME (810 ceoff bytes). Any host: requests are routed by
 * path. start() points http.proxyHost/http.proxyPort at it, stop() clears them.
 */
public class AdServer {

    public static final String[] TUNE_FILES = {"Rock.ceoff", "Pop.ceoff", "Jazz.ceoff"};

    public volatile String open = "yes";
    public volatile int timeout = 3;
    /** Milliseconds that advertise.xml is held back. */
    public volatile int delay;
    private HttpServer server;

    public AdServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Host"));
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private byte[] answer(String path, String host) throws IOException {
        String base = "http://" + host + "/mohawk/";
        if (path.equals("/mohawk/advertise.xml")) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String names = String.join(",", TUNE_FILES);
            return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Advertise>"
                    + "<Release name=\"venom\" version=\"1.0\" open=\"" + open + "\" timeout=\"" + timeout + "\">"
                    + base + "ad.png</Release>"
                    + "<TuneFilesEN url=\"" + base + "tune/en/\">" + names + "</TuneFilesEN>"
                    + "<TuneFilesCN url=\"" + base + "tune/cn/\">" + names + "</TuneFilesCN></Advertise>").getBytes("UTF-8");
        }
        if (path.equals("/mohawk/ad.png")) {
            return png();
        }
        int index = Arrays.asList(TUNE_FILES).indexOf(path.substring(path.lastIndexOf('/') + 1));
        return path.matches("/mohawk/tune/(en|cn)/[^/]+") && index >= 0 ? ceoff(index) : null;
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(0, 0, 320, 480);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A valid ceoff (dsp-protocol.md, "Ceoff bytes"); seed makes the files differ in EQ gain,
     * channel gain and delay.
     */
    public static byte[] ceoff(int seed) {
        float[] freqs = {63, 160, 400, 1000, 2500, 6300, 16000};
        ByteBuffer buffer = ByteBuffer.allocate(810).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 'a');
        for (int ch = 0; ch < 6; ch++) {
            for (int band = 0; band < 7; band++) {
                buffer.putFloat(band - 3 + seed).putFloat(5.8f).putFloat(freqs[band]);
            }
        }
        for (int ch = 0; ch < 6; ch++) {
            // HP fs, LP fs, HP type, LP type, HP slope, LP slope, HP bypass, LP bypass
            buffer.putFloat(20).putFloat(20000).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(1);
        }
        for (int i = 0; i < 8; i++) {
            buffer.putFloat(i < 2 ? 0 : -seed - i);
        }
        for (int i = 0; i < 8; i++) {
            buffer.putInt(1);
        }
        for (int ch = 0; ch < 6; ch++) {
            buffer.putFloat(seed + ch * 0.5f);
        }
        for (int ch = 0; ch < 6; ch++) {
            buffer.putInt(1);
        }
        buffer.put((byte) '0');
        return buffer.array();
    }
}

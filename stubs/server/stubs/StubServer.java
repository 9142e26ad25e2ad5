package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the show API: answers GET /close-api/live, /archive and /upcoming from the JSON
 * files in stubs/data and serves the media those shows point to, generated on the fly:
 * {@code media/<name>-<n>ch.wav} is a 10 s, 8 kHz, 16-bit WAV with n channels (a tone per
 * channel), {@code media/<name>.png} a small solid PNG. In the JSON, {base} becomes the server's
 * base URL (as the client addressed it), {now} the current time in epoch milliseconds and
 * {today} the current date and time in the app's date format.
 *
 * Started once per JVM: its URL is kept in system properties, which every class loader shares
 * (Robolectric loads test classes once per sandbox), as are the queued failures.
 */
public final class StubServer {
    private static final String URL_PROPERTY = "closer.api.url";
    private static final String STARTED_PROPERTY = "stubs.server.url";
    private static final String FAIL_PREFIX = "stubs.server.fail.";
    private static final int SAMPLE_RATE = 8000;
    private static final int SECONDS = 10;
    private static final Pattern WAV = Pattern.compile(".*-(\\d)ch\\.wav");

    private StubServer() {
    }

    /** Starts the server on a free loopback port unless one runs; returns its base URL. */
    public static synchronized String start() {
        String url = System.getProperty(STARTED_PROPERTY);
        if (url == null) {
            url = startOn(InetAddress.getLoopbackAddress());
            System.setProperty(STARTED_PROPERTY, url);
        }
        System.setProperty(URL_PROPERTY, url);
        return url;
    }

    /** The next request to endpoint ("live", "archive", "upcoming") answers with this HTTP code. */
    public static void fail(String endpoint, int code) {
        System.setProperty(FAIL_PREFIX + endpoint, Integer.toString(code));
    }

    private static String startOn(InetAddress address) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(address, 0), 0);
            server.createContext("/close-api/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            return "http://" + address.getHostAddress() + ":" + server.getAddress().getPort() + "/close-api/";
        } catch (IOException e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    private static Path dataDir() {
        return Paths.get(System.getProperty("closer.stubs", "stubs"), "data");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/close-api/".length());
        System.out.println("[stub] " + exchange.getRequestMethod() + " /close-api/" + name
                + " x-api-key=" + exchange.getRequestHeaders().getFirst("x-api-key"));
        try {
            String failure = (String) System.getProperties().remove(FAIL_PREFIX + name);
            if (failure != null) {
                send(exchange, Integer.parseInt(failure), "application/json",
                        "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("live") || name.equals("archive") || name.equals("upcoming")) {
                send(exchange, 200, "application/json", json(exchange, name));
            } else if (name.startsWith("media/") && WAV.matcher(name).matches()) {
                Matcher m = WAV.matcher(name);
                m.matches();
                send(exchange, 200, "audio/wav", wav(Integer.parseInt(m.group(1))));
            } else if (name.startsWith("media/") && name.endsWith(".png")) {
                send(exchange, 200, "image/png", png(name.hashCode()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] json(HttpExchange exchange, String name) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy, HH:mm", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        String text = new String(Files.readAllBytes(dataDir().resolve(name + ".json")), StandardCharsets.UTF_8)
                .replace("{base}", "http://" + host + "/close-api/")
                .replace("{now}", Long.toString(System.currentTimeMillis()))
                .replace("{today}", format.format(new Date()));
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A PCM WAV with a tone of its own on each channel. */
    static byte[] wav(int channels) {
        int frames = SAMPLE_RATE * SECONDS;
        int dataSize = frames * channels * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                double hz = 220.0 * (c + 2) / 2;
                b.putShort((short) (6000 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
            }
        }
        return b.array();
    }

    /** A 16x16 PNG in one colour picked from seed. */
    static byte[] png(int seed) throws IOException {
        int size = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(0x40 + (seed & 0x7f));
                raw.write(0x40 + ((seed >> 8) & 0x7f));
                raw.write(0x40 + ((seed >> 16) & 0x7f));
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}

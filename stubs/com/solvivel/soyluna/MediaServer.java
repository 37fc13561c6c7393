/*
 * Stand-in for the remote media host and the internet radio (SHOUTcast) server that the screens'
 * track data points at (http://localhost:8765/...). On localhost only, it serves:
 *  - the files of its folder (stubs/media/: a remote audio file and the radio.m3u playlist);
 *  - /stream, a live stream that sends generated tones (WAV, 8 kHz, 8 bit, mono) for as long as a
 *    client listens;
 *  - /7.html, that stream's status page in the SHOUTcast form
 *    currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle,
 *    computed from the stream's real connections.
 * Start it from the project root with: java stubs/com/solvivel/soyluna/MediaServer.java [port] [folder]
 * Tests and the start class call start() and stop() in-process.
 */
package com.solvivel.soyluna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer
{
    public static final int PORT = 8765;
    public static final String FOLDER = "stubs/media";
    static final int MAX_LISTENERS = 32;
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE = SAMPLE_RATE * 8 / 1000;
    static final long TONE_MILLIS = 10000L;
    static final String STATION = "Tone Radio";
    static final String[] TONE_NAMES = {"A4 440 Hz", "C5 523 Hz", "E5 659 Hz", "G4 392 Hz"};
    static final double[] TONE_HERTZ = {440.0, 523.25, 659.25, 392.0};

    private final File folder;
    private final int port;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private HttpServer server;
    private ExecutorService executor;

    public MediaServer(File folder, int port)
    {
        this.folder = folder;
        this.port = port;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        MediaServer server = new MediaServer(new File(args.length > 1 ? args[1] : FOLDER), port);
        server.start();
        System.out.println("Media server on http://localhost:" + server.getPort() + "/ serving " + server.folder);
    }

    /** Port 0 picks a free port; getPort() then tells which. */
    public synchronized void start() throws IOException
    {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), this.port), 16);
        this.executor = Executors.newCachedThreadPool(runnable ->
        {
            Thread thread = new Thread(runnable, "MediaServer");
            thread.setDaemon(true);
            return thread;
        });
        this.server.setExecutor(this.executor);
        this.server.createContext("/", this::serveFile);
        this.server.createContext("/stream", this::serveStream);
        this.server.createContext("/7.html", this::serveStatus);
        this.server.start();
    }

    public synchronized void stop()
    {
        if (this.server != null)
        {
            this.server.stop(0);
            this.executor.shutdownNow();
            this.server = null;
        }
    }

    public synchronized int getPort()
    {
        return this.server != null ? this.server.getAddress().getPort() : this.port;
    }

    /** Title of the tone the stream sends now. */
    static String songTitle(long timeMillis)
    {
        return STATION + " - " + TONE_NAMES[(int)(timeMillis / TONE_MILLIS % TONE_NAMES.length)];
    }

    private void serveFile(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(this.folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile())
        {
            send(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        String type = name.endsWith(".m3u") ? "audio/x-mpegurl" : name.endsWith(".ogg") ? "audio/ogg"
            : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void serveStatus(HttpExchange exchange) throws IOException
    {
        String body;
        synchronized (this.listeners)
        {
            // The status field is always 1 here, as a SHOUTcast server reports while a source is
            // on air; the maximum is fixed at 32 instead of coming from a server setting.
            body = String.format("<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>", this.listeners.size(), 1,
                this.peakListeners, MAX_LISTENERS, new HashSet<>(this.listeners).size(), BITRATE,
                songTitle(System.currentTimeMillis()));
        }
        send(exchange, 200, "text/html", body);
    }

    private void serveStream(HttpExchange exchange) throws IOException
    {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (this.listeners)
        {
            this.listeners.add(client);
            this.peakListeners = Math.max(this.peakListeners, this.listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        try (OutputStream out = exchange.getResponseBody())
        {
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader());
            long start = System.currentTimeMillis();
            long sent = 0;
            double phase = 0;
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            while (!Thread.currentThread().isInterrupted())
            {
                long now = System.currentTimeMillis();
                double step = 2 * Math.PI * TONE_HERTZ[(int)(now / TONE_MILLIS % TONE_HERTZ.length)] / SAMPLE_RATE;
                for (int i = 0; i < chunk.length; i++, phase += step)
                    chunk[i] = (byte)(128 + 60 * Math.sin(phase));
                phase %= 2 * Math.PI;
                out.write(chunk);
                out.flush();
                sent += chunk.length;
                // Keeps about half a second ahead of real time.
                long ahead = start + sent * 1000 / SAMPLE_RATE - 500 - System.currentTimeMillis();
                if (ahead > 0)
                    Thread.sleep(ahead);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the listener left, or the server stops
        }
        finally
        {
            synchronized (this.listeners)
            {
                this.listeners.remove(client);
            }
            exchange.close();
        }
    }

    /** A WAV header for PCM, 8 bit, mono, whose length is left open (the largest there is). */
    private static byte[] wavHeader()
    {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16).putShort((short)1).putShort((short)1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
        header.putShort((short)1).putShort((short)8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException
    {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}

// A small stand-in for a SHOUTcast (v1) server, written for this project so the app can be run
// and tested on this machine. It is NOT the real SHOUTcast server: it serves endless silent MP3,
// PLS/M3U playlists and /7.html status computed from the listeners actually connected.
package com.quaravia.fm.radio.Guernsey.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ShoutcastStandIn {

    /** One station: one port, its own listener figures. */
    static final class Station {
        final int port; final String name; final int kbps; final int maxListeners;
        volatile String songTitle;
        int current, peak;                                    // guarded by this
        final Map<String, Integer> addresses = new HashMap<>();   // connected listeners per address
        ServerSocket server;
        Thread acceptor;

        Station(int port, String name, int kbps, int maxListeners, String songTitle) {
            this.port = port; this.name = name; this.kbps = kbps;
            this.maxListeners = maxListeners; this.songTitle = songTitle;
        }
        synchronized boolean join(Socket s) {
            if (current >= maxListeners) return false;
            current++; peak = Math.max(peak, current);
            addresses.merge(s.getInetAddress().getHostAddress(), 1, Integer::sum);
            return true;
        }
        synchronized void leave(Socket s) {
            current--;
            addresses.computeIfPresent(s.getInetAddress().getHostAddress(), (a, n) -> n > 1 ? n - 1 : null);
        }
        synchronized String status() {                        // SHOUTcast v1 /7.html order
            // The second field, stream status, is always 1 here, while SHOUTcast v1 reports 0
            // there when no source is connected.
            return current + ",1," + peak + "," + maxListeners + "," + addresses.size()
                    + "," + kbps + "," + songTitle;
        }
    }

    private final List<Station> stations = new ArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    private ShoutcastStandIn() {
        stations.add(new Station(18001, "Guernsey FM One", 128, 100, "Morning Show - Island News"));
        stations.add(new Station(18002, "Guernsey FM Two", 64, 100, "Evening Mix - Local Bands"));
        stations.add(new Station(18003, "Sarnia Talk", 32, 100, "Talk Hour - States Debate"));
    }

    /** Starts all three stations on their ports (daemon threads) and returns the running instance. */
    public static ShoutcastStandIn start() throws IOException {
        ShoutcastStandIn sc = new ShoutcastStandIn();
        try {
            for (Station st : sc.stations) {
                st.server = new ServerSocket(st.port, 50, InetAddress.getLoopbackAddress());
                st.acceptor = daemon(() -> sc.acceptLoop(st), "shoutcast-" + st.port);
            }
        } catch (IOException e) { sc.stop(); throw e; }
        return sc;
    }

    /** Closes every station port and every connected client; the ports are free on return. */
    public void stop() {
        stopped = true;
        for (Station st : stations) closeQuietly(st.server);
        for (Socket s : clients) closeQuietly(s);
        // A port closed under a blocked accept is only released once that thread has left it.
        for (Station st : stations) {
            try { if (st.acceptor != null) st.acceptor.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    public static void main(String[] args) throws Exception {
        ShoutcastStandIn sc = start();
        for (Station st : sc.stations) System.out.println(st.port + " " + st.name);
        Thread.currentThread().join();                        // block forever
    }

    private void acceptLoop(Station st) {
        while (!stopped) {
            try {
                Socket s = st.server.accept();
                clients.add(s);
                daemon(() -> serve(st, s), "shoutcast-client-" + st.port);
            } catch (IOException e) { if (stopped || st.server.isClosed()) return; }
        }
    }

    private void serve(Station st, Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            String host = null;
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); )
                if (h.regionMatches(true, 0, "Host:", 0, 5)) host = h.substring(5).trim();
            if (host == null || !host.matches("[A-Za-z0-9.\\-\\[\\]:]+")) host = "localhost:" + st.port;
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1].replaceFirst("\\?.*$", "") : "";
            OutputStream out = s.getOutputStream();
            boolean get = parts[0].equals("GET");
            if (get && (path.equals("/") || path.equals("/;"))) stream(st, s, out);
            else if (get && path.equals("/listen.pls"))
                reply(out, "200 OK", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://" + host
                        + "/\nTitle1=" + st.name + "\nLength1=-1\nVersion=2\n");
            else if (get && path.equals("/listen.m3u"))
                reply(out, "200 OK", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + st.name + "\nhttp://" + host + "/\n");
            else if (get && path.equals("/7.html"))
                reply(out, "200 OK", "text/html", "<html><body>" + st.status() + "</body></html>");
            else reply(out, "404 Not Found", "text/plain", "404 Not Found\n");
        } catch (IOException | InterruptedException ignored) {
            // client went away or server stopped
        } finally { clients.remove(s); }
    }

    private static void reply(OutputStream out, String status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    /** Endless silent MPEG-1 Layer III at 44.1 kHz, paced in real time at the station bitrate. */
    private void stream(Station st, Socket s, OutputStream out) throws IOException, InterruptedException {
        if (!st.join(s)) { reply(out, "503 Server Full", "text/plain", "Server full\n"); return; }
        try {
            // The reply opens with an HTTP/1.0 status line and never offers icy-metaint, so any
            // Icy-MetaData request is ignored; a SHOUTcast v1 server answers ICY 200 OK and mixes
            // title metadata into the stream when a client asks for it.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + st.name + "\r\nicy-br: "
                    + st.kbps + "\r\nicy-pub: 0\r\nCache-Control: no-cache\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] frame = silentFrame(st.kbps);
            long startNanos = System.nanoTime();
            for (long n = 0; !stopped; n++) {
                out.write(frame);
                out.flush();
                // each frame holds 1152 samples at 44100 Hz; sleep until frame n+1 is due
                long dueNanos = startNanos + (n + 1) * 1152L * 1_000_000_000L / 44100L;
                long waitMillis = (dueNanos - System.nanoTime()) / 1_000_000L;
                if (waitMillis > 0) Thread.sleep(waitMillis);
            }
        } finally { st.leave(s); }
    }

    /** Frame header for MPEG-1 Layer III, no CRC, 44.1 kHz, no padding, mono; zero side info = silence. */
    static byte[] silentFrame(int kbps) {
        int[] rates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int index = java.util.Arrays.stream(rates).boxed().toList().indexOf(kbps);
        if (index <= 0) throw new IllegalArgumentException("unsupported MP3 bitrate " + kbps);
        byte[] frame = new byte[144 * kbps * 1000 / 44100];   // + padding 0
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;                               // MPEG-1, Layer III, no CRC
        frame[2] = (byte) (index << 4);                       // sample-rate index 0 = 44.1 kHz, no padding
        frame[3] = (byte) 0xC0;                               // mono
        return frame;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(java.io.Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }
}

package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the terminal management server (TMS), which can't be reached here. A TCP server on
 * 127.0.0.1 (port: system property pos.tms.port, default 9050; 0 picks a free one) that reads the
 * status (000330), begin (000300) and update-check (000312) requests as pos.message.PosMessage
 * writes them and answers as PosMessage.parseMessage reads them, from tms-data.json beside this
 * file: the version code on offer, its download URL ("{http}" stands for this stand-in's HTTP
 * address) and download window (Persian calendar dates, yyyyMMdd, as the receivers read them), the configuration version, and a refusal code (null: accept).
 * It keeps the counters each status request sent. An HTTP server (port pos.tms.http.port, default
 * 9051) serves the update package at /App.apk: a small zip naming the version on offer.
 */
public class TmsServer {

    public static class Data {
        public int versionCode;
        public String downloadUrl;
        public String windowBeginDate;
        public String windowBeginTime;
        public String windowEndDate;
        public String windowEndTime;
        public String configVersion;
        public String refuseCode;
    }

    private final Data data;
    private ServerSocket server;
    private HttpServer http;
    private final List<String> processingCodes = new ArrayList<>();
    private final List<Map<String, String>> statusCounters = new ArrayList<>();
    private int downloads;

    public TmsServer(Data data) {
        this.data = data;
    }

    public static Data loadDefaultData() throws IOException {
        return PaymentSwitch.readDataFile("tms-data.json", Data.class);
    }

    /** Starts on pos.tms.port / pos.tms.http.port with the default data. */
    public static TmsServer startDefault() throws IOException {
        TmsServer s = new TmsServer(loadDefaultData());
        s.start(Integer.parseInt(System.getProperty("pos.tms.port", "9050")),
                Integer.parseInt(System.getProperty("pos.tms.http.port", "9051")));
        return s;
    }

    public static void main(String[] args) throws Exception {
        TmsServer s = startDefault();
        System.out.println("TMS stand-in on 127.0.0.1:" + s.getPort() + ", update package on http://127.0.0.1:" + s.getHttpPort() + "/App.apk");
        Thread.currentThread().join();
    }

    public void start(int port, int httpPort) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 0);
        http.createContext("/App.apk", exchange -> {
            byte[] body = updatePackage();
            synchronized (this) {
                downloads++;
            }
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        Thread t = new Thread(this::acceptLoop, "tms");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
    }

    public Data getData() {
        return data;
    }

    /** Processing codes of the requests received, in order. */
    public synchronized List<String> getProcessingCodes() {
        return new ArrayList<>(processingCodes);
    }

    /** The records (name to value) of each status request received. */
    public synchronized List<Map<String, String>> getStatusCounters() {
        return new ArrayList<>(statusCounters);
    }

    public synchronized int getDownloads() {
        return downloads;
    }

    /** The update package: a zip holding version.txt with the version code on offer. */
    public byte[] updatePackage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("" + data.versionCode).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "tms-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * The request's two length bytes hold only the low byte of its size, so the request is read
     * until the terminal pauses, then answered.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n = in.read(chunk);
            if (n < 0)
                return;
            buf.write(chunk, 0, n);
            s.setSoTimeout(300);
            try {
                while ((n = in.read(chunk)) > 0)
                    buf.write(chunk, 0, n);
            } catch (SocketTimeoutException ignored) {
            }
            String text = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
            String reply;
            try {
                reply = handle(text.substring(2));
            } catch (RuntimeException e) {
                reply = "";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            // one write: the terminal parses the first chunk it receives as the whole reply
            byte[] frame = new byte[body.length + 2];
            frame[0] = (byte) (body.length >> 8);
            frame[1] = (byte) body.length;
            System.arraycopy(body, 0, frame, 2, body.length);
            out.write(frame);
            out.flush();
            s.setSoTimeout(2000);
            try {
                while (in.read(chunk) > 0) {
                    // wait for the terminal to close
                }
            } catch (IOException ignored) {
            }
        } catch (IOException ignored) {
        }
    }

    synchronized String handle(String request) {
        String header = request.substring(0, 70);
        String rest = request.substring(70);
        String bitmap = rest.substring(4, 20);
        String at = rest.substring(20);
        Map<Integer, String> f = new LinkedHashMap<>();
        int[] widths = new int[65];
        widths[3] = 6;
        widths[7] = 10;
        widths[11] = 6;
        widths[12] = 6;
        widths[13] = 4;
        widths[41] = 8;
        widths[42] = 15;
        for (int i = 0; i < 64; i++) {
            int digit = Character.digit(bitmap.charAt(i / 4), 16);
            if (((digit >> (3 - i % 4)) & 1) == 0)
                continue;
            int field = i + 1;
            if (field == 48) {
                int len = Integer.parseInt(at.substring(0, 3));
                f.put(48, at.substring(3, 3 + len));
                at = at.substring(3 + len);
            } else if (field == 41) {
                int w = terminalIdWidth(at, bits(bitmap, 48));
                f.put(41, at.substring(0, w));
                at = at.substring(w);
            } else if (widths[field] > 0) {
                f.put(field, at.substring(0, widths[field]));
                at = at.substring(widths[field]);
            }
        }
        String proc = f.getOrDefault(3, "");
        processingCodes.add(proc);
        if (proc.equals("000330") && f.containsKey(48))
            statusCounters.add(records(f.get(48)));
        String code = data.refuseCode == null ? "00" : data.refuseCode;
        StringBuilder reply = new StringBuilder(header);
        reply.append("0314");
        boolean withData = code.equals("00");
        int[] fields = withData ? new int[]{3, 11, 12, 13, 39, 41, 42, 48} : new int[]{3, 11, 12, 13, 39, 41, 42};
        StringBuilder bits = new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
        for (int field : fields)
            bits.setCharAt(field - 1, '1');
        for (int i = 0; i < 64; i += 4)
            reply.append(Integer.toHexString(Integer.parseInt(bits.substring(i, i + 4), 2)).toUpperCase());
        reply.append(proc);
        reply.append(f.getOrDefault(11, "000000"));
        reply.append(f.getOrDefault(12, "000000"));
        reply.append(f.getOrDefault(13, "0000"));
        reply.append(code);
        reply.append(String.format("%8s", f.getOrDefault(41, "")).replace(' ', '0'));
        reply.append(f.getOrDefault(42, "000000000000000"));
        if (withData) {
            String block;
            String version = "" + data.versionCode;
            if (proc.equals("000312")) {
                String url = data.downloadUrl.replace("{http}", "127.0.0.1:" + getHttpPort());
                block = two(version) + three(url) + two(data.windowBeginDate) + two(data.windowBeginTime)
                        + two(data.windowEndDate) + two(data.windowEndTime);
            } else {
                block = two(version) + two(data.configVersion);
            }
            reply.append(three(block));
        }
        return reply.toString();
    }

    private static boolean bits(String bitmap, int field) {
        int digit = Character.digit(bitmap.charAt((field - 1) / 4), 16);
        return ((digit >> (3 - (field - 1) % 4)) & 1) == 1;
    }

    /**
     * The terminal id goes unpadded (8 digits once configured, fewer or none before): the width
     * is the one after which the merchant id, the block (if any) and a MAC (4, 16 or 18
     * characters: "null" when the terminal could not compute one) fit exactly.
     */
    private static int terminalIdWidth(String at, boolean withBlock) {
        for (int w = 8; w >= 0; w--) {
            try {
                String rest = at.substring(w + 15);
                int len = withBlock ? 3 + Integer.parseInt(rest.substring(0, 3)) : 0;
                int mac = rest.length() - len;
                if (mac == 4 || mac == 16 || mac == 18)
                    return w;
            } catch (RuntimeException ignored) {
            }
        }
        return 8;
    }

    private static String two(String v) {
        return String.format("%02d", v.length()) + v;
    }

    private static String three(String v) {
        return String.format("%03d", v.length()) + v;
    }

    /** A status block: record count (2), then per record name length, name, value length, value. */
    private static Map<String, String> records(String block) {
        Map<String, String> out = new LinkedHashMap<>();
        String s = block.substring(2);
        while (s.length() >= 4) {
            int kl = Integer.parseInt(s.substring(0, 2));
            String key = s.substring(2, 2 + kl);
            s = s.substring(2 + kl);
            int vl = Integer.parseInt(s.substring(0, 2));
            out.put(key, s.substring(2, 2 + vl));
            s = s.substring(2 + vl);
        }
        return out;
    }
}

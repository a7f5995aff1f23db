/*
 * Runs a fake payment switch for tests of the terminal app. Each accepted connection gets its own
 * daemon thread in serve, which reads frames made of a two-byte big-endian length and a body, and
 * records each body as hex. Unless answering is off, serve passes the body to handle. There, parse
 * splits it into header, MTI, bitmap and fields, and work picks the operation from the MTI and the
 * processing code in field 3 and changes the shared Data. build then writes the reply. The reply
 * keeps the request's NII and header type, echoes fields 4, 11 and 24, and adds the local time,
 * the response code and the terminal's ids. handle runs under this object's lock, as do the add
 * and find methods, so a request's changes never interleave with them.
 */
package standin;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the payment switch (no real switch can be reached here). A TCP server on
 * 127.0.0.1, on each port that the app gives the switch (APP_PORTS; 0 picks a free one), that reads
 * the requests of both switch types as pos.message.IsoMessageBuilder (type 0, header source 93FE)
 * and IsoMessageBuilder2 (type 1) write them and answers as their parsers read them.
 *
 * It keeps cards (PAN, PIN, balance), terminals (ids, keys, shop data, split accounts), bills and
 * vouchers, loaded from switch-data.json beside this file, and does the work: logon gives the
 * terminal's keys, configuration its merchant data, purchase, bill and voucher payment and charge
 * debit, balance reads, reversal undoes by STAN, advice is acknowledged. Decline codes: 14 unknown
 * card or bill, 55 wrong PIN, 51 short balance, 94 bill already paid, 57/58/59 voucher amount / no
 * voucher / voucher disabled, 12 anything it does not know.
 *
 * PIN blocks: ISO 9564 format 0 under the PIN key this switch gave at logon (DESede/ECB, the
 * 16 key bytes used as they are; the PIN pad stand-in takes that key in clear while it has no
 * master key). Type 1 replies carry the all-zero MAC: the terminal can't have the MAC key in clear
 * (its master key is not available here), and verifyMessage takes that block while it has none.
 */
public class PaymentSwitch {

    public static class Card {
        public String pan;
        public String pin;
        public long balance;
    }

    public static class Account {
        public String idx;
        public String sheba;
        public String caption;
        public String holder;
        public String bank;
        public String percent;
    }

    public static class Terminal {
        public String terminalId;
        public String merchantId;
        public String serial;
        public String shopName;
        public String address;
        public String postalCode;
        public String phone;
        public String tashimVersion;
        public String pinKey;
        public String macKey;
        public String dataKey;
        public List<Account> accounts = new ArrayList<>();
    }

    public static class Bill {
        public String billId;
        public String payId;
        public long amount;
        public String title;
        public boolean paid;
    }

    public static class Voucher {
        public String pan;
        public String code;
        public long balance;
        public String status;
    }

    public static class Data {
        public List<Card> cards = new ArrayList<>();
        public List<Terminal> terminals = new ArrayList<>();
        public List<Bill> bills = new ArrayList<>();
        public List<Voucher> vouchers = new ArrayList<>();
    }

    /** What a debit did, kept by terminal and STAN so a reversal can undo it. */
    private static class Debit {
        Card card;
        Voucher voucher;
        Bill bill;
        long amount;
    }

    private final Data data;
    private final Map<String, Debit> debits = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private final List<ServerSocket> servers = new ArrayList<>();
    private volatile boolean answering = true;
    private volatile boolean corruptReplies = false;
    private String nextResponseCode;
    private int rrnCounter = 100000;

    public PaymentSwitch(Data data) {
        this.data = data;
    }

    /** The data file switch-data.json (from the working folder or a parent of it). */
    public static Data loadDefaultData() throws IOException {
        return readDataFile("switch-data.json", Data.class);
    }

    /** A stand-in's data file in stubs/standin/, found from the working folder or a parent of it. */
    static <T> T readDataFile(String name, Class<T> type) throws IOException {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File f = new File(dir, "stubs/standin/" + name);
            if (f.exists())
                return new Gson().fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), type);
            dir = dir.getParentFile();
        }
        throw new IOException("stubs/standin/" + name + " not found");
    }

    /**
     * The ports that the app gives the switch: 9601 for switch type 1 (CartActivity's first run,
     * SettingFormActivity; ServicesManagementActivity with the voucher service off), 7070 with the
     * voucher service on, 8886 and 8887 for switch type 0's switch and configuration
     * (SettingFormActivity).
     */
    public static final int[] APP_PORTS = {9601, 7070, 8886, 8887};

    /** Starts on each of the app's ports with the default data. */
    public static PaymentSwitch startDefault() throws IOException {
        PaymentSwitch s = new PaymentSwitch(loadDefaultData());
        s.start(APP_PORTS);
        return s;
    }

    public static void main(String[] args) throws Exception {
        PaymentSwitch s = startDefault();
        System.out.println("payment switch stand-in on 127.0.0.1, ports " + java.util.Arrays.toString(APP_PORTS));
        Thread.currentThread().join();
    }

    /** Listens on each port given, all with this one data set. */
    public synchronized void start(int... ports) throws IOException {
        for (int port : ports) {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            servers.add(server);
            Thread t = new Thread(() -> acceptLoop(server), "payment-switch-" + server.getLocalPort());
            t.setDaemon(true);
            t.start();
        }
    }

    /** The first port it listens on. */
    public int getPort() {
        return servers.get(0).getLocalPort();
    }

    public void stop() {
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** false: requests are read and left unanswered (the connection stays open). */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** true: replies are sent with a wrong length, so the terminal must reject them. */
    public void setCorruptReplies(boolean corrupt) {
        this.corruptReplies = corrupt;
    }

    public Data getData() {
        return data;
    }

    /** The next payment request (MTI 0200) is answered with this code and nothing is debited. */
    public synchronized void setNextResponseCode(String code) {
        this.nextResponseCode = code;
    }

    public synchronized Card addCard(String pan, String pin, long balance) {
        Card c = new Card();
        c.pan = pan;
        c.pin = pin;
        c.balance = balance;
        data.cards.add(c);
        return c;
    }

    public synchronized Card findCard(String pan) {
        for (Card c : data.cards)
            if (c.pan.equals(pan))
                return c;
        return null;
    }

    public synchronized Bill addBill(String billId, String payId, long amount, String title) {
        Bill b = new Bill();
        b.billId = billId;
        b.payId = payId;
        b.amount = amount;
        b.title = title;
        data.bills.add(b);
        return b;
    }

    public synchronized Bill findBill(String billId) {
        for (Bill b : data.bills)
            if (b.billId.equals(billId))
                return b;
        return null;
    }

    public synchronized Voucher findVoucher(String pan) {
        for (Voucher v : data.vouchers)
            if (v.pan.equals(pan))
                return v;
        return null;
    }

    /** Every request received, as hex. */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "payment-switch-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                int hi = in.read();
                int lo = in.read();
                if (hi < 0 || lo < 0)
                    return;
                byte[] body = readFully(in, (hi << 8) | lo);
                String hex = hex(body);
                synchronized (this) {
                    received.add(hex);
                }
                if (!answering)
                    continue;
                String reply;
                synchronized (this) {
                    reply = handle(hex);
                }
                byte[] bytes = unhex(reply);
                int length = bytes.length + (corruptReplies ? 3 : 0);
                // one write: the terminal parses the first chunk it receives as the whole reply
                byte[] frame = new byte[bytes.length + 2];
                frame[0] = (byte) (length >> 8);
                frame[1] = (byte) length;
                System.arraycopy(bytes, 0, frame, 2, bytes.length);
                out.write(frame);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0)
                throw new IOException("closed");
            off += r;
        }
        return b;
    }

    // ------------------------------------------------------------------ message layout

    /** A parsed message: switch type, header NII, MTI and fields by ISO number. */
    static class Msg {
        int type;
        String nii;
        String mti;
        Map<Integer, String> f = new LinkedHashMap<>();
    }

    /** Fixed widths in hex digits; -1 LL (digits), -2 LLLL (bytes). */
    private static int width(int field) {
        switch (field) {
            case 2: return -1;
            case 3: return 6;
            case 4: return 12;
            case 6: return 12;
            case 7: return 10;
            case 11: return 6;
            case 12: return 6;
            case 13: return 4;
            case 22: return 4;
            case 24: return 4;
            case 25: return 2;
            case 35: return -3;
            case 37: return 24;
            case 38: return 12;
            case 39: return 4;
            case 41: return 16;
            case 42: return 30;
            case 52: return 16;
            case 64: return 16;
            default: return -2;
        }
    }

    static Msg parse(String hex) {
        Msg m = new Msg();
        m.nii = hex.substring(2, 6);
        m.type = hex.substring(6, 10).equalsIgnoreCase("93FE") ? 0 : 1;
        String rest = hex.substring(10);
        m.mti = rest.substring(0, 4);
        String bitmap = rest.substring(4, 20);
        int at = 20;
        // Only the primary bitmap is read, so fields 65 to 128 are never parsed. Bit 1 is also
        // read as an LLLL field here, unlike ISO 8583, where bit 1 marks a secondary bitmap.
        for (int i = 0; i < 64; i++) {
            int digit = Character.digit(bitmap.charAt(i / 4), 16);
            if (((digit >> (3 - i % 4)) & 1) == 0)
                continue;
            int field = i + 1;
            int w = width(field);
            int len;
            if (w >= 0) {
                len = w;
            } else if (w == -1) {
                int n = Integer.parseInt(rest.substring(at, at + 2));
                at += 2;
                len = n + n % 2;
            } else if (w == -3) {
                len = Integer.parseInt(rest.substring(at, at + 2)) + 1;
                at += 2;
            } else {
                len = Integer.parseInt(rest.substring(at, at + 4)) * 2;
                at += 4;
            }
            len = Math.min(len, rest.length() - at);
            m.f.put(field, rest.substring(at, at + len));
            at += len;
        }
        return m;
    }

    /** Writes a reply the way the terminal's parser of that switch type reads it. */
    static String build(Msg m) {
        StringBuilder bits = new StringBuilder();
        // The reply carries only a primary bitmap, and bit 1 is set only if field 1 is in the map,
        // never to announce a secondary bitmap as ISO 8583 does.
        for (int i = 1; i <= 64; i++)
            bits.append(m.f.containsKey(i) ? '1' : '0');
        StringBuilder body = new StringBuilder(m.mti);
        for (int i = 0; i < 64; i += 4)
            body.append(Integer.toHexString(Integer.parseInt(bits.substring(i, i + 4), 2)).toUpperCase());
        for (Map.Entry<Integer, String> e : m.f.entrySet()) {
            int w = width(e.getKey());
            if (w == -2)
                body.append(pad((e.getValue().length() / 2) + "", 4));
            body.append(e.getValue());
        }
        String header = "60" + m.nii + (m.type == 0 ? "93FE" : "0000");
        return header + body;
    }

    // ------------------------------------------------------------------ the work

    private String handle(String hex) {
        Msg req;
        try {
            req = parse(hex);
        } catch (RuntimeException e) {
            return "6000000000" + "08100000000000000000";
        }
        Msg rep = new Msg();
        rep.type = req.type;
        rep.nii = req.nii;
        rep.mti = req.mti.substring(0, 2) + (char) (req.mti.charAt(2) + 1) + req.mti.charAt(3);
        String proc = req.f.getOrDefault(3, "000000");
        rep.f.put(3, proc);
        copy(req, rep, 4);
        copy(req, rep, 11);
        // Fields 12 and 13 come from this machine's clock, not from the request.
        rep.f.put(12, new SimpleDateFormat("HHmmss").format(new Date()));
        rep.f.put(13, new SimpleDateFormat("MMdd").format(new Date()));
        copy(req, rep, 24);
        Terminal terminal = findTerminal(req);
        String code;
        try {
            code = work(req, rep, terminal, proc);
        } catch (RuntimeException e) {
            code = "12";
        }
        Map<Integer, String> sorted = new java.util.TreeMap<>(rep.f);
        sorted.put(39, asciiHex(code));
        if (terminal != null) {
            sorted.put(41, asciiHex(padRight(terminal.terminalId, 8)));
            sorted.put(42, asciiHex(padRight(terminal.merchantId, 15)));
        }
        if (req.type == 1 && !req.mti.equals("0800"))
            sorted.put(64, "0000000000000000");
        rep.f = new LinkedHashMap<>(sorted);
        return build(rep);
    }

    private static void copy(Msg from, Msg to, int field) {
        if (from.f.containsKey(field))
            to.f.put(field, from.f.get(field));
    }

    private Terminal findTerminal(Msg req) {
        String tid = req.f.containsKey(41) ? ascii(req.f.get(41)).trim() : "";
        for (Terminal t : data.terminals)
            if (t.terminalId.equals(tid))
                return t;
        String serial = privateTag(req.f.get(61), "02");
        for (Terminal t : data.terminals)
            if (serial != null && serial.equals(t.serial))
                return t;
        return data.terminals.isEmpty() ? null : data.terminals.get(0);
    }

    /** A value of the private data (field 61): blocks of byte count + hex of tag and value. */
    private static String privateTag(String hex, String tag) {
        if (hex == null)
            return null;
        try {
            while (hex.length() >= 8) {
                int len = Integer.parseInt(hex.substring(0, 4)) * 2;
                String text = ascii(hex.substring(4, 4 + len));
                if (text.startsWith(tag))
                    return text.substring(2);
                hex = hex.substring(4 + len);
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    private String work(Msg req, Msg rep, Terminal terminal, String proc) {
        if (terminal == null)
            return "03";
        String mti = req.mti;
        if (mti.equals("0800"))
            return network(req, rep, terminal, proc);
        if (mti.equals("0220"))
            return "00";
        if (mti.equals("0400"))
            return reverse(terminal, req.f.get(11));
        if (mti.equals("0200") && nextResponseCode != null) {
            String forced = nextResponseCode;
            nextResponseCode = null;
            return forced;
        }
        if (mti.equals("0100") && proc.equals("930000"))
            return configurationType0(rep, terminal);
        if (mti.equals("0100") && proc.equals("180000"))
            return billInquiry(req, rep);
        Card card = cardOf(req);
        if (card == null)
            return "14";
        long amount = req.f.containsKey(4) ? Long.parseLong(req.f.get(4)) : 0;
        if (proc.equals("390000"))
            return voucherInquiry(rep, card, amount);
        if (!pinOk(req, terminal, card))
            return "55";
        switch (proc) {
            case "310000":
                return balance(req, rep, card);
            case "170000":
                return billPayment(req, rep, terminal, card, amount);
            case "400000":
                return voucherPurchase(req, rep, terminal, card, amount);
            case "360000": {
                String code = debit(req, rep, terminal, card, amount, null, null);
                if (code.equals("00") && req.type == 1)
                    rep.f.put(48, tags("08", "C" + rep.f.get(11), "09", "" + (100000000000L + Math.abs((long) rrnCounter * 7919) % 899999999999L)));
                return code;
            }
            default:
                return debit(req, rep, terminal, card, amount, null, null);
        }
    }

    private String network(Msg req, Msg rep, Terminal t, String proc) {
        if (proc.equals("920000")) {
            if (req.type == 0) {
                String yy = new SimpleDateFormat("yy").format(new Date());
                rep.f.put(61, "0004" + asciiHex("01" + yy));
                rep.f.put(62, t.pinKey + t.macKey);
            } else {
                rep.f.put(48, tags("01", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
                rep.f.put(62, t.pinKey + t.macKey + t.dataKey);
            }
            return "00";
        }
        if (proc.equals("930000")) {
            if (req.type == 0)
                return configurationType0(rep, t);
            rep.f.put(48, tags("02", t.shopName, "03", t.address, "04", t.postalCode, "05", t.phone));
            StringBuilder accounts = new StringBuilder();
            for (Account a : t.accounts)
                accounts.append(tagText("21", a.idx)).append(tagText("22", a.sheba)).append(tagText("23", a.caption))
                        .append(tagText("24", a.holder)).append(tagText("25", a.bank));
            rep.f.put(59, utf8Hex(accounts.toString()));
            return "00";
        }
        return "00";
    }

    /** Field 61 of the type 0 configuration reply, in the blocks TransactionChecks.parseResponse reads. */
    private String configurationType0(Msg rep, Terminal t) {
        StringBuilder sb = new StringBuilder();
        sb.append(block("07", merchantData(t)));
        if (t.accounts.size() > 1) {
            sb.append(block("05", utf8Hex(t.tashimVersion)));
            StringBuilder supported = new StringBuilder();
            StringBuilder details = new StringBuilder();
            for (Account a : t.accounts) {
                supported.append(padRight(a.idx, 3)).append(padRight(a.percent, 16));
                details.append(padRight(a.idx, 3)).append(padRight(a.sheba, 26)).append(padRight(a.bank, 17)).append(padRight(a.holder, 17));
            }
            sb.append(block("06", utf8Hex(supported.toString())));
            sb.append(block("08", utf8Hex(details.toString())));
        }
        rep.f.put(61, sb.toString());
        return "00";
    }

    /** Ten fields, each a 2-digit byte count and the value as hex: 0 name, 5 phone, 7 postcode, 8 address. */
    private static String merchantData(Terminal t) {
        String[] values = new String[10];
        values[0] = t.shopName;
        values[5] = t.phone;
        values[7] = t.postalCode;
        values[8] = t.address;
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            String h = v == null ? "" : utf8Hex(v);
            sb.append(pad((h.length() / 2) + "", 2)).append(h);
        }
        return sb.toString();
    }

    private static String block(String code, String dataHex) {
        String body = asciiHex(code) + dataHex;
        return pad((body.length() / 2) + "", 4) + body;
    }

    private Card cardOf(Msg req) {
        String pan = null;
        if (req.f.containsKey(35)) {
            String t2 = req.f.get(35).toUpperCase();
            int d = t2.indexOf('D');
            pan = d > 0 ? t2.substring(0, d) : t2;
        } else if (req.f.containsKey(2)) {
            pan = req.f.get(2).replace("F", "");
        }
        for (Card c : data.cards)
            if (c.pan.equals(pan))
                return c;
        return null;
    }

    boolean pinOk(Msg req, Terminal t, Card card) {
        String block = req.f.get(52);
        if (block == null)
            return false;
        String clear = isoPinBlock(card.pin, card.pan);
        return block.equalsIgnoreCase(encryptPinBlock(clear, t.pinKey));
    }

    /** ISO 9564 format 0 clear PIN block (hex). */
    public static String isoPinBlock(String pin, String pan) {
        String pinField = padRight("0" + pin.length() + pin, 16).replace(' ', 'F');
        String digits = pan.substring(0, pan.length() - 1);
        String panField = "0000" + pad(digits.substring(Math.max(0, digits.length() - 12)), 12);
        byte[] a = unhex(pinField);
        byte[] b = unhex(panField);
        for (int i = 0; i < 8; i++)
            a[i] ^= b[i];
        return hex(a);
    }

    public static String encryptPinBlock(String clearHex, String keyHex) {
        try {
            byte[] k = unhex(keyHex);
            byte[] full = new byte[24];
            System.arraycopy(k, 0, full, 0, 16);
            System.arraycopy(k, 0, full, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(full, "DESede"));
            return hex(c.doFinal(unhex(clearHex)));
        } catch (Exception e) {
            return "";
        }
    }

    private String debit(Msg req, Msg rep, Terminal t, Card card, long amount, Bill bill, Voucher voucher) {
        if (voucher == null && card.balance < amount)
            return "51";
        if (voucher != null)
            voucher.balance -= amount;
        else
            card.balance -= amount;
        if (bill != null)
            bill.paid = true;
        Debit d = new Debit();
        d.card = voucher == null ? card : null;
        d.voucher = voucher;
        d.bill = bill;
        d.amount = amount;
        debits.put(t.terminalId + "/" + req.f.get(11), d);
        String rrn = pad("" + (++rrnCounter), 12);
        rep.f.put(37, asciiHex(rrn));
        rep.f.put(38, asciiHex(pad("" + (rrnCounter % 1000000), 6)));
        return "00";
    }

    /** Undoes the debit made under this STAN; with none there is nothing to undo and it says 00. */
    private String reverse(Terminal t, String stan) {
        Debit d = debits.remove(t.terminalId + "/" + stan);
        // A reversal with no recorded debit for this terminal and STAN still answers 00, so a
        // repeated reversal is accepted and changes no balance.
        if (d == null)
            return "00";
        if (d.card != null)
            d.card.balance += d.amount;
        if (d.voucher != null)
            d.voucher.balance += d.amount;
        if (d.bill != null)
            d.bill.paid = false;
        return "00";
    }

    private String balance(Msg req, Msg rep, Card card) {
        String ledger = "0001364C" + pad("" + card.balance, 12);
        String available = "0002364C" + pad("" + card.balance, 12);
        if (req.type == 1)
            rep.f.put(54, asciiHex(ledger + available));
        else
            rep.f.put(4, pad("" + card.balance, 12));
        return "00";
    }

    private Bill findBill(Msg req) {
        Map<String, String> t = readTags(req.f.get(48));
        String billId = t.get("08");
        String payId = t.get("14");
        if (billId == null && req.f.containsKey(63)) {
            // type 0: field 63 holds its own length, then tag "92" and the two 13-digit ids
            String text = ascii(req.f.get(63).substring(4));
            if (text.startsWith("92") && text.length() >= 28) {
                billId = text.substring(2, 15).replaceFirst("^0+", "");
                payId = text.substring(15, 28).replaceFirst("^0+", "");
            }
        }
        for (Bill b : data.bills)
            if (b.billId.replaceFirst("^0+", "").equals(billId == null ? null : billId.replaceFirst("^0+", ""))
                    && (payId == null || b.payId.replaceFirst("^0+", "").equals(payId.replaceFirst("^0+", ""))))
                return b;
        return null;
    }

    private String billInquiry(Msg req, Msg rep) {
        Bill b = findBill(req);
        if (b == null)
            return "14";
        if (b.paid)
            return "94";
        rep.f.put(4, pad("" + b.amount, 12));
        rep.f.put(48, tags("06", b.title, "08", b.billId));
        return "00";
    }

    private String billPayment(Msg req, Msg rep, Terminal t, Card card, long amount) {
        Bill b = findBill(req);
        if (b == null)
            return "14";
        if (b.paid)
            return "94";
        String code = debit(req, rep, t, card, amount, b, null);
        if (code.equals("00") && req.type == 1)
            rep.f.put(48, tags("06", b.title, "08", b.billId));
        return code;
    }

    private Voucher voucherOf(Card card) {
        for (Voucher v : data.vouchers)
            if (v.pan.equals(card.pan))
                return v;
        return null;
    }

    private String voucherInquiry(Msg rep, Card card, long amount) {
        Voucher v = voucherOf(card);
        if (v == null)
            return "58";
        if (!"active".equals(v.status))
            return "59";
        if (amount <= 0)
            return "57";
        rep.f.put(48, tags("07", v.code));
        rep.f.put(54, asciiHex("0001364C" + pad("" + v.balance, 12) + "0002364C" + pad("" + v.balance, 12)));
        return "00";
    }

    private String voucherPurchase(Msg req, Msg rep, Terminal t, Card card, long amount) {
        Voucher v = voucherOf(card);
        if (v == null)
            return "58";
        if (!"active".equals(v.status))
            return "59";
        if (!v.code.equals(readTags(req.f.get(48)).get("07")) || amount > v.balance)
            return "57";
        String code = debit(req, rep, t, card, amount, null, v);
        if (code.equals("00")) {
            rep.f.put(62, tags("10", ascii(rep.f.get(37)).trim()));
            // the amount that the voucher paid, as the receipt reads it
            rep.f.put(54, "" + amount);
        }
        return code;
    }

    // ------------------------------------------------------------------ text helpers

    static String tagText(String tag, String value) {
        if (value == null)
            return "";
        return tag + pad(value.length() + "", 3) + value;
    }

    static String tags(String... tv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < tv.length; i += 2)
            sb.append(tagText(tv[i], tv[i + 1]));
        return utf8Hex(sb.toString());
    }

    static Map<String, String> readTags(String hex) {
        Map<String, String> out = new HashMap<>();
        if (hex == null)
            return out;
        String text = new String(unhex(hex), StandardCharsets.UTF_8);
        while (text.length() >= 5) {
            int len = Integer.parseInt(text.substring(2, 5));
            if (5 + len > text.length())
                break;
            out.put(text.substring(0, 2), text.substring(5, 5 + len));
            text = text.substring(5 + len);
        }
        return out;
    }

    static String pad(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < n; i++)
            sb.append('0');
        return sb.append(s).toString();
    }

    static String padRight(String s, int n) {
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < n)
            sb.append(' ');
        return sb.toString();
    }

    static String asciiHex(String s) {
        return hex(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    static String utf8Hex(String s) {
        return hex((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    static String ascii(String hex) {
        return new String(unhex(hex), StandardCharsets.ISO_8859_1);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    static byte[] unhex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(h.charAt(2 * i), 16);
            int lo = Character.digit(h.charAt(2 * i + 1), 16);
            b[i] = (byte) (((hi < 0 ? 0 : hi) << 4) | (lo < 0 ? 0 : lo));
        }
        return b;
    }
}

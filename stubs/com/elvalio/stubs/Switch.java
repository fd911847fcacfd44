// Stand-in for the operator's VoIP switch (UDP, SIP-style text on 127.0.0.1): the registrar with
// its accounts (stubs/data/accounts.txt: user password balance currency [flags]), the signup and
// PIN servers, and the carrier's SMS gateway for the signup SMS. Calls go to CallRouter, messaging
// to MessageRouter. Packets it answers itself (app side: signalling.SIPProvider):
//   REGISTER  -> 401 with WWW-Authenticate: Digest realm, nonce; with Authorization -> 200 OK with
//                Balance/Currency (Expires 0 forgets the address) or 403 with a Reason.
//   SIGNUP    headers Request (100 signup, 101 PIN check, 102 PIN by voice call), Phone, IMEI, Pin.
//                100/102 for a phone number (or for the IMEI that the SMS "IMEI:<imei>" came with,
//                see deliverCarrierSms) -> 200 OK with Username, Phone, Pin; 100 before that SMS
//                -> 180 Waiting; 102 without a number -> 404; a "blocked" number -> 403.
//                101 with the issued PIN (From = the phone) creates the account, password = PIN.
//   PIN       headers Pin, Pass: a calling card (account flag pin=<pin>, its password) -> 200 OK
//                with Username, else 403.
package com.elvalio.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Switch {
    public static class Account {
        public final String user;
        public volatile String password;
        public volatile String balance;
        public volatile String currency;
        public final Set<String> flags = ConcurrentHashMap.newKeySet();

        public Account(String user, String password, String balance, String currency) {
            this.user = user;
            this.password = password;
            this.balance = balance;
            this.currency = currency;
        }

        public boolean has(String flag) {
            return flags.contains(flag);
        }
    }

    static final String REALM = "1234";
    public final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    public final CallRouter callRouter;
    public final MessageRouter messageRouter;
    private final DatagramSocket socket;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, SocketAddress> registrations = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, String> imeiPhones = new ConcurrentHashMap<>();
    private final Map<String, String> pendingPins = new ConcurrentHashMap<>();
    private final Random random = new Random();

    public Switch(int port) throws IOException {
        for (String line : Files.readAllLines(Path.of(System.getProperty("stubs.data", "stubs/data"), "accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 4 && !f[0].startsWith("#")) {
                Account a = new Account(f[0], f[1], f[2], f[3]);
                a.flags.addAll(List.of(f).subList(4, f.length));
                accounts.put(a.user, a);
            }
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        callRouter = new CallRouter(this);
        messageRouter = new MessageRouter(this);
        Thread t = new Thread(this::receive, "switch");
        t.setDaemon(true);
        t.start();
    }

    private void receive() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            String packet = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            try {
                handle(packet, p.getSocketAddress());
            } catch (RuntimeException e) {
                log("ERROR " + e + " on " + packet.lines().findFirst().orElse(""));
            }
        }
    }

    private void handle(String p, SocketAddress from) {
        String m = method(p);
        switch (m) {
            case "INVITE", "ACK", "BYE", "CANCEL", "INFO", "RATE" -> callRouter.handle(p, from);
            case "MESSAGE", "GROUP", "PUBLISH", "SUBSCRIBE", "NOTIFY", "SMS" -> messageRouter.handle(p, from);
            case "REGISTER" -> register(p, from);
            case "SIGNUP" -> signup(p, from);
            case "PIN" -> pinCheck(p, from);
            default -> {
                if (status(p) == 0) {
                    send(buildResponse(405, "Method Not Allowed", p, "", ""), from);
                }
            }
        }
    }

    private void register(String p, SocketAddress from) {
        String user = header(p, "From");
        String auth = header(p, "Authorization");
        int expires = Integer.parseInt(header(p, "Expires") == null ? "60" : header(p, "Expires"));
        if (auth == null) {
            String nonce = Long.toHexString(random.nextLong());
            nonces.add(nonce);
            send(buildResponse(401, "Unauthorized", p, "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n", ""), from);
            return;
        }
        log("REGISTER " + user + " Expires " + expires + " Authorization: " + auth);
        Account a = accounts.get(user);
        String nonce = param(auth, "nonce");
        String uri = param(auth, "uri");
        boolean good = a != null && a.password != null && nonces.remove(nonce)
                && md5(md5(user + ":" + param(auth, "realm") + ":" + a.password) + ":" + nonce + ":" + md5("REGISTER:" + uri)).equals(param(auth, "response"));
        if (!good) {
            log("REGISTER refused " + user);
            send(buildResponse(403, "Forbidden", p, "Reason: SIP;text=\"Invalid username or password\"\r\n", ""), from);
        } else if (expires == 0) {
            registrations.remove(user);
            log("UNREGISTERED " + user);
            send(buildResponse(200, "OK", p, "Expires: 0\r\n", ""), from);
        } else {
            registrations.put(user, from);
            log("REGISTERED " + user);
            send(buildResponse(200, "OK", p, "Expires: " + expires + "\r\nBalance: " + a.balance + "\r\nCurrency: " + a.currency + "\r\n", ""), from);
        }
    }

    private void signup(String p, SocketAddress from) {
        String type = header(p, "Request");
        String phone = header(p, "Phone") == null ? "" : header(p, "Phone");
        if (phone.isEmpty()) {
            phone = imeiPhones.getOrDefault(header(p, "IMEI") == null ? "" : header(p, "IMEI"), "");
        }
        if ("101".equals(type)) {
            String user = header(p, "From");
            String pin = header(p, "Pin");
            Account a = accounts.get(user);
            if (pin != null && pin.equals(pendingPins.get(user))) {
                accounts.put(user, new Account(user, pin, "0.00", "USD"));
                pendingPins.remove(user);
                log("SIGNUP verified " + user);
                send(buildResponse(200, "OK", p, "", ""), from);
            } else if (a != null && pin != null && pin.equals(a.password)) {
                send(buildResponse(200, "OK", p, "", ""), from);
            } else {
                log("SIGNUP PIN refused " + user);
                send(buildResponse(403, "Forbidden", p, "Reason: SIP;text=\"Invalid PIN\"\r\n", ""), from);
            }
        } else if (phone.isEmpty()) {
            log("SIGNUP " + type + " without a number");
            send("100".equals(type) ? buildResponse(180, "Waiting for SMS", p, "", "")
                    : buildResponse(404, "Not Found", p, "Reason: SIP;text=\"Unknown phone number\"\r\n", ""), from);
        } else if (accounts.containsKey(phone) && accounts.get(phone).has("blocked")) {
            log("SIGNUP refused " + phone);
            send(buildResponse(403, "Forbidden", p, "Reason: SIP;text=\"Number blocked\"\r\n", ""), from);
        } else {
            String pin = pendingPins.computeIfAbsent(phone, k -> String.valueOf(1000 + random.nextInt(9000)));
            log("SIGNUP " + type + " " + phone + " PIN " + pin + ("102".equals(type) ? " told by voice call" : ""));
            send(buildResponse(200, "OK", p, "Username: " + phone + "\r\nPhone: " + phone + "\r\nPin: " + pin + "\r\n", ""), from);
        }
    }

    private void pinCheck(String p, SocketAddress from) {
        String pin = header(p, "Pin");
        String pass = header(p, "Pass");
        Account card = accounts.values().stream().filter(a -> a.has("pin=" + pin)).findFirst().orElse(null);
        if (card != null && card.password.equals(pass)) {
            log("PIN valid " + pin + " -> " + card.user);
            send(buildResponse(200, "OK", p, "Username: " + card.user + "\r\n", ""), from);
        } else {
            log("PIN invalid " + pin);
            send(buildResponse(403, "Forbidden", p, "Reason: SIP;text=\"Invalid PIN\"\r\n", ""), from);
        }
    }

    /** The carrier hands over an SMS sent to a signup number: "IMEI:<imei>" ties that IMEI to the sender's number. */
    public void deliverCarrierSms(String fromNumber, String text) {
        log("CARRIER SMS from " + fromNumber + ": " + text);
        if (text.startsWith("IMEI:")) {
            imeiPhones.put(text.substring(5).trim(), fromNumber.replaceAll("\\D", ""));
        }
    }

    public void send(String packet, SocketAddress to) {
        byte[] data = packet.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            log("SEND FAILED " + e);
        }
    }

    public SocketAddress addressOf(String user) {
        return user == null ? null : registrations.get(user);
    }

    public String userAt(SocketAddress a) {
        return registrations.entrySet().stream().filter(e -> e.getValue().equals(a)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public Account account(String user) {
        return accounts.get(user);
    }

    public void log(String line) {
        System.out.println("[switch] " + line);
        logLines.add(line);
    }

    public void stop() {
        socket.close();
    }

    // Packet helpers (the same signatures as the app's SIPProvider; stubs do not use app code).

    public static String header(String p, String n) {
        int end = p.indexOf("\r\n\r\n");
        String[] lines = (end < 0 ? p : p.substring(0, end)).split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(n)) {
                return line.substring(c + 1).trim();
            }
        }
        return null;
    }

    public static String body(String p) {
        int end = p.indexOf("\r\n\r\n");
        return end < 0 ? "" : p.substring(end + 4);
    }

    public static String method(String p) {
        if (p.startsWith("SIP/2.0")) {
            String cseq = header(p, "CSeq");
            return cseq == null ? "" : cseq.substring(cseq.indexOf(' ') + 1).trim();
        }
        int space = p.indexOf(' ');
        return space < 0 ? p.trim() : p.substring(0, space);
    }

    public static int status(String p) {
        if (!p.startsWith("SIP/2.0 ")) {
            return 0;
        }
        try {
            return Integer.parseInt(p.split(" ")[1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String buildRequest(String method, String target, String from, String callId, int cseq, String extraHeaders, String body) {
        String b = body == null ? "" : body;
        return method + " sip:" + target + " SIP/2.0\r\nFrom: " + from + "\r\nTo: " + target + "\r\nCall-ID: " + callId
                + "\r\nCSeq: " + cseq + " " + method + "\r\n" + (extraHeaders == null ? "" : extraHeaders)
                + "Content-Length: " + b.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + b;
    }

    public static String buildResponse(int code, String text, String requestPacket, String extraHeaders, String body) {
        String b = body == null ? "" : body;
        StringBuilder r = new StringBuilder("SIP/2.0 " + code + " " + text + "\r\n");
        for (String n : new String[] {"From", "To", "Call-ID", "CSeq"}) {
            String v = header(requestPacket, n);
            if (v != null) {
                r.append(n).append(": ").append(v).append("\r\n");
            }
        }
        return r.append(extraHeaders == null ? "" : extraHeaders).append("Content-Length: ")
                .append(b.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(b).toString();
    }

    private static String param(String h, String name) {
        int s = h.indexOf(name + "=\"");
        if (s < 0) {
            return "";
        }
        s += name.length() + 2;
        int e = h.indexOf('"', s);
        return e < 0 ? h.substring(s) : h.substring(s, e);
    }

    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

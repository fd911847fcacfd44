// Stand-in for the operator's web servers, on OperatorServers' HTTP server (127.0.0.1):
//   /images/<opcode>_splash.png, _background.png, _icon.png  the operator's image server (ImageLoader);
//          small PNGs made in memory, one colour per kind; other names -> 404.
//   /recharge   the recharge web server (app: recharge.RechargeManager), form POSTs answered in text:
//          user only                 -> "status=0,nonce=<hex>" (a new nonce for the user), unknown user "status=109"
//          type=recharge, user, password=MD5(nonce+user+password), nonce, cardNo[, cardSerial]
//                                    -> "status=<code>[<br/>message=<text>]": 105 missing field, 109 unknown user,
//          106 nonce not issued to the user (each nonce is good once), 110<br/>nonce=<new> when the server
//          renewed its nonces (renewNonces), 108 bad hash, 119 unknown card or serial, 125 card used,
//          120 payment failure (billing: a card is unpaid unless a test marked it with markCardPaid),
//          118 paid: the card's amount is added to the account's balance.
//   /netlog     the operator's network-log intake (app: protocol.domain.NetworkLogUploader): logs the form.
//   /topup on its own listener at the HTTP port + 1 (operators.properties topup_port): the mobile top-up
//          server (app: topup.MobileTopUpClient): user, password -> "status=0,message=..." or 403.
// Cards: stubs/data/cards.txt (card serial amount). Every request is logged through Switch.log ("WEB ...").
package com.elvalio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class WebStubs {
    private static final Set<String> paidCards = ConcurrentHashMap.newKeySet();
    private static final Set<String> usedCards = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> nonces = new ConcurrentHashMap<>();
    private static final AtomicInteger renewals = new AtomicInteger();
    private static final Map<OperatorServers, HttpServer> topUpServers = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /** Billing: the payment for this card went through. */
    public static void markCardPaid(String card) {
        paidCards.add(card);
    }

    /** The next n recharge requests with a good nonce are answered with a new nonce (110). */
    public static void renewNonces(int n) {
        renewals.set(n);
    }

    static void register(OperatorServers s) throws IOException {
        // a new stand-in starts with no card paid or used, no nonce issued and none to renew
        paidCards.clear();
        usedCards.clear();
        nonces.clear();
        renewals.set(0);
        s.http.createContext("/images/", ex -> images(s, ex));
        s.http.createContext("/recharge", ex -> recharge(s, ex));
        s.http.createContext("/netlog", ex -> {
            s.sw.log("WEB NETLOG " + form(ex));
            reply(ex, 200, "OK");
        });
        HttpServer topUp = HttpServer.create(new InetSocketAddress("127.0.0.1", s.http.getAddress().getPort() + 1), 0);
        topUp.createContext("/topup", ex -> {
            Map<String, String> f = form(ex);
            Switch.Account a = s.sw.account(f.getOrDefault("user", ""));
            boolean good = a != null && a.password != null && a.password.equals(f.get("password"));
            s.sw.log("WEB TOPUP user=" + f.get("user") + (good ? " opened" : " refused"));
            reply(ex, good ? 200 : 403, good ? "status=0,message=Top-up session opened for " + a.user : "status=109");
        });
        topUp.start();
        topUpServers.put(s, topUp);
    }

    static void stop(OperatorServers s) {
        HttpServer topUp = topUpServers.remove(s);
        if (topUp != null) {
            topUp.stop(0);
        }
    }

    private static void images(OperatorServers s, HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        s.sw.log("WEB GET /images/" + name);
        Color colour = name.matches("\\d+_splash\\.png") ? Color.BLUE
                : name.matches("\\d+_background\\.png") ? Color.GREEN : name.matches("\\d+_icon\\.png") ? Color.RED : null;
        if (colour == null) {
            reply(ex, 404, "not found");
            return;
        }
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, colour.getRGB());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        ex.getResponseBody().write(png.toByteArray());
        ex.close();
    }

    private static void recharge(OperatorServers s, HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex);
        String user = f.getOrDefault("user", "");
        Switch.Account a = s.sw.account(user);
        String answer;
        if (!f.containsKey("type")) {
            if (a == null) {
                answer = "status=109";
            } else {
                String nonce = newNonce(user);
                answer = "status=0,nonce=" + nonce;
            }
            s.sw.log("WEB RECHARGE nonce for " + user + " -> " + answer);
            reply(ex, 200, answer);
            return;
        }
        String card = f.get("cardNo");
        String nonce = f.get("nonce");
        String[] cardLine = card == null ? null : cards().get(card);
        if (card == null || nonce == null || f.get("password") == null || !"recharge".equals(f.get("type"))) {
            answer = "status=105";
        } else if (a == null) {
            answer = "status=109";
        } else if (!nonce.equals(nonces.get(user))) {
            answer = "status=106";
        } else if (renewals.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            answer = "status=110<br/>nonce=" + newNonce(user);
        } else if (!md5(nonce + user + a.password).equals(f.get("password"))) {
            nonces.remove(user);
            answer = "status=108";
        } else {
            nonces.remove(user);
            if (cardLine == null || (f.get("cardSerial") != null && !cardLine[1].equals(f.get("cardSerial")))) {
                answer = "status=119";
            } else if (usedCards.contains(card)) {
                answer = "status=125";
            } else if (!paidCards.contains(card)) {
                answer = "status=120<br/>message=Payment failure";
            } else {
                usedCards.add(card);
                a.balance = new BigDecimal(a.balance).add(new BigDecimal(cardLine[2])).toPlainString();
                answer = "status=118<br/>message=Recharge Successful, balance " + a.balance + " " + a.currency;
            }
        }
        s.sw.log("WEB RECHARGE card=" + card + " user=" + user + " -> " + answer);
        reply(ex, 200, answer);
    }

    private static String newNonce(String user) {
        byte[] b = new byte[8];
        random.nextBytes(b);
        String nonce = HexFormat.of().formatHex(b);
        nonces.put(user, nonce);
        return nonce;
    }

    private static Map<String, String[]> cards() throws IOException {
        Map<String, String[]> cards = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(System.getProperty("stubs.data", "stubs/data"), "cards.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 3 && !f[0].startsWith("#")) {
                cards.put(f[0], f);
            }
        }
        return cards;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}

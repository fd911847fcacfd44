// Stand-in for the operator's call routing and its termination to the outside phone network.
// An INVITE to a registered user is relayed to that user, and the two phones' answers, ACK, BYE,
// CANCEL and INFO are relayed between them (their RTP then flows directly, from the c=/m= lines of
// the bodies). Any other number is answered here as the outside network would: 180 Ringing, then
// 200 OK with an RTP port of its own that echoes back the audio it receives, until BYE or CANCEL.
// A caller whose account has the "calllimit" flag is refused 403 with the call-limit reason. RATE
// is answered from data/rates.properties (longest prefix of the number). DTMF INFO is logged.
package com.elvalio.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CallRouter {
    /** Delay between the outside network's 180 Ringing and its 200 OK. */
    public static volatile long answerDelayMs = 500;

    private final Switch sw;
    private final Properties rates = new Properties();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CallRouter-timer");
        t.setDaemon(true);
        return t;
    });

    private static final class Call {
        SocketAddress caller, callee; // callee null: terminated here
        String invite;
        ScheduledFuture<?> answer;
        DatagramSocket echo;
    }

    public CallRouter(Switch sw) {
        this.sw = sw;
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stubs.data", "stubs/data"), "rates.properties"))) {
            rates.load(in);
        } catch (IOException e) {
            sw.log("CallRouter: no rate table: " + e);
        }
    }

    public void handle(String packet, SocketAddress from) {
        String method = Switch.method(packet);
        String id = Switch.header(packet, "Call-ID");
        Call call = id == null ? null : calls.get(id);
        if (Switch.status(packet) != 0) {
            // an answer from a phone: goes to the other phone of the call
            if (call != null && call.callee != null) {
                sw.send(packet, from.equals(call.caller) ? call.callee : call.caller);
                if ("BYE".equals(method) || ("INVITE".equals(method) && Switch.status(packet) >= 300)) {
                    calls.remove(id);
                }
            }
            return;
        }
        String user = sw.userAt(from);
        if (user == null) {
            sw.send(Switch.buildResponse(403, "Forbidden", packet, "Reason: SIP;text=\"Not registered\"\r\n", ""), from);
            return;
        }
        String target = Switch.header(packet, "To");
        switch (method) {
            case "INVITE" -> invite(packet, id, user, target, from);
            case "RATE" -> rate(packet, target, sw.account(user), from);
            default -> {
                if ("INFO".equals(method)) {
                    sw.log("DTMF " + user + " -> " + target + ": " + Switch.body(packet).replace("Signal=", "").trim());
                }
                if (call == null) {
                    if (!"ACK".equals(method)) {
                        sw.send(Switch.buildResponse(481, "Call Does Not Exist", packet, "", ""), from);
                    }
                } else if (call.callee != null) {
                    sw.send(packet, from.equals(call.caller) ? call.callee : call.caller);
                } else if (!"ACK".equals(method)) {
                    sw.send(Switch.buildResponse(200, "OK", packet, "", ""), from);
                    if ("BYE".equals(method) || "CANCEL".equals(method)) {
                        if ("CANCEL".equals(method) && call.echo == null) {
                            sw.send(Switch.buildResponse(487, "Request Terminated", call.invite, "", ""), from);
                        }
                        end(id, call);
                    }
                }
            }
        }
    }

    private void invite(String packet, String id, String user, String target, SocketAddress from) {
        if (calls.containsKey(id)) {
            return; // a resent INVITE
        }
        Switch.Account account = sw.account(user);
        if (account != null && account.has("calllimit")) {
            sw.log("CALL " + user + " -> " + target + " refused: call limit");
            sw.send(Switch.buildResponse(403, "Forbidden", packet, "Reason: SIP;text=\"Call limit exceeded\"\r\n", ""), from);
            return;
        }
        Call call = new Call();
        call.caller = from;
        call.invite = packet;
        call.callee = sw.addressOf(target);
        calls.put(id, call);
        sw.log("CALL " + user + " -> " + target + (call.callee != null ? " (relayed)" : " (terminated)"));
        if (call.callee != null) {
            sw.send(packet, call.callee);
            return;
        }
        sw.send(Switch.buildResponse(180, "Ringing", packet, "", ""), from);
        call.answer = timer.schedule(() -> answer(id, call, from), answerDelayMs, TimeUnit.MILLISECONDS);
    }

    private void answer(String id, Call call, SocketAddress from) {
        synchronized (call) {
            if (calls.get(id) != call) {
                return;
            }
            try {
                call.echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                sw.send(Switch.buildResponse(503, "Service Unavailable", call.invite, "", ""), from);
                calls.remove(id);
                return;
            }
        }
        DatagramSocket echo = call.echo;
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!echo.isClosed()) {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                try {
                    echo.receive(p);
                    echo.send(new DatagramPacket(buffer, p.getLength(), p.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        }, "CallRouter-echo");
        t.setDaemon(true);
        t.start();
        String body = "c=" + echo.getLocalAddress().getHostAddress() + "\r\nm=audio " + echo.getLocalPort() + "\r\n";
        sw.send(Switch.buildResponse(200, "OK", call.invite, "", body), from);
    }

    private void end(String id, Call call) {
        synchronized (call) {
            calls.remove(id);
            if (call.answer != null) {
                call.answer.cancel(false);
            }
            if (call.echo != null) {
                call.echo.close();
            }
        }
    }

    /** Answers "<price> <currency>/min, <minutes> min": the rate and how long the caller's balance lasts. */
    private void rate(String packet, String target, Switch.Account account, SocketAddress from) {
        String number = target.replaceAll("\\D", "");
        for (int n = number.length(); n > 0; n--) {
            String rate = rates.getProperty(number.substring(0, n));
            if (rate != null) {
                long minutes = (long) (Double.parseDouble(account.balance) / Double.parseDouble(rate.split(" ")[0]));
                sw.send(Switch.buildResponse(200, "OK", packet, "", rate + ", " + minutes + " min"), from);
                return;
            }
        }
        sw.send(Switch.buildResponse(404, "Not Found", packet, "Reason: SIP;text=\"No rate for this number\"\r\n", ""), from);
    }
}

package com.elvalio.itelmobiledialer.signalling;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Test helper: bob, a second phone that the tests play over UDP at the stand-in switch. */
final class SecondPhone {

    /** Registers bob, a second phone played over this socket, with the digest answer to the switch's challenge. */
    public static void registerBob(DatagramSocket bob) throws Exception {
        bobSends(bob, "REGISTER", "127.0.0.1", "r", 1, "Expires: 60\r\n", "");
        String challenge = SIPProvider.header(bobGets(bob, "SIP/2.0 401"), "WWW-Authenticate");
        String realm = challenge.replaceAll(".*realm=\"([^\"]*)\".*", "$1");
        String nonce = challenge.replaceAll(".*nonce=\"([^\"]*)\".*", "$1");
        bobSends(bob, "REGISTER", "127.0.0.1", "r", 2, "Expires: 60\r\nAuthorization: Digest username=\"bob\", realm=\"" + realm + "\", nonce=\""
                + nonce + "\", uri=\"sip:127.0.0.1\", response=\"" + SIPProvider.digest("bob", realm, "bobpw", nonce, "REGISTER", "sip:127.0.0.1") + "\"\r\n", "");
        bobGets(bob, "SIP/2.0 200");
    }

    /** bob sends a request to the switch. */
    public static void bobSends(DatagramSocket bob, String method, String target, String callId, int cseq, String headers, String body) throws Exception {
        byte[] data = SIPProvider.buildRequest(method, target, "bob", callId, cseq, headers, body).getBytes(StandardCharsets.UTF_8);
        bob.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", 15060)));
    }

    /** The next packet bob gets whose first line starts with start; others are skipped. */
    public static String bobGets(DatagramSocket bob, String start) throws Exception {
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            bob.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (text.startsWith(start)) {
                return text;
            }
        }
    }
}

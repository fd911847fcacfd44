// Stand-in for the operator's servers on 127.0.0.1: the provisioning server (HTTP GET
// /stun?opcode=<code> -> the operator's key=value lines from stubs/data/operators.properties, 404
// for an unknown code), the VoIP switch (Switch, UDP) and, through WebStubs, the web servers.
// Start: OperatorServers.start(18080, 15060) in a test, or its main (ports as arguments).
package com.elvalio.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Executors;

public class OperatorServers {
    public final Switch sw;
    public final HttpServer http;
    private final Properties operators = new Properties();

    private OperatorServers(int httpPort, int sipPort) throws IOException {
        try (Reader r = Files.newBufferedReader(Path.of(System.getProperty("stubs.data", "stubs/data"), "operators.properties"))) {
            operators.load(r);
        }
        sw = new Switch(sipPort);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "operator-http");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/stun", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String code = query != null && query.startsWith("opcode=") ? query.substring(7) : "";
            StringBuilder lines = new StringBuilder();
            for (String key : new TreeSet<>(operators.stringPropertyNames())) {
                if (key.startsWith(code + ".")) {
                    lines.append(key.substring(code.length() + 1)).append('=').append(operators.getProperty(key)
                            .replace("${sip}", String.valueOf(sipPort)).replace("${http}", String.valueOf(httpPort))).append('\n');
                }
            }
            byte[] body = lines.toString().getBytes(StandardCharsets.UTF_8);
            sw.log("STUN " + code + (body.length == 0 ? " unknown" : ""));
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        WebStubs.register(this);
        http.start();
    }

    public static OperatorServers start(int httpPort, int sipPort) throws IOException {
        return new OperatorServers(httpPort, sipPort);
    }

    public void stop() {
        WebStubs.stop(this);
        http.stop(0);
        sw.stop();
    }

    public static void main(String[] a) throws Exception {
        start(a.length > 0 ? Integer.parseInt(a[0]) : 18080, a.length > 1 ? Integer.parseInt(a[1]) : 15060);
        System.out.println("Operator stand-in: provisioning http://127.0.0.1:" + (a.length > 0 ? a[0] : "18080") + "/stun, switch udp 127.0.0.1:" + (a.length > 1 ? a[1] : "15060"));
        Thread.currentThread().join();
    }
}

// Stand-in for the operator's messaging servers behind the VoIP switch: the IM relay (direct and
// group messages), the group server, the presence server (PUBLISH / SUBSCRIBE / NOTIFY) and the SMS
// server, which acknowledges an SMS and logs it instead of handing it to a carrier.
// Packets: see the header comment of the app's signalling.Messenger.
package com.elvalio.stubs;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MessageRouter {
    private final Switch sw;
    private final Map<String, String> groupNames = new HashMap<>();
    private final Map<String, List<String>> groupMembers = new HashMap<>();
    private final Map<String, String[]> presence = new HashMap<>();      // user -> {status, note}
    private final Map<String, Set<String>> subscribers = new HashMap<>(); // user -> who watches it
    private int nextGroup = 1;

    public MessageRouter(Switch sw) {
        this.sw = sw;
    }

    public synchronized void handle(String packet, SocketAddress from) {
        String method = Switch.method(packet);
        if (Switch.status(packet) != 0) {
            return; // an app's answer to something delivered to it
        }
        String user = sw.userAt(from);
        if (user == null && "PUBLISH".equals(method) && "0".equals(Switch.header(packet, "Expires"))) {
            user = Switch.header(packet, "From"); // an unpublish may come just after the unregister
        }
        if (user == null) {
            sw.send(Switch.buildResponse(403, "Forbidden", packet, "Reason: SIP;text=\"Not registered\"\r\n", ""), from);
            return;
        }
        String target = Switch.header(packet, "To");
        switch (method) {
            case "MESSAGE" -> message(packet, user, target, from);
            case "GROUP" -> group(packet, user, from);
            case "PUBLISH" -> {
                boolean off = "0".equals(Switch.header(packet, "Expires"));
                String[] state = off ? new String[] {"offline", ""} : new String[] {Switch.header(packet, "Status"), Switch.body(packet)};
                presence.put(user, state);
                sw.log("PUBLISH " + user + " " + state[0] + " " + state[1]);
                sw.send(Switch.buildResponse(200, "OK", packet, "", ""), from);
                for (String watcher : subscribers.getOrDefault(user, Set.of())) {
                    notify(watcher, user, state);
                }
            }
            case "SUBSCRIBE" -> {
                boolean off = "0".equals(Switch.header(packet, "Expires"));
                Set<String> watchers = subscribers.computeIfAbsent(target, k -> new LinkedHashSet<>());
                if (off) {
                    watchers.remove(user);
                } else {
                    watchers.add(user);
                }
                sw.log((off ? "UNSUBSCRIBE " : "SUBSCRIBE ") + user + " -> " + target);
                sw.send(Switch.buildResponse(200, "OK", packet, "", ""), from);
                if (!off) {
                    notify(user, target, presence.getOrDefault(target, new String[] {"offline", ""}));
                }
            }
            case "SMS" -> {
                sw.log("SMS " + user + " -> " + target + ": " + Switch.body(packet));
                sw.send(Switch.buildResponse(200, "OK", packet, "", ""), from);
            }
            default -> sw.send(Switch.buildResponse(405, "Method Not Allowed", packet, "", ""), from);
        }
    }

    private void notify(String watcher, String user, String[] state) {
        SocketAddress to = sw.addressOf(watcher);
        if (to != null) {
            sw.send(Switch.buildRequest("NOTIFY", watcher, user, UUID.randomUUID().toString(), 1, "Status: " + state[0] + "\r\n", state[1]), to);
        }
    }

    private void message(String packet, String user, String target, SocketAddress from) {
        String groupId = Switch.header(packet, "Group-ID");
        sw.log("MESSAGE " + user + " -> " + target + ": " + Switch.body(packet));
        String headers = "Timestamp: " + Switch.header(packet, "Timestamp") + "\r\n";
        List<String> recipients = new ArrayList<>();
        if (groupId == null) {
            recipients.add(target);
        } else if (groupMembers.containsKey(groupId) && groupMembers.get(groupId).contains(user)) {
            headers += groupHeaders(groupId);
            recipients.addAll(groupMembers.get(groupId));
            recipients.remove(user);
        } else {
            sw.send(Switch.buildResponse(404, "Not Found", packet, "Reason: SIP;text=\"No such group\"\r\n", ""), from);
            return;
        }
        if (groupId == null && sw.addressOf(target) == null) {
            sw.send(Switch.buildResponse(404, "Not Found", packet, "Reason: SIP;text=\"User not registered\"\r\n", ""), from);
            return;
        }
        sw.send(Switch.buildResponse(200, "OK", packet, "", ""), from);
        for (String recipient : recipients) {
            SocketAddress to = sw.addressOf(recipient);
            if (to != null) {
                sw.send(Switch.buildRequest("MESSAGE", recipient, user, Switch.header(packet, "Call-ID"), 1, headers, Switch.body(packet)), to);
            }
        }
    }

    private String groupHeaders(String groupId) {
        return "Group-ID: " + groupId + "\r\nGroup-Name: " + groupNames.get(groupId) + "\r\nGroup-Members: "
                + String.join(",", groupMembers.get(groupId)) + "\r\nGroup-Type: 0\r\n";
    }

    private void group(String packet, String user, SocketAddress from) {
        String action = String.valueOf(Switch.header(packet, "Action"));
        String groupId = Switch.header(packet, "Group-ID");
        String member = Switch.header(packet, "Member");
        List<String> members;
        if (action.equals("create")) {
            groupId = "g" + nextGroup++;
            members = new ArrayList<>(List.of(user));
            for (String m : String.valueOf(Switch.header(packet, "Group-Members")).split(",")) {
                if (!m.isBlank() && !members.contains(m.trim())) {
                    members.add(m.trim());
                }
            }
            groupNames.put(groupId, String.valueOf(Switch.header(packet, "Group-Name")));
            groupMembers.put(groupId, members);
        } else {
            members = groupId == null ? null : groupMembers.get(groupId);
            if (members == null || !members.contains(user)) {
                sw.send(Switch.buildResponse(404, "Not Found", packet, "Reason: SIP;text=\"No such group\"\r\n", ""), from);
                return;
            }
        }
        List<String> told = new ArrayList<>(members);
        switch (action) {
            case "create", "join" -> { }
            case "rename" -> groupNames.put(groupId, String.valueOf(Switch.header(packet, "Group-Name")));
            case "add" -> {
                if (member == null || members.contains(member)) {
                    sw.send(Switch.buildResponse(400, "Bad Request", packet, "Reason: SIP;text=\"Already a member\"\r\n", ""), from);
                    return;
                }
                members.add(member);
            }
            case "remove" -> {
                if (member == null || !members.remove(member)) {
                    sw.send(Switch.buildResponse(404, "Not Found", packet, "Reason: SIP;text=\"Not a member\"\r\n", ""), from);
                    return;
                }
            }
            default -> {
                sw.send(Switch.buildResponse(400, "Bad Request", packet, "Reason: SIP;text=\"Unknown action\"\r\n", ""), from);
                return;
            }
        }
        String headers = "Action: " + action + "\r\n" + groupHeaders(groupId) + (member == null ? "" : "Member: " + member + "\r\n");
        sw.log("GROUP " + action + " " + groupId + " by " + user + (member == null ? "" : " " + member) + " members " + members);
        sw.send(Switch.buildResponse(200, "OK", packet, headers, ""), from);
        if (action.equals("join")) {
            return;
        }
        told.remove(user);
        if (action.equals("add")) {
            tell(member, user, headers.replace("Action: add", "Action: create")); // the new member learns the group
        }
        for (String m : told) {
            tell(m, user, headers);
        }
    }

    private void tell(String member, String user, String headers) {
        SocketAddress to = sw.addressOf(member);
        if (to != null) {
            sw.send(Switch.buildRequest("GROUP", member, user, UUID.randomUUID().toString(), 1, headers, ""), to);
        }
    }
}

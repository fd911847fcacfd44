/*
 * Builds and sends the requests for chat, group changes, presence and SMS through the shared
 * SIPProvider, and handles the packets of those methods that SIPProvider.dispatch routes here.
 * Each outgoing request goes through sendRequest, which gives it a fresh Call-ID and the
 * provider's next CSeq; only an SMS may leave for a separate server address. Incoming requests get
 * their 200 (or 405) before their content reaches DialerService. A 2xx answer is acted on only for
 * GROUP and SMS, and a refusal is only logged. Group packets from the switch and the switch's
 * answers to own group requests both end in handleGroupEvent, which turns them into member
 * updates, chat signals and notifications.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ContactInfoHelper;

/**
 * Messages, groups, presence and SMS of the provider. Packets (SPEC framing) carry these headers:
 * MESSAGE: Timestamp, Group-ID (group messages; the switch adds Group-Name and Group-Members when
 * it delivers them); GROUP: Action (create, rename, add, remove, join), Group-ID, Group-Name,
 * Group-Members (comma separated usernames), Group-Type, Member; PUBLISH: Status, Expires, the note
 * as body; SUBSCRIBE: Expires (0 unsubscribes); NOTIFY: Status, the note as body; SMS: the text as
 * body, sent to the SMS server.
 */
public class Messenger {
    /**
     * Owns the socket, the username and the CSeq counter; its service field is read again on each
     * incoming packet.
     */
    private final SIPProvider provider;

    public Messenger(SIPProvider provider) {
        this.provider = provider;
    }

    private void sendRequest(String method, String target, String headers, String body) {
        // A new Call-ID for every request keeps each one its own transaction, and a null body goes
        // out empty with Content-Length 0.
        provider.send(SIPProvider.buildRequest(method, clean(target), provider.getUsername(), SIPProvider.newCallId(), provider.nextCSeq(), headers, body == null ? "" : body));
    }

    /**
     * Header values are kept to one line.
     */
    private static String clean(String value) {
        // A null value becomes empty, and a value such as "Team\nB" becomes "Team B", so no user
        // text can start a header line of its own.
        return value == null ? "" : value.replace('\r', ' ').replace('\n', ' ');
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }

    public void sendMessage(String to, String text, boolean group) {
        // The sender's clock in milliseconds since the epoch.
        String headers = "Timestamp: " + System.currentTimeMillis() + "\r\n";
        if (group) {
            // handle tells group messages from one-to-one messages by a non-empty Group-ID, so
            // one-to-one messages leave the header out.
            headers += "Group-ID: " + clean(to) + "\r\n";
        }
        sendRequest("MESSAGE", to, headers, text);
    }

    /**
     * members: comma separated usernames besides the own one.
     */
    public void createGroup(String groupName, String members) {
        // No group id exists yet, so "new" is the target; the switch's 2xx answer reaches
        // handleGroupEvent as an own create.
        sendRequest("GROUP", "new", "Action: create\r\nGroup-Name: " + clean(groupName) + "\r\nGroup-Members: " + clean(members) + "\r\n", "");
    }

    public void changeGroupName(String groupId, String groupName) {
        sendRequest("GROUP", groupId, "Action: rename\r\nGroup-ID: " + clean(groupId) + "\r\nGroup-Name: " + clean(groupName) + "\r\n", "");
    }

    public void addGroupMember(String groupId, String member) {
        sendRequest("GROUP", groupId, "Action: add\r\nGroup-ID: " + clean(groupId) + "\r\nMember: " + clean(member) + "\r\n", "");
    }

    public void removeGroupMember(String groupId, String member) {
        sendRequest("GROUP", groupId, "Action: remove\r\nGroup-ID: " + clean(groupId) + "\r\nMember: " + clean(member) + "\r\n", "");
    }

    public void joinGroup(String groupId) {
        sendRequest("GROUP", groupId, "Action: join\r\nGroup-ID: " + clean(groupId) + "\r\n", "");
    }

    public void publishPresence(String status, String note) {
        // The note goes as the body, and a null note is sent empty by sendRequest.
        sendRequest("PUBLISH", provider.getUsername(), "Status: " + clean(status) + "\r\nExpires: 3600\r\n", note);
    }

    public void unpublishPresence() {
        // Expires 0 withdraws the published status at once.
        sendRequest("PUBLISH", provider.getUsername(), "Status: offline\r\nExpires: 0\r\n", "");
    }

    /**
     * op 0 subscribes to the number's presence, 1 unsubscribes.
     */
    public void sendPresenceSubscription(String number, int op) {
        // Any op other than 0 unsubscribes, e.g. op 2 also sends "Expires: 0".
        sendRequest("SUBSCRIBE", number, "Expires: " + (op == 0 ? 3600 : 0) + "\r\n", "");
    }

    public void sendSms(String to, String text) {
        // Built here rather than through sendRequest because it may be sent to another address;
        // the Call-ID and CSeq are taken the same way.
        String packet = SIPProvider.buildRequest("SMS", clean(to), provider.getUsername(), SIPProvider.newCallId(), provider.nextCSeq(), "", text == null ? "" : text);
        // Without an SMS server of its own (port 0) the switch takes the SMS.
        if ((SIPProvider.smsServerAddress != null) && (SIPProvider.smsServerAddress.getPort() != 0)) {
            provider.send(packet, SIPProvider.smsServerAddress);
        } else {
            provider.send(packet);
        }
    }

    /**
     * The status names published by the app as the int codes stored for contacts.
     */
    static int statusCode(String status) {
        if ("offline".equals(status)) {
            return 0;
        } else if ("available".equals(status)) {
            return 1;
        } else if ("away".equals(status)) {
            return 2;
        } else if ("busy".equals(status)) {
            return 3;
        }
        // Any other name gives -1, including the null that a NOTIFY without a Status header
        // yields.
        return -1;
    }

    public void handle(String packet) {
        // For a response the method comes from its CSeq header, so the 200 to an own GROUP request
        // still reads "GROUP".
        String method = SIPProvider.method(packet);
        int status = SIPProvider.status(packet);
        DialerService service = provider.service;
        // Status 0 marks a request; 1xx answers match no branch and are ignored.
        if (status == 0) {
            if (method.equals("MESSAGE")) {
                // The 200 goes out before the message is parsed, so the sender gets its answer
                // even if handling throws later and dispatch only logs it.
                provider.send(SIPProvider.buildResponse(200, "OK", packet, "", ""));
                Message message = new Message(packet);
                // Only one-to-one senders are added here; group members are added in
                // handleGroupEvent.
                if (message.getGroupId().length() == 0) {
                    service.addChatUser(message.getFromUser());
                }
                service.handleIncomingMessage(message.getCallID(), message);
            } else if (method.equals("GROUP")) {
                provider.send(SIPProvider.buildResponse(200, "OK", packet, "", ""));
                handleGroupEvent(packet, false);
            } else if (method.equals("NOTIFY")) {
                provider.send(SIPProvider.buildResponse(200, "OK", packet, "", ""));
                // The From value is used as the user as it stands; a missing From or body becomes
                // empty.
                service.updateStatus(value(SIPProvider.header(packet, "From")), statusCode(SIPProvider.header(packet, "Status")), value(SIPProvider.body(packet)));
            } else {
                // PUBLISH, SUBSCRIBE and SMS requests from the switch get 405.
                provider.send(SIPProvider.buildResponse(405, "Method Not Allowed", packet, "", ""));
            }
        } else if (status >= 200 && status < 300) {
            if (method.equals("GROUP")) {
                handleGroupEvent(packet, true);
            } else if (method.equals("SMS")) {
                // A 2xx to MESSAGE, PUBLISH or SUBSCRIBE needs no action; only SMS is
                // acknowledged.
                service.sendSmsAck();
            }
        } else if (status >= 300) {
            // The Reason header is appended when present, else nothing.
            Log.w("Messenger", method + " refused: " + SIPProvider.firstLine(packet) + " " + value(SIPProvider.header(packet, "Reason")));
        }
    }

    /**
     * A group change, from the switch (own false, the actor is From) or the switch's answer to an
     * own request (own true).
     */
    private void handleGroupEvent(String packet, boolean own) {
        DialerService service = provider.service;
        Message message = new Message(packet);
        String self = provider.getUsername();
        // For an answer to an own request the actor is the user itself, which decides the texts
        // below.
        String actor = own ? self : message.getFromUser();
        String action = value(SIPProvider.header(packet, "Action"));
        String member = value(SIPProvider.header(packet, "Member"));
        String groupId = message.getGroupId();
        String groupName = message.getGroupName();
        String members = message.getGroupMembers();
        // A missing or non-numeric Group-Type leaves 0, because Integer.parseInt throws and the
        // catch keeps the default.
        int groupType = 0;
        try {
            groupType = Integer.parseInt(SIPProvider.header(packet, "Group-Type"));
        } catch (Exception ignored) {}
        int memberCount = 0;
        // Counts the non-blank names and registers each as a chat user; "alice, ,bob" counts 2,
        // and an empty list splits to one blank entry and counts 0.
        for (String user : members.split(",")) {
            if (user.trim().length() > 0) {
                memberCount++;
                service.addChatUser(user.trim());
            }
        }
        // A create ends here, with no signal and no notification.
        if (action.equals("create")) {
            service.handleGroupCreated(actor, message.getCallID(), groupId, groupName, members, groupType);
            return;
        }
        service.handleGroupInfoUpdate(actor, groupId, groupName, members, groupType, memberCount);
        // Names come from the contacts when found, else the username itself.
        String actorName = displayName(service, actor);
        String memberName = displayName(service, member);
        String signal;
        String notification = null;
        if (action.equals("join")) {
            // A join only updates the group info and the joined state, with no text.
            service.groupJoined(groupId);
            return;
        } else if (action.equals("rename")) {
            service.updateGroupName(groupName);
            // The codes pick texts of getStatusText; an own rename passes only the new name, since
            // the actor is the user.
            signal = own ? text(service, 13, groupName) : text(service, 14, actorName, groupName);
        } else if (action.equals("add")) {
            service.updateGroupMembers(members);
            if (own) {
                signal = text(service, 15, memberName);
            } else {
                // An add by someone else yields both a chat line and a notification; an own add
                // yields only the chat line.
                signal = text(service, 12, actorName, memberName);
                notification = text(service, 23, actorName, memberName, groupName);
            }
        } else if (action.equals("remove")) {
            service.updateGroupMembers(members);
            // The removed member being the actor means a member left by itself; with own true that
            // member is the user.
            if (member.equals(actor)) {
                if (own) {
                    signal = text(service, 11);
                } else {
                    signal = text(service, 18, actorName);
                    notification = text(service, 25, actorName, groupName);
                }
            } else if (own) {
                signal = text(service, 19, memberName);
            } else if (member.equals(self)) {
                signal = text(service, 16, actorName);
                notification = text(service, 24, actorName, groupName);
            } else {
                signal = text(service, 20, actorName, memberName);
                notification = text(service, 26, actorName, memberName, groupName);
            }
            // Checked apart from the texts, so the left state follows whether the user left alone
            // or was removed by another.
            if (member.equals(self)) {
                service.notifyGroupLeft(groupId);
            }
        } else {
            // Unknown actions stop after the info update, with no signal.
            return;
        }
        service.handleGroupSignal(message, signal);
        if (notification != null) {
            // The notification is attributed to the actor.
            service.updateNotification(actor, notification);
        }
    }

    private static String displayName(DialerService service, String user) {
        String name = ContactInfoHelper.getContactName(service, user);
        // With no matching contact the raw username is shown, e.g. "1234" stays "1234".
        return name != null ? name : user;
    }

    /**
     * The group texts of getStatusText take the other user who acted, then the member or the new
     * name, then the group name, each one the text names.
     */
    private static String text(DialerService service, int code, Object... args) {
        String text = service.getStatusText(code);
        try {
            // String.format ignores surplus args; a text with more placeholders than args throws,
            // and the catch then returns it unformatted.
            return String.format(text, args);
        } catch (Exception e) {
            return text;
        }
    }
}

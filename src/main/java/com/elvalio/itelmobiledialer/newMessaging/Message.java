/*
 * Parses one switch packet into a message whose fields never change after construction. The
 * Call-ID, From, Group-ID, Group-Name and Group-Members headers and the body are read through
 * SIPProvider's helpers. Any that is absent is stored as an empty string, so no getter returns
 * null. The timestamp comes from the Timestamp header when it parses as a long, and otherwise from
 * the local clock at parse time.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * A MESSAGE or GROUP packet from the switch. Group fields are empty for a direct message.
 */
public class Message {
    private final String callId;
    private final String fromUser;
    private final String groupId;
    private final String groupName;
    private final String groupMembers;
    private final String msgContent;
    private final long timeStamp;

    public Message(String packet) {
        callId = value(SIPProvider.header(packet, "Call-ID"));
        fromUser = value(SIPProvider.header(packet, "From"));
        groupId = value(SIPProvider.header(packet, "Group-ID"));
        groupName = value(SIPProvider.header(packet, "Group-Name"));
        groupMembers = value(SIPProvider.header(packet, "Group-Members"));
        msgContent = value(SIPProvider.body(packet));
        // A missing Timestamp header reaches Long.parseLong as null and throws, just like
        // malformed text, so both cases fall back to the local clock. The local variable is needed
        // because the final field may be assigned only once.
        long time;
        try {
            time = Long.parseLong(SIPProvider.header(packet, "Timestamp"));
        } catch (Exception e) {
            time = System.currentTimeMillis();
        }
        timeStamp = time;
    }

    /**
     * Maps an absent header or body to an empty string, which is why a direct message reads as
     * having empty group fields.
     */
    private static String value(String text) {
        return text == null ? "" : text;
    }

    public String getCallID() {
        return callId;
    }

    public String getFromUser() {
        return fromUser;
    }

    public String getUser() {
        return fromUser;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupMembers() {
        return groupMembers;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}

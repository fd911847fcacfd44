package dialer.data.app.db;

/**
 * One row of the messages or group_messages table. direction 1 is incoming, 0 outgoing or a group
 * event; type 0 is a chat message, 1 a group signal.
 */
public class MessageRecord {
    public String content;
    public String user;
    public int status;
    public long timestamp;
    public int direction;
    public String groupId;
    public int type;
    public String callId;
}

package data.local.db.messages;

/**
 * A message that arrived by push (title, body, optional link), as RootActivity stores it.
 */
public class MessageEntry {
    public long id;
    public String title;
    public String body;
    public long timestamp;
    // 0 unread, 1 read
    public int readStatus;
    // 1 when the push carried a link
    public int hasLink;
}

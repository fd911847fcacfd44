package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * A growable byte buffer used to read SIP-style text replies ("Reason: ", "text=", "RSN=" values
 * up to '\r') and to hold provisioned extensions.
 */
public class ByteArray implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public byte[] buffer;
    public int length;

    public ByteArray(int capacity) {
        buffer = new byte[Math.max(capacity, 0)];
        length = 0;
    }

    public ByteArray(String text) {
        buffer = text == null ? new byte[0] : text.getBytes(UTF8);
        length = buffer.length;
    }

    /**
     * Returns the index of the first occurrence of key, or -1 when it is absent.
     */
    public int iTelStrstr(String key) {
        byte[] k = key.getBytes(UTF8);
        for (int i = 0; i + k.length <= length; i++) {
            int j = 0;
            while (j < k.length && buffer[i + j] == k[j]) {
                j++;
            }
            if (j == k.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the value that follows key, up to the next '\r' (or the end), into out, at most max
     * bytes. Returns the number of bytes copied, or -1 when key is absent.
     */
    public int getStrValueUptoSlashR(String key, ByteArray out, int max) {
        int start = iTelStrstr(key);
        if (start < 0) {
            return -1;
        }
        start += key.getBytes(UTF8).length;
        int end = start;
        while (end < length && buffer[end] != '\r' && end - start < max) {
            end++;
        }
        int count = end - start;
        if (out.buffer.length < count) {
            out.buffer = new byte[count];
        }
        System.arraycopy(buffer, start, out.buffer, 0, count);
        out.length = count;
        return count;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    @Override
    public String toString() {
        return new String(buffer, 0, length, UTF8);
    }
}

package com.elvalio.itelmobiledialer.media;

/**
 * Counts the call's received RTP packets and the ones missing between them, from the RTP sequence
 * numbers. The call screen reads and resets the counts every few seconds to judge the link.
 */
public class CallQualityMonitor {
    private static int receivedPacketCount, missingPacketCount;
    private static int lastSequence = -1;

    /**
     * A gap in the 16-bit sequence counts the skipped numbers as missing. A packet older than the
     * last one (arriving late) is counted as received and no longer missing; a duplicate is ignored.
     */
    public static synchronized void onPacketReceived(int sequence) {
        if (lastSequence >= 0) {
            int gap = (sequence - lastSequence) & 0xffff;
            if (gap == 0) {
                return;
            }
            if (gap >= 0x8000) {
                receivedPacketCount++;
                if (missingPacketCount > 0) {
                    missingPacketCount--;
                }
                return;
            }
            missingPacketCount += gap - 1;
        }
        lastSequence = sequence;
        receivedPacketCount++;
    }

    public static synchronized int getReceivedPacketCount() {
        return receivedPacketCount;
    }

    public static synchronized int getMissingPacketCount() {
        return missingPacketCount;
    }

    public static synchronized void resetReceivedPacketCount() {
        receivedPacketCount = 0;
    }

    public static synchronized void resetMissingPacketCount() {
        missingPacketCount = 0;
    }

    /**
     * Forgets the counts and the last sequence number, for a new call's stream.
     */
    public static synchronized void reset() {
        receivedPacketCount = 0;
        missingPacketCount = 0;
        lastSequence = -1;
    }
}

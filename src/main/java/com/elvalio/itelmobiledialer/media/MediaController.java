package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;

/**
 * The call's audio: 16-bit mono PCM at 8 kHz in 10 ms frames (100 a second, the rate the call
 * screen's quality check assumes), carried as RTP over UDP (12-byte header, payload type 96). The
 * microphone goes out to the remote address given in start(); what arrives on the local port goes
 * to the voice-call stream, and its sequence numbers feed CallQualityMonitor.
 */
public class MediaController {
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_BYTES = 160;
    private static final int FRAME_MS = 10;
    private final Context context;
    private DatagramSocket socket;
    private volatile InetSocketAddress remote;
    private volatile boolean running;
    private volatile boolean enabled = true;
    private Thread sender, receiver;

    public MediaController(Context context) {
        this.context = context;
    }

    /**
     * The UDP port the call's audio is received on; the socket is opened on first use and kept
     * until stop().
     */
    public synchronized int getLocalPort() throws SocketException {
        if (socket == null || socket.isClosed()) {
            socket = new DatagramSocket();
        }
        return socket.getLocalPort();
    }

    public synchronized void start(String remoteHost, int remotePort) throws SocketException {
        getLocalPort();
        remote = new InetSocketAddress(remoteHost, remotePort);
        if (running) {
            return;
        }
        running = true;
        CallQualityMonitor.reset();
        final DatagramSocket s = socket;
        sender = new Thread(new Runnable() {
            @Override
            public void run() {
                sendLoop(s);
            }
        }, "MediaSender");
        receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop(s);
            }
        }, "MediaReceiver");
        sender.start();
        receiver.start();
        Log.i("MediaController", "media started to " + remote + " from port " + s.getLocalPort());
    }

    public synchronized void stop() {
        running = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        joinQuietly(sender);
        joinQuietly(receiver);
        sender = null;
        receiver = null;
    }

    /**
     * Ends the call's audio and returns to the unmuted state for the next call.
     */
    public void reset() {
        stop();
        enabled = true;
    }

    /**
     * While disabled (muted) the stream goes on with silent frames, so the far end's sequence
     * numbers keep running.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void sendLoop(DatagramSocket s) {
        AudioRecord record = null;
        try {
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, FRAME_BYTES * 10));
            record.startRecording();
        } catch (Exception e) {
            // Without the microphone (no permission or device busy) silent frames are sent.
            Log.e("MediaController", "AudioRecord: ", e);
            record = null;
        }
        byte[] packet = new byte[12 + FRAME_BYTES];
        int ssrc = new Random().nextInt();
        int sequence = new Random().nextInt(0x10000);
        int timestamp = 0;
        long next = System.nanoTime();
        packet[0] = (byte) 0x80;
        packet[1] = 96;
        writeInt(packet, 8, ssrc);
        try {
            while (running) {
                int read = record != null ? record.read(packet, 12, FRAME_BYTES) : 0;
                // Muted, or short of a full frame, the rest of the frame is silence.
                Arrays.fill(packet, enabled ? 12 + Math.max(read, 0) : 12, packet.length, (byte) 0);
                packet[2] = (byte) (sequence >> 8);
                packet[3] = (byte) sequence;
                writeInt(packet, 4, timestamp);
                s.send(new DatagramPacket(packet, packet.length, remote));
                MediaDataSender.counter++;
                sequence = (sequence + 1) & 0xffff;
                timestamp += FRAME_BYTES / 2;
                // Frames go out on the 10 ms clock whether the recorder blocked or not.
                next += FRAME_MS * 1000000L;
                long wait = (next - System.nanoTime()) / 1000000L;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (Exception e) {
            if (running) {
                Log.e("MediaController", "send: ", e);
            }
        } finally {
            if (record != null) {
                record.stop();
                record.release();
            }
        }
    }

    private void receiveLoop(DatagramSocket s) {
        AudioTrack track = null;
        try {
            int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, FRAME_BYTES * 10), AudioTrack.MODE_STREAM);
            track.play();
        } catch (Exception e) {
            Log.e("MediaController", "AudioTrack: ", e);
            track = null;
        }
        byte[] buffer = new byte[2048];
        try {
            s.setSoTimeout(500);
            while (running) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (packet.getLength() < 12 || (buffer[0] & 0xc0) != 0x80) {
                    continue;
                }
                CallQualityMonitor.onPacketReceived(((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff));
                if (track != null) {
                    track.write(buffer, 12, packet.getLength() - 12);
                }
            }
        } catch (Exception e) {
            if (running) {
                Log.e("MediaController", "receive: ", e);
            }
        } finally {
            if (track != null) {
                track.stop();
                track.release();
            }
        }
    }

    private static void writeInt(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >> 24);
        b[offset + 1] = (byte) (value >> 16);
        b[offset + 2] = (byte) (value >> 8);
        b[offset + 3] = (byte) value;
    }

    private static void joinQuietly(Thread t) {
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

/*
 * Runs at most one call at a time with the switch. The call's id, remote number, incoming INVITE
 * and timings are kept in fields, while the shared flags callActive, callState and voiceRunning
 * are statics on SIPProvider. Outgoing calls begin in makeCall and incoming ones in handle, which
 * receives the packets. A 200 or accept moves the call to _200_OK, and end or reset returns it to
 * READY. The methods that change call fields are synchronized on this object, and the duration
 * ticker takes the same lock.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallNotifier;
import com.elvalio.itelmobiledialer.util.CallState;

import java.net.DatagramSocket;
import java.util.Locale;

import dialer.data.app.db.DatabaseHelper;
import dialer.data.app.video.VideoSupport;

/**
 * The call part of the user agent: one call at a time with the switch (INVITE, ACK, BYE, CANCEL),
 * DTMF as INFO with "Signal=<c>", and rate queries (RATE). Each body offers the audio as
 * "c=<host>" and "m=audio <port>". Call events reach the screens through DialerService.
 */
public class CallController {
    private final SIPProvider provider;
    /**
     * remoteInvite keeps the whole incoming INVITE so that the 200, 603 and 487 responses can be
     * built from its headers. inviteCSeq is reused by the ACK and CANCEL of an outgoing call,
     * because these must carry the INVITE's sequence number.
     */
    private String callId, number, remoteInvite;
    private int inviteCSeq;
    private boolean incoming, answered;
    /**
     * connectTime stays 0 until the call is answered; end uses that to log a zero duration.
     */
    private long startTime, connectTime;

    public CallController(SIPProvider provider) {
        this.provider = provider;
    }

    /**
     * Places a call unless one is already going on. A video call goes as voice where the device
     * has no video.
     */
    public synchronized void makeCall(String number) {
        // callActive stays true from dialling or ringing until end or reset, so a second call is
        // refused with only a log line.
        if (SIPProvider.callActive) {
            Log.w("CallController", "makeCall: a call is already active");
            return;
        }
        DialerService service = provider.service;
        String body;
        try {
            // The offer is built before any field changes, so if it throws, the call ends through
            // onCallEnd without leaving state half set.
            body = localMedia();
        } catch (Exception e) {
            Log.e("CallController", "makeCall: ", e);
            service.onCallEnd();
            return;
        }
        callId = SIPProvider.newCallId();
        this.number = number;
        incoming = false;
        answered = false;
        startTime = System.currentTimeMillis();
        connectTime = 0;
        SIPProvider.callActive = true;
        SIPProvider.callState = CallState.CALLING;
        inviteCSeq = provider.nextCSeq();
        // Call-Type: video is added only when callType is 1 and VideoSupport.enabled; otherwise
        // the INVITE offers voice only.
        String extra = provider.callType == 1 && VideoSupport.enabled ? "Call-Type: video\r\n" : "";
        provider.send(SIPProvider.buildRequest("INVITE", number, provider.getUsername(), callId, inviteCSeq, extra, body));
    }

    /**
     * 1 while an incoming call rings, else 0.
     */
    public int getActiveCallStatus() {
        return SIPProvider.callState == CallState.INCOMING ? 1 : 0;
    }

    public void requestRateDuration(String number) {
        // Each rate query gets a fresh Call-ID that is not kept, so handle matches its answer by
        // the RATE method rather than by id.
        provider.send(SIPProvider.buildRequest("RATE", number, provider.getUsername(), SIPProvider.newCallId(), provider.nextCSeq(), "", ""));
    }

    public synchronized void handle(String packet) {
        String method = SIPProvider.method(packet);
        int status = SIPProvider.status(packet);
        String id = SIPProvider.header(packet, "Call-ID");
        DialerService service = provider.service;
        if (id == null) {
            return;
        }
        // A status of 0 is handled as a request from the switch; any other value as a response.
        if (status == 0) {
            if ("INVITE".equals(method)) {
                if (SIPProvider.callActive) {
                    // A repeated INVITE for the current call is ignored, while an INVITE for
                    // another call during an active one gets 486 Busy Here.
                    if (!id.equals(callId)) {
                        provider.send(SIPProvider.buildResponse(486, "Busy Here", packet, "", ""));
                    }
                    return;
                }
                callId = id;
                number = SIPProvider.header(packet, "From");
                remoteInvite = packet;
                incoming = true;
                answered = false;
                startTime = System.currentTimeMillis();
                connectTime = 0;
                // An incoming call is always voice, overriding any video choice left over from an
                // earlier call.
                provider.callType = 0;
                SIPProvider.callActive = true;
                SIPProvider.callState = CallState.INCOMING;
                provider.send(SIPProvider.buildResponse(180, "Ringing", packet, "", ""));
                service.startCallUi("incoming", number);
            } else if ("BYE".equals(method) || "CANCEL".equals(method) || "INFO".equals(method)) {
                provider.send(SIPProvider.buildResponse(200, "OK", packet, "", ""));
                // Every BYE, CANCEL or INFO gets 200 OK. INFO never ends the call, and a request
                // with a different Call-ID goes no further.
                if ("INFO".equals(method) || !id.equals(callId)) {
                    return;
                }
                if ("CANCEL".equals(method) && SIPProvider.callState == CallState.INCOMING) {
                    // A cancelled ringing call also gets 487 on its original INVITE, built from
                    // remoteInvite.
                    provider.send(SIPProvider.buildResponse(487, "Request Terminated", remoteInvite, "", ""));
                }
                // byUser is false here, so an unanswered incoming call ended by the caller is
                // logged as missed.
                end(false);
            }
            return;
        }
        if ("RATE".equals(method)) {
            if (status == 200) {
                service.sendRateDuration(SIPProvider.body(packet).trim());
            }
            return;
        }
        if (!"INVITE".equals(method)) {
            return;
        }
        if (!id.equals(callId)) {
            // An answer to a call already given up (its CANCEL crossed the 200) is ended at once.
            if (status == 200) {
                String to = SIPProvider.header(packet, "To");
                // The ACK must carry the INVITE's sequence number, taken as the first token of the
                // CSeq header; for example, "7 INVITE" gives 7. The BYE then takes a new number.
                int cseq = Integer.parseInt(SIPProvider.header(packet, "CSeq").split(" ")[0]);
                provider.send(SIPProvider.buildRequest("ACK", to, provider.getUsername(), id, cseq, "", ""));
                provider.send(SIPProvider.buildRequest("BYE", to, provider.getUsername(), id, provider.nextCSeq(), "", ""));
            }
            return;
        }
        if (status == 180 || status == 183) {
            SIPProvider.callState = CallState.PROGRESSING;
            service.updateCallStatus(number, service.getStatusText(8));
        } else if (status == 200) {
            // Every 200 is acknowledged, repeats included, because the switch resends the 200
            // until it sees an ACK.
            provider.send(SIPProvider.buildRequest("ACK", number, provider.getUsername(), callId, inviteCSeq, "", ""));
            // A repeated 200 after the call is up stops here, so media and the duration ticker
            // start only once.
            if (SIPProvider.callState == CallState._200_OK) {
                return;
            }
            if (provider.callType == 1 && VideoSupport.enabled) {
                // The answer counts as video only if the 200 carries Call-Type: video; otherwise
                // the service is told 0.
                service.sendVideoAccept("video".equals(SIPProvider.header(packet, "Call-Type")) ? 1 : 0);
            }
            startMedia(SIPProvider.body(packet));
            connected();
        } else if (status >= 300) {
            // handleCallLimit shows its dialog only for a call-limit reason.
            service.handleCallLimit(packet);
            // Any final status of 300 or above ends an outgoing call, which end logs as type 1.
            end(false);
        }
    }

    /**
     * Answers the ringing incoming call (AcceptCallThread).
     */
    public synchronized void accept() {
        // Only a call that is still ringing can be answered; a second accept, or one after a
        // CANCEL, does nothing.
        if (SIPProvider.callState != CallState.INCOMING) {
            return;
        }
        String body;
        try {
            body = localMedia();
        } catch (Exception e) {
            Log.e("CallController", "accept: ", e);
            // If the offer cannot be built, nothing is sent and the call keeps ringing.
            return;
        }
        provider.send(SIPProvider.buildResponse(200, "OK", remoteInvite, "", body));
        // The caller's offer in the saved INVITE gives the remote host and port for media.
        startMedia(SIPProvider.body(remoteInvite));
        connected();
    }

    /**
     * Declines a ringing call, cancels an unanswered outgoing one, or hangs up (RejectCallThread).
     */
    public synchronized void hangup() {
        if (callId == null) {
            return;
        }
        String user = provider.getUsername();
        // The message sent depends on the phase: 603 while ringing, BYE once connected, and
        // otherwise CANCEL with the INVITE's CSeq for an outgoing call not yet answered.
        if (SIPProvider.callState == CallState.INCOMING) {
            provider.send(SIPProvider.buildResponse(603, "Decline", remoteInvite, "", ""));
        } else if (SIPProvider.callState == CallState._200_OK) {
            provider.send(SIPProvider.buildRequest("BYE", number, user, callId, provider.nextCSeq(), "", ""));
        } else {
            provider.send(SIPProvider.buildRequest("CANCEL", number, user, callId, inviteCSeq, "", ""));
        }
        // byUser is true, so an incoming call declined here is logged as type 2 rather than as
        // missed.
        end(true);
    }

    public void startMute() {
        // Muting both disables the service's media and mutes the microphone; stopMute reverses
        // both steps.
        provider.service.setMediaEnabled(false);
        audioManager().setMicrophoneMute(true);
    }

    public void stopMute() {
        provider.service.setMediaEnabled(true);
        audioManager().setMicrophoneMute(false);
    }

    public synchronized void sendDtmf(char digit) {
        // Digits are sent only while the call is connected, each as one INFO; for example, digit 5
        // gives the body "Signal=5".
        if (SIPProvider.callState != CallState._200_OK) {
            return;
        }
        provider.send(SIPProvider.buildRequest("INFO", number, provider.getUsername(), callId, provider.nextCSeq(),
                "Content-Type: application/dtmf-relay\r\n", "Signal=" + digit + "\r\n"));
    }

    /**
     * Drops the call without signalling, when the provider shuts down or restarts.
     */
    public synchronized void reset() {
        // Nothing is sent or logged; callState returns to READY only if a call was known.
        if (callId != null) {
            callId = null;
            SIPProvider.callState = CallState.READY;
        }
        SIPProvider.callActive = false;
        SIPProvider.voiceRunning = false;
        provider.service.resetMedia();
    }

    private void connected() {
        // The ticker keeps this call's id and exits once callId no longer matches, that is after
        // end or reset, or when another call has taken over.
        final String id = callId;
        answered = true;
        connectTime = System.currentTimeMillis();
        SIPProvider.callState = CallState._200_OK;
        SIPProvider.voiceRunning = true;
        final DialerService service = provider.service;
        service.updateCallStatus(number, service.getStatusText(4));
        new Thread("CallDuration") {
            @Override
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(1000);
                        long seconds;
                        synchronized (CallController.this) {
                            if (!id.equals(callId)) {
                                return;
                            }
                            // For example, 125 s shows as 02:05 and 3725 s as 62:05, because
                            // minutes are never folded into hours.
                            seconds = (System.currentTimeMillis() - connectTime) / 1000;
                        }
                        service.sendDisplayDuration(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
                    }
                } catch (InterruptedException e) {
                    Log.w("CallController", "duration ticker stopped");
                }
            }
        }.start();
    }

    /**
     * Ends the call on either side and logs it: outgoing (1), incoming answered or declined (2),
     * or missed (3) when it stopped ringing without the user, which also shows the missed-call
     * notification.
     */
    private void end(boolean byUser) {
        DialerService service = provider.service;
        // An outgoing call is always 1. An incoming call is 2 if it was answered or ended by the
        // user, and 3 otherwise; for example, a ringing call cancelled by the caller is 3.
        int type = !incoming ? 1 : (answered || byUser ? 2 : 3);
        // The duration is in milliseconds, from answer to now.
        long duration = connectTime > 0 ? System.currentTimeMillis() - connectTime : 0;
        // The flags are cleared before the database write and onCallEnd, so code run from those
        // sees no active call.
        callId = null;
        SIPProvider.callActive = false;
        SIPProvider.voiceRunning = false;
        SIPProvider.callState = CallState.READY;
        service.resetMedia();
        DatabaseHelper.getInstance(service).insertCall(number, type, startTime, duration);
        if (type == 3) {
            CallNotifier.getInstance(service).showMissedCallNotification(number);
        }
        service.onCallEnd();
    }

    private void startMedia(String body) {
        String host = null;
        int port = 0;
        // The last c= line gives the host, and the first token after "m=audio " gives the port;
        // for example, "m=audio 4000 RTP/AVP 0" gives 4000. Without these lines, start receives a
        // null host or port 0.
        for (String line : body.split("\r\n")) {
            if (line.startsWith("c=")) {
                host = line.substring(2).trim();
            } else if (line.startsWith("m=audio ")) {
                port = Integer.parseInt(line.substring(8).trim().split(" ")[0]);
            }
        }
        // A media failure is only logged; the caller still goes on to mark the call connected.
        try {
            provider.service.getMediaController().start(host, port);
        } catch (Exception e) {
            Log.e("CallController", "media: ", e);
        }
    }

    /**
     * The audio offer: the local address that routes to the switch, and the media port.
     */
    private String localMedia() throws Exception {
        String host;
        DatagramSocket probe = new DatagramSocket();
        try {
            // Connecting a UDP socket sends nothing; it only makes the system choose a route, so
            // getLocalAddress returns the local interface address that reaches the switch.
            probe.connect(SIPProvider.switchAddress);
            host = probe.getLocalAddress().getHostAddress();
        } finally {
            probe.close();
        }
        return "c=" + host + "\r\nm=audio " + provider.service.getMediaController().getLocalPort() + "\r\n";
    }

    private AudioManager audioManager() {
        return (AudioManager) provider.service.getSystemService(Context.AUDIO_SERVICE);
    }
}

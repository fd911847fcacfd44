/*
 * Runs the client side of a SIP-style link over a single UDP socket. start loads the operator
 * provisioning, opens that socket, whose receiver thread feeds every packet to dispatch, and
 * begins the periodic REGISTER when credentials are stored. Every part sends through send, which
 * moves main-thread sends to a single sender thread. REGISTER, SIGNUP and PIN requests record
 * their Call-ID in a map until their final reply takes the entry out; replies with no entry are
 * dropped. Registration, call and balance flags are static and volatile so screens can read them
 * through the class; start must run first, since the socket and switchAddress come from it.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ActivityThemeHelper;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.hellopak_46013.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SIP user agent owned by DialerService. It fetches the operator's provisioning (StunInfo) by
 * op code, talks SIP-style text over UDP to the operator's switch (REGISTER with a digest answer,
 * SIGNUP and PIN requests), and hands call packets to callController and messaging packets to
 * messenger. Replies reach the screens through DialerService's callbacks.
 */
public class SIPProvider {
    private static final String TAG = "SIPProvider";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Seconds asked for in each REGISTER; the refresh runs every 60 * 4 / 5 = 48 s, before the
     * registration expires.
     */
    private static final int REGISTER_EXPIRES = 60;

    public static volatile CallState callState = CallState.INITIATING;
    /**
     * registered and sessionActive follow the REGISTER replies; providerStarted is set only once
     * start has opened the socket.
     */
    public static volatile boolean callActive, voiceRunning, registered, providerStarted, smsSignupEnabled, sessionActive, sigDomainDnsTypeMx, rateQueryEnabled;
    public static volatile String balance = "", currency = "";
    /**
     * switchAddress stays null until a provisioning with a valid switch arrives, and send drops
     * packets while it is null.
     */
    public static InetSocketAddress switchAddress, smsServerAddress;
    /**
     * Replaced as a whole by start, so readers see either the defaults or a complete provisioning.
     */
    private static volatile StunInfo stunInfo = new StunInfo();
    /**
     * Set by the constructor, so getInstance returns the most recently built provider.
     */
    private static volatile SIPProvider instance;
    /**
     * Shared by newCallId for every Call-ID.
     */
    private static final Random random = new Random();

    final DialerService service;
    public CallController callController;
    public AudioRouter audioRouter;
    public Messenger messenger;
    public int callType;
    public boolean gsmCallActive;
    /**
     * Replaced by the provisioning's list in start.
     */
    public ArrayList<String> signupNumbers = new ArrayList<>();

    /**
     * A reopened socket replaces this one; the receiver thread compares it with its own socket
     * before it clears running.
     */
    private volatile DatagramSocket socket;
    /**
     * True from openSocket until shutdown or until the receiver loop ends on its current socket.
     */
    private volatile boolean running;
    private volatile boolean registrationPaused;
    /**
     * Starts at 1 and is shared by every request, the messenger's and the call controller's
     * included.
     */
    private final AtomicInteger cseq = new AtomicInteger(1);
    private ScheduledExecutorService scheduler;
    /**
     * Non-null only while the periodic REGISTER is scheduled; onNetworkChanged uses it to tell
     * whether a registration is active.
     */
    private ScheduledFuture<?> registrationRefresh;
    // Call-ID of each pending REGISTER to its Expires value, and of each SIGNUP to its request code
    private final Map<String, Integer> registerExpires = new ConcurrentHashMap<>();
    private final Map<String, Integer> signupRequests = new ConcurrentHashMap<>();
    /**
     * Call-ID of each pending PIN request to the password given, which handleRecharge gets back
     * with the answer.
     */
    private final Map<String, String> pinRequests = new ConcurrentHashMap<>();
    /**
     * Serialises REGISTER transactions, and lets the receiver thread wake the waiting
     * sendRegister.
     */
    private final Object registerLock = new Object();
    // Packets given on the main thread (the screens' broadcasts reach the provider there, where
    // Android allows no network I/O) leave from this sender thread in the order given.
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SIPProvider-send");
            // A daemon thread, so it does not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    public SIPProvider(DialerService service) {
        this.service = service;
        // The helpers get this provider, and through it the socket, the username and the CSeq
        // counter.
        callController = new CallController(this);
        audioRouter = new AudioRouter(service);
        messenger = new Messenger(this);
        instance = this;
    }

    public static SIPProvider getInstance() {
        return instance;
    }

    /**
     * Never null: a StunInfo with defaults until the provisioning arrives.
     */
    public static StunInfo getStunInfo() {
        return stunInfo;
    }

    public static String getVersion() {
        return stunInfo.version;
    }

    public static boolean shouldShareNetworkLog() {
        return stunInfo.shareNetworkLog;
    }

    /**
     * Fetches the provisioning for the stored op code (the cached copy when the server cannot be
     * reached), opens the socket to the switch and registers when credentials are stored. An op
     * code the server does not know is refused and the operator dialog is asked for again.
     */
    public synchronized void start() {
        String opCode = service.getOpCode();
        StunInfo info;
        boolean fetched = false;
        try {
            // fetchStunInfo returns null only for a 404; other failures throw IOException and lead
            // to the cache.
            info = fetchStunInfo(opCode);
            if (info == null) {
                Log.w(TAG, "Operator code refused by the provisioning server: " + opCode);
                // The cache for the refused code is deleted, so it cannot be used later when the
                // server is down.
                service.deleteFile("STUN_INFO_" + opCode);
                service.updateDisplayStatus(service.getStatusText(5));
                service.showToast(service.getStatusText(5));
                // The get_operator extra asks the splash screen for another operator code.
                Intent intent = new Intent("splash_intent");
                intent.putExtra("get_operator", "");
                LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                return;
            }
            fetched = true;
        } catch (IOException e) {
            Log.w(TAG, "Provisioning server unreachable, reading the cache: " + e);
            info = readCachedStunInfo(opCode);
            if (info == null) {
                // With neither server nor cache nothing is started, and status text 2 is shown.
                service.updateDisplayStatus(service.getStatusText(2));
                return;
            }
        }
        stunInfo = info;
        if (fetched) {
            // Only a freshly fetched copy is written; a write failure is logged and start goes on.
            try {
                ObjectOutputStream out = new ObjectOutputStream(service.openFileOutput("STUN_INFO_" + opCode, Context.MODE_PRIVATE));
                out.writeObject(info);
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not cache the provisioning", e);
            }
        }
        // An invalid switch leaves switchAddress as it was, so sends keep being dropped if it was
        // null.
        if (!info.isSwitchIpIntAndPortInvalid()) {
            switchAddress = new InetSocketAddress(info.getSwitchHost(), info.switchPort);
        }
        // "host:5070" splits at the last colon into host and port 5070; with no colon (or one at
        // index 0) the switch host with port 0 is used, which Messenger.sendSms reads as sending
        // to the switch.
        int colon = info.smsServer.lastIndexOf(':');
        smsServerAddress = colon > 0 ? new InetSocketAddress(info.smsServer.substring(0, colon), Integer.parseInt(info.smsServer.substring(colon + 1)))
                : (switchAddress != null ? new InetSocketAddress(switchAddress.getAddress(), 0) : null);
        signupNumbers = info.signupNumbers;
        // SMS signup is offered only when the provisioning lists signup numbers.
        smsSignupEnabled = signupNumbers.size() > 0;
        rateQueryEnabled = info.rateQuery;
        try {
            // A socket failure ends start before providerStarted is set or registration begins.
            openSocket();
        } catch (IOException e) {
            Log.e(TAG, "Could not open the SIP socket", e);
            return;
        }
        providerStarted = true;
        if (info.defaultAccessNumber.length() > 0) {
            service.saveAccessCode(info.defaultAccessNumber);
        }
        service.updateOperatorName(info.operatorName);
        // Registration starts only when both the username and the password are stored.
        if (service.getSelfUsername().length() > 0 && service.getPassword().length() > 0) {
            startRegistration();
        }
        service.onStunProcessed();
    }

    private StunInfo fetchStunInfo(String opCode) throws IOException {
        // The op code is URL-encoded into the query of a plain HTTP request to the host in the
        // provisioning_server resource.
        URL url = new URL("http://" + service.getString(R.string.provisioning_server) + "/stun?opcode=" + URLEncoder.encode(opCode, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A timeout raises an IOException, which start treats as an unreachable server and answers
        // from the cache.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("provisioning answered " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                text.write(buffer, 0, n);
            }
            in.close();
            // The whole body is decoded as UTF-8 before StunInfo.parse sees it.
            return StunInfo.parse(new String(text.toByteArray(), UTF8));
        } finally {
            // Runs on every exit, the 404 and the error paths included.
            connection.disconnect();
        }
    }

    private StunInfo readCachedStunInfo(String opCode) {
        try {
            // Any failure, such as a missing file or an object of another class, gives null.
            ObjectInputStream in = new ObjectInputStream(service.openFileInput("STUN_INFO_" + opCode));
            StunInfo info = (StunInfo) in.readObject();
            in.close();
            return info;
        } catch (Exception e) {
            Log.w(TAG, "No cached provisioning for " + opCode);
            return null;
        }
    }

    private synchronized void openSocket() throws IOException {
        // Calling again while the socket is open changes nothing.
        if (running && socket != null && !socket.isClosed()) {
            return;
        }
        // Bound to a port the system picks.
        final DatagramSocket datagramSocket = new DatagramSocket();
        socket = datagramSocket;
        running = true;
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                // One buffer serves every packet; each is decoded to a String before the next
                // receive overwrites it.
                byte[] buffer = new byte[65535];
                while (running && !datagramSocket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        // Blocks until a packet arrives; closing the socket in shutdown makes it
                        // throw and ends the loop.
                        datagramSocket.receive(packet);
                    } catch (IOException e) {
                        break;
                    }
                    String text = new String(packet.getData(), 0, packet.getLength(), UTF8);
                    try {
                        // A handler exception is only logged, so one bad packet does not stop the
                        // receiver.
                        dispatch(text);
                    } catch (Exception e) {
                        Log.e(TAG, "Error handling packet: " + firstLine(text), e);
                    }
                }
                // When a newer socket has replaced this one, running is left true for the newer
                // receiver.
                if (socket == datagramSocket) {
                    running = false;
                }
            }
        }, "SIPProvider-receive");
        receiver.setDaemon(true);
        receiver.start();
    }

    private void dispatch(String packet) {
        String method = method(packet);
        // Call methods go to callController whether the packet is a request or a response.
        if ("INVITE".equals(method) || "ACK".equals(method) || "BYE".equals(method) || "CANCEL".equals(method)
                || "INFO".equals(method) || "RATE".equals(method)) {
            callController.handle(packet);
        } else if ("MESSAGE".equals(method) || "GROUP".equals(method) || "PUBLISH".equals(method) || "SUBSCRIBE".equals(method)
                || "NOTIFY".equals(method) || "SMS".equals(method)) {
            messenger.handle(packet);
        } else if ("REGISTER".equals(method) && status(packet) > 0) {
            onRegisterReply(packet);
        } else if ("SIGNUP".equals(method) && status(packet) > 0) {
            onSignupReply(packet);
        } else if ("PIN".equals(method) && status(packet) > 0) {
            onPinReply(packet);
        } else {
            Log.d(TAG, "Ignored: " + firstLine(packet));
        }
    }

    /**
     * Sends one packet to the switch from the provider's socket; dropped while no socket or
     * switch address exists.
     */
    public void send(String packet) {
        send(packet, switchAddress);
    }

    /**
     * Sends one packet to another server (the SMS server) from the same socket, so its answers
     * come in with the switch's.
     */
    public void send(final String packet, final InetSocketAddress to) {
        // The socket is read once, so a reopen during the send cannot change which socket is used.
        final DatagramSocket datagramSocket = socket;
        if (datagramSocket == null || to == null) {
            Log.w(TAG, "Not started, dropping: " + firstLine(packet));
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                byte[] data = packet.getBytes(UTF8);
                try {
                    datagramSocket.send(new DatagramPacket(data, data.length, to));
                } catch (IOException e) {
                    Log.e(TAG, "Send failed: " + firstLine(packet), e);
                }
            }
        };
        // Sends from the main thread are queued on the sender thread in order; other threads send
        // inline and wait for the send.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sender.execute(task);
        } else {
            task.run();
        }
    }

    public String getUsername() {
        return service.getSelfUsername();
    }

    private String switchHost() {
        // The switch's IP text serves as the request target and in the digest uri, so
        // switchAddress must already be set.
        return switchAddress.getAddress().getHostAddress();
    }

    /**
     * Registers (expires > 0) or unregisters (0) with the stored username and waits (up to 3 s) for
     * the switch. The switch challenges first; the answer to the challenge carries the digest, never
     * the password.
     */
    public void sendRegister(int expires) {
        String username = service.getSelfUsername();
        if (switchAddress == null || username.length() == 0) {
            return;
        }
        // One REGISTER transaction at a time, so a register and an unregister end in the order sent
        synchronized (registerLock) {
            String callId = newCallId();
            // The entry is put before the send so that a quick reply already finds it.
            registerExpires.put(callId, expires);
            send(buildRequest("REGISTER", switchHost(), username, callId, nextCSeq(), "Expires: " + expires + "\r\n", ""));
            // Waits at most 3 s; the 100 ms waits release registerLock so onRegisterReply can take
            // it, and they also notice a removed entry without a notify.
            long deadline = System.currentTimeMillis() + 3000L;
            while (registerExpires.containsKey(callId) && System.currentTimeMillis() < deadline) {
                try {
                    registerLock.wait(100L);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // After a timeout the entry goes too, so a late reply finds no entry and is ignored.
            registerExpires.remove(callId);
        }
    }

    private void onRegisterReply(String reply) {
        if (handleRegisterReply(reply)) {
            // Removing the entry ends the wait loop in sendRegister; notifyAll wakes it at once
            // instead of at its next 100 ms check.
            registerExpires.remove(header(reply, "Call-ID"));
        }
        synchronized (registerLock) {
            registerLock.notifyAll();
        }
    }

    /**
     * Returns true when the reply ends the REGISTER transaction.
     */
    private boolean handleRegisterReply(String reply) {
        String callId = header(reply, "Call-ID");
        // A reply without a pending entry, late or unknown, is ignored.
        Integer expires = callId == null ? null : registerExpires.get(callId);
        if (expires == null) {
            return false;
        }
        int code = status(reply);
        // The answer reuses the Call-ID with a new CSeq, so the entry stays and sendRegister keeps
        // waiting; every 401 with a challenge gets a new answer.
        if (code == 401 && header(reply, "WWW-Authenticate") != null) {
            String challenge = header(reply, "WWW-Authenticate");
            String username = service.getSelfUsername();
            // param gives "" for a missing realm or nonce.
            String realm = param(challenge, "realm");
            String nonce = param(challenge, "nonce");
            String uri = "sip:" + switchHost();
            String response = digest(username, realm, service.getPassword(), nonce, "REGISTER", uri);
            String authorization = "Authorization: Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                    + "\", uri=\"" + uri + "\", response=\"" + response + "\"\r\n";
            send(buildRequest("REGISTER", switchHost(), username, callId, nextCSeq(), "Expires: " + expires + "\r\n" + authorization, ""));
            return false;
        }
        // 1xx replies keep the transaction open.
        if (code < 200) {
            return false;
        }
        if (code == 200 && expires > 0) {
            registered = true;
            sessionActive = true;
            balance = header(reply, "Balance") == null ? "" : header(reply, "Balance");
            currency = header(reply, "Currency") == null ? "" : header(reply, "Currency");
            service.sendRegistrationImage(true);
            service.updateDisplayStatus(service.getStatusText(3));
            // Balance "12.50" with Currency "USD" is shown as the balance_colon text followed by
            // "12.50 USD".
            service.updateBalance(service.getString(R.string.balance_colon) + balance + " " + currency);
        } else if (code == 200) {
            registered = false;
            sessionActive = false;
            service.sendRegistrationImage(false);
            service.updateDisplayStatus(service.getStatusText(2));
        } else if (expires > 0) {
            // A refused registration is not retried until the user asks again.
            cancelRefresh();
            registered = false;
            sessionActive = false;
            balance = "";
            service.handleRegistrationError(new ByteArray(reply));
            service.sendRegistrationImage(false);
            service.updateDisplayStatus(service.getStatusText(2));
        }
        return true;
    }

    /**
     * Registers now and refreshes before the registration expires.
     */
    public synchronized void startRegistration() {
        // Cancelling first keeps at most one periodic REGISTER scheduled.
        registrationPaused = false;
        cancelRefresh();
        // A new scheduler is made after shutdown's shutdownNow.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "SIPProvider-register");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        // The first REGISTER goes at once, and each next one 48 s after the previous sendRegister
        // returns, so its wait of up to 3 s adds to the gap.
        registrationRefresh = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                sendRegister(REGISTER_EXPIRES);
            }
        }, 0, REGISTER_EXPIRES * 4 / 5, TimeUnit.SECONDS);
    }

    public synchronized void stopRegistration() {
        registrationPaused = true;
        // Sends no unregister; only the refresh stops.
        cancelRefresh();
    }

    private synchronized void cancelRefresh() {
        if (registrationRefresh != null) {
            // cancel(false) lets a REGISTER already running finish.
            registrationRefresh.cancel(false);
            registrationRefresh = null;
        }
    }

    public boolean isRegistrationPaused() {
        return registrationPaused;
    }

    public boolean canResumeRegistration() {
        // running implies an open socket.
        return running && switchAddress != null && service.getSelfUsername().length() > 0 && service.getPassword().length() > 0;
    }

    public void resumeRegistration() {
        startRegistration();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Drops the registration state and any call; the provisioning is fetched again by the caller.
     */
    public void reset() {
        // Unlike shutdown, the socket, the scheduler and providerStarted stay, so the provider can
        // register again.
        cancelRefresh();
        registered = false;
        sessionActive = false;
        balance = "";
        currency = "";
        callController.reset();
    }

    /**
     * Stops the provider and closes its socket. Unless forced, a registered user is unregistered
     * first.
     */
    public void shutdown(boolean forced) {
        cancelRefresh();
        // Unregisters only while registered and the receiver runs; sendRegister may block up to 3
        // s here.
        if (registered && !forced && running) {
            sendRegister(0);
        }
        // Cleared only after the unregister, because the receiver loop stops once running is false
        // and the reply would not be read.
        running = false;
        providerStarted = false;
        registered = false;
        sessionActive = false;
        callController.reset();
        synchronized (this) {
            if (scheduler != null) {
                // shutdownNow interrupts a sendRegister waiting on the scheduler thread, and its
                // wait loop breaks.
                scheduler.shutdownNow();
            }
            if (socket != null) {
                // Closing the socket makes the receiver's blocked receive throw and its thread
                // end.
                socket.close();
            }
        }
    }

    /**
     * The local address may have changed: an active registration is sent again at once.
     */
    public void onNetworkChanged() {
        // Only while the periodic REGISTER is scheduled, i.e. after startRegistration and before a
        // stop or a refusal.
        if (running && registrationRefresh != null) {
            sendRegister(REGISTER_EXPIRES);
        }
    }

    /**
     * 100 asks for an account (for the stored phone number, or for this device's IMEI that the
     * signup SMS carried), 101 verifies the PIN, 102 asks for the PIN by a voice call.
     */
    public void sendSignupRequest(int type, String pin) {
        if (switchAddress == null) {
            return;
        }
        String callId = newCallId();
        // The request code is kept by Call-ID so onSignupReply knows which request was answered.
        signupRequests.put(callId, type);
        String headers = "Request: " + type + "\r\nPhone: " + service.getPhone() + "\r\nIMEI: " + ActivityThemeHelper.getImei(service) + "\r\n";
        // The Pin header goes only when a PIN is given.
        if (pin != null) {
            headers += "Pin: " + pin + "\r\n";
        }
        send(buildRequest("SIGNUP", switchHost(), service.getSelfUsername(), callId, nextCSeq(), headers, ""));
    }

    private void onSignupReply(String reply) {
        int code = status(reply);
        String callId = header(reply, "Call-ID");
        // 1xx replies keep the entry; the final reply removes it, so a repeated final reply is
        // ignored.
        Integer type = callId == null || code < 200 ? null : signupRequests.remove(callId);
        if (type == null) {
            return;
        }
        if (code == 200) {
            // Success of 101 saves the temporary password; success of any other code hands on the
            // Username, Phone and Pin headers, which may be null.
            if (type == 101) {
                service.saveTempPassword();
            } else {
                if (type == 100) {
                    service.sendSmsAck();
                }
                service.handleSignupPin(header(reply, "Username"), header(reply, "Phone"), header(reply, "Pin"));
            }
        } else {
            // A failure shows the reply's reason text when there is one, else a generic failure.
            String reason = reasonText(reply);
            if (reason.length() > 0) {
                service.notifySignupFailed(reason);
            } else {
                service.notifyUnsuccessful();
            }
        }
    }

    /**
     * Asks the switch whether a calling-card PIN with its password is valid; the answer names the
     * account it belongs to.
     */
    public void checkPinValidity(String pin, String pass) {
        if (switchAddress == null) {
            // With no switch the recharge fails at once.
            service.handleRecharge("", "", false);
            return;
        }
        String callId = newCallId();
        // A null password is kept as empty.
        pinRequests.put(callId, pass == null ? "" : pass);
        send(buildRequest("PIN", switchHost(), service.getSelfUsername(), callId, nextCSeq(), "Pin: " + pin + "\r\nPass: " + pass + "\r\n", ""));
    }

    private void onPinReply(String reply) {
        String callId = header(reply, "Call-ID");
        String pass = callId == null || status(reply) < 200 ? null : pinRequests.remove(callId);
        if (pass == null) {
            return;
        }
        // Success needs both a 200 and a Username header; anything else is reported as a failed
        // recharge.
        if (status(reply) == 200 && header(reply, "Username") != null) {
            service.handleRecharge(header(reply, "Username"), pass, true);
        } else {
            service.handleRecharge("", "", false);
        }
    }

    private static String reasonText(String reply) {
        ByteArray response = new ByteArray(reply);
        ByteArray reason = new ByteArray(300);
        if (response.iTelStrstr("Reason: ") > 0) {
            response.getStrValueUptoSlashR("text=", reason, 300);
        }
        String text = reason.toString();
        // Quotes around the value are stripped: "\"Number in use\"" becomes "Number in use".
        if (text.startsWith("\"")) {
            text = text.substring(1);
        }
        if (text.endsWith("\"")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    // Calls and messaging are handled by callController and messenger.

    public void makeCall(ByteArray number) {
        callController.makeCall(number.toString());
    }

    public int getActiveCallStatus() {
        return callController.getActiveCallStatus();
    }

    public void requestRateDuration(String number) {
        callController.requestRateDuration(number);
    }

    public void sendMessage(String to, String text, boolean group) {
        messenger.sendMessage(to, text, group);
    }

    public void createGroup(String name, String members) {
        messenger.createGroup(name, members);
    }

    public void changeGroupName(String groupId, String name) {
        messenger.changeGroupName(groupId, name);
    }

    public void addGroupMember(String groupId, String member) {
        messenger.addGroupMember(groupId, member);
    }

    public void removeGroupMember(String groupId, String member) {
        messenger.removeGroupMember(groupId, member);
    }

    public void joinGroup(String groupId) {
        messenger.joinGroup(groupId);
    }

    public void publishPresence(String status, String note) {
        messenger.publishPresence(status, note);
    }

    public void unpublishPresence() {
        messenger.unpublishPresence();
    }

    public void sendPresenceSubscription(String number, int operation) {
        messenger.sendPresenceSubscription(number, operation);
    }

    public void sendSms(String to, String text) {
        messenger.sendSms(to, text);
    }

    // Packet helpers shared by callController and messenger.

    public static String newCallId() {
        // Two non-negative random values in hex with no leading zeros, so the length varies, e.g.
        // up to 16 + 8 digits.
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Integer.toHexString(random.nextInt() & Integer.MAX_VALUE);
    }

    public int nextCSeq() {
        // Atomic, because the sender, the scheduler and the receiver threads all take numbers.
        return cseq.getAndIncrement();
    }

    public static String firstLine(String packet) {
        int end = packet.indexOf("\r\n");
        return end < 0 ? packet : packet.substring(0, end);
    }

    public static String header(String packet, String name) {
        // Only the part before the blank line is searched, the start line is skipped, names match
        // case-insensitively, the first match wins and its value is trimmed; "cseq: 7 GROUP"
        // matches "CSeq".
        int end = packet.indexOf("\r\n\r\n");
        String[] lines = (end < 0 ? packet : packet.substring(0, end)).split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
                return lines[i].substring(colon + 1).trim();
            }
        }
        return null;
    }

    public static String body(String packet) {
        int end = packet.indexOf("\r\n\r\n");
        // Everything after the first blank line; a packet without one has an empty body.
        return end < 0 ? "" : packet.substring(end + 4);
    }

    public static String method(String packet) {
        String line = firstLine(packet);
        // A response takes its method from CSeq, e.g. "CSeq: 7 GROUP" gives "GROUP"; a request
        // takes the first word of its start line.
        if (line.startsWith("SIP/2.0")) {
            String cseqValue = header(packet, "CSeq");
            if (cseqValue == null) {
                return "";
            }
            int space = cseqValue.indexOf(' ');
            return space < 0 ? cseqValue : cseqValue.substring(space + 1).trim();
        }
        int space = line.indexOf(' ');
        return space < 0 ? line : line.substring(0, space);
    }

    public static int status(String packet) {
        String line = firstLine(packet);
        // Requests give 0; "SIP/2.0 401 Unauthorized" gives 401, and a non-numeric code gives 0.
        if (!line.startsWith("SIP/2.0 ")) {
            return 0;
        }
        String[] parts = line.split(" ");
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String buildRequest(String method, String target, String from, String callId, int cseq, String extraHeaders, String body) {
        String content = body == null ? "" : body;
        // Content-Length counts UTF-8 bytes, not chars: "é" is one char but adds 2.
        return method + " sip:" + target + " SIP/2.0\r\n"
                + "From: " + from + "\r\n"
                + "To: " + target + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n"
                + (extraHeaders == null ? "" : extraHeaders)
                + "Content-Length: " + content.getBytes(UTF8).length + "\r\n\r\n"
                + content;
    }

    public static String buildResponse(int code, String text, String requestPacket, String extraHeaders, String body) {
        String content = body == null ? "" : body;
        StringBuilder response = new StringBuilder("SIP/2.0 " + code + " " + text + "\r\n");
        // The four headers are copied so the requester can match the answer by Call-ID and CSeq; a
        // header missing from the request is left out.
        String[] copied = {"From", "To", "Call-ID", "CSeq"};
        for (String name : copied) {
            String value = header(requestPacket, name);
            if (value != null) {
                response.append(name).append(": ").append(value).append("\r\n");
            }
        }
        return response.append(extraHeaders == null ? "" : extraHeaders)
                .append("Content-Length: ").append(content.getBytes(UTF8).length).append("\r\n\r\n")
                .append(content).toString();
    }

    private static String param(String header, String name) {
        // nonce="abc" gives abc; a missing name gives "", and a value with no closing quote runs
        // to the end of the header.
        int start = header.indexOf(name + "=\"");
        if (start < 0) {
            return "";
        }
        start += name.length() + 2;
        int end = header.indexOf('"', start);
        return end < 0 ? header.substring(start) : header.substring(start, end);
    }

    /**
     * The digest answer: MD5(MD5(user:realm:password):nonce:MD5(method:uri)) in lowercase hex.
     */
    static String digest(String user, String realm, String password, String nonce, String method, String uri) {
        // realm and nonce come from the switch's challenge and uri is "sip:" plus the switch IP,
        // as handleRegisterReply passes them.
        return md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
    }

    private static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // b & 255 turns a negative byte into 0 to 255, so -1 prints as "ff" and every byte
                // gives two lowercase digits.
                hex.append(String.format("%02x", b & 255));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}

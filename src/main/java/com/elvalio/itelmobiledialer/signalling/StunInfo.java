/*
 * Turns the provisioning server's "key=value" text into one StunInfo. parse starts from a fresh
 * instance, so every field keeps its default unless a line names it. The switch address is packed
 * into one int, which getSwitchHost unpacks and isSwitchIpIntAndPortInvalid checks. The class is
 * Serializable, so a parsed instance can be stored and read back as a whole.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The operator's provisioning, fetched by op code from the provisioning server as "key=value"
 * lines and cached by SIPProvider in the private file STUN_INFO_<op_code>. A new StunInfo holds the
 * defaults used before any provisioning arrived.
 */
public class StunInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String operatorName = "";
    public String version = "";
    /**
     * Defaults before provisioning: only VOIP is on; the other feature flags start off.
     */
    public boolean VOIP = true;
    public boolean IM = false;
    public boolean CALLTHROUGH = false;
    public boolean AUTO_PROVISION = false;
    public int DID_AUTHENTICATION_TYPE = 0;
    public ByteArray IVR_EXTENSION = new ByteArray(0);
    public ByteArray VOICE_MAIL_EXTENSION = new ByteArray(0);
    public ByteArray SUPPORT_EXTENSION = new ByteArray(0);
    public ArrayList<String> country = new ArrayList<>();
    public ArrayList<String> accessNumbers = new ArrayList<>();
    public ArrayList<String> language = new ArrayList<>();
    public ArrayList<String> languageId = new ArrayList<>();
    public String defaultAccessNumber = "";
    public String defaultLanguage = "";
    public ArrayList<String> signupNumbers = new ArrayList<>();
    public ArrayList<String> duSignallingDomain = new ArrayList<>();
    /**
     * Packed big-endian IPv4 address, with the first octet in the top byte; 0 means no switch was
     * given or it could not be read.
     */
    public int switchIpInt;
    public int switchPort;
    public String smsServer = "";
    public int mobileTopUpServerPort;
    public boolean enableCustomization = false;
    public String imageChecksum = "";
    /**
     * Unlike the other strings, this stays null, not empty, until an "image_url" line arrives.
     */
    public String imageDownloadURL = null;
    public boolean rateQuery = false;
    public boolean shareNetworkLog = false;

    /**
     * A zero address or a port of zero or less counts as invalid. parse leaves both at these
     * values when the "switch" line is missing or malformed.
     */
    public boolean isSwitchIpIntAndPortInvalid() {
        return switchIpInt == 0 || switchPort <= 0;
    }

    String getSwitchHost() {
        return ((switchIpInt >>> 24) & 255) + "." + ((switchIpInt >>> 16) & 255) + "." + ((switchIpInt >>> 8) & 255) + "." + (switchIpInt & 255);
    }

    /**
     * Reads the provisioning server's "key=value" lines; unknown keys are ignored and lists are
     * comma separated.
     */
    static StunInfo parse(String text) {
        StunInfo info = new StunInfo();
        // Lines are split on '\n' only; a trailing '\r' is removed by trim. When a key appears
        // twice, the later line wins.
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            // Skips lines with no '=' and lines that start with '='. Only the first '=' splits, so
            // a value may itself contain '='.
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            switch (key) {
                case "name": info.operatorName = value; break;
                case "version": info.version = value; break;
                case "voip": info.VOIP = Boolean.parseBoolean(value); break;
                case "im": info.IM = Boolean.parseBoolean(value); break;
                case "callthrough": info.CALLTHROUGH = Boolean.parseBoolean(value); break;
                case "auto_provision": info.AUTO_PROVISION = Boolean.parseBoolean(value); break;
                // Integer.parseInt throws NumberFormatException on a non-numeric value. That
                // exception leaves parse, so no StunInfo is returned.
                case "did_auth_type": info.DID_AUTHENTICATION_TYPE = Integer.parseInt(value); break;
                case "ivr_extension": info.IVR_EXTENSION = new ByteArray(value); break;
                case "voicemail_extension": info.VOICE_MAIL_EXTENSION = new ByteArray(value); break;
                case "support_extension": info.SUPPORT_EXTENSION = new ByteArray(value); break;
                case "countries": info.country = list(value); break;
                case "access_numbers": info.accessNumbers = list(value); break;
                case "languages": info.language = list(value); break;
                case "language_ids": info.languageId = list(value); break;
                case "default_access_number": info.defaultAccessNumber = value; break;
                case "default_language": info.defaultLanguage = value; break;
                case "signup_numbers": info.signupNumbers = list(value); break;
                case "signalling_domains": info.duSignallingDomain = list(value); break;
                case "switch": {
                    String[] parts = value.split(":");
                    // The host is split into dot-separated octets. If there are not exactly four,
                    // the loop does not run and ip stays 0.
                    String[] octets = parts[0].split("\\.");
                    int ip = 0;
                    for (int i = 0; i < 4 && octets.length == 4; i++) {
                        ip = (ip << 8) | Integer.parseInt(octets[i]);
                    }
                    info.switchIpInt = ip;
                    info.switchPort = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                    break;
                }
                case "sms_server": info.smsServer = value; break;
                case "topup_port": info.mobileTopUpServerPort = Integer.parseInt(value); break;
                case "customization": info.enableCustomization = Boolean.parseBoolean(value); break;
                case "image_checksum": info.imageChecksum = value; break;
                case "image_url": info.imageDownloadURL = value; break;
                case "rate_query": info.rateQuery = Boolean.parseBoolean(value); break;
                case "share_network_log": info.shareNetworkLog = Boolean.parseBoolean(value); break;
                default: break;
            }
        }
        return info;
    }

    private static ArrayList<String> list(String value) {
        ArrayList<String> result = new ArrayList<>();
        if (value.length() > 0) {
            // Splitting on commas also drops the spaces around them, so "a , b" gives [a, b]. An
            // empty value gives an empty list rather than [""].
            result.addAll(Arrays.asList(value.split("\\s*,\\s*")));
        }
        return result;
    }
}

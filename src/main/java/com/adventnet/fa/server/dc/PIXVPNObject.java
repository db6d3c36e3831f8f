/*
 * Holds one VPN session. The client address, user, VPN name and login time are fixed from the
 * login record, and a translated address and byte totals are filled in later. aggregateSentAndRcvd
 * in AbstractLogUnifier adds each record's counts to these totals.
 */
package com.adventnet.fa.server.dc;

import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * One VPN session, made from its login record.
 */
public class PIXVPNObject {

    private final String source;
    private final String user;
    private final String vpnName;
    private final Timestamp vpnTime;
    private String tranIp = null;
    /**
     * Null until the first record is counted, and aggregateSentAndRcvd treats null as 0.
     */
    private Long sentBytes = null;
    private Long rcvdBytes = null;

    /**
     * Takes the client's address (SRC), USER, the VPN's name (VPN) and the login time (TIME).
     */
    public PIXVPNObject(final Hashtable login) {
        // Values are cast as stored: a missing key gives null, and TIME must already be a
        // Timestamp, not a String, or the cast throws.
        this.source = (String) login.get("SRC");
        this.user = (String) login.get("USER");
        this.vpnName = (String) login.get("VPN");
        this.vpnTime = (Timestamp) login.get("TIME");
    }

    public String getSource() {
        return this.source;
    }

    public String getUser() {
        return this.user;
    }

    public String getVPNName() {
        return this.vpnName;
    }

    public Timestamp getVPNTime() {
        return this.vpnTime;
    }

    public String getTranIp() {
        return this.tranIp;
    }

    public void setTranIp(final String tranIp) {
        this.tranIp = tranIp;
    }

    public Long getSentBytes() {
        return this.sentBytes;
    }

    public void setSentBytes(final Long sentBytes) {
        this.sentBytes = sentBytes;
    }

    public Long getRcvdBytes() {
        return this.rcvdBytes;
    }

    public void setRcvdBytes(final Long rcvdBytes) {
        this.rcvdBytes = rcvdBytes;
    }
}

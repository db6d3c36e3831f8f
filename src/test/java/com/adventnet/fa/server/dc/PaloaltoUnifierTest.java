/*
 * Checks what PaloaltoUnifier.unifyData returns for comma-separated records built by record and
 * traffic and for tables of named fields: field names, value types, derived values, and the inputs
 * that give null. JUnit makes a new test instance per test method, so each method has its own
 * unifier. Records that must be seen in order, such as a URL record before its session's traffic
 * or a VPN login before traffic and release, are kept within one method. FixedHashMap's eviction
 * is checked here too.
 */
package com.adventnet.fa.server.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.la.util.FixedHashMap;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PaloaltoUnifierTest {

    private static final String DEVICE = "10.0.0.1";
    private final PaloaltoUnifier unifier = new PaloaltoUnifier();

    /**
     * A record of the given length dated 2026/12/17 11:00:00, empty but for the index/value pairs.
     */
    static String record(final int length, final String type, final String subtype, final Object... pairs) {
        // Pairs are read as index then value and written last, so they replace the fixed fields
        // and a later pair replaces an earlier one at the same index; an index of length or more
        // throws.
        final String[] fields = new String[length];
        Arrays.fill(fields, "");
        fields[0] = "1";
        fields[1] = "2026/12/17 11:00:00";
        fields[3] = type;
        fields[4] = subtype;
        fields[length - 1] = "0x0";
        for (int i = 0; i < pairs.length; i += 2) {
            fields[(Integer) pairs[i]] = (String) pairs[i + 1];
        }
        return String.join(",", fields);
    }

    /**
     * A TRAFFIC record of session 1001 from 192.168.1.20:51000 to 93.184.216.34, 1000 bytes sent and
     * 2000 received over 12 seconds; pairs add or replace fields.
     */
    static String traffic(final int length, final String subtype, final Object... pairs) {
        // The 13 default pairs fill the first 26 slots; copyOf pads with nulls to fit the caller's
        // pairs and arraycopy puts them after the defaults, so traffic(50, "end", 25, "25")
        // replaces the default port 443.
        final Object[] all = Arrays.copyOf(new Object[] { 7, "192.168.1.20", 8, "93.184.216.34", 18, "ethernet1/2",
            22, "1001", 24, "51000", 25, "443", 29, "tcp", 30, "allow", 31, "3000", 32, "1000", 33, "2000", 36, "12",
            37, "any" }, 26 + pairs.length);
        System.arraycopy(pairs, 0, all, 26, pairs.length);
        return record(length, "TRAFFIC", subtype, all);
    }

    /**
     * Mirrors LogCollector for a line with PRI 134 whose message is not named fields.
     */
    private Hashtable unify(final String completeLog) {
        final Hashtable table = new Hashtable();
        table.put("PRIORITY", "134");
        table.put("CompleteLog", completeLog);
        return this.unifier.unifyData(DEVICE, table);
    }

    /**
     * Mirrors LogCollector for a named-field message without a PRI, so no PRIORITY key is given.
     */
    private Hashtable unifyFields(final String... namesAndValues) {
        final Hashtable table = new Hashtable();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            table.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return this.unifier.unifyData(DEVICE, table);
    }

    @Test
    void trafficRecords() {
        final Hashtable permit = this.unify(traffic(50, "end", 42, "US"));
        assertEquals("192.168.1.20", permit.get("SRC"));
        assertEquals("93.184.216.34", permit.get("DEST"));
        // assertEquals on Objects compares boxed values, so ports must come back as Integer and
        // the counters and duration as Long.
        assertEquals(51000, permit.get("SRC_PORT"));
        assertEquals(443, permit.get("DEST_PORT"));
        assertEquals("permit", permit.get("STATUS"));
        assertEquals("https", permit.get("PROTOCOL"));
        assertEquals(1000L, permit.get("SENT"));
        assertEquals(2000L, permit.get("RECEIVED"));
        assertEquals(12L, permit.get("DURATION"));
        assertEquals(Timestamp.valueOf("2026-12-17 11:00:00"), permit.get("TIME"));
        assertEquals("6", permit.get("PRIORITY"));
        assertEquals("ethernet1/2", permit.get("SRC_INTERFACE"));
        // Field 19 is left empty, and an empty interface is removed.
        assertFalse(permit.containsKey("DST_INTERFACE"));
        assertEquals("US", permit.get("DST_CNTRY"));

        // The subtype, not the action field, decides deny here: the default action is still allow.
        assertEquals("deny", this.unify(traffic(50, "deny")).get("STATUS"));
        final Hashtable smtp = this.unify(traffic(50, "end", 25, "25", 31, "2500"));
        assertEquals(2500L, smtp.get("SENT"));
        assertFalse(smtp.containsKey("RECEIVED"));

        // A record cut off after SENT keeps what was read, with zero for the rest.
        final Hashtable cut = this.unify(String.join(",", Arrays.copyOf(traffic(50, "end").split(","), 33)));
        // split keeps all 50 fields because the last, "0x0", is not empty, and copyOf then keeps
        // indices 0 to 32.
        assertEquals(1000L, cut.get("SENT"));
        assertEquals(0L, cut.get("RECEIVED"));
    }

    @Test
    void urlRecordsWaitForTheirSession() {
        // The URL threat gives null; the traffic record of the same session 2001, unified later by
        // this unifier, is expected to carry the URL as REQUEST with its quotes removed.
        assertNull(this.unify(record(50, "THREAT", "url", 7, "192.168.1.20", 8, "93.184.216.34", 22, "2001",
            25, "80", 29, "tcp", 30, "alert", 31, "\"example.com/index.html\"")));
        assertEquals("example.com/index.html", this.unify(traffic(50, "end", 22, "2001")).get("REQUEST"));

        // With action block-url the session's traffic comes out deny, though its own action is
        // allow.
        assertNull(this.unify(record(50, "THREAT", "url", 7, "192.168.1.20", 8, "93.184.216.34", 22, "2002",
            25, "80", 29, "tcp", 30, "block-url", 31, "bad.example.com/")));
        final Hashtable denied = this.unify(traffic(50, "end", 22, "2002"));
        assertEquals("deny", denied.get("STATUS"));
        assertEquals("bad.example.com/", denied.get("REQUEST"));
    }

    @Test
    void threatRecords() {
        // Port 51002/tcp has no service name, so checkForLearnMe leaves PROTOCOL as the
        // port/protocol pair.
        final Hashtable virus = this.unify(record(50, "THREAT", "virus", 7, "93.184.216.36", 8, "192.168.1.22",
            25, "51002", 29, "tcp", 30, "reset-both", 32, "Eicar Test File(100000)"));
        assertEquals("Eicar Test File(100000)", virus.get("VIRUS"));
        assertEquals(4, virus.get("EVENT_TYPE"));
        assertEquals("51002/tcp", virus.get("PROTOCOL"));

        // A scan is expected to report the fixed VIRUS name PortScan and to move the threat name
        // into MSG.
        final Hashtable scan = this.unify(record(50, "THREAT", "scan", 7, "203.0.113.9", 8, "192.168.1.1",
            25, "0", 29, "tcp", 30, "drop", 32, "TCP Port Scan(8001)"));
        assertEquals("PortScan", scan.get("VIRUS"));
        assertEquals("TCP Port Scan(8001)", scan.get("MSG"));
        assertEquals(3, scan.get("EVENT_TYPE"));
    }

    @Test
    void configRecords() {
        // CONFIG records here have 16 fields; the result in field 12 decides SUBTYPE, a String:
        // Succeeded gives "1", Failed gives "4".
        assertEquals("1", this.unify(record(16, "CONFIG", "0", 7, "10.0.0.5", 9, "edit", 10, "admin",
            12, "Succeeded")).get("SUBTYPE"));
        final Hashtable failed = this.unify(record(16, "CONFIG", "0", 7, "10.0.0.5", 9, "edit", 10, "admin",
            12, "Failed"));
        assertEquals("4", failed.get("SUBTYPE"));
        assertEquals("edit", failed.get("FILENAME"));
    }

    @Test
    void adminRecords() {
        // SYSTEM auth records have 17 fields with the message text in field 14; SRC comes from
        // that text, while DEST is the device address given to unifyData.
        final Hashtable login = this.unify(record(17, "SYSTEM", "auth",
            14, "User admin logged in via Web from 10.0.0.5 using https"));
        assertEquals("1", login.get("SUBTYPE"));
        assertEquals("10.0.0.5", login.get("SRC"));
        assertEquals(DEVICE, login.get("DEST"));
        assertEquals("https", login.get("PROTOCOL"));
        assertEquals("2", this.unify(record(17, "SYSTEM", "auth",
            14, "User admin logged out via Web from 10.0.0.5 using https")).get("SUBTYPE"));
        final Hashtable failed = this.unify(record(17, "SYSTEM", "auth",
            14, "failed authentication for user 'root'. Reason: Invalid username/password. From: 203.0.113.50."));
        assertEquals("3", failed.get("SUBTYPE"));
        assertEquals("deny", failed.get("STATUS"));
        assertEquals("root", failed.get("USERNAME"));
    }

    @Test
    void namedFieldRecords() {
        // Named fields: allow becomes permit, port 53 with udp becomes dns, and as no PRIORITY is
        // given checkPriority fills in "Unknown".
        final Hashtable permit = this.unifyFields("RECORD_TYPE", "TRAFFIC", "STATUS", "allow", "SRC", "192.168.1.20",
            "DEST", "8.8.8.8", "DEST_PORT", "53", "L3_PROTOCOL", "udp", "SESSION_ID", "300");
        assertEquals("permit", permit.get("STATUS"));
        assertEquals("dns", permit.get("PROTOCOL"));
        assertEquals(53, permit.get("DEST_PORT"));
        assertEquals("Unknown", permit.get("PRIORITY"));

        // LOG_TYPE wildfire-virus turns the THREAT record into RECORD_TYPE virus, with REQUEST
        // copied to VIRUS.
        final Hashtable wildfire = this.unifyFields("RECORD_TYPE", "THREAT", "STATUS", "alert", "SRC", "203.0.113.9",
            "DEST", "192.168.1.30", "DEST_PORT", "443", "L3_PROTOCOL", "tcp", "SESSION_ID", "301",
            "LOG_TYPE", "wildfire-virus", "REQUEST", "malware.exe");
        assertEquals("virus", wildfire.get("RECORD_TYPE"));
        assertEquals("malware.exe", wildfire.get("VIRUS"));

        assertEquals("deviceconfig system", this.unifyFields("RECORD_TYPE", "CONFIG", "SRC", "10.0.0.5",
            "MSG", "deviceconfig system").get("FILENAME"));
    }

    @Test
    void recordsThatCannotBeUnifiedAreDropped() {
        // A record of only three fields and a SYSTEM message of a kind not handled both give null.
        assertNull(this.unify("1,2026/12/17 11:00:00,001801000001"));
        assertNull(this.unify(record(17, "SYSTEM", "general", 14, "Interface ethernet1/3 is down")));

        // With capacity 2 the third put makes the size 3, so removeEldestEntry drops "a", the
        // first inserted.
        final Map map = new FixedHashMap(2);
        map.put("a", "1");
        map.put("b", "2");
        map.put("c", "3");
        assertEquals(2, map.size());
        assertFalse(map.containsKey("a"));
    }

    @Test
    void vpnSessions() {
        // %1$s repeats the date without moving the ordinary index, so the three arguments fill
        // fields 1, 8 and 14 and the date also fills field 6, giving 17 fields like the SYSTEM
        // records; the quoted message holds commas of its own.
        final String system = "1,%s,001801000001,SYSTEM,globalprotect,0,%1$s,,%s,GP,0,0,general,informational,\"%s\",6,0x0";
        assertEquals("198.51.100.7", this.unify(String.format(system, "2026/12/17 11:00:00", "globalprotectportal-auth-succ",
            "GlobalProtect portal user login succeeded. Login from: 198.51.100.7, Source region: US, User name: alice, "
                + "Client OS version: Windows.")).get("SRC"));
        assertNull(this.unify(String.format(system, "2026/12/17 11:00:05", "globalprotectgateway-config-succ",
            "GlobalProtect gateway client configuration generated. User name: alice, Private IP: 10.8.0.2, "
                + "Client version: 5.2.1.")));

        // A record of exactly 42 fields has no countries, but is still attributed to the session.
        final Hashtable traffic = this.unify(traffic(42, "end", 7, "10.8.0.2", 12, "corp\\alice"));
        // SRC is replaced by the login address, the private address moves to TRAN_IP, and the
        // corp\ prefix is dropped from USERNAME.
        assertEquals("198.51.100.7", traffic.get("SRC"));
        assertEquals("10.8.0.2", traffic.get("TRAN_IP"));
        assertEquals("alice", traffic.get("USERNAME"));
        assertEquals("SSLVPN", traffic.get("VPN"));

        final Map live = this.unifier.getLiveData(DEVICE);
        assertEquals(1, live.size());
        final PIXVPNObject session = (PIXVPNObject) live.get(Timestamp.valueOf("2026-12-17 11:00:00"));
        assertEquals("alice", session.getUser());
        assertEquals("198.51.100.7", session.getSource());

        final Hashtable release = this.unify(String.format(system, "2026/12/17 12:00:05",
            "globalprotectgateway-config-release", "GlobalProtect gateway client configuration released. User name: alice, "
                + "Private IP: 10.8.0.2, Client version: 5.2.1."));
        // DURATION is release time minus login time, 12:00:05 - 11:00:00 = 3605 seconds; SENT and
        // RECEIVED are the totals of the one traffic record, 1000 and 2000.
        assertEquals(3605L, release.get("DURATION"));
        assertEquals(0, release.get("EVENT_TYPE"));
        assertEquals("198.51.100.7", release.get("SRC"));
        assertEquals("10.8.0.2", release.get("TRAN_IP"));
        assertEquals("SSLVPN", release.get("VPN"));
        assertEquals(1000L, release.get("SENT"));
        assertEquals(2000L, release.get("RECEIVED"));
        assertTrue(this.unifier.getLiveData(DEVICE).isEmpty());

        final Hashtable failed = this.unify(String.format(system, "2026/12/17 12:10:00", "globalprotectportal-auth-fail",
            "GlobalProtect portal user authentication failed. Login from: 198.51.100.9, Source region: US, "
                + "User name: bob, Client OS version: Windows."));
        assertEquals("deny", failed.get("STATUS"));
        // A failed portal login is a deny aimed at the device, with EVENT_TYPE 10.
        assertEquals(10, failed.get("EVENT_TYPE"));
        assertEquals(DEVICE, failed.get("DEST"));
    }
}

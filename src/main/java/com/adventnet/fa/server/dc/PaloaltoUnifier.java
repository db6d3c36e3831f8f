/*
 * Turns one firewall syslog record, held as a Hashtable of fields, into the common field set of
 * the log unifier, and returns that same table, or null to drop the record. unifyData stamps
 * device and priority fields, then takes one of two paths: it splits the raw comma-separated line
 * in CompleteLog and maps columns by position through localLogHandle, or it takes fields that are
 * already named through handleCLFLogs; both paths set TIME first and then normalize bytes and
 * numbers. URL threat records are never emitted themselves: their request is parked in urlMap or
 * denyUrlMap under the session id and attached to the later traffic record of that session. VPN
 * sessions seen in system records are kept per device in resourceMap, used to rewrite later
 * traffic records of the same user, and listed by getLiveData.
 */
package com.adventnet.fa.server.dc;

import com.adventnet.fa.server.rules.FwConfigMgmt;
import com.adventnet.la.LaCacheManager;
import com.adventnet.la.util.FixedHashMap;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaloaltoUnifier extends AbstractLogUnifier {

    /**
     * Default pattern (four-digit year first, 24-hour clock), used only when the incoming table
     * has no DATE_FORMAT of its own.
     */
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    private static final Logger LOGGER = Logger.getLogger(PaloaltoUnifier.class.getName());
    /**
     * Stored under rtype on every table that unifyData handles.
     */
    private static final Integer TYPE = new Integer(34);
    private Pattern vpnPattern = null;
    private Pattern vpnLoginPattern = null;
    private Pattern vpnLogoutPattern = null;
    private Pattern failedVpnPattern = null;
    private Pattern adminLogPattern = null;
    private Pattern adminFailedLogonPattern = null;
    /**
     * Maps a device IP to a FixedHashMap of its VPN sessions, keyed by that device IP joined with
     * the user name; an inner map is created on the first login seen from the device.
     */
    private Map resourceMap = new FixedHashMap(100);
    /**
     * Requests from allowed URL records, keyed by session id; the traffic record of that session
     * removes the entry when it reads it.
     */
    private Map urlMap = Collections.synchronizedMap(new FixedHashMap(500));
    /**
     * Same as urlMap for URL records that were not permitted; a traffic record that finds its
     * session here takes the request and is forced to deny.
     */
    private Map denyUrlMap = Collections.synchronizedMap(new FixedHashMap(500));
    /**
     * Used only to start a configuration fetch when an admin logout is parsed.
     */
    private FwConfigMgmt configMgmt = null;
    /**
     * Case-insensitive, so both "Port Scan" and "portscan" anywhere in a threat name are found.
     */
    private Pattern portScanAttack = null;

    public PaloaltoUnifier() {
        // Group 1 is the login source and group 2 the user name; the optional source-region part
        // lets lines with or without it match.
        vpnLoginPattern = Pattern.compile("login\\ssucceeded.\\sLogin\\sfrom:\\s(\\S+)," 
        		+"(?:\\sSource\\sregion:\\s\\S+\\,)?\\sUser\\sname:\\s(\\S+),");
        // Group 1 is the user and group 2 the private IPv4 address given to the session.
        vpnPattern = Pattern.compile("configuration\\sgenerated\\.\\sUser\\sname:\\s*(\\S+),\\sPrivate\\sIP:\\s*(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})");
        // Same shape as vpnPattern for the release message: group 1 user, group 2 private address.
        vpnLogoutPattern = Pattern.compile("released\\.\\sUser\\sname:\\s*(\\S+),\\sPrivate IP:\\s*(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})");
        // Group 1 is the source IPv4 address; group 2 runs up to the next comma, so a user name
        // may contain spaces.
        failedVpnPattern = Pattern.compile("failed\\.\\sLogin\\sfrom:\\s(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}),"
        		+"(?:\\sSource\\sregion:\\s\\S+\\,)?\\sUser\\sname:\\s([^,]+)");
        // Group 1 user, group 3 "in" or "out", group 4 the source up to a comma or space, optional
        // group 5 the method after "using"; the greedy .* makes the last "from" in the message the
        // one taken.
        adminLogPattern = Pattern.compile("User\\s+(\\S+)\\s+(logged\\s+(in|out)).*from\\s+([^,\\s]+)(?:\\s+using\\s+([^,\\s]+))?");
        // Group 1 is the quoted user and group 2 the source; the dots in the address part are not
        // escaped, so they match any character.
        adminFailedLogonPattern = Pattern.compile("failed\\s+authentication\\s+for\\s+user\\s*\\'([^']+)\\'.*From:\\s*(\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3})");
        this.configMgmt = FwConfigMgmt.getInstance();
        this.portScanAttack = Pattern.compile("(?i)Port\\s*Scan");
    }

    /**
     * Returns null to drop the record when the raw line has fewer than four columns, when the
     * chosen parser declines it, or when neither SRC nor DEST was set; otherwise the input table
     * itself comes back, filled in. By default syslogip becomes SYSLOGIP, RESOURCE and FW.
     */
    public Hashtable unifyData(final String syslogip, final Hashtable htTableIN) {
        // A DATE_FORMAT supplied by the caller wins over the default.
        if (htTableIN.get("DATE_FORMAT") == null) {
            htTableIN.put("DATE_FORMAT", PaloaltoUnifier.DATE_FORMAT);
        }
        htTableIN.put("SYSLOGIP", syslogip);
        htTableIN.put("RESOURCE", syslogip);
        htTableIN.put("FW", syslogip);
        htTableIN.put("FW_TYPE", "Paloalto");
        htTableIN.put("LOG_FORMAT", "Paloalto");
        htTableIN.put("rtype", PaloaltoUnifier.TYPE);
        // Folds PRIORITY into the range 0 to 7 before any parsing.
        this.checkPriority(htTableIN);
        if (htTableIN.get("CompleteLog") != null) {
            final String completeLog = (String) htTableIN.get("CompleteLog");
            // Quoted commas are kept inside their field, so column positions stay fixed.
            final String[] arr = this.splitLog(completeLog);
            if (arr==null || arr.length < 4) {
                return null;
            }
            // A fixed marker in the first column replaces the device IP as RESOURCE and FW.
            if (arr[0].equals("Paloalto_Sim")) {
                htTableIN.put("RESOURCE", arr[0]);
                htTableIN.put("FW", arr[0]);
            }
            // The second column holds the record's timestamp.
            htTableIN.put("DATE_STRING", arr[1]);
            // TIME is set from the record's own date before the type handlers read it.
            this.localTimeHandler(htTableIN);
            if (!this.localLogHandle(htTableIN, arr, syslogip)) {
                return null;
            }
        }
        else {
            // Named-field input: TIME comes from a DATE_STRING already in the table, or from the
            // current time.
            this.localTimeHandler(htTableIN);
            if (!this.handleCLFLogs(htTableIN, syslogip)) {
                return null;
            }
        }
        // Runs after parsing, so BYTES, SENT and RECEIVED are still text; the conversions that
        // follow turn them into numbers.
        this.handleBytes(htTableIN);
        this.strToInt(new String[] { "SRC_PORT", "DEST_PORT" , "EVENT_TYPE"} , htTableIN);
        this.strToLong(new String[] { "SENT", "RECEIVED" , "DURATION"} , htTableIN);
        // A record that carries neither address is dropped, whatever its type.
        if (htTableIN.get("SRC") == null && htTableIN.get("DEST") == null) {
            return null;
        }
        return htTableIN;
    }

    /**
     * Called from both parsers' catch blocks, so a record that failed halfway is still returned
     * with zero SENT, RECEIVED and DURATION instead of missing values.
     */
    private void localHandleNull(final Hashtable input) {
        if (input.get("SENT") == null) {
            input.put("SENT", new Long(0L));
        }
        if (input.get("RECEIVED") == null) {
            input.put("RECEIVED", new Long(0L));
        }
        if (input.get("DURATION") == null) {
            input.put("DURATION", new Long(0L));
        }
    }

    // Splits on commas that are not inside double quotes
    private String[] splitLog(final String completeLog) {
        // The lookahead splits on a comma only when an even number of quotes follows it to the end
        // of the line, meaning the comma is outside quotes; the quotes stay in the fields, so
        // a,"b,c",d gives a, "b,c" and d. String.split drops trailing empty fields, which shortens
        // the array.
        if (completeLog != null) {
            return completeLog.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        }
        return null;
    }

    private String localPriorityHandler(final String priStr) {
        if (priStr == null || "Unknown".equalsIgnoreCase(priStr)) {
            return null;
        }
        int pri = Integer.parseInt(priStr);
        try {
            pri %= 8;
        }
        catch (Exception ex) {}
        return Integer.toString(pri);
    }

    /**
     * When the total BYTES is smaller than SENT plus RECEIVED, both are removed and the total goes
     * to one side: SENT for smtp or smtps, else RECEIVED. Example: BYTES 100, SENT 80, RECEIVED 50
     * gives 100 < 130, so RECEIVED becomes 100 and SENT is gone. Expects SENT and RECEIVED as
     * numeric text whenever BYTES is set, as the traffic branch supplies.
     */
    private void handleBytes(final Hashtable input) {
        final String bytes = (String)input.get("BYTES");
        if (bytes != null) {
            final Long totalbytes = Long.valueOf(bytes);
            final Long sentAndRcvd = Long.valueOf(String.valueOf(input.get("SENT"))) +
            		Long.valueOf(String.valueOf(input.get("RECEIVED")));
            if (totalbytes < sentAndRcvd) {
                input.remove("SENT");
                input.remove("RECEIVED");
                final String protocol = (String)input.get("PROTOCOL");
                if ("smtp".equalsIgnoreCase(protocol) || "smtps".equalsIgnoreCase(protocol)) {
                    input.put("SENT", totalbytes);
                }
                else {
                    input.put("RECEIVED", totalbytes);
                }
            }
        }
    }

    /**
     * Sets TIME by parsing DATE_STRING with DATE_FORMAT and uses the current time when either is
     * missing or the string is empty; a parse failure is printed and TIME is not set by this call.
     */
    private void localTimeHandler(final Hashtable input) {
        try {
            final String dateformat = (String) input.get("DATE_FORMAT");
            final String sDate = (String) input.get("DATE_STRING");
            if (sDate != null && dateformat != null && !sDate.equals("")) {
                final SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                // The format has no year, so the current year is put on the parsed date.
                if (input.get("NO_YEAR") != null) {
                    // The current year is read before setTime, because setTime replaces the whole
                    // calendar with the parsed date, whose year defaults to 1970 when the pattern
                    // has no year.
                    final Calendar cal = new GregorianCalendar();
                    final int currentYear = cal.get(Calendar.YEAR);
                    cal.setTime(sdf.parse(sDate));
                    cal.set(Calendar.YEAR, currentYear);
                    input.put("TIME", new Timestamp(cal.getTime().getTime()));
                }
                else {
                    input.put("TIME", new Timestamp(sdf.parse(sDate).getTime()));
                }
            }
            else {
                input.put("TIME", new Timestamp(System.currentTimeMillis()));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After the base handling, folds any PRIORITY above 7 into 0 to 7 by taking it mod 8; for
     * example 134 is 16*8+6, so it becomes "6". A missing or non-numeric priority throws
     * NumberFormatException and is left as it is.
     */
    @Override
    public void checkPriority(final Hashtable ht) {
        super.checkPriority(ht);
        if (ht == null) {
            return;
        }
        try {
            final int iPriority = Integer.parseInt((String)ht.get("PRIORITY"));
            if (iPriority > 7) {
                final int remainder = iPriority % 8;
                ht.put("PRIORITY", "" + remainder);
            }
        }
        catch (NumberFormatException ex) {}
    }

    /**
     * Maps the split raw line by fixed column positions and picks the branch by the type in column
     * 3. It returns true to keep the record and false to drop it: URL threat records after they
     * are parked, system records no pattern matches, and other types. Any exception, such as too
     * few columns, is logged, zero byte counts are filled in and the record is kept.
     */
    private boolean localLogHandle(final Hashtable input, final String[] arr, final String logip) {
        try {
            if ("TRAFFIC".equals(arr[3]) || "THREAT".equals(arr[3])) {
                input.put("SRC", arr[7]);
                input.put("DEST", arr[8]);
                input.put("RULE", arr[11]);
                input.put("SRC_INTERFACE", arr[18]);
                input.put("DST_INTERFACE", arr[19]);
                input.put("USERNAME", arr[12]);
                input.put("SRC_PORT", arr[24]);
                input.put("DEST_PORT", arr[25]);
                // Column 30 is the action: allow or alert becomes permit, any other value deny.
                if ("allow".equalsIgnoreCase(arr[30]) || "alert".equalsIgnoreCase(arr[30])) {
                    input.put("STATUS", "permit");
                }
                else {
                    input.put("STATUS", "deny");
                }
                // A deny or drop value in column 4 forces deny even when the action allowed the
                // session.
                if ("deny".equalsIgnoreCase(arr[4]) || "drop".equalsIgnoreCase(arr[4])) {
                    input.put("STATUS", "deny");
                }
                // When column 14 reads "incomplete", TRAN_PORT is left unset.
                if (!arr[14].equalsIgnoreCase("incomplete")) {
                    input.put("TRAN_PORT", arr[14]);
                }
                // Column 25 joined with column 29, the same values as DEST_PORT and L3_PROTOCOL,
                // for example 443/tcp.
                input.put("PROTOCOL", arr[25] + "/" + arr[29]);
                input.put("L3_PROTOCOL", arr[29]);
                this.checkForLearnMe(input);
                // The session id links a URL threat record to the traffic record of the same
                // session.
                final String sessionId = arr[22];
                if (arr[3].equals("TRAFFIC")) {
                    final int len = arr.length;
                    input.put("BYTES", arr[31]);
                    input.put("SENT", arr[32]);
                    input.put("RECEIVED", arr[33]);
                    // Parsed here, unlike the other counts; a non-numeric duration throws into the
                    // catch block.
                    input.put("DURATION", Long.valueOf(arr[36]));
                    input.put("EVENT_TYPE", new Integer(0));
                    input.put("CATEGORY", arr[37]);
                    // Each traffic record removes any parked request for its session; denyUrlMap
                    // is checked second, so a denied entry wins for both REQUEST and STATUS.
                    if (this.urlMap.containsKey(sessionId)) {
                        final String request = (String)this.urlMap.remove(sessionId);
                        input.put("REQUEST", request);
                    }
                    if (this.denyUrlMap.containsKey(sessionId)) {
                        final String request = (String)this.denyUrlMap.remove(sessionId);
                        input.put("REQUEST", request);
                        input.put("STATUS", "deny");
                    }
                    // Country columns 41 and 42 are read only when there are at least 43 columns.
                    if (len > 42) {
                        input.put("SRC_CNTRY", arr[41]);
                        input.put("DST_CNTRY", arr[42]);
                    }
                    // May replace SRC with the VPN client's source when the user has a live
                    // session.
                    this.handleIntermittantLog(input, logip, arr);
                }
                else {
                    final String subtype = arr[4];
                    if ("url".equalsIgnoreCase(subtype)) {
                        final int len = arr.length;
                        // Category is column 33 on short lines; on lines with more than 42 columns
                        // it is the ninth field from the end, e.g. 50 columns gives index 41.
                        int index = 33;
                        input.put("EVENT_TYPE", new Integer(6));
                        if(len > 42){
                        	index = len - 9;
                        }
                        input.put("CATEGORY", arr[index]);
                    	String request = arr[31];
                    	if(request.contains("\"")){
                    		request = request.replace("\"", "");
                    	}
                        // STATUS was set above from the action and subtype columns; the request is
                        // parked by that status and false keeps the URL record itself from being
                        // emitted.
                        if (((String)input.get("STATUS")).equals("permit")) {
                            this.urlMap.put(sessionId, request);
                            return false;
                        }
                        this.denyUrlMap.put(sessionId, request);
                        return false;
                    }else if ("virus".equalsIgnoreCase(subtype)) {
                        input.put("EVENT_TYPE", new Integer(4));
                        // Column 32 is the threat name; quotes left by the split are removed.
                        String virusName = arr[32];
                        if(virusName.indexOf("\"") > -1){
                        	virusName = virusName.replaceAll("\"", "");
                        }
                        input.put("VIRUS",virusName);
                        input.put("RECORD_TYPE", "virus");
                    }
                    else {
                        input.put("EVENT_TYPE", new Integer(3));
                        input.put("RECORD_TYPE", "attack");
                        String name=arr[32];
                        // A port-scan name is kept in MSG and unified to "PortScan" in VIRUS.
                        Matcher matcher = this.portScanAttack.matcher(name);
                        if(matcher.find()){
                        	System.out.println("PortScan attack handling...");
                        	input.put("MSG",name);
                        	name="PortScan";
                        }
                        input.put("VIRUS", name);
                    }
                    input.put("li", "1");
                }
                this.checkSrcDstInterfaces(input, "FW");
                return true;
            }
            else if ("CONFIG".equals(arr[3])) {
                // Column 7 is the source, column 9 the file, column 10 the user and column 12 the
                // result.
                input.put("SRC", arr[7]);
                input.put("FILENAME", arr[9]);
                input.put("USERNAME", arr[10]);
                input.put("RECORD_TYPE", "mgmt");
                input.put("STATUS", arr[12]);
                input.put("EVENT_TYPE", new Integer(1));
                // Only the two success spellings give SUBTYPE 1; any other result gives 4.
                if ("sucess".equalsIgnoreCase(arr[12]) || "Succeeded".equalsIgnoreCase(arr[12])) {
                    input.put("SUBTYPE", "1");
                }
                else {
                    input.put("FILENAME", arr[9]);
                    input.put("SUBTYPE", "4");
                }
                input.put("li", "1");
                return true;
            }
            else if ("SYSTEM".equals(arr[3])) {
                // Column 14 holds the message; admin patterns are tried before VPN patterns, and a
                // record neither matches is dropped.
                final String message = arr[14];
                if (this.handleAdminLogs(input, message, logip) || this.handleVPN(input, arr, logip)) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, " Error while Processing Paloalto");
            this.localHandleNull(input);
            return true;
        }
    }

    /**
     * Matches the whole raw line against the login, session-config, release and failed patterns in
     * that order, and the first match wins. Login stores a session object under logip plus user;
     * config records the assigned address on it; release removes it and fills bytes, source, VPN
     * name and duration. Returns false only when nothing matches or a config line finds no
     * session; an exception is printed and counted as handled.
     */
    private boolean handleVPN(final Hashtable input, final String[] arr, final String logip) {
        try {
            // Rejoins a quoted message in column 14 that the split cut at inner commas.
            this.handleDoubleQuotes(arr, 14);
            final String completeLog = (String) input.get("CompleteLog");
            final Matcher loginMatcher = this.vpnLoginPattern.matcher(completeLog);
            final Matcher logoutMatcher = this.vpnLogoutPattern.matcher(completeLog);
            final Matcher vpnMatcher = this.vpnPattern.matcher(completeLog);
            final Matcher failedMatcher = this.failedVpnPattern.matcher(completeLog);
            // Set before matching, so it stays even when no pattern matches and the record is then
            // dropped.
            input.put("li", "1");
            if (loginMatcher.find()) {
                final String user = loginMatcher.group(2);
                final String srcIp = loginMatcher.group(1);
                input.put("SRC", srcIp);
                input.put("USER", user);
                input.put("USERNAME", user);
                // VPN is present only while the session object is built from the table and is
                // removed before the login record is returned.
                input.put("VPN", "SSLVPN");
                if (!this.resourceMap.containsKey(logip)) {
                    this.resourceMap.put(logip, new FixedHashMap(1000));
                }
                final FixedHashMap vpnMap = (FixedHashMap)this.resourceMap.get(logip);
                if (srcIp != null && user != null) {
                    final PIXVPNObject vpnObj = new PIXVPNObject(input);
                    // The key joins device IP and user, so a second login by the same user on the
                    // same device replaces the first session.
                    vpnMap.put(logip + user, vpnObj);
                }
                input.remove("VPN");
                return true;
            }
            else if (vpnMatcher.find()) {
                final String user = vpnMatcher.group(1);
                final String tranIp = vpnMatcher.group(2);
                input.put("TRAN_IP", tranIp);
                input.put("USERNAME", user);
                final FixedHashMap vpnMap = (FixedHashMap)this.resourceMap.get(logip);
                // Only the stored session is updated; when none exists, control falls through to
                // return false and the record is dropped.
                final PIXVPNObject vpnObj = (PIXVPNObject)vpnMap.get(logip + user);
                if (vpnObj != null) {
                    vpnObj.setTranIp(tranIp);
                    return true;
                }
            }
            else if (logoutMatcher.find()) {
                final String user = logoutMatcher.group(1);
                final String tranIp = logoutMatcher.group(2);
                if (this.resourceMap.containsKey(logip)) {
                    final FixedHashMap vpnMap = (FixedHashMap)this.resourceMap.get(logip);
                    // Removing the entry ends the session, so later traffic from this user is no
                    // longer rewritten.
                    final PIXVPNObject vpnObj = (PIXVPNObject)vpnMap.remove(logip + user);
                    if (vpnObj != null) {
                        if (vpnObj.getSentBytes() != null) {
                            final long sent = vpnObj.getSentBytes();
                            final long rcvd = vpnObj.getRcvdBytes();
                            input.put("SENT", sent);
                            input.put("RECEIVED", rcvd);
                        }
                        input.put("TRAN_IP", tranIp);
                        input.put("USERNAME", user);
                        input.put("SRC", vpnObj.getSource());
                        input.put("VPN", vpnObj.getVPNName());
                        // Seconds from session start to this record's TIME: a login at 10:00:00
                        // and a release at 10:30:00 give 1800; stored as text and converted to a
                        // number later in unifyData.
                        final long duration = (((Timestamp)input.get("TIME")).getTime() - vpnObj.getVPNTime().getTime()) / 1000L;
                        input.put("DURATION", Long.toString(duration));
                        input.put("EVENT_TYPE", "0");
                    }
                }
                // A release line is kept even when no session for that user is known.
                return true;
            }else if(failedMatcher.find()){
                    // DEST is the reporting device, so the record passes the address check in
                    // unifyData.
                    final String user = failedMatcher.group(2);
                    input.put("SRC", failedMatcher.group(1));
                    input.put("DEST", logip);
                    input.put("USERNAME", user);
                    input.put("STATUS", "deny");
                    input.put("EVENT_TYPE", new Integer(10));
                    return true;
                }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private void handleIntermittantLog(final Hashtable input, final String logip, final String[] arr) {
        if (input.get("USERNAME") != null) {
            final String userName = (String)input.get("USERNAME");
            final int index = userName.indexOf('\\');
            final String user = (index == -1) ? userName : userName.substring(index + 1);
            final FixedHashMap vpnMap = (FixedHashMap)this.resourceMap.get(logip);
            if (vpnMap != null) {
                final PIXVPNObject vpnObj = (PIXVPNObject)vpnMap.get(logip + user);
                if (vpnObj != null) {
                    input.put("USERNAME", user);
                    input.put("TRAN_IP", input.get("SRC"));
                    input.put("SRC", vpnObj.getSource());
                    input.put("li", "1");
                    input.put("SUBTYPE", "7");
                    this.aggregateSentAndRcvd(vpnObj, input);
                    if (vpnObj.getVPNName() != null) {
                        input.put("VPN", vpnObj.getVPNName());
                    }
                }
                else if (arr[16] != null && arr[16].toLowerCase().indexOf("vpn") > -1) {
                    input.put("VPN", "SSLVPN");
                    input.put("li", "1");
                    if (arr[12] == null || "".equals(arr[12])) {
                        try {
                            // The lookup uses RESOURCE, not logip, and any error is ignored, so
                            // USERNAME keeps its earlier value.
                            final Map vpnList = (Map)this.resourceMap.get(input.get("RESOURCE"));
                            // Sessions are keyed by device and user, so the one whose assigned
                            // address is this record's source is looked for.
                            for (final Object value : vpnList.values()) {
                                final PIXVPNObject vpn = (PIXVPNObject)value;
                                // Every session is checked, so when several share the address the
                                // last one found sets the user.
                                if (arr[7].equals(vpn.getTranIp())) {
                                    input.put("USERNAME", vpn.getUser());
                                }
                            }
                        }
                        catch (Exception ex) {}
                    }
                }
            }
        }
    }

    /**
     * When the field at index opens a quote but does not close it, the next fields are appended
     * until one ends with a quote, checking at most four; the commas between them are not put
     * back. If none of the four closes, the field at index + 5 is appended anyway. The absorbed
     * fields stay in place, and an index past the array end throws.
     */
    private void handleDoubleQuotes(final String[] arr, final int index) {
        if (arr[index].startsWith("\"") && !arr[index].endsWith("\"")) {
            String temp = "";
            int field;
            for (field = 1; field < 5; ++field) {
                if (arr[index + field].endsWith("\"")) {
                    break;
                }
                temp += arr[index + field];
            }
            temp += arr[index + field];
            arr[index] += temp;
        }
    }

    /**
     * Gives one device's sessions ordered by start time, or an empty map for an unknown device;
     * sessions with the same start time share a key, so only the last one stays.
     */
    public Map getLiveData(final String resource) {
        final Map sortedMap = new TreeMap();
        this.populateMasterVPNMap(resource, this.resourceMap, sortedMap);
        return sortedMap;
    }

    private void populateMasterVPNMap(final String resource, final Map sourceMap, final Map targetMap) {
        final Map map = (Map)sourceMap.get(resource);
        if (map != null) {
            for (final String key : (Set<String>) map.keySet()) {
                final PIXVPNObject vpn = (PIXVPNObject)map.get(key);
                targetMap.put(vpn.getVPNTime(), vpn);
            }
        }
    }

    /**
     * Tries the admin login/logout pattern, then the failed-authentication pattern, against the
     * message; returns false when neither matches, so the caller may try the VPN patterns.
     */
    private boolean handleAdminLogs(final Hashtable input, final String message, final String syslogip) {
        Matcher matcher = this.adminLogPattern.matcher(message);
        String subType = "";
        if (matcher.find()) {
            input.put("EVENT_TYPE", "1");
            input.put("DEST", syslogip);
            input.put("li", "1");
            input.put("USERNAME", matcher.group(1));
            input.put("STATUS", "permit");
            if (matcher.group(3) != null) {
                // Group 3 is "in" or "out"; SUBTYPE becomes 1 for login and 2 for logout.
                subType = ("in".equals(matcher.group(3)) ? "login" : "logout");
            }
            String ip =matcher.group(4);
            if(ip == null){
                ip = "0.0.0.0";
            }
            input.put("SRC", ip);
            if ("login".equals(subType)) {
                input.put("SUBTYPE", "1");
            }
            if ("logout".equals(subType)) {
                input.put("SUBTYPE", "2");
                try {
                    final String userName = (String)input.get("USERNAME");
                    final String resource = (String)input.get("FW");
                    String clientIP =  (String)input.get("SRC");
                    if(clientIP.equals("0.0.0.0")){
                    	clientIP = "-";
                    }
                    final Long heId = LaCacheManager.getInstance().getFirewallId(resource);
                    this.configMgmt.initiateConfigFetching("Paloalto", resource, userName, heId ,clientIP );
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The method after "using", when present, is stored as PROTOCOL.
            if (matcher.group(5) != null) {
                input.put("PROTOCOL", matcher.group(5));
            }
            return true;
        }
        // Failed authentication is recorded as a denied management event with SUBTYPE 3.
        matcher = this.adminFailedLogonPattern.matcher(message);
        if (matcher.find()) {
            input.put("RECORD_TYPE", "mgmt");
            input.put("EVENT_TYPE", "1");
            input.put("DEST", syslogip);
            input.put("li", "1");
            input.put("STATUS", "deny");
            input.put("USERNAME", matcher.group(1));
            String ip =matcher.group(2);
            if(ip == null){
                ip = "0.0.0.0";
            }
            input.put("SRC", ip);
            input.put("SUBTYPE", "3");
            return true;
        }
        return false;
    }

    /**
     * Same flow as localLogHandle, but it reads named fields (RECORD_TYPE, STATUS, TRAN_PORT,
     * DEST_PORT, L3_PROTOCOL, SESSION_ID, LOG_TYPE, REQUEST, MSG) instead of columns. STATUS is
     * only rewritten from allow or alert to permit; other values pass through as given. URL
     * threats are parked by session id and dropped, as in the raw path.
     */
    private boolean handleCLFLogs(final Hashtable input, final String syslogip) {
        try {
        	final String type = (String)input.get("RECORD_TYPE");
            if ("TRAFFIC".equals(type) || "THREAT".equals(type)) {
                final String status = (String)input.get("STATUS");
                if ("allow".equalsIgnoreCase(status) || "alert".equalsIgnoreCase(status)) {
                    input.put("STATUS", "permit");
                }
                final String tranport = (String)input.get("TRAN_PORT");
                if("incomplete".equalsIgnoreCase(tranport)){
                	input.remove("TRAN_PORT");
                }
                // Built as DEST_PORT/L3_PROTOCOL, matching the raw path's PROTOCOL.
                input.put("PROTOCOL", input.get("DEST_PORT") + "/" + input.get("L3_PROTOCOL"));
                this.checkForLearnMe(input);
                final String sessionId = (String)input.get("SESSION_ID");
                if ("TRAFFIC".equals(type)) {
                    input.put("EVENT_TYPE", new Integer(0));
                    if (this.urlMap.containsKey(sessionId)) {
                        final String request = (String)this.urlMap.remove(sessionId);
                        input.put("REQUEST", request);
                    }
                    if (this.denyUrlMap.containsKey(sessionId)) {
                        final String request = (String)this.denyUrlMap.remove(sessionId);
                        input.put("REQUEST", request);
                        input.put("STATUS", "deny");
                        input.put("li", "1");
                    }
                } else {
                    final String subtype = (String)input.get("LOG_TYPE");
                    final String request2 = (String)input.get("REQUEST");
                    if ("url".equalsIgnoreCase(subtype)) {
                        input.put("EVENT_TYPE", new Integer(6));
                        if (((String)input.get("STATUS")).equals("permit")) {
                            this.urlMap.put(sessionId, request2);
                            return false;
                        }
                        this.denyUrlMap.put(sessionId, request2);
                        return false;
                    }
                    // The virus branch also takes any subtype that contains a second, fixed
                    // marker; the threat name comes from REQUEST.
                    if ("virus".equalsIgnoreCase(subtype) || subtype.contains("wildfire")) {
                        input.put("EVENT_TYPE", new Integer(4));
                        input.put("VIRUS",request2);
                        input.put("RECORD_TYPE", "virus");
                    } else {
                        input.put("EVENT_TYPE", new Integer(3));
                        input.put("RECORD_TYPE", "attack");
                        String name = request2;
                        // Here the whole name must match, unlike the raw path, which finds the
                        // text anywhere in the name.
                        if(name.matches("(?i)Port\\s*Scan")){
                        	input.put("MSG",name);
                        	name = "PortScan";
                        }
                        input.put("VIRUS", name);
                    }
                    input.put("li", "1");
                }
                this.checkSrcDstInterfaces(input, "FW");
                return true;
            }else if ("CONFIG".equals(type)) {
                input.put("RECORD_TYPE","mgmt");
                input.put("EVENT_TYPE", "1");
                input.put("FILENAME", input.get("MSG"));
                input.put("SUBTYPE", "4");
                input.put("li", "1");
                input.put("STATUS", "permit");
                return true;
            }else if ("SYSTEM".equals(type)) {
                // Only the admin patterns are tried on this path; the VPN patterns are not.
                final String message = (String)input.get("MSG");
                if (this.handleAdminLogs(input, message, syslogip)) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, " Error while Processing Paloalto");
            this.localHandleNull(input);
            return true;
        }
    }
}

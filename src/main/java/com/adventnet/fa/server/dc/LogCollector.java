/*
 * Turns one device's raw syslog text into printed records. Each non-blank line loses an optional
 * PRI and BSD header. Its message becomes either its NAME=value pairs or a single CompleteLog
 * entry, and that table goes to one PaloaltoUnifier together with the device address. The same
 * unifier serves every line, so whatever it keeps between records lasts for the whole input. The
 * device's live VPN sessions are printed only after the input ends.
 */
package com.adventnet.fa.server.dc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one device's syslog lines from standard input, hands each to the unifier and prints the
 * unified records, then the device's live VPN sessions.
 */
public class LogCollector {

    /**
     * An optional <PRI> (group 1), an optional BSD header such as "Dec 17 11:00:00 hostname ", and
     * the message (group 2).
     */
    private static final Pattern SYSLOG_LINE = Pattern.compile(
            "(?:<(\\d+)>)?(?:[A-Z][a-z]{2} +\\d{1,2} \\d{2}:\\d{2}:\\d{2} \\S+ )?(.*)");
    /**
     * The device's custom log format: NAME=value pairs separated by |.
     */
    private static final Pattern NAMED_FIELDS = Pattern.compile("\\w+=[^|]*(?:\\|\\w+=[^|]*)*");

    /**
     * Exactly one argument, the device address, is accepted; anything else prints the usage and
     * exits with status 2.
     */
    public static void main(final String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java -jar security-1.0.jar DEVICE_ADDRESS < FILE");
            System.exit(2);
        }
        LogCollector.collect(args[0], new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                System.out);
    }

    static void collect(final String device, final BufferedReader in, final PrintStream out) throws IOException {
        final PaloaltoUnifier unifier = new PaloaltoUnifier();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            final Matcher matcher = LogCollector.SYSLOG_LINE.matcher(line);
            // matches() must run before group() can be read; both leading parts are optional, so a
            // line with neither gives the whole line as the message.
            matcher.matches();
            final Hashtable table = new Hashtable();
            // PRIORITY keeps the raw PRI digits as a String, and a line without a PRI gets no
            // PRIORITY key at all.
            if (matcher.group(1) != null) {
                table.put("PRIORITY", matcher.group(1));
            }
            final String message = matcher.group(2);
            if (LogCollector.NAMED_FIELDS.matcher(message).matches()) {
                for (final String pair : message.split("\\|")) {
                    final int index = pair.indexOf('=');
                    table.put(pair.substring(0, index), pair.substring(index + 1));
                }
            }
            else {
                table.put("CompleteLog", message);
            }
            // A null result is a line the unifier dropped or held back, and nothing is printed for
            // it.
            final Hashtable record = unifier.unifyData(device, table);
            if (record != null) {
                final StringBuilder fields = new StringBuilder();
                // The TreeMap sorts the keys, so fields print in name order as key=value, joined
                // by " | ".
                for (final Object entry : new TreeMap(record).entrySet()) {
                    fields.append(fields.length() == 0 ? "" : " | ").append(entry);
                }
                out.println(fields);
            }
        }
        for (final Object session : unifier.getLiveData(device).values()) {
            final PIXVPNObject vpn = (PIXVPNObject) session;
            out.println("VPN session: TIME=" + vpn.getVPNTime() + " USER=" + vpn.getUser() + " SRC=" + vpn.getSource()
                    + " TRAN_IP=" + vpn.getTranIp() + " SENT=" + vpn.getSentBytes() + " RECEIVED=" + vpn.getRcvdBytes());
        }
    }
}

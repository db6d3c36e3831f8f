/*
 * Feeds collect two syslog lines with a blank line between them and checks the printed records.
 */
package com.adventnet.fa.server.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class LogCollectorTest {

    @Test
    void printsEachUnifiedRecord() throws IOException {
        // The first line carries PRI 134 and a BSD header before a comma-separated record, the
        // second PRI 12 and named fields; the expected PRIORITY values 6 and 4 are each PRI mod 8,
        // the syslog severity.
        final String input = "<134>Dec 17 11:00:00 fw01 " + PaloaltoUnifierTest.traffic(50, "end") + "\n\n"
            + "<12>RECORD_TYPE=TRAFFIC|STATUS=deny|SRC=192.168.1.21|DEST=8.8.8.8|DEST_PORT=53|L3_PROTOCOL=udp"
            + "|SESSION_ID=300|DATE_STRING=2026/12/17 13:00:00\n";
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        LogCollector.collect("10.0.0.1", new BufferedReader(new StringReader(input)), new PrintStream(out, true));
        final String[] lines = out.toString().split("\n");
        // Only two lines come out, so the blank line printed nothing.
        assertEquals(2, lines.length);
        assertTrue(lines[0].contains("PRIORITY=6 | "), lines[0]);
        assertTrue(lines[0].contains("SRC=192.168.1.20 | "), lines[0]);
        assertTrue(lines[0].contains("STATUS=permit | "), lines[0]);
        assertTrue(lines[1].contains("PRIORITY=4 | "), lines[1]);
        // Sorted keys put SRC directly before STATUS.
        assertTrue(lines[1].contains("SRC=192.168.1.21 | STATUS=deny | "), lines[1]);
    }
}

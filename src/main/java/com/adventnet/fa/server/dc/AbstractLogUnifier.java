package com.adventnet.fa.server.dc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the device unifiers: the field rules that every device type shares.
 */
public abstract class AbstractLogUnifier {

    private static final Logger LOGGER = Logger.getLogger(AbstractLogUnifier.class.getName());
    /**
     * Known port/protocol pairs mapped to their service names, read once from services.properties.
     */
    private static final Properties SERVICES = new Properties();

    static {
        try (InputStream in = AbstractLogUnifier.class.getResourceAsStream("services.properties")) {
            AbstractLogUnifier.SERVICES.load(in);
        }
        catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Service names could not be read", ex);
        }
    }

    public void checkPriority(final Hashtable ht) {
        if (ht != null && ht.get("PRIORITY") == null) {
            ht.put("PRIORITY", "Unknown");
        }
    }

    protected void strToInt(final String[] names, final Hashtable ht) {
        this.strToNumber(names, ht, Integer::valueOf);
    }

    protected void strToLong(final String[] names, final Hashtable ht) {
        this.strToNumber(names, ht, Long::valueOf);
    }

    /**
     * Each named field that holds a String becomes a number; one that is not a number is removed.
     */
    private void strToNumber(final String[] names, final Hashtable ht, final Function<String, Number> parse) {
        for (final String name : names) {
            final Object value = ht.get(name);
            if (value instanceof String) {
                try {
                    ht.put(name, parse.apply(((String) value).trim()));
                }
                catch (NumberFormatException ex) {
                    ht.remove(name);
                }
            }
        }
    }

    /**
     * A known port/protocol pair in PROTOCOL becomes its service name: 25/tcp gives smtp. An unknown
     * pair stays as it came, to be learnt later.
     */
    protected void checkForLearnMe(final Hashtable ht) {
        final String service = AbstractLogUnifier.SERVICES.getProperty((String) ht.get("PROTOCOL"));
        if (service != null) {
            ht.put("PROTOCOL", service);
        }
    }

    /**
     * Only named interfaces of the device under deviceField are stored: an empty one is removed.
     */
    protected void checkSrcDstInterfaces(final Hashtable ht, final String deviceField) {
        for (final String name : new String[] { "SRC_INTERFACE", "DST_INTERFACE" }) {
            if ("".equals(ht.get(name))) {
                ht.remove(name);
            }
        }
    }

    /**
     * Adds the record's SENT and RECEIVED to the session's totals; the record keeps its Strings.
     */
    protected void aggregateSentAndRcvd(final PIXVPNObject vpnObj, final Hashtable ht) {
        final long sent = Long.parseLong((String) ht.get("SENT"));
        final long rcvd = Long.parseLong((String) ht.get("RECEIVED"));
        vpnObj.setSentBytes((vpnObj.getSentBytes() == null ? 0L : vpnObj.getSentBytes()) + sent);
        vpnObj.setRcvdBytes((vpnObj.getRcvdBytes() == null ? 0L : vpnObj.getRcvdBytes()) + rcvd);
    }
}

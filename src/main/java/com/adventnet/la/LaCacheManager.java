package com.adventnet.la;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's shared cache: here, the id of each device by its address.
 */
public class LaCacheManager {

    private static final LaCacheManager INSTANCE = new LaCacheManager();
    private final Map firewallIds = new HashMap();

    public static LaCacheManager getInstance() {
        return LaCacheManager.INSTANCE;
    }

    /**
     * A device not seen before gets the next id (1, 2, ...) and keeps it.
     */
    public synchronized Long getFirewallId(final String resource) {
        Long id = (Long) this.firewallIds.get(resource);
        if (id == null) {
            id = Long.valueOf(this.firewallIds.size() + 1L);
            this.firewallIds.put(resource, id);
        }
        return id;
    }
}

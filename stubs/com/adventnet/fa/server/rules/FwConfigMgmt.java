/*
 * Stand-in for the server's firewall configuration manager. The real one logs in to the device and
 * fetches its configuration, which cannot be had here: this one only logs the request.
 */
package com.adventnet.fa.server.rules;

import java.util.logging.Logger;

public class FwConfigMgmt {

    private static final Logger LOGGER = Logger.getLogger(FwConfigMgmt.class.getName());
    private static final FwConfigMgmt INSTANCE = new FwConfigMgmt();

    public static FwConfigMgmt getInstance() {
        return FwConfigMgmt.INSTANCE;
    }

    public void initiateConfigFetching(final String deviceType, final String resource, final String userName,
            final Long deviceId, final String clientIp) {
        LOGGER.info("Configuration fetch requested: device type " + deviceType + ", device " + resource
                + ", id " + deviceId + ", user " + userName + ", client " + clientIp);
    }
}

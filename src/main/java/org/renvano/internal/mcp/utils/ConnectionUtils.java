package org.renvano.internal.mcp.utils;

import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;

/**
 * Holds the one Ignite client that all tools share.
 */
public class ConnectionUtils {
    private static final IgniteLogger LOG = Loggers.forClass(ConnectionUtils.class);
    /**
     * Comma-separated host:port list of the cluster's client connectors.
     */
    private static final String ADDRESSES_SETTING = "IGNITE_ADDRESSES";
    private static final String DEFAULT_ADDRESSES = "127.0.0.1:10800";

    private static IgniteClient client;

    /**
     * Connects on first use; later calls return the same client.
     */
    public static synchronized IgniteClient getSharedClient() {
        if (client == null) {
            String addresses = System.getenv().getOrDefault(ADDRESSES_SETTING, DEFAULT_ADDRESSES);
            LOG.info("Connecting to Ignite cluster at {}", addresses);
            client = IgniteClient.builder()
                .addresses(addresses.trim().split("\\s*,\\s*"))
                .build();
        }
        return client;
    }
}

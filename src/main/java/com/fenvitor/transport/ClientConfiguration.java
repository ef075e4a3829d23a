package com.fenvitor.transport;

import com.fenvitor.transport.aspera.AsperaConfig;
import com.fenvitor.transport.common.comm.DefaultRetryStrategy;
import com.fenvitor.transport.common.comm.RetryStrategy;

import lombok.Data;

/**
 * Settings of a client; times are in milliseconds.
 */
@Data
public class ClientConfiguration {

    private String endpoint;

    private boolean requestTimeoutEnabled = false;

    /**
     * Five minutes; TimeoutServiceClient aborts a request not answered within this time.
     */
    private long requestTimeout = 5 * 60 * 1000L;

    private int connectionTimeout = 50 * 1000;

    private int socketTimeout = 50 * 1000;

    /**
     * Used as both the pool total and the per-route limit when DefaultServiceClient builds its own
     * pool.
     */
    private int maxConnections = 1024;

    private String proxyHost;

    private int proxyPort;

    private boolean enableDownloadProxy = false;

    private AsperaConfig asperaConfig;

    private RetryStrategy retryStrategy = new DefaultRetryStrategy();

    /**
     * Counts retries after the first attempt, so 3 allows up to 4 sends of one request.
     */
    private int maxErrorRetry = 3;

    /**
     * Size of the slices that uploadFile sends, one uploadPart each.
     */
    private long partSize = 8 * 1024 * 1024L;
}

/*
 * Sends a request up to 1 + maxErrorRetry times. The body is marked before the first attempt and
 * reset between attempts, so each resend starts from the marked position. Streams without mark
 * support are resent from wherever the last attempt stopped. Subclasses supply a single send in
 * sendRequestCore.
 */
package com.fenvitor.transport.common.comm;

import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.exception.TransportException;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * Sends requests, retrying them as the configured {@link RetryStrategy} decides, up to
 * maxErrorRetry times.
 */
@Slf4j
public abstract class ServiceClient {

    protected final ClientConfiguration config;

    protected ServiceClient(ClientConfiguration config) {
        this.config = config;
    }

    public ClientConfiguration getClientConfiguration() {
        return config;
    }

    public ResponseMessage sendRequest(RequestMessage request) {
        InputStream content = request.getContent();
        if (content != null && content.markSupported()) {
            // The largest read limit lets the whole body be replayed; RepeatableFileInputStream
            // records its file position here.
            content.mark(Integer.MAX_VALUE);
        }
        RetryStrategy retryStrategy = config.getRetryStrategy();
        try {
            // With maxErrorRetry 3 the loop runs with retries 0, 1, 2 and 3, so the request is
            // sent at most four times.
            for (int retries = 0; ; retries++) {
                ResponseMessage response = null;
                Exception exception = null;
                try {
                    response = sendRequestCore(request);
                } catch (Exception e) {
                    exception = e;
                }
                // When retrying stops, an exception from the last attempt is thrown; otherwise its
                // response is returned even if it has a 5xx status.
                if (retries >= config.getMaxErrorRetry()
                        || !retryStrategy.shouldRetry(exception, request, response, retries)) {
                    if (exception instanceof TransportException) {
                        throw (TransportException) exception;
                    } else if (exception != null) {
                        throw new TransportException("Request failed: " + exception.getMessage(), exception);
                    }
                    return response;
                }
                // The discarded response is closed to free its pooled connection before the next
                // attempt.
                if (response != null) {
                    response.close();
                }
                log.warn("retry {} of {} {}", retries + 1, request.getMethod(), request.getResourcePath());
                // The strategy sets the pause from the number of retries done so far.
                Thread.sleep(retryStrategy.getPauseDelay(retries));
                if (content != null && content.markSupported()) {
                    content.reset();
                }
            }
        } catch (InterruptedException | IOException e) {
            throw new TransportException("Request failed: " + e.getMessage(), e);
        } finally {
            // The body is closed here after success or failure, because DefaultServiceClient's
            // wrapper ignores close.
            closeQuietly(content);
        }
    }

    private static void closeQuietly(InputStream content) {
        try {
            if (content != null) {
                content.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Sends the request once.
     */
    protected abstract ResponseMessage sendRequestCore(RequestMessage request) throws IOException;

    public abstract void shutdown();

    public abstract String getConnectionPoolStats();
}

/*
 * Decides retries from the outcome alone, ignoring the request and the attempt count.
 */
package com.fenvitor.transport.common.comm;

import java.io.IOException;

/**
 * Retries network errors and 5xx replies.
 */
public class DefaultRetryStrategy extends RetryStrategy {

    @Override
    public boolean shouldRetry(Exception exception, RequestMessage requestMessage,
                               ResponseMessage responseMessage, int retriesAttempted) {
        // A TransportException is not an IOException, so it is never retried; ServiceClient caps
        // the number of attempts.
        return exception instanceof IOException
                || (responseMessage != null && responseMessage.getStatusCode() >= 500);
    }
}

package com.fenvitor.transport.common.comm;

/**
 * Subclasses decide whether to retry. Only the pause delay has a default here.
 */
public abstract class RetryStrategy {

    private static final int DEFAULT_RETRY_PAUSE_SCALE = 300;

    /**
     * Determines whether a request should be retried, given the specified
     * request, exception, etc.
     *
     * @param exception      此参数在出现网络异常时不为null
     * @param requestMessage The original request object, if available.
     * @param responseMessage The original response object, if available.
     * @param retriesAttempted The number of times the current request has been
     *                         attempted.
     *
     * @return True if the request should be retried, otherwise false.
     */
    public abstract boolean shouldRetry(Exception exception, RequestMessage requestMessage,
                                        ResponseMessage responseMessage, int retriesAttempted);

    /**
     * Returns the pause delay in milliseconds.
     *
     * @return The pause delay in milliseconds.
     */
    public long getPauseDelay(int retriesAttempted) {
        // The delay is a constant 5000 ms whatever retriesAttempted is. DEFAULT_RETRY_PAUSE_SCALE
        // does not enter into it.
        return 5000L;
    }

}

/*
 * Runs each HTTP execution on a worker thread and waits up to requestTimeout milliseconds for it
 * (five minutes by default). On timeout or interruption it aborts the request and throws
 * TransportException; that is not an IOException, so DefaultRetryStrategy does not retry it.
 */
package com.fenvitor.transport.common.comm;

import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.exception.TransportException;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Aborts a request that has not been answered within requestTimeout milliseconds.
 */
public class TimeoutServiceClient extends DefaultServiceClient {

    /**
     * A cached pool adds threads as concurrent requests need them; shutdown stops them.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public TimeoutServiceClient(ClientConfiguration config, PoolingHttpClientConnectionManager connectionManager) {
        super(config, connectionManager);
    }

    @Override
    protected CloseableHttpResponse execute(HttpUriRequest httpRequest) throws IOException {
        Future<CloseableHttpResponse> future = executor.submit(() -> super.execute(httpRequest));
        long timeout = config.getRequestTimeout();
        try {
            // The wait ends when execute returns with the response, so reading the body later is
            // not timed.
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | InterruptedException e) {
            // Aborting makes the worker's blocked execute fail, so the thread does not stay
            // blocked.
            httpRequest.abort();
            throw new TransportException("Request not answered within " + timeout + " ms", e);
        } catch (ExecutionException e) {
            // IOExceptions pass through unchanged so the retry strategy can still retry them;
            // unchecked ones are rethrown as they are.
            Throwables.throwIfInstanceOf(e.getCause(), IOException.class);
            Throwables.throwIfUnchecked(e.getCause());
            throw new TransportException("Request failed: ", e.getCause());
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Runs after the pool is closed and interrupts any workers still running.
        executor.shutdownNow();
    }
}

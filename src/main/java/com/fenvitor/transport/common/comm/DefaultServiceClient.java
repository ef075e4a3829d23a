/*
 * Turns a RequestMessage into an Apache HttpClient request: it picks the URI, copies the
 * parameters and headers, and wraps any body in a ProgressInputStream that reports request bytes.
 * The request runs through the overridable execute hook, and the status, body stream and open
 * response come back as a ResponseMessage. HttpClient's own retries are off, so ServiceClient's
 * loop is the only place requests are retried.
 */
package com.fenvitor.transport.common.comm;

import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.event.ProgressInputStream;
import com.fenvitor.transport.model.GenericRequest;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Sends requests with Apache HttpClient over a pool of connections.
 */
public class DefaultServiceClient extends ServiceClient {

    /**
     * The pool is either passed in or built here; shutdown closes it for all requests.
     */
    private final PoolingHttpClientConnectionManager connectionManager;

    private final CloseableHttpClient httpClient;

    /**
     * Built once with the timeouts and the optional proxy, and shared by every request; noProxy
     * requests use a copy.
     */
    private final RequestConfig requestConfig;

    /**
     * @param connectionManager the pool to use; null builds one from the configuration
     */
    public DefaultServiceClient(ClientConfiguration config, PoolingHttpClientConnectionManager connectionManager) {
        super(config);
        if (connectionManager == null) {
            // The default pool sets the total limit and the per-route limit to the same
            // maxConnections (1024 by default), so one endpoint can take the whole pool.
            connectionManager = new PoolingHttpClientConnectionManager();
            connectionManager.setMaxTotal(config.getMaxConnections());
            connectionManager.setDefaultMaxPerRoute(config.getMaxConnections());
        }
        this.connectionManager = connectionManager;
        RequestConfig.Builder builder = RequestConfig.custom().setConnectTimeout(config.getConnectionTimeout())
                .setSocketTimeout(config.getSocketTimeout());
        String proxyHost = config.getProxyHost();
        // A null, empty or blank host means no proxy, and proxyPort is then ignored.
        if (proxyHost != null && proxyHost.trim().length() > 0) {
            builder.setProxy(new HttpHost(proxyHost, config.getProxyPort()));
        }
        this.requestConfig = builder.build();
        // Automatic retries are disabled so a failed send comes back to the retry loop in
        // ServiceClient, which resets the body before resending.
        this.httpClient = HttpClients.custom().setConnectionManager(connectionManager)
                .disableAutomaticRetries().build();
    }

    @Override
    protected ResponseMessage sendRequestCore(RequestMessage request) throws IOException {
        RequestBuilder builder = RequestBuilder.create(request.getMethod().name())
                .setConfig(request.isNoProxy() ? RequestConfig.copy(requestConfig).setProxy(null).build() : requestConfig);
        // A signed URL is used as it is, without the request parameters; with a null absoluteUrl
        // the request falls back to endpoint plus path.
        if (request.isUseUrlSignature() && request.getAbsoluteUrl() != null) {
            builder.setUri(request.getAbsoluteUrl());
        } else {
            // Endpoint and path are joined by plain string concatenation; no separator is added.
            builder.setUri(request.getEndpoint() + request.getResourcePath());
            request.getParameters().forEach(builder::addParameter);
        }
        request.getHeaders().forEach(builder::addHeader);
        if (request.getContent() != null) {
            GenericRequest original = request.getOriginalRequest();
            // With no original request, or no listener on it, the wrapper publishes nothing.
            ProgressInputStream body = new ProgressInputStream(request.getContent(),
                    original == null ? null : original.getProgressListener(), true) {
                @Override
                public void close() {
                    // the retry loop resets the content for the next attempt and closes it at the end
                }
            };
            // The default contentLength of -1 means the length is unknown to HttpClient.
            builder.setEntity(new InputStreamEntity(body, request.getContentLength()));
        }
        // Goes through execute so that TimeoutServiceClient can put a time limit around the call.
        CloseableHttpResponse response = execute(builder.build());
        HttpEntity entity = response.getEntity();
        // The response stays open so parsers can read the body stream; ResponseMessage.close
        // releases the connection later.
        return new ResponseMessage(response.getStatusLine().getStatusCode(),
                entity == null ? null : entity.getContent(), response);
    }

    protected CloseableHttpResponse execute(HttpUriRequest httpRequest) throws IOException {
        return httpClient.execute(httpRequest);
    }

    @Override
    public void shutdown() {
        connectionManager.shutdown();
    }

    @Override
    public String getConnectionPoolStats() {
        return connectionManager.getTotalStats().toString();
    }
}

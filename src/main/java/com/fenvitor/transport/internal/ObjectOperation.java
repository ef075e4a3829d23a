/*
 * Runs file and directory operations against a remote transfer endpoint: upload, download,
 * directory creation, rename, delete, list, stat, existence checks and multipart status. Each
 * public method checks its required request fields with CodingUtils, builds a RequestMessage
 * through RequestMessageBuilder from the request's endpoint and resource path, and passes it to
 * the inherited doOperation together with a parser from ResponseParsers. Calls that carry a body
 * turn the request into JSON with toBody, wrap it with bodyStream and set an application/json
 * content type. File upload and download also publish started, completed and failed progress
 * events to the request's listener. Apart from the client and credentials provider handed to the
 * superclass, the class holds no state of its own.
 */
package com.fenvitor.transport.internal;

import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.common.auth.CredentialsProvider;
import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.common.comm.io.FixedLengthInputStream;
import com.fenvitor.transport.common.comm.io.RepeatableFileInputStream;
import com.fenvitor.transport.common.parser.ResponseParser;
import com.fenvitor.transport.common.parser.ResponseParsers;
import com.fenvitor.transport.common.utils.BinaryUtil;
import com.fenvitor.transport.common.utils.CodingUtils;
import com.fenvitor.transport.common.utils.IOUtils;
import com.fenvitor.transport.common.utils.RangeSpec;
import com.fenvitor.transport.event.ProgressEventType;
import com.fenvitor.transport.event.ProgressInputStream;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressPublisher;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.internal.support.RequestMessageBuilder;
import com.fenvitor.transport.internal.support.TransportUtils;
import com.fenvitor.transport.model.DeleteObjectsRequest;
import com.fenvitor.transport.model.DeleteObjectsResult;
import com.fenvitor.transport.model.ExistsObjectsRequest;
import com.fenvitor.transport.model.ExistsObjectsResult;
import com.fenvitor.transport.model.FileMode;
import com.fenvitor.transport.model.FileObject;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.GetObjectRequest;
import com.fenvitor.transport.model.HttpMethod;
import com.fenvitor.transport.model.ListObjectsRequest;
import com.fenvitor.transport.model.MkdirRequest;
import com.fenvitor.transport.model.MkdirResult;
import com.fenvitor.transport.model.PutObjectByAsperaRequest;
import com.fenvitor.transport.model.PutObjectRequest;
import com.fenvitor.transport.model.PutObjectResult;
import com.fenvitor.transport.model.RenameObjectRequest;
import com.fenvitor.transport.model.StatMultipartRequest;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.transport.model.StatObjectRequest;
import com.fenvitor.transport.model.StatObjectResult;
import com.fenvitor.transport.model.VoidResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only getObject and file upload pass true as the last argument of doOperation; every other call
 * here passes false.
 */
public class ObjectOperation extends Operation {
    private static final Logger log = LoggerFactory.getLogger(ObjectOperation.class);

    /**
     * The client and credentials provider go to Operation; the request methods below reach them
     * through getInnerClient and the inherited client field.
     */
    public ObjectOperation(ServiceClient client, CredentialsProvider credsProvider) {
        super(client, credsProvider);
    }

    /**
     * Uploads the specified file as an object to the specified endpoint.
     *
     * @param putObjectRequest The request describing the operation to be
     *                         performed.
     * @return The result of the file put operation.
     * @throws TransportException If any errors were encountered
     *                            while processing the request.
     */
    public GenericResult<PutObjectResult> putObject(PutObjectRequest putObjectRequest) throws TransportException {
        // Only the request, endpoint, resource path and file are checked here; writeObjectInternal
        // then checks that the file path is usable.
        CodingUtils.assertParameterNotNull(putObjectRequest, "putObjectRequest");
        CodingUtils.assertParameterNotNull(putObjectRequest.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(putObjectRequest.getResourcePath(), "ResourcePath");
        CodingUtils.assertParameterNotNull(putObjectRequest.getFile(), "file");

        // All of the upload work and its progress events are in writeObjectInternal, which streams
        // the file bytes as the PUT body.
        return writeObjectInternal(putObjectRequest,
                ResponseParsers.putObjectResponseParser);
    }

    /**
     * write object to remote server with aspera
     *
     * @param putObjectByAsperaRequest request
     * @return remote server response
     * @throws TransportException If it is a client or server exception.
     */
    public GenericResult<PutObjectResult> putObjectByAspera(PutObjectByAsperaRequest putObjectByAsperaRequest) throws TransportException {
        // All ten fields must be non-null before anything is built; a missing one fails here and
        // no request is sent.
        CodingUtils.assertParameterNotNull(putObjectByAsperaRequest, "putObjectRequest");
        CodingUtils.assertParameterNotNull(putObjectByAsperaRequest.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(putObjectByAsperaRequest.getResourcePath(), "ResourcePath");
        CodingUtils.assertParameterNotNull(putObjectByAsperaRequest.getPath(), "path");
        CodingUtils.assertParameterNotNull(putObjectByAsperaRequest.getTmpPath(), "tmpPath");
        CodingUtils.assertParameterNotNull(putObjectByAsperaRequest.getHash(), "hash");
        CodingUtils.assertParameterNotNull(putObjectByAsperaRequest.getHashType(), "hashType");
        CodingUtils.assertParameterNotNull(putObjectByAsperaRequest.getChannel(), "channel");
        CodingUtils.assertParameterNotNull(putObjectByAsperaRequest.getModifyTimeMillis(), "modifyTimeMillis");
        CodingUtils.assertParameterNotNull(putObjectByAsperaRequest.getSize(), "size");
        // The body is the JSON from toBody, which describes the path, temporary path, hash,
        // channel, modify time and size; the file bytes themselves are not streamed by this call.
        FixedLengthInputStream inputStream = bodyStream(putObjectByAsperaRequest.toBody());
        RequestMessage request = new RequestMessageBuilder(getInnerClient()).setEndpoint(getEndpoint(putObjectByAsperaRequest))
                .setResourcePath(putObjectByAsperaRequest.getResourcePath()).setMethod(HttpMethod.PUT)
                .addHeader("content-type", "application/json").setOriginalRequest(putObjectByAsperaRequest)
                .setInputStreamWithLength(inputStream).build();
        // No progress events are published for this upload, unlike putObject.
        return doOperation(request, ResponseParsers.putObjectResponseParser, false);
    }

    /**
     * Downloads an object and returns the FileObject whose content stream the caller reads; the
     * transfer-completed event fires only when that stream reaches its end.
     */
    public FileObject getObject(GetObjectRequest getObjectRequest) throws TransportException {
        CodingUtils.assertParameterNotNull(getObjectRequest, "getObjectRequest");
        CodingUtils.assertParameterNotNull(getObjectRequest.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(getObjectRequest.getResourcePath(), "ResourcePath");

        // Headers carry the optional Range and the traffic limit; params carry any response-header
        // overrides from the request.
        Map<String, String> headers = new HashMap<String, String>();
        populateGetObjectRequestHeaders(getObjectRequest, headers);

        Map<String, String> params = new HashMap<String, String>();
        TransportUtils.populateResponseHeaderParameters(params, getObjectRequest
                .getResponseHeaders());

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(getObjectRequest))
                .setResourcePath(getObjectRequest.getResourcePath())
                .setMethod(HttpMethod.GET).setHeaders(headers).setParameters(params)
                .setOriginalRequest(getObjectRequest).build();
        // With an absolute URL the request is authorised by the signature in that URL. When a
        // proxy host is set (non-blank after trim) and download proxying is off, the request is
        // marked to skip the proxy. A blank or null proxy host leaves proxy handling unchanged.
        if (getObjectRequest.getAbsoluteUrl() != null) {
            request.setUseUrlSignature(true);
            request.setAbsoluteUrl(getObjectRequest.getAbsoluteUrl());
            ClientConfiguration clientConfiguration = this.client.getClientConfiguration();
            String proxyHost = clientConfiguration.getProxyHost();
            if (proxyHost != null && proxyHost.trim().length() > 0) {
                if (!clientConfiguration.isEnableDownloadProxy()) {
                    log.info("enable no proxy");
                    request.setNoProxy(true);
                }
            }
        }
        final ProgressListener listener = getObjectRequest.getProgressListener();
        FileObject fileObject = null;
        try {
            // Started is published before the call, so a listener sees it even if doOperation then
            // throws.
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_STARTED_EVENT);
            fileObject = doOperation(request, ResponseParsers.getObjectResponseParser, true);
            // If the response is not successful, or has no content stream, the content is returned
            // as is and no completed event is published.
            if (fileObject.isSuccessful()) {
                InputStream instream = fileObject.getObjectContent();
                if (instream != null) {
                    // The wrapper reports read progress to the listener and publishes completion
                    // from onEOF, so completion depends on the caller reading the stream to the
                    // end, not on the response headers arriving.
                    ProgressInputStream progressInputStream = new ProgressInputStream(instream, listener) {
                        @Override
                        protected void onEOF() {
                            ProgressPublisher.publishProgress(getListener(),
                                    ProgressEventType.TRANSFER_COMPLETED_EVENT);
                        }
                    };

                    fileObject.setObjectContent(progressInputStream);
                }
            }

            return fileObject;
        } catch (RuntimeException e) {
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_FAILED_EVENT);
            throw e;
        }
    }

    /**
     * Create a directory.
     *
     * @param mkdirRequest the directory request.
     * @return The result of the operation.
     * @throws TransportException If the request cannot be parsed, or the response
     *                            from server cannot be handled.
     */
    public GenericResult<MkdirResult> mkdir(MkdirRequest mkdirRequest) {
        // The request name is passed with a capital M, so failure messages for this method name
        // the parameter "MkdirRequest".
        CodingUtils.assertParameterNotNull(mkdirRequest, "MkdirRequest");
        CodingUtils.assertParameterNotNull(mkdirRequest.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(mkdirRequest.getResourcePath(), "ResourcePath");

        // This and renameObject are the body-carrying calls sent as POST; the other JSON calls here use PUT.
        FixedLengthInputStream inputStream = bodyStream(mkdirRequest.toBody());

        // The body stream is given with its length, so the request is sent with a known content
        // length rather than an unknown-length stream.
        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(mkdirRequest))
                .setResourcePath(mkdirRequest.getResourcePath())
                .setMethod(HttpMethod.POST).setInputStreamWithLength(inputStream)
                .setOriginalRequest(mkdirRequest)
                .addHeader("content-type", "application/json").build();
        return doOperation(request, ResponseParsers.mkdirResponseParser, false);
    }

    /**
     * Rename a file or directory.
     */
    public VoidResult renameObject(RenameObjectRequest renameObjectRequest) {
        CodingUtils.assertParameterNotNull(renameObjectRequest, "RenameObjectRequest");
        CodingUtils.assertParameterNotNull(renameObjectRequest.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(renameObjectRequest.getResourcePath(), "ResourcePath");
        // Building the body and request goes through jsonRequest, which takes POST here; the void
        // parser returns no payload beyond the result itself.
        return doOperation(jsonRequest(renameObjectRequest, HttpMethod.POST), ResponseParsers.voidResponseParser, false);
    }

    /**
     * delete objects or files.
     */
    public GenericResult<DeleteObjectsResult> deleteObjects(DeleteObjectsRequest deleteObjectsRequest) {
        CodingUtils.assertParameterNotNull(deleteObjectsRequest, "deleteObjectsRequest");
        CodingUtils.assertParameterNotNull(deleteObjectsRequest.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(deleteObjectsRequest.getResourcePath(), "ResourcePath");
        // Only the list reference is checked for null; an empty list still produces a request.
        CodingUtils.assertParameterNotNull(deleteObjectsRequest.getFileModeList(), "FileModeList");
        // The JSON body from toBody carries the file mode list; the call uses PUT rather than
        // DELETE.
        FixedLengthInputStream inputStream = bodyStream(deleteObjectsRequest.toBody());
        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(deleteObjectsRequest))
                .setResourcePath(deleteObjectsRequest.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .addHeader("content-type", "application/json")
                .setOriginalRequest(deleteObjectsRequest)
                .setInputStreamWithLength(inputStream).build();
        return doOperation(request, ResponseParsers.deleteObjectsResponseParser, false);
    }

    public GenericResult<List<FileMode>> listObjects(ListObjectsRequest listObjectsRequest) {
        CodingUtils.assertParameterNotNull(listObjectsRequest, "listObjectsRequest");
        CodingUtils.assertParameterNotNull(listObjectsRequest.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(listObjectsRequest.getResourcePath(), "ResourcePath");
        // The id is sent as a query parameter through String.valueOf; this call uses GET and
        // carries no body.
        CodingUtils.assertParameterNotNull(listObjectsRequest.getId(), "id");
        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(listObjectsRequest))
                .setResourcePath(listObjectsRequest.getResourcePath())
                .addParameter("id", String.valueOf(listObjectsRequest.getId()))
                .setMethod(HttpMethod.GET)
                .setOriginalRequest(listObjectsRequest).build();
        return doOperation(request, ResponseParsers.listObjectsResponseParser, false);
    }

    public GenericResult<StatObjectResult> statObject(StatObjectRequest statObjectRequest) {
        CodingUtils.assertParameterNotNull(statObjectRequest, "statObjectRequest");
        CodingUtils.assertParameterNotNull(statObjectRequest.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(statObjectRequest.getResourcePath(), "ResourcePath");
        CodingUtils.assertParameterNotNull(statObjectRequest.getId(), "id");
        CodingUtils.assertParameterNotNull(statObjectRequest.getParent(), "parent");
        CodingUtils.assertParameterNotNull(statObjectRequest.getType(), "type");

        // id and parent are turned into text with String.valueOf, while type is added as given;
        // all three travel as query parameters of a GET.
        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(statObjectRequest))
                .setResourcePath(statObjectRequest.getResourcePath())
                .addParameter("id", String.valueOf(statObjectRequest.getId()))
                .addParameter("parent", String.valueOf(statObjectRequest.getParent()))
                .addParameter("type", statObjectRequest.getType())
                .setMethod(HttpMethod.GET)
                .setOriginalRequest(statObjectRequest).build();
        return doOperation(request, ResponseParsers.statObjectsResponseParser, false);
    }

    /**
     * judge the given remote files or objects is exist or not
     */
    public GenericResult<ExistsObjectsResult> existsObjects(ExistsObjectsRequest existsObjectsRequest) {
        CodingUtils.assertParameterNotNull(existsObjectsRequest, "existsObjectsRequest");
        CodingUtils.assertParameterNotNull(existsObjectsRequest.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(existsObjectsRequest.getResourcePath(), "ResourcePath");
        CodingUtils.assertParameterNotNull(existsObjectsRequest.getMetaList(), "MetaList");
        // The meta list goes in the JSON body of a PUT; the parser builds an ExistsObjectsResult
        // from the reply.
        FixedLengthInputStream inputStream = bodyStream(existsObjectsRequest.toBody());

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(existsObjectsRequest))
                .setResourcePath(existsObjectsRequest.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .addHeader("content-type", "application/json")
                .setOriginalRequest(existsObjectsRequest)
                .setInputStreamWithLength(inputStream).build();
        return doOperation(request, ResponseParsers.existsObjectsResponseParser, false);
    }

    public GenericResult<StatMultipartResult> statMultipart(StatMultipartRequest statMultipartRequest) {
        CodingUtils.assertParameterNotNull(statMultipartRequest, "existsObjectsRequest");
        CodingUtils.assertParameterNotNull(statMultipartRequest.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(statMultipartRequest.getResourcePath(), "ResourcePath");
        CodingUtils.assertParameterNotNull(statMultipartRequest.getIds(), "ids");
        // The ids are serialised into the JSON body; only a null list is rejected here, so an
        // empty list is still sent.
        FixedLengthInputStream inputStream = bodyStream(statMultipartRequest.toBody());

        RequestMessage request = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(statMultipartRequest))
                .setResourcePath(statMultipartRequest.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .addHeader("content-type", "application/json")
                .setOriginalRequest(statMultipartRequest)
                .setInputStreamWithLength(inputStream).build();
        return doOperation(request, ResponseParsers.statMultipartResponseParser, false);
    }



    /**
     * Shared upload path for PutObjectRequest and its subtypes: it checks the file, opens it as a
     * RepeatableFileInputStream, sends it with PUT and publishes started, completed or failed
     * progress around the call.
     */
    private <RequestType extends PutObjectRequest, T> T writeObjectInternal(
            RequestType originalRequest, ResponseParser<T> responseParser) {
        File toUpload = originalRequest.getFile();
        // A file that fails IOUtils.checkFile is logged and rejected with a TransportException
        // before any stream is opened or progress event is published.
        if (!IOUtils.checkFile(toUpload)) {
            log.info("Illegal file path: " + toUpload.getPath());
            throw new TransportException("Illegal file path: "
                    + toUpload.getPath());
        }

        InputStream repeatableInputStream = null;
        try {
            // An IOException while opening the file becomes a TransportException with the original
            // as its cause.
            repeatableInputStream = new RepeatableFileInputStream(toUpload);
        } catch (IOException ex) {
            log.error("Cannot locate file to upload: ", ex);
            throw new TransportException("Cannot locate file to upload: ", ex);
        }

        RequestMessage httpRequest = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(originalRequest))
                .setResourcePath(originalRequest.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .setInputStream(repeatableInputStream)
                .setInputSize(toUpload.length())
                .setOriginalRequest(originalRequest).build();

        ProgressListener listener = originalRequest.getProgressListener();
        T result = null;
        try {
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_STARTED_EVENT);
            result = doOperation(httpRequest, responseParser, true);

            // Completed is published only after doOperation returns the parsed result, so for
            // uploads it marks the server's reply, unlike getObject where it marks the end of
            // reading.
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_COMPLETED_EVENT);
        } catch (RuntimeException e) {
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_FAILED_EVENT);

            throw e;
        }

        return result;
    }

    private boolean hasRangeInRequest(GetObjectRequest getObjectRequest) {
        Map<String, String> headers = getObjectRequest.getHeaders();
        return headers.get("Range") != null;
    }

    /**
     * Adds a Range header only when the request has a range, then the traffic limit header only
     * when the limit is positive.
     */
    private static void populateGetObjectRequestHeaders(GetObjectRequest getObjectRequest,
                                                        Map<String, String> headers) {
        if (getObjectRequest.getRange() != null) {
            addGetObjectRangeHeader(getObjectRequest.getRange(), headers);
        }

        populateTrafficLimitHeader(headers, getObjectRequest.getTrafficLimit());
    }

    private static void addDeleteObjectsRequiredHeaders(Map<String, String> headers,
                                                        byte[] rawContent) {
        headers.put("Content-Length",
                String.valueOf(rawContent.length));
        byte[] md5 = BinaryUtil.calculateMd5(rawContent);
        String md5Base64 = BinaryUtil.toBase64String(md5);
        headers.put("Content-MD5", md5Base64);
    }

    private static void addDeleteVersionsRequiredHeaders(Map<String, String> headers,
                                                         byte[] rawContent) {
        addDeleteObjectsRequiredHeaders(headers, rawContent);
        headers.put("encoding-type", "url");
    }

    /**
     * RangeSpec.parse takes the request's long array, and its string form becomes the Range header
     * value.
     */
    private static void addGetObjectRangeHeader(long[] range, Map<String, String> headers) {
        RangeSpec rangeSpec = RangeSpec.parse(range);
        headers.put("Range", rangeSpec.toString());
    }

    /**
     * A limit of 0 or less adds no header; a limit of 819200 is written as the string "819200".
     */
    private static void populateTrafficLimitHeader(Map<String, String> headers, int limit) {
        if (limit > 0) {
            headers.put("x-oss-traffic-limit", String.valueOf(limit));
        }
    }
}

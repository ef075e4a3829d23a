/*
 * Holds one parser per reply type. The JSON parsers read the whole body into memory, close it and
 * map it with Jackson to the captured type. getObjectResponseParser instead hands the open stream
 * to the caller. All JSON parsers share one MAPPER.
 */
package com.fenvitor.transport.common.parser;

import com.fenvitor.transport.model.*;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The parsers of the back end's replies. JSON replies become {@link GenericResult}s; a reply
 * that is not JSON becomes one with the HTTP status as code and the body as message.
 */
public final class ResponseParsers {

    /**
     * Public and shared, so any change to its settings affects every parser; unknown JSON fields
     * are skipped.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /**
     * Each TypeReference keeps the full generic type, so Jackson builds the nested result, such as
     * the list inside GenericResult<List<FileMode>>.
     */
    public static final ResponseParser<GenericResult<PutObjectResult>> putObjectResponseParser =
            json(new TypeReference<GenericResult<PutObjectResult>>() {});

    public static final ResponseParser<GenericResult<MkdirResult>> mkdirResponseParser =
            json(new TypeReference<GenericResult<MkdirResult>>() {});

    public static final ResponseParser<GenericResult<DeleteObjectsResult>> deleteObjectsResponseParser =
            json(new TypeReference<GenericResult<DeleteObjectsResult>>() {});

    public static final ResponseParser<GenericResult<List<FileMode>>> listObjectsResponseParser =
            json(new TypeReference<GenericResult<List<FileMode>>>() {});

    public static final ResponseParser<GenericResult<StatObjectResult>> statObjectsResponseParser =
            json(new TypeReference<GenericResult<StatObjectResult>>() {});

    public static final ResponseParser<GenericResult<ExistsObjectsResult>> existsObjectsResponseParser =
            json(new TypeReference<GenericResult<ExistsObjectsResult>>() {});

    public static final ResponseParser<GenericResult<StatMultipartResult>> statMultipartResponseParser =
            json(new TypeReference<GenericResult<StatMultipartResult>>() {});

    public static final ResponseParser<GenericResult<InitiateMultipartUploadResult>> initiateMultipartUploadResponseParser =
            json(new TypeReference<GenericResult<InitiateMultipartUploadResult>>() {});

    public static final ResponseParser<GenericResult<UploadPartResult>> uploadPartResponseParser =
            json(new TypeReference<GenericResult<UploadPartResult>>() {});

    public static final ResponseParser<GenericResult<CompleteMultipartUploadResult>> completeMultipartUploadResponseParser =
            json(new TypeReference<GenericResult<CompleteMultipartUploadResult>>() {});

    public static final ResponseParser<GenericResult<LoginResult>> loginResponseParser =
            json(new TypeReference<GenericResult<LoginResult>>() {});

    public static final ResponseParser<VoidResult> voidResponseParser = json(new TypeReference<VoidResult>() {});

    /**
     * Object content: the body stream, left open for the caller; successful for a 2xx status.
     */
    public static final ResponseParser<FileObject> getObjectResponseParser = response -> {
        FileObject fileObject = new FileObject();
        // Integer division keeps only the hundreds digit: 204 / 100 is 2, so it succeeds, while
        // 302 / 100 is 3, so it fails.
        fileObject.setSuccessful(response.getStatusCode() / 100 == 2);
        // Null when the reply has no body.
        fileObject.setObjectContent(response.getContent());
        return fileObject;
    };

    private static <T> ResponseParser<T> json(TypeReference<T> type) {
        return response -> {
            // A reply without a body is parsed as empty input, which Jackson rejects with a
            // JsonProcessingException, so it ends in the fallback with an empty message.
            byte[] body = new byte[0];
            if (response.getContent() != null) {
                try (InputStream content = response.getContent()) {
                    body = ByteStreams.toByteArray(content);
                }
            }
            try {
                // A body that is valid JSON keeps its own code, whatever the HTTP status was.
                return MAPPER.readValue(body, type);
            } catch (JsonProcessingException e) {
                // A 502 reply with an HTML body becomes {"code":502,"message":"<html>..."} before
                // conversion; IOExceptions other than JsonProcessingException propagate.
                ObjectNode result = MAPPER.createObjectNode().put("code", response.getStatusCode())
                        .put("message", new String(body, StandardCharsets.UTF_8));
                return MAPPER.convertValue(result, type);
            }
        };
    }
}

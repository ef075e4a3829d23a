package backend;

import com.fenvitor.transport.common.parser.ResponseParsers;
import com.fenvitor.transport.common.utils.BinaryUtil;
import com.fenvitor.transport.model.FileMode;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;

/**
 * Stand-in for the file-transfer back end, for tests and tries only: a folder tree with numeric
 * ids (root folder 0) held in memory, the objects' bytes in files of the folder it is given. It
 * serves every call of the client library and signs in any non-empty credentials.
 */
public class BackendServer {

    private final Map<Long, FileMode> nodes = new HashMap<>();

    /** Open multipart uploads: path and hash, and the parts received by number. */
    private final Map<String, JsonNode> uploads = new HashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> parts = new HashMap<>();

    private final Path folder;
    private final HttpServer server;
    private long nextId = 1;

    public BackendServer(int port, Path folder) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder.resolve("objects"));
        nodes.put(0L, node(null, "", "folder"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("back-end stand-in at http://127.0.0.1:" + server.getPort() + ", data in " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
            if (exchange.getRequestMethod().equals("GET") && path.matches("/object/\\d+")) {
                sendObject(exchange, find(Long.parseLong(path.substring(8))));
                return;
            }
            JsonNode json = body.length > 0 && !path.equals("/object") && !path.equals("/multipart/part")
                    ? ResponseParsers.MAPPER.readTree(body) : null;
            reply(exchange, 200, "ok", call(exchange.getRequestMethod() + " " + path, exchange, query, body, json));
        } catch (Refused e) {
            reply(exchange, e.code, e.getMessage(), null);
        } catch (RuntimeException e) {
            reply(exchange, 400, String.valueOf(e), null);
        }
    }

    private Object call(String route, HttpExchange exchange, Map<String, String> query, byte[] body, JsonNode json)
            throws IOException {
        switch (route) {
            case "PUT /object": {
                String path = new String(Base64.getDecoder().decode(header(exchange, "X-PATH")), StandardCharsets.UTF_8);
                return store(path, body, header(exchange, "X-HASH"));
            }
            case "PUT /object/aspera": {
                Path tmp = folder.resolve(json.path("tmpPath").asText());
                byte[] content = Files.readAllBytes(tmp);
                Files.delete(tmp);
                return store(json.path("path").asText(), content, json.path("hash").asText());
            }
            case "POST /folder": {
                FileMode parent = find(json.path("parent").asLong());
                return map("id", child(parent, json.path("name").asText(), "folder").getId());
            }
            case "GET /folder/list": {
                long id = find(Long.parseLong(query.get("id"))).getId();
                List<FileMode> children = new ArrayList<>();
                for (FileMode node : nodes.values()) {
                    if (node.getParent() != null && node.getParent() == id) {
                        children.add(node);
                    }
                }
                return children;
            }
            case "GET /object/stat": {
                FileMode node = find(Long.parseLong(query.get("id")));
                if (!String.valueOf(node.getParent()).equals(query.get("parent")) || !node.getType().equals(query.get("type"))) {
                    throw new Refused(404, "no " + query.get("type") + " " + node.getId() + " in folder " + query.get("parent"));
                }
                return node;
            }
            case "PUT /object/exists": {
                Map<String, Boolean> exists = new LinkedHashMap<>();
                for (JsonNode path : json.path("metaList")) {
                    exists.put(path.asText(), resolve(path.asText(), false) != null);
                }
                return map("exists", exists);
            }
            case "PUT /object/delete": {
                int deleted = 0;
                for (JsonNode fileMode : json.path("fileModeList")) {
                    long id = fileMode.path("id").asLong();
                    if (id != 0 && nodes.remove(id) != null) {
                        Files.deleteIfExists(objectFile(id));
                        deleted++;
                    }
                }
                return map("deleted", deleted);
            }
            case "POST /object/rename":
                find(json.path("id").asLong()).setName(json.path("name").asText());
                return null;
            case "PUT /multipart/initiate": {
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                uploads.put(uploadId, json);
                parts.put(uploadId, new TreeMap<>());
                return map("uploadId", uploadId);
            }
            case "PUT /multipart/part":
                upload(query.get("uploadId")).put(Integer.parseInt(query.get("partNumber")), body);
                return map("partNumber", Integer.parseInt(query.get("partNumber")), "size", body.length);
            case "PUT /multipart/complete": {
                String uploadId = json.path("uploadId").asText();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                for (byte[] part : upload(uploadId).values()) {
                    content.write(part);
                }
                JsonNode upload = uploads.remove(uploadId);
                parts.remove(uploadId);
                return store(upload.path("path").asText(), content.toByteArray(), upload.path("hash").asText());
            }
            case "PUT /multipart/abort":
                upload(json.path("uploadId").asText());
                uploads.remove(json.path("uploadId").asText());
                parts.remove(json.path("uploadId").asText());
                return null;
            case "PUT /multipart/stat": {
                Map<String, Set<Integer>> held = new LinkedHashMap<>();
                for (JsonNode id : json.path("ids")) {
                    TreeMap<Integer, byte[]> received = parts.get(id.asText());
                    held.put(id.asText(), received == null ? Collections.<Integer>emptySet() : received.keySet());
                }
                return map("parts", held);
            }
            case "POST /user/login": {
                String user = header(exchange, "X-USER");
                if (user == null || user.isEmpty() || header(exchange, "X-TOKEN") == null || header(exchange, "X-TOKEN").isEmpty()) {
                    throw new Refused(401, "credentials required");
                }
                return map("user", user);
            }
            default:
                throw new Refused(404, "no such call: " + route);
        }
    }

    /** Checks the MD5 that hash names (Base64), then stores the bytes as the object at path. */
    private Map<String, Object> store(String path, byte[] content, String hash) throws IOException {
        String md5 = BinaryUtil.toBase64String(BinaryUtil.calculateMd5(content));
        if (!md5.equals(hash)) {
            return map("success", false, "errorMessage", "hash mismatch: content has MD5 " + md5 + ", request names " + hash);
        }
        FileMode node = resolve(path, true);
        node.setSize(content.length);
        Files.write(objectFile(node.getId()), content);
        return map("id", node.getId(), "success", true);
    }

    private void sendObject(HttpExchange exchange, FileMode node) throws IOException {
        byte[] content = Files.readAllBytes(objectFile(node.getId()));
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            content = Arrays.copyOfRange(content, Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]) + 1);
            status = 206;
        }
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private void reply(HttpExchange exchange, int code, String message, Object data) throws IOException {
        byte[] out = ResponseParsers.MAPPER.writeValueAsBytes(map("code", code, "message", message, "data", data));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** The node at a path such as "/a/b.txt"; with create, missing folders and the file are made. */
    private FileMode resolve(String path, boolean create) {
        FileMode node = nodes.get(0L);
        String[] names = path.replaceAll("^/+", "").split("/+");
        for (int i = 0; i < names.length && node != null; i++) {
            node = create ? child(node, names[i], i == names.length - 1 ? "file" : "folder") : existing(node, names[i]);
        }
        return node;
    }

    private FileMode child(FileMode parent, String name, String type) {
        if (!"folder".equals(parent.getType())) {
            throw new Refused(400, parent.getId() + " is not a folder");
        }
        FileMode node = existing(parent, name);
        if (node == null) {
            node = node(parent.getId(), name, type);
            nodes.put(node.getId(), node);
        }
        return node;
    }

    private FileMode existing(FileMode parent, String name) {
        for (FileMode node : nodes.values()) {
            if (parent.getId().equals(node.getParent()) && node.getName().equals(name)) {
                return node;
            }
        }
        return null;
    }

    private FileMode node(Long parent, String name, String type) {
        FileMode node = new FileMode();
        node.setId(parent == null ? 0 : nextId++);
        node.setParent(parent);
        node.setName(name);
        node.setType(type);
        return node;
    }

    private FileMode find(long id) {
        FileMode node = nodes.get(id);
        if (node == null) {
            throw new Refused(404, "no object " + id);
        }
        return node;
    }

    private TreeMap<Integer, byte[]> upload(String uploadId) {
        TreeMap<Integer, byte[]> received = parts.get(uploadId);
        if (received == null) {
            throw new Refused(404, "no upload " + uploadId);
        }
        return received;
    }

    private Path objectFile(long id) {
        return folder.resolve("objects").resolve(String.valueOf(id));
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}

// Stand-in for the try-on SDK's content server, which can't be had: a small HTTP server on
// 127.0.0.1 that answers the SDK's requests from its own data folder (data/: SKUs, products, looks,
// SKU sets, backgrounds, skin care surveys, and the files that it zips on request). Each answer is
// computed from the request: filtered by type, looked up by guid, paged. Its init endpoint is the
// licence check and always refuses.
package com.renvivel.contentserver;

import com.renvivel.thirdparty.com.google.gson.Gson;
import com.renvivel.thirdparty.com.google.gson.JsonArray;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonObject;
import com.renvivel.thirdparty.com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ContentServer {
    /**
     * The port: the setting contentserver.port, or the one the SDK's config asset names.
     */
    public static final int PORT = Integer.getInteger("contentserver.port", 18480);
    /**
     * The licence check's answer: the SDK reads codes from 600 up as a refused authorization.
     */
    public static final int LICENCE_REFUSED = 601;

    private final File data;
    private final HttpServer server;
    private final String base;

    /**
     * Serves the data folder given by the setting contentserver.data (by default stubs' data
     * folder, seen from the app module).
     */
    public static ContentServer start() throws IOException {
        return new ContentServer(new File(System.getProperty("contentserver.data", "../stubs/com/renvivel/contentserver/data")), PORT);
    }

    public ContentServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBase() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
            } else if (path.equals("/service/init")) {
                send(exchange, LICENCE_REFUSED, error("licence refused"));
            } else {
                final JsonObject reply = answer(path.substring(path.lastIndexOf('/') + 1), query);
                if (reply == null) {
                    send(exchange, 404, error("unknown request " + path));
                } else if (reply.has("messagedigest") && reply.get("messagedigest").getAsString().equals(query.get("messagedigest"))) {
                    exchange.sendResponseHeaders(304, -1);
                } else {
                    reply.addProperty("status", "OK");
                    send(exchange, 200, reply);
                }
            }
        } catch (Throwable t) {
            send(exchange, 500, error(String.valueOf(t)));
        } finally {
            exchange.close();
        }
    }

    private JsonObject answer(String name, Map<String, String> query) throws IOException {
        final JsonObject reply = new JsonObject();
        final String type = query.getOrDefault("type", "");
        switch (name) {
            case "getLookList":
                return list(reply, "looks", summaries(page(filter(read("looks"), "type", "makeup"), query), "guid"));
            case "getMakeupItemListV3": {
                final List<JsonObject> looks = page(filter(read("looks"), "type", type), query);
                if ("New".equals(query.get("order"))) {
                    looks.sort(Comparator.comparingLong((JsonObject o) -> o.get("lastModified").getAsLong()).reversed());
                }
                // The look tree is the list's digest: the nail and jewelry handlers send it back as messagedigest.
                list(reply, "looks", summaries(looks, "guid"));
                reply.add("lookTree", reply.get("messagedigest"));
                return reply;
            }
            case "getMakeupItemByGuidsV2":
                reply.add("itemList", byGuids(read("looks"), "guid", query.get("guids"), look -> withZip(look, look.get("guid").getAsString(), "template", "downloadUrl", "downloadChecksum", "downloadFileSize")));
                return reply;
            case "getSkuGUIDsByType":
                return list(reply, "skus", summaries(page(filter(read("skus"), "type", type), query), "skuGUID"));
            case "getSkuByGuids":
                reply.add("skus", byGuids(read("skus"), "skuGUID", query.get("guids"), this::skuWithFiles));
                return reply;
            case "getSkuByCustShadeIds": {
                final JsonArray skus = new JsonArray();
                for (JsonObject sku : read("skus")) {
                    for (JsonElement item : sku.getAsJsonArray("items")) {
                        if (split(query.get("custshadeids")).contains(item.getAsJsonObject().get("shadeId").getAsString())) {
                            skus.add(skuWithFiles(sku));
                            break;
                        }
                    }
                }
                reply.add("skus", skus);
                return reply;
            }
            case "getProductGUIDBySkuGUID": {
                final JsonArray products = new JsonArray();
                for (JsonObject sku : read("skus")) {
                    if (split(query.get("skuguids")).contains(sku.get("skuGUID").getAsString())) {
                        final JsonObject entry = new JsonObject();
                        entry.add("skuGUID", sku.get("skuGUID"));
                        entry.add("productGUID", sku.get("productId"));
                        products.add(entry);
                    }
                }
                reply.add("products", products);
                return reply;
            }
            case "getProductMapping": {
                final JsonArray mappings = new JsonArray();
                for (JsonObject sku : filter(read("skus"), "type", type)) {
                    final JsonObject mapping = new JsonObject();
                    mapping.add("skuGUID", sku.get("skuGUID"));
                    mapping.add("productId", sku.get("productId"));
                    final JsonArray items = new JsonArray();
                    for (JsonElement e : sku.getAsJsonArray("items")) {
                        final JsonObject item = new JsonObject();
                        item.add("skuItemGUID", e.getAsJsonObject().get("itemGUID"));
                        item.add("shadetId", e.getAsJsonObject().get("shadeId"));
                        items.add(item);
                    }
                    mapping.add("items", items);
                    mappings.add(mapping);
                }
                reply.add("mappings", mappings);
                return reply;
            }
            case "getGenericStoreItemList":
                return list(reply, "items", page(storeItems(type), query));
            case "getGenericStoreItemByGuid":
                reply.add("items", byGuids(storeItems(type), "guid", query.get("guids"), item -> item));
                return reply;
            case "getTemplateByGuid":
                reply.add("items", byGuids(read("backgrounds"), "guid", query.get("guids"),
                        background -> withZip(background, background.get("guid").getAsString(), "template", "downloadURL", "downloadCheckSum", "downloadFileSize")));
                return reply;
            case "getIdSystemData": {
                // Each kind (patterns, textures, palettes, shapes) lists its asked-for ids as {version, item}.
                for (JsonObject entry : read("idsystem")) {
                    if (split(query.get("ids")).contains(entry.get("id").getAsString())) {
                        final String kind = entry.get("kind").getAsString();
                        if (!reply.has(kind)) {
                            reply.add(kind, new JsonArray());
                        }
                        final JsonObject versioned = new JsonObject();
                        versioned.add("version", entry.get("version"));
                        versioned.add("item", entry.get("item"));
                        reply.getAsJsonArray(kind).add(versioned);
                    }
                }
                return reply;
            }
            case "getGenericTag": {
                final JsonObject result = new JsonObject();
                result.add("types", new Gson().toJsonTree(filter(read("tags"), "type", type)));
                reply.add("result", result);
                reply.addProperty("messagedigest", md5(result.toString().getBytes(StandardCharsets.UTF_8)));
                return reply;
            }
            case "getSkinCareSurvey":
                for (JsonObject survey : filter(read("surveys"), "surveyId", query.get("surveyid"))) {
                    reply.add("page", survey);
                    return reply;
                }
                return null;
            case "getSkinCareRecommendation":
                reply.add("products", new Gson().toJsonTree(recommend(query)));
                return reply;
            case "getProductMaskList":
                reply.add("products", new Gson().toJsonTree(filter(read("products"), "productType", query.get("producttype"))));
                return reply;
            case "getProductMaskByProductGUIDs":
                reply.add("skus", byGuids(read("products"), "productGUID", query.get("productguids"), product -> product));
                return reply;
            default:
                return null;
        }
    }

    /**
     * The store items of a type: SKU sets (each carrying itself as payload) or backgrounds.
     */
    private List<JsonObject> storeItems(String type) throws IOException {
        if ("SkuSet".equals(type)) {
            final List<JsonObject> sets = read("skusets");
            for (JsonObject set : sets) {
                set.add("payload", set.deepCopy());
            }
            return sets;
        }
        return filter(read("backgrounds"), "type", type);
    }

    private JsonObject skuWithFiles(JsonObject sku) throws IOException {
        final String guid = sku.get("skuGUID").getAsString();
        sku.addProperty("statusCode", 0);
        withZip(sku, guid, "content", "content_zip", "content_zip_md5", null);
        return withZip(sku, guid, "images", "sku_images_room_zip", "sku_images_room_zip_md5", null);
    }

    /**
     * Adds the URL, MD5 (and size, if a key is given) of the zip of the item's folder, when the
     * data has that folder.
     */
    private JsonObject withZip(JsonObject item, String guid, String folder, String urlKey, String md5Key, String sizeKey) throws IOException {
        final File dir = new File(data, "files/" + guid + "/" + folder);
        if (dir.isDirectory()) {
            final byte[] zip = zip(dir);
            item.addProperty(urlKey, base + "/files/" + guid + "/" + folder + ".zip");
            item.addProperty(md5Key, md5(zip));
            if (sizeKey != null) {
                item.addProperty(sizeKey, zip.length);
            }
        }
        item.addProperty("statusCode", 0);
        return item;
    }

    private JsonArray byGuids(List<JsonObject> all, String key, String guids, Mapper mapper) throws IOException {
        final JsonArray found = new JsonArray();
        for (String guid : split(guids)) {
            JsonObject match = null;
            for (JsonObject item : all) {
                if (guid.equals(item.get(key).getAsString())) {
                    match = mapper.map(item);
                }
            }
            if (match == null) {
                match = new JsonObject();
                match.addProperty(key, guid);
                match.addProperty("statusCode", 1);
            }
            found.add(match);
        }
        return found;
    }

    private interface Mapper {
        JsonObject map(JsonObject item) throws IOException;
    }

    /**
     * Adds the list and its digest, which changes whenever the list does.
     */
    private static JsonObject list(JsonObject reply, String key, List<JsonObject> items) {
        final JsonElement list = new Gson().toJsonTree(items);
        reply.add(key, list);
        reply.addProperty("messagedigest", md5(list.toString().getBytes(StandardCharsets.UTF_8)));
        return reply;
    }

    private static List<JsonObject> summaries(List<JsonObject> items, String guidKey) {
        final List<JsonObject> summaries = new ArrayList<>();
        for (JsonObject item : items) {
            final JsonObject summary = new JsonObject();
            summary.add(guidKey, item.get(guidKey));
            summary.add("lastModified", item.get("lastModified"));
            summaries.add(summary);
        }
        return summaries;
    }

    /**
     * Page "page" (from 1) of "pagesize" items; all of them without those parameters.
     */
    private static List<JsonObject> page(List<JsonObject> items, Map<String, String> query) {
        if (!query.containsKey("pagesize")) {
            return items;
        }
        final int size = Integer.parseInt(query.get("pagesize"));
        final int from = Math.min(items.size(), (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * size);
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + size)));
    }

    private static List<JsonObject> filter(List<JsonObject> items, String key, String value) {
        final Predicate<JsonObject> keep = item -> item.has(key) && item.get(key).getAsString().equalsIgnoreCase(value);
        final List<JsonObject> kept = new ArrayList<>();
        for (JsonObject item : items) {
            if (keep.test(item)) {
                kept.add(item);
            }
        }
        return kept;
    }

    /**
     * The products of the options that the answers (a JSON array of answers, each a JSON array of
     * option ids) picked in the survey of surveyid, those picked most often first.
     */
    private List<String> recommend(Map<String, String> query) throws IOException {
        final Map<String, JsonArray> productsOfOption = new HashMap<>();
        for (JsonObject survey : filter(read("surveys"), "surveyId", query.get("surveyid"))) {
            for (JsonElement element : survey.getAsJsonArray("elements")) {
                for (JsonElement option : element.getAsJsonObject().getAsJsonArray("options")) {
                    productsOfOption.put(option.getAsJsonObject().get("id").getAsString(), option.getAsJsonObject().getAsJsonArray("products"));
                }
            }
        }
        final Map<String, Integer> picks = new java.util.LinkedHashMap<>();
        for (JsonElement answer : JsonParser.parseString(query.get("answers")).getAsJsonArray()) {
            for (JsonElement optionId : JsonParser.parseString(answer.getAsString()).getAsJsonArray()) {
                for (JsonElement product : productsOfOption.getOrDefault(optionId.getAsString(), new JsonArray())) {
                    picks.merge(product.getAsString(), 1, Integer::sum);
                }
            }
        }
        final List<String> products = new ArrayList<>(picks.keySet());
        products.sort(Comparator.comparing(picks::get).reversed());
        return products;
    }

    private List<JsonObject> read(String kind) throws IOException {
        final List<JsonObject> items = new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(new File(data, kind + ".json").toPath(), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonArray()) {
                items.add(e.getAsJsonObject());
            }
        }
        return items;
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        final File file = new File(data, "files/" + name.replace("..", ""));
        final File dir = new File(file.getPath().replaceFirst("\\.zip$", ""));
        if (name.endsWith(".zip") && dir.isDirectory()) {
            send(exchange, 200, zip(dir));
        } else if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, error("no file " + name));
        }
    }

    /**
     * The folder's files, zipped the same way on every request, so its MD5 stays the same.
     */
    private static byte[] zip(File dir) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            final File[] files = dir.listFiles(File::isFile);
            Arrays.sort(files);
            for (File f : files) {
                final ZipEntry entry = new ZipEntry(f.getName());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> split(String list) {
        return list == null || list.isEmpty() ? new ArrayList<>() : Arrays.asList(list.split(","));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static JsonObject error(String message) {
        final JsonObject reply = new JsonObject();
        reply.addProperty("status", "ERROR");
        reply.addProperty("message", message);
        return reply;
    }

    private static void send(HttpExchange exchange, int code, JsonObject reply) throws IOException {
        send(exchange, code, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

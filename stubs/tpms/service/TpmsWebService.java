/*
 * Stand-in for the TPMS web service (POST /TPMS/Service/<Method>, form-urlencoded, JSON
 * replies), which can't be had. CarList, AllCarSetting and UploadImage keep each member's car
 * list, its DataVersion and pictures, in memory. MemberLogin, MemberRegister and
 * MemberResetPassword are a plain sign-in stand-in: any non-empty e-mail and password (or member
 * id and token) are accepted.
 *
 * It serves HTTPS with the self-signed certificate for 127.0.0.1 in service.p12 (password
 * "tpms-stand-in"); the tests trust it through javax.net.ssl.trustStore.
 *
 * Run: java -cp target/classes:<gson jar> tpms.service.TpmsWebService [port]   (default 8080)
 */
package tpms.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TpmsWebService {

    private final Map<String, JsonObject> carData = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port);
        System.out.println("TPMS web service on 127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Serves on 127.0.0.1 at the port (0 picks a free one).
     */
    public static HttpServer start(int port) throws IOException {
        TpmsWebService service = new TpmsWebService();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        char[] password = "tpms-stand-in".toCharArray();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(TpmsWebService.class.getResourceAsStream("service.p12"), password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/TPMS/Service/", service::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/TPMS/Service/".length());
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (exchange.getRequestURI().getRawQuery() != null) {
            form.putAll(parse(exchange.getRequestURI().getRawQuery()));
        }
        JsonObject reply = answer(method, form);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.has("ResponseCode") ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    JsonObject answer(String method, Map<String, String> form) {
        String email = form.getOrDefault("Email", "");
        switch (method) {
            case "MemberLogin":
                boolean byPassword = !email.isEmpty() && !form.getOrDefault("Password", "").isEmpty();
                boolean byToken = !form.getOrDefault("MemberId", "").isEmpty() && !form.getOrDefault("Token", "").isEmpty();
                if (!byPassword && !byToken) {
                    return reply(401, "E-mail and password are required");
                }
                JsonObject member = new JsonObject();
                member.addProperty("MemberId", byPassword
                        ? UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString() : form.get("MemberId"));
                member.addProperty("Token", UUID.randomUUID().toString());
                JsonObject login = reply(200, "OK");
                login.add("ResponseData", member);
                return login;
            case "MemberRegister":
                return email.isEmpty() || form.getOrDefault("Password", "").isEmpty()
                        ? reply(400, "E-mail and password are required") : reply(200, "OK");
            case "MemberResetPassword":
                return email.isEmpty() ? reply(400, "E-mail is required") : reply(200, "OK");
            case "CarList":
                JsonObject list = reply(200, "OK");
                list.add("ResponseData", cars(email).deepCopy());
                return list;
            case "AllCarSetting":
                JsonObject stored = JsonParser.parseString(form.getOrDefault("AllCarJson", "{}")).getAsJsonObject();
                if (!stored.has("CarList")) {
                    stored.add("CarList", new JsonArray());
                }
                stored.addProperty("DataVersion", Long.parseLong(form.getOrDefault("DataVersion", "0")));
                carData.put(email, stored);
                return reply(200, "OK");
            case "UploadImage":
                for (JsonElement car : cars(email).getAsJsonArray("CarList")) {
                    if (car.getAsJsonObject().has("CarId")
                            && car.getAsJsonObject().get("CarId").getAsString().equals(form.get("CarId"))) {
                        car.getAsJsonObject().addProperty("Picture", form.getOrDefault("ImageBase64", ""));
                        return reply(200, "OK");
                    }
                }
                return reply(404, "No such car");
            default:
                return new JsonObject();
        }
    }

    private JsonObject cars(String email) {
        return carData.computeIfAbsent(email, key -> {
            JsonObject empty = new JsonObject();
            empty.add("CarList", new JsonArray());
            empty.addProperty("DataVersion", 0);
            return empty;
        });
    }

    private static JsonObject reply(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ResponseCode", code);
        reply.addProperty("Message", message);
        return reply;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}

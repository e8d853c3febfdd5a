// Stand-in for the backend API server, which can't be had here: a small working replacement that
// serves the endpoints the child app calls, on a loopback port. The parent's rules come from a
// JSON file it is started with (the parent app would set them); what the app sends is kept and
// answered from. Run it with no build, with Gson's jar (where `mvn test` put it) on the class path:
//   java -cp ~/.m2/repository/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar stubs/api/apistub/ApiServer.java stubs/api/rules.json 8080
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    /** Whole numbers stay whole; nulls and characters such as '=' are written as they are. */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();
    static final Type OBJECT = new TypeToken<Map<String, Object>>() {
    }.getType();
    /** Fields each request to the parent must carry. */
    static final Map<String, String[]> REQUIRED = Map.of(
            "unblockapp", new String[]{"manageremailId", "deviceId", "appName", "status"},
            "increasedailylimit", new String[]{"manageremailId", "deviceId", "appName", "totalTime", "remainingTime", "excessTime"},
            "removeappfromspecificschedule", new String[]{"manageremailId", "deviceId", "appName", "timeTableName"},
            "newappsinstalled", new String[]{"manageremailId", "deviceId", "apps", "packageNames", "appIcons"},
            "appsuninstalled", new String[]{"manageremailId", "deviceId", "apps"},
            "hamperedsetting", new String[]{"manageremailId", "deviceId", "settingName"});

    final Path rulesFile;
    final HttpServer server;
    final SecureRandom random = new SecureRandom();
    /** The OTP last sent to each phone number. */
    public final Map<String, String> otps = new ConcurrentHashMap<>();
    /** Every accepted request body, by endpoint. */
    public final Map<String, List<Map<String, Object>>> received = new ConcurrentHashMap<>();

    public ApiServer(Path rulesFile, int port) throws IOException {
        this.rulesFile = rulesFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/prod/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = new ApiServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("API stand-in on http://127.0.0.1:" + api.port() + " (start the app with -Dapi.url=http://127.0.0.1:" + api.port() + ")");
    }

    void handle(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring("/prod/".length());
        Map<String, Object> body = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                body.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> reply;
        try {
            if (!text.isBlank()) {
                body.putAll(GSON.fromJson(text, OBJECT));
            }
            reply = answer(endpoint, body);
        } catch (RuntimeException e) {
            reply = failure("E400", "bad request: " + e.getMessage());
        }
        System.out.println(endpoint + " -> " + reply.get("status"));
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    Map<String, Object> answer(String endpoint, Map<String, Object> body) throws IOException {
        Map<String, Object> rules = GSON.fromJson(Files.readString(rulesFile), OBJECT);
        String manager = (String) rules.get("manageremailid");
        switch (endpoint) {
            case "verifyteammemberdevice": {
                String phone = text(body, "teammemberPhoneno");
                if (phone.isEmpty()) {
                    return failure("E400", "teammemberPhoneno is required");
                }
                String otp = String.format("%08d", random.nextInt(100_000_000));
                otps.put(phone, otp);
                System.out.println("SMS to " + phone + ": your OTP is " + otp);
                return success(null, null);
            }
            case "registerteammemberdevice": {
                String phone = text(body, "teammemberPhoneno");
                String otp = text(body, "otp");
                boolean carrierless = phone.equals("NA") && otp.equals("nullValue");
                if (!carrierless && !otp.equals(otps.get(phone))) {
                    return failure("E401", "wrong OTP");
                }
                otps.remove(phone);
                keep(endpoint, body);
                return success("manageremailid", manager);
            }
            case "getteammemberdetails":
                if (!text(body, "manageremailid").equals(manager)) {
                    return failure("E404", "unknown manager");
                }
                return success("memberdetails", rules.get("memberdetails"));
            default:
                String[] required = REQUIRED.get(endpoint);
                if (required == null) {
                    return failure("E404", "no such endpoint: " + endpoint);
                }
                for (String field : required) {
                    if (text(body, field).isEmpty()) {
                        return failure("E400", field + " is required");
                    }
                }
                if (!text(body, "manageremailId").equals(manager)) {
                    return failure("E404", "unknown manager");
                }
                keep(endpoint, body);
                return success("successMessage", "Your request has reached your parent");
        }
    }

    void keep(String endpoint, Map<String, Object> body) {
        received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(body);
    }

    static String text(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value == null ? "" : value instanceof String ? ((String) value).trim() : GSON.toJson(value);
    }

    static Map<String, Object> success(String key, Object value) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "success");
        if (key != null) {
            reply.put(key, value);
        }
        return reply;
    }

    static Map<String, Object> failure(String errorId, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "failure");
        reply.put("errorid", errorId);
        reply.put("errorMessage", message);
        return reply;
    }
}

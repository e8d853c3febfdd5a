// Stand-in for the backend API server, which can't be had here: a small working replacement that
// serves the endpoints the child app calls, on a loopback port. The parent's rules come from a
// JSON file it is started with (the parent app would set them); what the app sends is kept and
// answered from. Run it with no build:  java stubs/api/apistub/ApiServer.java stubs/api/rules.json 8080
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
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
                body.putAll(Json.object(Json.parse(text)));
            }
            reply = answer(endpoint, body);
        } catch (RuntimeException e) {
            reply = failure("E400", "bad request: " + e.getMessage());
        }
        System.out.println(endpoint + " -> " + reply.get("status"));
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    Map<String, Object> answer(String endpoint, Map<String, Object> body) throws IOException {
        Map<String, Object> rules = Json.object(Json.parse(Files.readString(rulesFile)));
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
        return value == null ? "" : value instanceof String ? ((String) value).trim() : Json.write(value);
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

    /** Just enough JSON: objects, arrays, strings, numbers, true, false and null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.space();
            if (p.i != text.length()) {
                throw new IllegalArgumentException("trailing text at " + p.i);
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object value) {
            if (!(value instanceof Map)) {
                throw new IllegalArgumentException("not a JSON object");
            }
            return (Map<String, Object>) value;
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        char next() {
            space();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return s.charAt(i);
        }

        void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (next() == '}') {
                    i++;
                    return map;
                }
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (comma());
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (next() == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                } while (comma());
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            if (start == i) {
                throw new IllegalArgumentException("unexpected " + c + " at " + i);
            }
            return Double.valueOf(s.substring(start, i));
        }

        boolean comma() {
            if (next() == ',') {
                i++;
                return true;
            }
            return false;
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        static String write(Object value) {
            if (value == null) {
                return "null";
            }
            if (value instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<?, ?> e = it.next();
                    sb.append(write(e.getKey().toString())).append(':').append(write(e.getValue())).append(it.hasNext() ? "," : "");
                }
                return sb.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Iterator<?> it = ((List<?>) value).iterator(); it.hasNext(); ) {
                    sb.append(write(it.next())).append(it.hasNext() ? "," : "");
                }
                return sb.append(']').toString();
            }
            if (value instanceof Double) {
                double d = (Double) value;
                return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
            }
            if (value instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                return sb.append('"').toString();
            }
            return value.toString();
        }
    }
}

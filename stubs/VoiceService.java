// Stand-in for the voice service, which can't be had here: no speech recognition or AI, it takes the
// uploaded audio's bytes as the words. From the project root: java stubs/VoiceService.java [access code]
import static java.nio.charset.StandardCharsets.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class VoiceService {
  static final int VOICE_SECONDS_LIMIT = 600;
  static final int AI_COMMANDS_LIMIT = 50;
  static String accessCode;
  static boolean deleted;
  static int voiceSecondsUsed;
  static int aiCommandsUsed;

  public static void main(String[] args) throws Exception {
    accessCode = args.length > 0 ? args[0] : "stand-in";
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/stand-in.p12")) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", VoiceService::handle);
    server.start();
    System.out.println("Voice service stand-in on https://127.0.0.1:443, access code " + accessCode);
  }

  static void handle(HttpExchange exchange) throws IOException {
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    byte[] body = exchange.getRequestBody().readAllBytes();
    String json = new String(body, UTF_8);
    if (route.equals("GET /health")) {
      reply(exchange, 200, "{}");
    } else if (deleted || !("Bearer " + accessCode).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      reply(exchange, 401, "{\"detail\": \"Unauthorized.\"}");
    } else if (route.equals("GET /v1/status")) {
      reply(exchange, 200, "{\"status\": \"ready\"}");
    } else if (route.equals("POST /v1/voice")) {
      Map<String, String> form = form(exchange.getRequestHeaders().getFirst("Content-Type"), body);
      String words = form.getOrDefault("audio", "").trim();
      if (words.isEmpty()) {
        reply(exchange, 200, "{\"speech_detected\": false}");
        return;
      }
      voiceSecondsUsed += (int) Math.ceil(Long.parseLong(form.get("duration_ms")) / 1000.0);
      reply(exchange, 200, "{\"transcript\": " + quote(words) + ", \"result\": " + quote(rewrite(words, form.get("mode"))) + "}");
    } else if (route.equals("POST /v1/transform")) {
      String transcript = field(json, "transcript").trim();
      if (transcript.isEmpty()) reply(exchange, 400, "{\"detail\": \"Nothing to transform.\"}");
      else reply(exchange, 200, "{\"result\": " + quote(rewrite(transcript, field(json, "mode"))) + "}");
    } else if (route.equals("GET /v1/usage")) {
      reply(exchange, 200, String.format(
          "{\"metered\": true, \"voice_seconds_limit\": %d, \"voice_seconds_used\": %d, \"voice_seconds_remaining\": %d,"
              + " \"ai_commands_remaining\": %d, \"period_end\": \"%s\"}",
          VOICE_SECONDS_LIMIT, voiceSecondsUsed, Math.max(0, VOICE_SECONDS_LIMIT - voiceSecondsUsed),
          Math.max(0, AI_COMMANDS_LIMIT - aiCommandsUsed), LocalDate.now().withDayOfMonth(1).plusMonths(1)));
    } else if (route.equals("DELETE /v1/account")) {
      deleted = field(json, "confirmation").equals("DELETE MY ACCOUNT");
      if (deleted) reply(exchange, 200, "{\"deleted\": true}");
      else reply(exchange, 400, "{\"detail\": \"Type DELETE MY ACCOUNT to confirm.\"}");
    } else {
      reply(exchange, 404, "{\"detail\": \"Not found.\"}");
    }
  }

  // Natural: a capital first letter and a full stop when no end mark is there; AI: that in upper case.
  static String rewrite(String words, String mode) {
    String text = Character.toUpperCase(words.charAt(0)) + words.substring(1);
    if (!text.matches("(?s).*[.!?]")) text += ".";
    if (!"ai".equals(mode)) return text;
    aiCommandsUsed++;
    return text.toUpperCase();
  }

  // The parts of a multipart/form-data body by name, each read as UTF-8.
  static Map<String, String> form(String contentType, byte[] body) {
    String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
    Map<String, String> parts = new HashMap<>();
    for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
      int content = part.indexOf("\r\n\r\n");
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
      if (content < 0 || !name.find()) continue;
      String value = part.substring(content + 4, part.length() - 2);
      parts.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
    }
    return parts;
  }

  // A string member of a flat JSON object, unescaped; empty when absent.
  static String field(String json, String key) {
    Matcher value = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    if (!value.find()) return "";
    return Pattern.compile("\\\\(u....|.)").matcher(value.group(1)).replaceAll(escape -> {
      String e = escape.group(1);
      int simple = "btnfr".indexOf(e);
      return Matcher.quoteReplacement(e.length() > 1 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
          : simple >= 0 ? "\b\t\n\f\r".substring(simple, simple + 1) : e);
    });
  }

  static String quote(String text) {
    return '"' + Pattern.compile("[\"\\\\\\x00-\\x1f]").matcher(text)
        .replaceAll(c -> Matcher.quoteReplacement(String.format("\\u%04x", (int) c.group().charAt(0)))) + '"';
  }

  static void reply(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}

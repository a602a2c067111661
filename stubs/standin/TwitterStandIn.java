// Stand-in for Twitter, a sign-in and posting service that can't be had here: a small HTTP server on
// 127.0.0.1 that signs in through OAuth 1.0a's three steps and keeps the statuses posted, refusing a
// duplicate with 403.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TwitterStandIn {
    /** 投稿された文字列 */
    public final List<String> statuses = new CopyOnWriteArrayList<>();
    /** 投稿された画像 */
    public final List<byte[]> images = new CopyOnWriteArrayList<>();
    /** リクエストトークンごとのコールバックURL */
    private final Map<String, String> callbacks = new ConcurrentHashMap<>();
    /** リクエストトークンごとのベリファイア */
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TwitterStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18707), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Requests are never checked for a consumer key or an OAuth signature here, so any key passes;
     * Twitter rejects a request whose signature does not verify with 401.
     */
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // OAuth parameters come in the Authorization header or the form body.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        auth += "&" + body;
        String token = param(auth, "oauth_token");
        if (path.equals("/oauth/request_token")) {
            token = UUID.randomUUID().toString();
            callbacks.put(token, param(auth, "oauth_callback"));
            reply(ex, 200, "oauth_token=" + token + "&oauth_token_secret=s" + token);
        } else if (path.equals("/oauth/authorize")) {
            // The user signs in: back to the token's callback with a new verifier.
            token = param(ex.getRequestURI().getQuery(), "oauth_token");
            if (token == null || !callbacks.containsKey(token)) {
                reply(ex, 404, "unknown token");
                return;
            }
            // Unlike Twitter, which shows a sign-in page and waits for the user, this redirects at
            // once for any known token.
            String verifier = UUID.randomUUID().toString();
            verifiers.put(token, verifier);
            ex.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token
                    + "&oauth_verifier=" + verifier);
            reply(ex, 302, "");
        } else if (path.equals("/oauth/access_token")) {
            String verifier = verifiers.remove(String.valueOf(token));
            if (verifier == null || !verifier.equals(param(auth, "oauth_verifier"))) {
                reply(ex, 401, "invalid verifier");
                return;
            }
            reply(ex, 200, "oauth_token=a" + token + "&oauth_token_secret=s" + token
                    + "&user_id=1&screen_name=player");
        } else if (path.equals("/1.1/statuses/update.json")) {
            post(ex, new String(param(body, "status").getBytes(ISO_8859_1), UTF_8), null);
        } else if (path.equals("/1.1/statuses/update_with_media.json")) {
            // multipart/form-data: the parts "status" and "media[]"
            String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
            String status = null;
            byte[] image = null;
            Matcher part = Pattern.compile("name=\"([^\"]*)\".*?\r\n\r\n(.*?)\r\n--" + Pattern.quote(boundary),
                    Pattern.DOTALL).matcher(body);
            while (part.find()) {
                byte[] content = part.group(2).getBytes(ISO_8859_1);
                if (part.group(1).equals("status")) {
                    status = new String(content, UTF_8);
                } else if (part.group(1).equals("media[]")) {
                    image = content;
                }
            }
            post(ex, status, image);
        } else {
            reply(ex, 404, "not found");
        }
    }

    /** 投稿を保存、重複内容は403 */
    private synchronized void post(HttpExchange ex, String status, byte[] image) throws IOException {
        if (statuses.contains(status)) {
            reply(ex, 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
            return;
        }
        statuses.add(status);
        if (image != null) {
            images.add(image);
        }
        reply(ex, 200, "{\"id\":" + statuses.size() + "}");
    }

    /** OAuthヘッダ、クエリ、フォームから値を取り出す */
    private static String param(String text, String name) {
        Matcher m = Pattern.compile("(?:^|[ ,&])" + name + "=\"?([^\"&,]*)").matcher(String.valueOf(text));
        return m.find() ? URLDecoder.decode(m.group(1), ISO_8859_1) : null;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

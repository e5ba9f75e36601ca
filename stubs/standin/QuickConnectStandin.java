// Stand-in for the QuickConnect directory (global.quickconnect.to/Serv.php): get_server_info resolves
// an ID registered with it to the NAS stand-in on 127.0.0.1.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.HttpStandin.Reply;
import standin.HttpStandin.Request;

import static standin.HttpStandin.map;

public class QuickConnectStandin implements HttpStandin.Handler {

    /** Every request body received. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> ids;
    private final int port, httpsPort;

    public QuickConnectStandin(int port, int httpsPort, String... ids) {
        this.port = port;
        this.httpsPort = httpsPort;
        this.ids = Arrays.asList(ids);
    }

    @Override
    public Reply handle(Request r) {
        // Only a POST to /Serv.php is answered here; any other method or path gets a plain 404.
        if (!r.method.equals("POST") || !r.path.equals("/Serv.php")) return Reply.text(404, "text/plain", "Not Found");
        String body = new String(r.body, StandardCharsets.UTF_8);
        requests.add(body);
        JsonElement json = JsonParser.parseString(body);
        if (!json.isJsonArray()) return Reply.json(answer(json.getAsJsonObject()));
        JsonArray answers = new JsonArray();
        for (JsonElement e : json.getAsJsonArray()) answers.add(HttpStandin.GSON.toJsonTree(answer(e.getAsJsonObject())));
        return Reply.json(answers);
    }

    private Object answer(JsonObject q) {
        if (!q.has("command") || !q.get("command").getAsString().equals("get_server_info")
                || !q.has("serverID") || !ids.contains(q.get("serverID").getAsString())) {
            return map("errno", 4);
        }
        // Every registered ID gets the same fixed answer, with ddns "NULL", ext_port 0 and the
        // constructor's ports, instead of the per-server data the real directory returns.
        return map("command", "get_server_info", "errno", 0, "version", 1,
                "server", map("ddns", "NULL", "external", map("ip", "127.0.0.1"),
                        "interface", List.of(map("ip", "127.0.0.1"))),
                "service", map("port", port, "ext_port", 0, "https_port", httpsPort));
    }
}

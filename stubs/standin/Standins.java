// Starts all server stand-ins: the NAS on 127.0.0.1:<port> (and <httpsport>), and on 127.0.0.1:443 one HTTPS
// server for the QuickConnect directory, the app's backend and the book site, chosen by the Host header.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.HttpStandin.Reply;

public class Standins {

    public static final String[] BACKEND_HOSTS = {"backend.example", "stats.example", "api.example",
            "audiobooks-api.example", "app-backend.example"};

    public static NasStandin nas;
    public static QuickConnectStandin quickConnect;
    public static BackendStandin backend;
    public static BookSiteStandin bookSite;
    public static int nasPort, nasHttpsPort;
    private static final List<HttpStandin> servers = new ArrayList<>();

    /**
     * Arguments key=value: folder (required), port (5000), httpsport (0 = none), users ("name:password" or
     * "name:password:otpcode", comma-separated), quickconnect (IDs, comma-separated), version (52),
     * numdaysads (2), keystore (stubs/standin.p12, password "standin").
     */
    public static synchronized void start(String... args) throws Exception {
        stop();
        Map<String, String> c = new HashMap<>(Map.of("port", "5000", "httpsport", "0", "users", "",
                "quickconnect", "", "version", "52", "numdaysads", "2", "keystore", "stubs/standin.p12"));
        for (String arg : args) c.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        int port = Integer.parseInt(c.get("port")), httpsPort = Integer.parseInt(c.get("httpsport"));
        SSLContext tls = tls(c.get("keystore"));

        nas = new NasStandin(new File(c.get("folder")), c.get("users").split(","));
        servers.add(new HttpStandin(port, null, nas));
        nasPort = servers.get(0).getPort();
        if (httpsPort > 0) servers.add(new HttpStandin(httpsPort, tls, nas));
        nasHttpsPort = httpsPort > 0 ? servers.get(1).getPort() : 0;
        quickConnect = new QuickConnectStandin(nasPort, nasHttpsPort, c.get("quickconnect").split(","));
        backend = new BackendStandin(Integer.parseInt(c.get("version")), Integer.parseInt(c.get("numdaysads")));
        bookSite = new BookSiteStandin();
        Map<String, HttpStandin.Handler> hosts = new HashMap<>();
        hosts.put("global.quickconnect.to", quickConnect);
        hosts.put("www.goodreads.com", bookSite);
        for (String host : BACKEND_HOSTS) hosts.put(host, backend);

        // where the hosts file (-Djdk.net.hosts.file) points the app's host names
        InetAddress hostsAddress = InetAddress.getByName("www.goodreads.com");
        // One loopback listener serves all the app's host names, routed by the Host header. A host
        // missing from the map gets a plain-text 404 rather than a connection to a real server.
        servers.add(new HttpStandin(hostsAddress, 443, tls, r -> hosts.containsKey(r.host) ? hosts.get(r.host).handle(r)
                : Reply.text(404, "text/plain", "Unknown host " + r.host)));
    }

    public static synchronized void stop() throws IOException {
        for (HttpStandin server : servers) server.close();
        servers.clear();
    }

    private static SSLContext tls(String keystore) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("Stand-ins running: NAS on 127.0.0.1:" + nasPort + ", HTTPS hosts on 127.0.0.1:443");
        Thread.currentThread().join();
    }
}

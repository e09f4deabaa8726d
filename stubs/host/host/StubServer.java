// Stand-in for the two web servers that the app reads and that can't be reached from here: the
// vehicle feed https://bus-locations.example/tbr/loc and the lines page
// https://lines.example/tbr/num. It serves both over HTTPS on 127.0.0.1:443 from two plain files,
// read again on every request: the system properties stub.vehicles and stub.lines name them
// (stubs/vehicles.txt and stubs/lines.txt by default), and a missing file answers 404. stubs/hosts
// points both host names here, and its certificate is the build's key store, which the JVM trusts
// through javax.net.ssl.trustStore (pom.xml).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static HttpsServer sServer;

    private interface Page {
        String make(List<String> fileLines) throws JSONException;
    }

    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/tbr/loc", exchange ->
                answer(exchange, "stub.vehicles", "stubs/vehicles.txt", "application/json", StubServer::vehicles));
        server.createContext("/tbr/num", exchange ->
                answer(exchange, "stub.lines", "stubs/lines.txt", "text/html", StubServer::linesPage));
        server.start();
        sServer = server;
    }

    // One vehicle a line: id, line, type (bus or tram), longitude, latitude and bearing.
    private static String vehicles(List<String> fileLines) throws JSONException {
        JSONArray vehicles = new JSONArray();
        for (String line : fileLines) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 6) {
                vehicles.put(new JSONObject()
                        .put("id", f[0])
                        .put("lCode", f[1])
                        .put("type", f[2])
                        .put("x", Double.parseDouble(f[3]))
                        .put("y", Double.parseDouble(f[4]))
                        .put("bearing", Double.parseDouble(f[5])));
            }
        }
        return vehicles.toString();
    }

    // One line number a line, each a div whose id is an 11-character prefix and the number.
    private static String linesPage(List<String> fileLines) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body>\n");
        for (String line : fileLines) {
            if (!line.trim().isEmpty()) {
                page.append("<div class=\"lineSymbol\" id=\"lineSymbol_").append(line.trim()).append("\">")
                        .append(line.trim()).append("</div>\n");
            }
        }
        return page.append("</body></html>\n").toString();
    }

    private static void answer(HttpExchange exchange, String fileProperty, String defaultFile, String type, Page page)
            throws IOException {
        byte[] body;
        int status = 200;
        try {
            body = page.make(Files.readAllLines(Paths.get(System.getProperty(fileProperty, defaultFile))))
                    .getBytes(StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            status = 404;
            body = "Not found\n".getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

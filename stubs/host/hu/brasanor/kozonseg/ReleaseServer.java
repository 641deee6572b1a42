// Stand-in for the release server updates.example, which this host cannot reach: a plain HTTPS
// file server on 127.0.0.1:443 serving audience-release.json and audience.apk from a folder. The
// name reaches it through the JVM's hosts file and trust store (see pom.xml and src/test/host.sh).
package hu.brasanor.kozonseg;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class ReleaseServer {
    static final Path HOST = Path.of("target", "host");
    private static HttpsServer server;

    /** Serves the files of folder from now on; starts the server the first time. */
    static synchronized void serve(Path folder) throws Exception {
        if (server == null) {
            char[] password = "secret".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream input = Files.newInputStream(HOST.resolve("tls.p12"))) {
                keys.load(input, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.start();
        } else {
            server.removeContext("/");
        }
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = folder.resolve(name);
            if ((name.equals("audience-release.json") || name.equals("audience.apk")) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
    }
}

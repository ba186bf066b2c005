/* Stand-in for the game-data replicas that BuildConfig.DATA_URLS names: a small HTTP server on
 * 127.0.0.1 that serves the files of a folder under a base path and answers 404 for what the
 * folder lacks. The placeholder data tree beside this file (1/) is DATA_VERSION "1". */
package replica;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ReplicaServer {
  private ReplicaServer() {}

  /** Serves root under base (such as "/data") on a free local port; its URL is url(server, base). */
  public static HttpServer serve(File root, String base) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String top = root.getCanonicalPath() + File.separator;
    server.createContext(base + "/", x -> {
      File f = new File(root, x.getRequestURI().getPath().substring(base.length()));
      if (f.isFile() && f.getCanonicalPath().startsWith(top)) {
        byte[] body = Files.readAllBytes(f.toPath());
        x.sendResponseHeaders(200, body.length);
        try (OutputStream os = x.getResponseBody()) { os.write(body); }
      } else {
        x.sendResponseHeaders(404, -1);
      }
      x.close();
    });
    server.start();
    return server;
  }

  public static String url(HttpServer server, String base) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + base;
  }
}

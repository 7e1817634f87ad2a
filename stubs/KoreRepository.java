/*
 * Stand-in for the Kore Maven repository, which can't be had here: serves the files under FOLDER
 * over HTTP on localhost, 404 for a missing file and, when USER and PASSWORD are given, 401 for a
 * request without that Basic authorization. PORT 0 takes a free port; the URL is printed on start.
 * Run: java stubs/KoreRepository.java FOLDER PORT [USER PASSWORD]
 */
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;

public class KoreRepository {
   public static void main(String[] args) throws Exception {
      var root = Path.of(args[0]).toAbsolutePath().normalize();
      var expected = args.length > 3 ? "Basic " + Base64.getEncoder().encodeToString(
            (args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8)) : null;
      var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
            Integer.parseInt(args[1])), 0);
      server.createContext("/", exchange -> {
         var file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
         if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
         } else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
         } else {
            exchange.sendResponseHeaders(200, Files.size(file));
            try (var body = exchange.getResponseBody()) {
               Files.copy(file, body);
            }
         }
         exchange.close();
      });
      server.start();
      System.out.println("http://localhost:" + server.getAddress().getPort() + "/");
   }
}

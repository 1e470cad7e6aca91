package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Part of the stand-ins (GameServerStub, BillingServerStub): an HTTP server on 127.0.0.1 only that
 * hands each exchange to serve.
 */
abstract class LoopbackServer {
   private HttpServer server;
   int port;
   /** Prints one line per request to System.out. */
   public boolean log = true;

   /** Starts serving on 127.0.0.1:port (0 takes a free port) and returns the port. */
   public synchronized int start(int port) throws IOException {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
      server.createContext("/", new HttpHandler() {
         public void handle(HttpExchange exchange) throws IOException {
            serve(exchange);
         }
      });
      server.start();
      this.port = server.getAddress().getPort();
      return this.port;
   }

   public synchronized void stop() {
      if (server != null) {
         server.stop(0);
         server = null;
      }
   }

   public int getPort() {
      return port;
   }

   abstract void serve(HttpExchange exchange) throws IOException;
}

package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for the billing service of the payment module, which can't be had here. It serves
 * the client's RequestThread on 127.0.0.1 only: GET &lt;url&gt;?type=1&amp;orderId=ID (the order
 * information) and GET &lt;url&gt;?type=2&amp;orderId=ID (the order state), answered as JSON objects
 * with the keys PayResponseHandler reads. It knows the orders added by addOrder and answers every
 * one of them UNPAID (orderState "1"); only a test's own call of setPaid marks one paid.
 * Start: java -cp &lt;classes&gt; stubs.BillingServerStub [port] (default 8766; it adds order "1");
 * the client's setting billing-server is then http://127.0.0.1:&lt;port&gt;/billing . From a test:
 * new BillingServerStub().start(0), addOrder(..), url(), stop(). See /work/notes/payment.md.
 */
public final class BillingServerStub extends LoopbackServer {
   public static final int DEFAULT_PORT = 8766;
   public static final String PATH = "/billing";
   /** The order state of an order not paid (PayResponseHandler takes only "2" as paid). */
   public static final String UNPAID = "1";
   static final String PAID = "2";

   /** An order the stand-in knows: what is bought and its price in fen. */
   static final class Order {
      final String goodsName;
      final int amountFen;

      Order(String goodsName, int amountFen) {
         this.goodsName = goodsName;
         this.amountFen = amountFen;
      }
   }

   private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
   private final Set<String> paid = new HashSet<String>();

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
      BillingServerStub stub = new BillingServerStub();
      stub.addOrder("1", "Stand-in goods", 600);
      stub.start(port);
      System.out.println("Stand-in billing service on " + stub.url() + " (order 1)");
   }

   /** The value for the client's setting billing-server. */
   public String url() {
      return "http://127.0.0.1:" + port + PATH;
   }

   /** Makes an order known, unpaid. */
   public synchronized void addOrder(String orderId, String goodsName, int amountFen) {
      orders.put(orderId, new Order(goodsName, amountFen));
   }

   /** For tests only: marks a known order paid, so its type 2 answer has orderState "2". */
   public synchronized void setPaid(String orderId) {
      if (orders.containsKey(orderId)) {
         paid.add(orderId);
      }
   }

   void serve(HttpExchange exchange) throws IOException {
      Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
      String type = query.get("type");
      String orderId = query.get("orderId");
      String body;
      int status = 200;
      synchronized (this) {
         if ("1".equals(type) && orderId != null) {
            body = orderInfo(orderId);
         } else if ("2".equals(type) && orderId != null) {
            body = orderState(orderId);
         } else {
            status = 400;
            body = "bad request: type=1 or 2 and orderId expected";
         }
      }
      if (log) {
         System.out.println("[billing stub] " + exchange.getRequestURI() + " -> " + status + " " + body);
      }
      byte[] bytes = body.getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type",
            status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
      exchange.sendResponseHeaders(status, bytes.length);
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
   }

   /** Type 1: retCode 0000 with the goods, price, service phone and the two SMS; or a refusal. */
   private String orderInfo(String orderId) {
      Order order = orders.get(orderId);
      if (order == null) {
         return json(new String[]{"retCode", "1001", "retMsg", "Unknown order: " + orderId});
      }
      return json(new String[]{"retCode", "0000", "retMsg", "OK", "merName", "Stand-in merchant",
            "goodsName", order.goodsName, "amount", String.valueOf(order.amountFen), "cusPhone", "4000000000",
            "mo1Called", "12300000", "mo1Msg", "ORDER " + orderId, "mo2Called", "10650000",
            "mo2Msg", "PAY " + orderId});
   }

   /** Type 2: the order state, "1" (unpaid) unless a test called setPaid. */
   private String orderState(String orderId) {
      if (!orders.containsKey(orderId)) {
         return json(new String[]{"retCode", "1001", "retMsg", "Unknown order: " + orderId, "orderState", "0"});
      }
      return json(new String[]{"retCode", "0000", "retMsg", "OK", "orderState",
            paid.contains(orderId) ? PAID : UNPAID});
   }

   /** A flat JSON object of string values from key, value pairs. */
   static String json(String[] pairs) {
      StringBuilder buffer = new StringBuilder("{");
      for (int i = 0; i < pairs.length; i += 2) {
         if (i > 0) {
            buffer.append(',');
         }
         buffer.append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
      }
      return buffer.append('}').toString();
   }

   private static String quote(String text) {
      StringBuilder buffer = new StringBuilder("\"");
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c == '"' || c == '\\') {
            buffer.append('\\').append(c);
         } else if (c < ' ') {
            buffer.append(String.format("\\u%04x", (int) c));
         } else {
            buffer.append(c);
         }
      }
      return buffer.append('"').toString();
   }

   private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
      Map<String, String> query = new LinkedHashMap<String, String>();
      if (rawQuery == null) {
         return query;
      }
      for (String pair : rawQuery.split("&")) {
         int eq = pair.indexOf('=');
         String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
         if (!query.containsKey(name)) {
            query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
         }
      }
      return query;
   }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request of the payment flow on its own thread; the outcome goes to
 * listener.onResult(type, status, message).
 * Types 1 (order information) and 2 (order state): a GET to the billing service,
 * &lt;url&gt;?type=N&amp;orderId=&lt;id&gt;; status is the HTTP code and message the reply body
 * (200) or the failure.
 * Types 30 and 31: the two confirming SMS (destination, text). 300 would mean sent, but this
 * platform has no SMS API (javax.wireless.messaging), so they report FAILED with that message.
 */
final class RequestThread extends Thread {
   /** Status of a request that could not be made: no billing setting, a network error, no SMS. */
   static final int FAILED = -1;

   private final ResultListener listener;
   private final int type;
   /** Types 1, 2: the billing service URL; types 30, 31: the SMS destination. */
   private final String target;
   /** Types 1, 2: the order id; types 30, 31: the SMS text. */
   private final String content;

   RequestThread(ResultListener listener, int type, String target, String content) {
      this.listener = listener;
      this.type = type;
      this.target = target;
      this.content = content;
   }

   public final void run() {
      // status stays FAILED unless an HTTP code is read. Every path sets message before onResult.
      int status = FAILED;
      String message;
      // SMS types are handled before the URL check, so they fail even when a billing service is
      // set.
      if (this.type == 30 || this.type == 31) {
         message = "SMS cannot be sent on this platform (no javax.wireless.messaging): " + this.target;
      } else if (this.target == null) {
         message = "No billing service: the setting " + PaymentApp.BILLING_SETTING + " is not set.";
      } else {
         HttpConnection connection = null;
         InputStream in = null;
         try {
            // A target that already has a '?' gets "&type=N"; otherwise it gets "?type=N".
            String url = this.target + (this.target.indexOf('?') < 0 ? "?" : "&") + "type=" + this.type
                  + "&orderId=" + encode(this.content);
            connection = (HttpConnection)Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            // A code other than 200 is kept as status, with the status line as message.
            status = connection.getResponseCode();
            if (status == 200) {
               in = connection.openInputStream();
               ByteArrayOutputStream body = new ByteArrayOutputStream();
               byte[] buffer = new byte[512];
               int n;
               // A read into a non-empty buffer returns at least one byte or -1, so the loop stops
               // only at the end of the stream.
               while ((n = in.read(buffer)) > 0) {
                  body.write(buffer, 0, n);
               }
               // The body is decoded as UTF-8 whatever charset the reply declares.
               message = new String(body.toByteArray(), "UTF-8");
            } else {
               message = "HTTP " + status + " " + connection.getResponseMessage();
            }
         } catch (IOException e) {
            // An IOException after the code was read still reports FAILED, not the HTTP code.
            status = FAILED;
            message = "Billing service not reached: " + e.getMessage();
         } finally {
            // Close errors are ignored so that the outcome below is always delivered.
            try {
               if (in != null) {
                  in.close();
               }
               if (connection != null) {
                  connection.close();
               }
            } catch (IOException e) {
            }
         }
      }
      // The listener runs on this request thread, not on the UI thread.
      this.listener.onResult(this.type, status, message);
   }

   /** text percent-encoded as UTF-8, letters, digits and -_.~ kept. */
   private static String encode(String text) throws UnsupportedEncodingException {
      // Encoding to UTF-8 bytes means a non-ASCII character becomes several %XX groups.
      byte[] bytes = text.getBytes("UTF-8");
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < bytes.length; ++i) {
         // Masking with 0xFF gives 0 to 255, so b >> 4 is a single hex digit. A space becomes
         // "%20".
         int b = bytes[i] & 0xFF;
         if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_'
               || b == '.' || b == '~') {
            buffer.append((char)b);
         } else {
            buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
         }
      }
      return buffer.toString();
   }
}

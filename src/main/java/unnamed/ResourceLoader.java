/*
 * Fetches URLs over HTTP on one background thread. enqueue adds a URL and wakes the thread, run
 * fetches the head of the queue and appends the bytes to a result list, and poll hands results
 * back oldest first. Failures come back as short byte arrays rather than null, so callers receive
 * them through poll like any other result. The failure count, the referer, the read buffer and a
 * one-time content-type retry are static, so every fetch shares them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ResourceLoader implements Runnable {
   private static int typeRetries = 0;
   private Vector results = new Vector();
   /**
    * Count of consecutive failures, shared by all fetches; it is the shift in the pause after each
    * request, so 0 gives 200 ms and 2 gives 800 ms, up to 4 (3.2 s). A successful body read resets
    * it.
    */
   public static byte failures = 0;
   private static String referer = "";
   private static byte[] buffer = new byte[256];
   private boolean waiting = false;
   public boolean running = true;
   private Vector queue = new Vector();

   /**
    * Resets the shared failure count and starts the worker at once. To stop it, set running to
    * false and call wake, because a thread blocked in wait checks running only after it is
    * notified.
    */
   public ResourceLoader() {
      failures = 0;
      Thread thread;
      (thread = new Thread(this)).start();
   }

   public final void enqueue(String url) {
      this.queue.addElement(url);
      this.wake();
   }

   /**
    * notify needs this object's monitor, hence synchronized. The waiting flag limits the call to
    * when the worker is blocked in wait.
    */
   public final synchronized void wake() {
      if(this.waiting) {
         this.notify();
      }

   }

   /**
    * Returns null when no result is waiting, and drops anything that is not a byte array.
    */
   public final byte[] poll() {
      byte[] data = null;
      synchronized(this.results) {
         if(!this.results.isEmpty()) {
            Object first = this.results.firstElement();
            this.results.removeElementAt(0);
            if(first instanceof byte[]) {
               data = (byte[])first;
            }
         }
      }

      return data;
   }

   /**
    * Stays true until every queued URL is fetched and every result polled, so a caller can poll
    * until this turns false.
    */
   public final boolean isBusy() {
      return this.queue.isEmpty() && this.results.isEmpty()?false:true;
   }

   public final void run() {
      while(this.running) {
         synchronized(this) {
            while(true) {
               if(this.queue.size() != 0) {
                  break;
               }

               try {
                  this.waiting = true;
                  this.wait();
                  this.waiting = false;
               } catch (Exception e) {
                  ;
               }

               if(!this.running) {
                  return;
               }
            }
         }

         // The URL is removed only after its result is stored, so isBusy stays true for the whole
         // fetch.
         if(this.queue.size() != 0) {
            String url = (String)this.queue.elementAt(0);
            byte[] data = fetch(url, false);
            if(data != null) {
               synchronized(this.results) {
                  this.results.addElement(data);
               }
            }

            try {
               this.queue.removeElementAt(0);
               Thread.sleep((long)(200 << Math.min(failures & 0xFF, 4)));
            } catch (Exception e) {
               ;
            }
         }
      }

   }

   /**
    * acceptAnyType skips the audio/midi content-type check and is set only when following a
    * redirect. Early returns inside the try still run the finally block, so the stream and the
    * connection are closed on every path.
    */
   public static byte[] fetch(String url, boolean acceptAnyType) {
      String originalUrl = url;
      HttpConnection connection = null;
      InputStream stream = null;
      int slash = 0;
      byte[] error = new byte[]{99};
      byte[] result;

      try {
         try {
            if(url.startsWith("http://")) {
               url = url.substring(7);
            }

            String target;
            if(Strings.useProxy) {
               // go through the gateway proxy and name the real host in X-Online-Host
               slash = url.indexOf(47);
               // A URL with no slash makes indexOf return -1, so substring throws, and the catch
               // turns that into the {99} error.
               String path = url.substring(slash);
               target = (new StringBuffer()).append("http://10.0.0.172:80").append(path).toString();
            } else {
               target = (new StringBuffer()).append("http://").append(url).toString();
            }

            connection = (HttpConnection)Connector.open(target, 1, true);
            connection.setRequestMethod("GET");
            if(Strings.useProxy) {
               connection.setRequestProperty("X-Online-Host", url.substring(0, slash));
            }

            // A referer goes out with one request only and is then cleared.
            if(referer != null && !"".equals(referer)) {
               connection.setRequestProperty("Referer", referer);
               referer = "";
            }

            connection.setRequestProperty("Connection", "close");
            int responseCode = connection.getResponseCode();
            Thread.yield();
            if(responseCode != 200 && responseCode != 302) {
               ++failures;
               connection.close();
               // an unexpected status comes back as its two low bytes
               return new byte[]{(byte)responseCode, (byte)(responseCode >> 8)};
            }

            if(responseCode == 302) {
               String location = connection.getHeaderField("Location");
               // Each redirect also counts as a failure. Once the count, including earlier
               // failures, passes 2, the {99} error is returned instead of following Location.
               if(++failures > 2) {
                  return error;
               }

               return fetch(location, true);
            }

            String type;
            if((type = connection.getType()) != null && !type.startsWith("audio/midi") && !acceptAnyType) {
               // unexpected content type: retry the original URL once
               if(typeRetries >= 1) {
                  typeRetries = 0;
                  return error;
               }

               // typeRetries is reset only after a completed read, a caught exception or a second
               // mismatch.
               ++typeRetries;
               return fetch(originalUrl, false);
            }

            failures = 0;
            stream = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offset = 0;
            int read;
            // Reads in chunks through the static 256-byte buffer. offset advances by each read and
            // wraps to 0 at the buffer's end, and each chunk is copied out before the next read.
            while((read = stream.read(buffer, offset, 256 - offset)) >= 0) {
               out.write(buffer, offset, read);
               if((offset += read) >= 256) {
                  offset = 0;
               }

               Thread.yield();
            }

            result = out.toByteArray();
            out.close();
         } catch (Exception e) {
            ++failures;
            result = new byte[]{99};
         }
      } finally {
         Strings.closeQuietly(stream);
         if(connection != null) {
            try {
               connection.close();
            } catch (Exception e) {
               ;
            }
         }

      }

      typeRetries = 0;
      return result;
   }
}

package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A JSON object: keys to values (String, Boolean, Integer, Long, Double, JsonValue, JsonArray or
 * NULL), read from text by JsonTokener. Game.parseConfig reads the r=124 settings with it. Errors
 * are WrappedException (the JSON exception).
 */
public final class JsonValue {
   /** The JSON null literal. */
   public static final Object NULL = new NullValue();

   private final Hashtable map = new Hashtable();

   public JsonValue(String text) throws WrappedException {
      this(new JsonTokener(text));
   }

   /**
    * Reads one brace-delimited object. Like JsonArray, entries may be split by ',' or ';' and a
    * separator right before '}' ends the object; a key may also be followed by '=' or "=>".
    */
   public JsonValue(JsonTokener tokener) throws WrappedException {
      if(tokener.nextClean() != '{') {
         throw tokener.syntaxError("A JSONObject text must begin with \'{\'");
      }
      while(true) {
         switch(tokener.nextClean()) {
         case 0:
            throw tokener.syntaxError("A JSONObject text must end with \'}\'");
         case '}':
            return;
         default:
            tokener.back();
         }
         String key = tokener.nextValue().toString();

         char separator = tokener.nextClean();
         if(separator == '=') {
            if(tokener.next() != '>') {
               tokener.back();
            }
         } else if(separator != ':') {
            throw tokener.syntaxError("Expected a \':\' after a key");
         }
         this.map.put(key, tokener.nextValue());

         switch(tokener.nextClean()) {
         case ',':
         case ';':
            if(tokener.nextClean() == '}') {
               return;
            }
            tokener.back();
            break;
         case '}':
            return;
         default:
            throw tokener.syntaxError("Expected a \',\' or \'}\'");
         }
      }
   }

   /** The value of key as text (numbers and literals too); throws when the key is absent. */
   public final String getString(String key) throws WrappedException {
      Object value = key == null ? null : this.map.get(key);
      if(value == null) {
         throw new WrappedException("JSONObject[" + quote(key) + "] not found.");
      }
      return value.toString();
   }

   /** getString under the payment module's name (PayResponseHandler reads the billing replies). */
   public final String get(String key) throws WrappedException {
      return getString(key);
   }

   /** A value as JSON text: strings quoted, null and NULL as null, anything else by toString. */
   public static String valueToString(Object value) {
      if(value == null || value.equals(null)) {
         return "null";
      }
      if(value instanceof String) {
         return quote((String)value);
      }
      return value.toString();
   }

   private static String quote(String text) {
      if(text == null) {
         return "\"\"";
      }
      StringBuffer buffer = new StringBuffer("\"");
      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         switch(c) {
         case '"':
         case '\\':
            buffer.append('\\').append(c);
            break;
         case '\b':
            buffer.append("\\b");
            break;
         case '\t':
            buffer.append("\\t");
            break;
         case '\n':
            buffer.append("\\n");
            break;
         case '\f':
            buffer.append("\\f");
            break;
         case '\r':
            buffer.append("\\r");
            break;
         default:
            if(c < ' ') {
               String hex = Integer.toHexString(c);
               buffer.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
            } else {
               buffer.append(c);
            }
         }
      }
      return buffer.append('"').toString();
   }

   public final String toString() {
      StringBuffer buffer = new StringBuffer("{");
      Enumeration keys = this.map.keys();
      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         if(buffer.length() > 1) {
            buffer.append(',');
         }
         buffer.append(quote(key)).append(':').append(valueToString(this.map.get(key)));
      }
      return buffer.append('}').toString();
   }
}

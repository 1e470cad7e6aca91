package unnamed;

/**
 * Reads JSON text one character at a time for JsonValue and JsonArray. Errors are
 * WrappedException (the JSON exception).
 */
public final class JsonTokener {
   private final String text;
   private int index = 0;

   public JsonTokener(String text) {
      this.text = text == null ? "" : text;
   }

   /** Steps back one character; never before the start. */
   public final void back() {
      if(this.index > 0) {
         --this.index;
      }
   }

   /** The next character, or 0 past the end (the position still moves, so back() undoes it). */
   public final char next() {
      // Past the end this gives 0 but still advances, so a following back() returns to the end.
      char c = this.index < this.text.length() ? this.text.charAt(this.index) : 0;
      ++this.index;
      return c;
   }

   /** The next character that is not whitespace, or 0 past the end. */
   public final char nextClean() {
      while(true) {
         char c = this.next();
         // Every control character and the space count as whitespace.
         if(c == 0 || c > ' ') {
            return c;
         }
      }
   }

   /** The characters up to the closing quote; the opening quote is already read. */
   private String nextString(char quote) throws WrappedException {
      StringBuffer buffer = new StringBuffer();
      while(true) {
         char c = this.next();
         switch(c) {
         // 0 means the text ended before the closing quote. A raw line break is also rejected.
         case 0:
         case '\n':
         case '\r':
            throw this.syntaxError("Unterminated string");
         case '\\':
            c = this.next();
            switch(c) {
            case 'b':
               buffer.append('\b');
               break;
            case 't':
               buffer.append('\t');
               break;
            case 'n':
               buffer.append('\n');
               break;
            case 'f':
               buffer.append('\f');
               break;
            case 'r':
               buffer.append('\r');
               break;
            case 'u':
               // This needs exactly four hex digits, taken as they stand.
               buffer.append((char)this.nextHex(4));
               break;
            default:
               // A quote, backslash, slash or any other escaped character is kept as itself.
               buffer.append(c);
            }
            break;
         default:
            if(c == quote) {
               return buffer.toString();
            }
            buffer.append(c);
         }
      }
   }

   private int nextHex(int digits) throws WrappedException {
      if(this.index + digits > this.text.length()) {
         throw this.syntaxError("Substring bounds error");
      }
      String hex = this.text.substring(this.index, this.index + digits);
      this.index += digits;
      try {
         return Integer.parseInt(hex, 16);
      } catch(NumberFormatException e) {
         throw this.syntaxError("Illegal escape.");
      }
   }

   /**
    * The next value: a quoted string, an object (JsonValue), an array (JsonArray), true/false
    * (Boolean), null (JsonValue.NULL), a number (Integer, Long or Double) or else the bare word.
    */
   public final Object nextValue() throws WrappedException {
      char c = this.nextClean();
      switch(c) {
      case '"':
      case '\'':
         return this.nextString(c);
      case '{':
         // Stepping back lets JsonValue and JsonArray read their own opening bracket.
         this.back();
         return new JsonValue(this);
      case '[':
         this.back();
         return new JsonArray(this);
      }

      StringBuffer buffer = new StringBuffer();
      // A bare word runs up to a delimiter, a control character or the end. The delimiter is then
      // put back for the caller.
      while(c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
         buffer.append(c);
         c = this.next();
      }
      this.back();

      String word = buffer.toString().trim();
      if(word.length() == 0) {
         throw this.syntaxError("Missing value");
      }
      if(word.equals("true")) {
         return Boolean.TRUE;
      }
      if(word.equals("false")) {
         return Boolean.FALSE;
      }
      if(word.equals("null")) {
         return JsonValue.NULL;
      }
      char first = word.charAt(0);
      if(first >= '0' && first <= '9' || first == '-' || first == '.') {
         try {
            // Without '.', 'e' or 'E' the word is an integer. For example, "12" gives Integer and
            // "3000000000" gives Long. Text such as "-" or an integer too big for a long fails
            // parsing and is returned as the word.
            if(word.indexOf('.') < 0 && word.indexOf('e') < 0 && word.indexOf('E') < 0) {
               long n = Long.parseLong(word);
               // True only when the value fits in 32 bits.
               if(n == (int)n) {
                  return new Integer((int)n);
               }
               return new Long(n);
            }
            return Double.valueOf(word);
         } catch(NumberFormatException e) {
         }
      }
      return word;
   }

   public final WrappedException syntaxError(String message) {
      // The position reported is the one after the last character read.
      return new WrappedException(message + " at character " + this.index);
   }
}

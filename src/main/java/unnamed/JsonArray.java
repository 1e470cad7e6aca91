/*
 * Holds an ordered list of values parsed from JSON array text and writes it back as text. The
 * tokener constructor reads '[', then alternates between values and separators until ']'. toString
 * joins the elements, converting each through JsonValue.valueToString.
 */
package unnamed;

import java.util.Vector;

public final class JsonArray {
   /**
    * Parsed elements in order; null entries stand for empty slots between separators.
    */
   private Vector values = new Vector();

   public JsonArray() {
   }

   public JsonArray(JsonTokener tokener) throws WrappedException {
      this();
      if(tokener.nextClean() != '[') {
         throw tokener.syntaxError("A JSONArray text must start with \'[\'");
      } else if(tokener.nextClean() == 93) {
         return;
      } else {
         tokener.back();

         while(true) {
            // A comma (44) where a value should be means an empty slot, which is recorded as null;
            // back() leaves the comma for the separator switch to read.
            if(tokener.nextClean() == 44) {
               tokener.back();
               this.values.addElement((Object)null);
            } else {
               tokener.back();
               this.values.addElement(tokener.nextValue());
            }

            switch(tokener.nextClean()) {
            case 44:
            // ';' (59) is accepted as a separator like ','; a separator followed by ']' ends the
            // array, so a trailing comma adds no element.
            case 59:
               if(tokener.nextClean() == 93) {
                  return;
               }

               tokener.back();
               break;
            case 93:
               return;
            default:
               throw tokener.syntaxError("Expected a \',\' or \']\'");
            }
         }
      }
   }

   public final String toString() {
      try {
         return '[' + this.join(",") + ']';
      } catch (Exception e) {
         // If any element fails to convert, the whole result is null rather than partial text.
         return null;
      }
   }

   private String join(String separator) throws WrappedException {
      int size = this.values.size();
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < size; ++i) {
         if(i > 0) {
            buffer.append(separator);
         }

         buffer.append(JsonValue.valueToString(this.values.elementAt(i)));
      }

      return buffer.toString();
   }
}

/*
 * Parses a relaxed JSON-like text and holds the result. One class serves three roles: a character
 * tokenizer over a source string, a parsed object (a key-to-value Hashtable) and a parsed array (a
 * Vector). A tokenizer built from a string is passed to parseArray. When readValue meets '{', it
 * reaches the private constructor, which reads one object from the same tokenizer position.
 * Scalars come back as Strings and nested objects as ItemData. Checked parse errors leave the
 * public methods unchecked through sneakyThrow.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ItemData {
   private Hashtable map;
   private Vector items;
   private int position;
   private String source;

   public ItemData() {
      this.map = new Hashtable();
   }

   /**
    * Reads one object starting at '{'. Each entry is a key, then ':' or '=' (or '=>', whose '>' is
    * consumed), then a value. Entries are separated by ',' or ';', and a separator just before '}'
    * is accepted. A repeated key keeps its last value.
    */
   private ItemData(ItemData tokener) throws Exception {
      this();
      if(tokener.nextToken() != 123) {
         throw tokener.syntaxError("ERR:0");
      } else {
         while(true) {
            switch(tokener.nextToken()) {
            case 0:
               throw tokener.syntaxError("ERR:1");
            case 125:
               return;
            default:
               // Puts back the key's first character so that readValue reads it again.
               tokener.unread();
               String key = tokener.readValue().toString();
               char separator;
               if((separator = tokener.nextToken()) == 61) {
                  if(tokener.nextChar() != 62) {
                     tokener.unread();
                  }
               } else if(separator != 58) {
                  throw tokener.syntaxError("ERR:2");
               }

               Object value = tokener.readValue();
               if(key == null) {
                  throw new Exception("Null key.");
               }

               if(value != null) {
                  this.map.put(key, value);
               } else {
                  this.map.remove(key);
               }

               switch(tokener.nextToken()) {
               case 44:
               case 59:
                  if(tokener.nextToken() != 125) {
                     tokener.unread();
                     continue;
                  }
               case 125:
                  return;
               default:
                  throw tokener.syntaxError("ERR:3");
               }
            }
         }
      }
   }

   /**
    * Sets tokenizer state only. The map stays null, so this instance is input to parsing rather
    * than a parsed object.
    */
   public ItemData(String source) {
      this.source = source;
      this.position = 0;
   }

   /**
    * Looks up a key of a parsed object. A null key or an absent entry raises an exception.
    */
   public final Object get(String key) {
      try {
         Object value;
         if((value = key == null?null:this.map.get(key)) == null) {
            throw new Exception("JSONObject not found.");
         } else {
            return value;
         }
      } catch(Exception e) {
         throw ItemData.<RuntimeException>sneakyThrow(e);
      }
   }

   /**
    * Replaces the item list with the array read from the tokenizer, starting at '['. A comma in a
    * value slot adds a null element, so "[,a]" yields null then "a". A separator right before ']'
    * ends the list, and "[]" leaves it empty.
    */
   public final void parseArray(ItemData tokener) {
      try {
         this.items = new Vector();
         if(tokener.nextToken() != 91) {
            throw tokener.syntaxError("ERR:4");
         } else if(tokener.nextToken() == 93) {
            return;
         } else {
            tokener.unread();

            while(true) {
               if(tokener.nextToken() == 44) {
                  tokener.unread();
                  this.items.addElement((Object)null);
               } else {
                  tokener.unread();
                  this.items.addElement(tokener.readValue());
               }

               switch(tokener.nextToken()) {
               case 44:
               case 59:
                  if(tokener.nextToken() != 93) {
                     tokener.unread();
                     continue;
                  }
               case 93:
                  return;
               default:
                  throw tokener.syntaxError("ERR:5");
               }
            }
         }
      } catch(Exception e) {
         throw ItemData.<RuntimeException>sneakyThrow(e);
      }
   }

   public final int size() {
      return this.items.size();
   }

   /**
    * Out-of-range indexes give null instead of throwing.
    */
   public final Object getItem(int index) {
      return index >= 0 && index < this.items.size()?this.items.elementAt(index):null;
   }

   private void unread() {
      if(this.position > 0) {
         --this.position;
      }

   }

   /**
    * At end of input it returns 0 without advancing, and callers treat 0 as the end of the text.
    */
   private char nextChar() {
      if(this.position < this.source.length()) {
         char c = this.source.charAt(this.position);
         ++this.position;
         return c;
      } else {
         return 0;
      }
   }

   /**
    * Returns the next count characters and advances past them. It raises an error, leaving the
    * position unchanged, when start + count reaches the source length.
    */
   private String nextChars(int count) throws Exception {
      int start = this.position;
      int end;
      if((end = start + count) >= this.source.length()) {
         throw this.syntaxError("Substring bounds error");
      } else {
         this.position += count;
         return this.source.substring(start, end);
      }
   }

   // Returns the next character that is not whitespace or part of a comment.
   private char nextToken() throws Exception {
      while(true) {
         char c;
         // A '/' opens a block comment or a line comment. Any other following character is put
         // back and the '/' itself is returned.
         if((c = this.nextChar()) == 47) {
            switch(this.nextChar()) {
            case 42:
               while((c = this.nextChar()) != 0) {
                  if(c == 42) {
                     if(this.nextChar() == 47) {
                        break;
                     }
                     this.unread();
                  }
               }

               if(c == 0) {
                  throw this.syntaxError("Unclosed comment.");
               }
               continue;
            case 47:
               while((c = this.nextChar()) != 10 && c != 13 && c != 0) {
               }
               continue;
            default:
               this.unread();
               return '/';
            }
         }

         // A '#' starts a line comment. Otherwise, characters at or below space are skipped.
         if(c != 35) {
            if(c == 0 || c > 32) {
               return c;
            }
         } else {
            while((c = this.nextChar()) != 10 && c != 13 && c != 0) {
            }
         }
      }
   }

   private Object readValue() throws Exception {
      char c;
      switch(c = this.nextToken()) {
      case 34:
      case 39:
         // Either quote character can open a string, and only the same character closes it. A line
         // break or end of input inside the string is an error.
         char quote = c;
         StringBuffer text = new StringBuffer();

         while(true) {
            switch(c = this.nextChar()) {
            case 0:
            case 10:
            case 13:
               throw this.syntaxError("Unterminated string");
            case 92:
               switch(c = this.nextChar()) {
               case 98:
                  text.append('\b');
                  continue;
               case 102:
                  text.append('\f');
                  continue;
               case 110:
                  text.append('\n');
                  continue;
               case 114:
                  text.append('\r');
                  continue;
               case 116:
                  text.append('\t');
                  continue;
               case 117:
                  text.append((char)Integer.parseInt(this.nextChars(4), 16));
                  continue;
               case 120:
                  text.append((char)Integer.parseInt(this.nextChars(2), 16));
                  continue;
               default:
                  text.append(c);
                  continue;
               }
            default:
               if(c == quote) {
                  return text.toString();
               }

               text.append(c);
            }
         }
      case 91:
         throw new Exception("ERR:6");
      case 123:
         // Puts back '{' because the object constructor reads it itself.
         this.unread();
         return new ItemData(this);
      default:
         StringBuffer buffer = new StringBuffer();

         // Collects characters until a control character (including the 0 end marker) or a listed
         // delimiter, then puts back the stopper and trims. In "a:,", the value starts at ',',
         // ends up empty and is an error.
         for(; c >= 32 && ",:]}/\\\"[{;=#".indexOf(c) < 0; c = this.nextChar()) {
            buffer.append(c);
         }

         this.unread();
         String value;
         if((value = buffer.toString().trim()).equals("")) {
            throw this.syntaxError("Missing value.");
         } else {
            return value;
         }
      }
   }

   /**
    * The exception text is the message followed by this tokenizer's toString().
    */
   private Exception syntaxError(String message) {
      return new Exception(new StringBuffer().append(message).append(this.toString()).toString());
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}

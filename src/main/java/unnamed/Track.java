/*
 * Holds one item's data as public fields, plus helpers that format its timing and status as
 * display text. Five tags each pair with a flag: setTag stores a value and marks its flag when the
 * value is non-empty, and getFlag reads those marks. fitsKind and fitsOwner test a Unit against
 * sourceId and the unit's tier. getLabel combines rank, state and mode into one colored status
 * string.
 */
package unnamed;

import java.util.Vector;

public final class Track {
   public int sourceId = -1;
   public String title = "";
   public short year;
   public int trackNumber;
   public int hours;
   public int minutes;
   public int seconds;
   public byte kind;
   public int rating;
   /**
    * Each name is built from its own string followed by the same shared suffix string.
    */
   public static final String[] TYPE_NAMES = new String[]{
           Strings.get(707) + Strings.get(336),
           Strings.get(684) + Strings.get(336),
           Strings.get(683) + Strings.get(336),
           Strings.get(912) + Strings.get(336),
           Strings.get(913) + Strings.get(336)
   };
   /**
    * Parallel to tags by index; entries only go from false to true, since setFlag always writes
    * true.
    */
   private boolean[] flags = new boolean[]{false, false, false, false, false};
   public String[] tags = new String[5];
   public int rank = -1;
   public byte state = 0;
   public byte mode = 0;
   public String note = "";
   public int durationMinutes;
   public String comment = "";
   public int position = 0;
   public int offset = 0;
   public int weight;
   public int level;
   public int count;
   public int total;
   public int score;
   public int power;
   public int speed;
   public int range;
   public int cost;
   public byte typeCode;
   public byte subType;
   public String artist;
   public String album;
   public String genre;
   public String studio;
   public String producer;
   public String url;
   public String path;
   public Vector children;
   public Vector history;

   public final String describe(boolean verbose, boolean highlight) {
      StringBuffer buffer = new StringBuffer();
      // The separator passed to formatTime is a space plus a newline only when both verbose and
      // highlight are set.
      String text = Strings.formatTime(this.hours, this.minutes, this.seconds, "", !verbose || !highlight ? " " : " \n", true);
      if(highlight) {
         text = TextUtil.colorize(text, 16711680);
      }

      buffer.append(text);
      // An empty time text falls back to a looked-up string when verbose, and to "0" otherwise.
      if(buffer.length() == 0) {
         if(verbose) {
            buffer.append(Strings.get(329));
         } else {
            buffer.append("0");
         }
      }

      return buffer.toString();
   }

   public final boolean fitsKind(int kind, Unit unit) {
      if(unit == null) {
         return false;
      } else if(kind == 0) {
         return true;
      } else if(this.sourceId != unit.tag) {
         return false;
      } else {
         byte tier;
         // Tiers 4 and 3 match every nonzero kind; otherwise kind 2 needs tier 2, kind 3 needs
         // tier 5 and kind 4 needs tier 6, and any other kind fails, e.g. kind 3 with tier 2
         // returns false.
         if((tier = unit.tier) != 4 && tier != 3) {
            switch(kind) {
            case 2:
               if(tier == 2) {
                  return true;
               }
               break;
            case 3:
               if(tier == 5) {
                  return true;
               }
               break;
            case 4:
               if(tier == 6) {
                  return true;
               }
            }

            return false;
         } else {
            return true;
         }
      }
   }

   public final boolean fitsOwner(Unit unit) {
      if(unit == null) {
         return false;
      } else if(this.sourceId != unit.tag) {
         return false;
      } else {
         byte tier;
         // True only for the tiers that fitsKind accepts for every kind, so fitsOwner(u) being
         // true implies fitsKind(k, u) is true for all k.
         return (tier = unit.tier) == 4 || tier == 3;
      }
   }

   // Always marks the flag as set; the value argument is not used.
   public final void setFlag(int index, boolean value) {
      if(this.flags == null) {
         return;
      } else if(index >= 0 && index < this.flags.length) {
         this.flags[index] = true;
      }
   }

   public final boolean getFlag(int index) {
      if(this.flags == null) {
         return false;
      } else {
         return index >= 0 && index < this.flags.length?this.flags[index]:false;
      }
   }

   public final void setTag(int index, String value) {
      if(this.tags == null) {
         return;
      } else if(index >= 0 && index < this.tags.length) {
         this.tags[index] = value;
         // Null or empty values are stored but leave the flag unchanged, and a flag set earlier
         // stays set.
         if(value != null && !value.equals("")) {
            this.setFlag(index, true);
         }
      }
   }

   public final String getTag(int index) {
      if(this.tags == null) {
         return "";
      } else {
         // An out-of-range index gives an empty string, but an in-range slot that was never set
         // returns null.
         return index >= 0 && index < this.tags.length?this.tags[index]:"";
      }
   }

   public final String getDurationText() {
      // Zero or negative gives a highlighted placeholder, and under 60 shows minutes; otherwise it
      // shows whole hours by integer division, e.g. 150 minutes becomes 2 with the hours suffix.
      return this.durationMinutes <= 0?TextUtil.colorize(Strings.get(767), 16711680):(this.durationMinutes < 60?this.durationMinutes + Strings.get(769):this.durationMinutes / 60 + Strings.get(768));
   }

   public final boolean isFree() {
      return this.state == 0;
   }

   public final boolean isActive() {
      return this.mode == 1;
   }

   public final boolean hasRank() {
      return this.rank > 0;
   }

   public final String getLabel() {
      // Rank 0 or less yields the plain unranked text; otherwise the label is chosen by state 0
      // first, then mode 1, then a default, each followed by the same parenthesised suffix.
      if(!this.hasRank()) {
         return Strings.get(770);
      } else {
         String suffix = TextUtil.colorize("(" + Strings.get(124) + ")", 255);
         return this.isFree()?TextUtil.colorize(Strings.get(771), 16711680) + suffix:(this.isActive()?TextUtil.colorize(Strings.get(772), 16711680) + suffix:TextUtil.colorize(Strings.get(773), 16711680) + suffix);
      }
   }
}

package unnamed;

/**
 * One option of the login reply's type table (Strings.subOptions), read in this field order;
 * SelectList lists it by name and selects it by code.
 */
public final class SubOption {
   /**
    * Fields are read in declaration order, so keep this order.
    */
   public byte code;
   public String name;
   public String description;
   public String extra;
   public byte level;
}

package unnamed;

/**
 * Simple data record: a numeric code, two text fields and a short type value.
 */
public final class PlaceRecord {
    public String title;
    public String detail;
    public int code;
    public short type;

    /**
     * The text fields start empty instead of null; code and type default to zero.
     */
    public PlaceRecord() {
        title = "";
        detail = "";
    }
}

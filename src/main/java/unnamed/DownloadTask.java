/*
 * Carries progress fields such as received, total, percent and speed as public data; percentText
 * gives a localized finished label with a colored tag once percent reaches 100, and otherwise text
 * such as "42%".
 */
package unnamed;

public final class DownloadTask {
    public String fileName;
    public String author;
    public int startIndex;
    public int count;
    public String path;
    public byte kind;
    public int received;
    public byte state;
    public byte percent;
    public int total;
    public int speed;
    public String summary;
    public String label;
    public int elapsed;
    public boolean selected = false;
    public final String percentText() {
        if (percent >= 100) {
            return Strings.getString(324)
                    + TextUtil.colorize("(" + Strings.get(954) + ")", 0x00FF0000);
        }
        return "" + (int) percent + "%";
    }
}

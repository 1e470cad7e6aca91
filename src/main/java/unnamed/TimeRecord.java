/*
 * Holds one record's fields and renders them as text. describe joins the formatted month, day and
 * year; unless shortForm is set, it then adds each positive count among money, money2 and hour
 * with its label. formatDate reads the time field as milliseconds and formats it as
 * year-month-day.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class TimeRecord {
    public int id = 0;
    public String name = "";
    public String phone = "";
    public String address = "";
    public byte home = 0;
    public byte gender = 0;
    public String title = "";
    public String remark = "";
    public int money = 0;
    public int money2 = 0;
    public int month = 0;
    public int day = 0;
    public int year = 0;
    public int hour = 0;
    public short level = 0;
    public short pageNo = 0;
    public byte status = 0;
    public long time;

    public final String describe(boolean shortForm) {
        StringBuffer buffer = new StringBuffer();
        // The formatted date may be empty; the fallback at the end covers that case.
        String date = Strings.formatTime(this.month, this.day, this.year, "", " ", true);
        buffer.append(date);
        if (!shortForm) {
            if (this.money > 0) {
                int h = this.money;
                String s = Strings.getString(400) + " ";
                // int + String puts the number before its label: money 3 appends 3, then label 400
                // and a space. money2 and hour follow in that order.
                buffer.append(h + s);
            }
            if (this.money2 > 0) {
                int m = this.money2;
                String s = Strings.getString(402) + " ";
                buffer.append(m + s);
            }
            if (this.hour > 0) {
                int s2 = this.hour;
                String s = Strings.getString(401) + " ";
                buffer.append(s2 + s);
            }
        }
        // Reached only when the date text is empty and no count was added, which includes every
        // shortForm call with an empty date.
        if (buffer.length() == 0) {
            String s = Strings.getString(396);
            buffer.append(s);
        }
        return buffer.toString();
    }
    // Formats the time as yyyy-MM-dd.
    public final String formatDate() {
        // Uses the device's default time zone, so the same time can give a different day on
        // another device.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(this.time));
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added.
        int month = calendar.get(Calendar.MONTH) + 1;
        String monthText = "" + month;
        // Pads one-digit months and days, so 3 becomes 03; the year is not padded.
        if (month >= 1 && month < 10) {
            monthText = "0" + monthText;
        }
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String dayText = "" + day;
        if (day >= 1 && day < 10) {
            dayText = "0" + dayText;
        }
        return year + "-" + monthText + "-" + dayText;
    }
}

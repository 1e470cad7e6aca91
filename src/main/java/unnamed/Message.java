/*
 * Holds one chat message whose body starts with a one-letter channel code, followed by the text.
 * The constructor strips markup from the sender and body. toDisplayString gives a plain line,
 * while buildText makes a colored line that getWrapped and getWrappedLines wrap and cache; the
 * line getters read from that cached wrap. prefixFor maps a channel code to its bracketed tag.
 */
package unnamed;

import java.util.Vector;

public final class Message {
    public int id;
    public String sender;
    public String body;
    private byte flags;
    /**
     * These caches are built once by the getters below. Later changes to sender or body do not
     * show until the caches are set back to null.
     */
    public TextUtil wrapped = null;
    public TextUtil[] wrappedLines = null;

    public final Vector getLines() {
        return TextUtil.lines(getWrapped(), true);
    }

    public final Vector getPlainLines() {
        return TextUtil.lines(getWrapped(), false);
    }

    public final int getLineCount() {
        return TextUtil.lineCount(getWrapped());
    }

    public Message(String sender, int id, String body, byte flags) {
        // Every /b in the sender is removed.
        if (sender != null && sender.indexOf("/b") >= 0) {
                sender = ResourceStrings.replaceSubstring(sender, "/b", "", true);
        }
        if (body != null) {
            // Only the first / followed by a character with code 106 to 121 (j to y) is handled.
            // Those two characters become one space, so ab/kcd turns into ab cd; if they end the
            // string, the body is cut there instead. A / at the very end is left alone.
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c != '/' || i + 1 >= body.length()) {
                        continue;
                }
                int code = body.charAt(i + 1) - 106;
                if (code >= 0 && code < 16) {
                    String trimmed = body.substring(0, i);
                    if (i + 2 < body.length()) {
                            trimmed = new StringBuffer().append(trimmed).append(" ").append(body.substring(i + 2, body.length())).toString();
                    }
                    body = trimmed;
                    break;
                }
            }
        }
        this.sender = sender;
        this.body = body;
        this.flags = flags;
        this.id = id;
    }

    public static final int colorFor(int type) {
        return type == 1 ? 16751513 : 7529724;
    }

    /**
     * A null or empty body yields 116 (the letter t), which prefixFor treats as the default
     * channel.
     */
    public final int codeChar() {
        return (this.body == null || this.body.length() < 1) ? 116 : this.body.charAt(0);
    }

    /**
     * Joins the prefix, the sender, a colon, the text after the code letter, and a newline. Any
     * exception yields an empty string.
     */
    public final String toDisplayString() {
        try {
            String name = this.sender != null ? this.sender : "";
            String content = (this.body != null && this.body.length() > 1) ? this.body.substring(1) : "";
            Message me = this;
            int code = codeChar();
            String prefix = null;
            if (code == 109) {
                    prefix = ".\u5bc6.";
            } else {
                    prefix = prefixFor(code);
            }
            String prefix2 = prefix;
            if (prefix == null) {
                    prefix2 = "";
            }
            StringBuffer sb = new StringBuffer();
            sb.append(prefix2);
            sb.append(name);
            sb.append(": ");
            sb.append(content);
            sb.append("\n");
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private String buildText() {
        Message me = this;
        // Bit 1 of flags picks one of the two sender colors from colorFor.
        int colorType = this.flags >> 1 & 1;
        String prefix = "";
        if (this.sender != null && !this.sender.equals("")) {
            int color = colorFor(colorType);
            prefix = TextUtil.colorText(new StringBuffer().append(this.sender).append(": ").toString(), color);
        }
        int code = me.codeChar();
        String bracket = null;
        // Code 109 uses a fixed tag here instead of prefixFor, whose form for 109 adds the player
        // name.
        if (code == 109) {
                bracket = ".\u5bc6.";
        } else {
                bracket = prefixFor(code);
        }
        char codeLetter = (char)code;
        int color = 0;
        // Only the eight listed code letters get a tag color; any other letter uses 0.
        switch (codeLetter) {
            case 'd':
                color = 65280;
                break;
            case 'g':
                color = 16768550;
                break;
            case 'k':
                color = 65535;
                break;
            case 'l':
                color = 16776960;
                break;
            case 'm':
                color = 16751103;
                break;
            case 'q':
                color = 16185078;
                break;
            case 't':
                color = 16750848;
                break;
            case 'x':
                color = 16711680;
                break;
            default:
                color = 0;
                break;
        }
        String colored = TextUtil.colorText(bracket, color);
        String content = "";
        if (me.body != null && me.body.length() >= 1) {
                content = me.body.substring(1);
        }
        // The order is the colored tag, then the colored sender with its colon, then the text
        // without its code letter.
        return new StringBuffer().append(colored).append(prefix).append(content).toString();
    }

    public final TextUtil getWrapped() {
        if (this.wrapped != null) {
                return this.wrapped;
        }
        this.wrapped = TextUtil.wrap(buildText());
        return this.wrapped;
    }

    public final TextUtil[] getWrappedLines() {
        if (this.wrappedLines != null) {
                return this.wrappedLines;
        }
        // Wraps to 2 pixels less than the screen width.
        this.wrappedLines = TextUtil.wrap(buildText(), GameRenderer.screenWidth - 2);
        return this.wrappedLines;
    }

    public static final String prefixFor(int code) {
        // While Game.dirty is set, every code gets an empty prefix.
        if (Game.dirty) {
                return "";
        }
        char c = '\u533a';
        // Codes 108 and 122 return early. Code 116 and any unlisted code keep the default
        // character.
        if (code == 100) {
                c = '\u961f';
        } else if (code == 103) {
                c = '\u56fd';
        } else if (code == 107) {
                c = '\u5ba2';
        } else if (code == 108) {
                return Strings.text(808);
        } else if (code == 109) {
                c = '\u5bc6';
        } else if (code == 113) {
                c = '\u4e16';
        } else if (code == 122) {
                return "";
        } else if (code == 120) {
                c = '\u7cfb';
        } else if (code != 116) {
                c = '\u533a';
        }
        // Code 109 gives a dot, the character, the player name and a trailing space. Every other
        // code gives the character between two dots.
        return code == 109
            ? new StringBuffer().append(".").append(c).append(Clock.playerName2).append(" ").toString()
            : new StringBuffer().append(".").append(c).append(".").toString();
    }
}

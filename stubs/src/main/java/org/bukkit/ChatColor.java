// Stand-in for the server API: the chat colours and formats the plugin names.
package org.bukkit;

public enum ChatColor {
    GRAY('7'), DARK_GRAY('8'), GREEN('a'), RED('c'), YELLOW('e'), WHITE('f'), BOLD('l'), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "" + COLOR_CHAR + code; }

    /** Turns altColorChar followed by a colour or format code into the real colour code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll("(?i)" + java.util.regex.Pattern.quote("" + altColorChar) + "([0-9a-fk-or])", COLOR_CHAR + "$1");
    }
}

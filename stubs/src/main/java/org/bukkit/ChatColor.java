// Stand-in for the Minecraft server's plug-in API, not the real one.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    // alt followed by a colour or format code becomes the section sign and that code.
    public static String translateAlternateColorCodes(char alt, String text) {
        return text.replaceAll("(?i)" + Pattern.quote(String.valueOf(alt)) + "([0-9a-fk-or])", "\u00a7$1");
    }
}

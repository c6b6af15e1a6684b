// Stand-in for the Bukkit API: chat colours, each written as the server's colour code.
package org.bukkit;

public enum ChatColor
{
    GRAY ('7'), DARK_GRAY ('8'), RED ('c'), ITALIC ('o'), RESET ('r');

    private final char code;

    ChatColor (final char code) {this.code = code;}

    @Override
    public String toString () {return "\u00a7" + code;}
}

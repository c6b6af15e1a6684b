// Stand-in for the Bukkit API: static access to the one running Server.
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;

public final class Bukkit
{
    static Server server;

    public static Server getScheduler () {return server;}
    public static Server getPluginManager () {return server;}
    public static ConsoleCommandSender getConsoleSender () {return server.console;}
}

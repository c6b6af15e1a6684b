// Stand-in for the Bukkit API: a command that plugin.yml names, and its executor.
package org.bukkit.command;

public class Command
{
    private CommandExecutor executor;

    public void setExecutor (final CommandExecutor executor) {this.executor = executor;}
    public CommandExecutor getExecutor () {return executor;}
}

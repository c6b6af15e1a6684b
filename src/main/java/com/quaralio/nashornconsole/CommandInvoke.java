/*
 * Executes the INVOKE command. After a permission check, it collects the sender's words into a
 * per-sender line buffer and evaluates the buffered text with the shared JavaScript engine in that
 * sender's own ScriptContext. A lone backslash as the final argument marks a continued line, which
 * is only buffered and echoed back. Any other input completes the statement, evaluates everything
 * buffered so far, and then empties the buffer whether evaluation succeeded or not.
 */
package com.quaralio.nashornconsole;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.bukkit.ChatColor;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public class CommandInvoke implements CommandExecutor
{
    private static final String PERMISSION = "archnashorn.invocation";
    /**
     * Matches a single backslash only; it must be a separate final argument, so a word that merely
     * ends in a backslash does not count.
     */
    private static final String LINE_CONTINUATION = "\\";

    private ArchNashornConsole parent;

    public CommandInvoke (final ArchNashornConsole parent)
    {
        this.parent = parent;
    }

    @Override
    public boolean onCommand (final CommandSender sender, final Command cmd, final String label, final String[] args)
    {
        if (!checkPermission (sender))
        {
            sender.sendMessage (ChatColor.GRAY + "" + ChatColor.ITALIC + "No permission to execute this command.");
            return true;
        }

        if (!parent.linebuffer().containsKey (sender)) parent.linebuffer().put (sender, new StringBuilder());
        final StringBuilder lbuf = parent.linebuffer().get (sender);
        StringBuilder what = new StringBuilder();

        // Example: typing var x = 1 \ arrives as args [var, x, =, 1, \]; the words before the
        // backslash are joined with single spaces and stored as var x = 1 followed by a newline.
        if ((args.length > 0) && (args[args.length - 1].equals (LINE_CONTINUATION)))
        {
            for (int i = 0; i < args.length - 1; i++)
            {
                what.append (args[i]);
                if (i < args.length - 2) what.append (" ");
            }

            what.append ('\n');
            lbuf.append (what.toString());
            sender.sendMessage (ChatColor.GRAY + "" + ChatColor.ITALIC + what.toString());

            return true;
        }

        else
        {
            // We got a complete statement!

            for (int i = 0; i < args.length; i++)
            {
                what.append (args[i]);
                if (i < args.length - 1) what.append (" ");
            }

            what.append ('\n');
            lbuf.append (what.toString());
            // A following x + 1 would run var x = 1, newline, x + 1, newline as one script. With
            // no args at all, only a newline is added, so whatever was buffered runs as it is.
            final String execthis = lbuf.toString();
            what = null;

            try
            {
                final ScriptContext ctx = parent.contextManager().get (sender);
                final Object result = parent.js().eval (execthis, ctx);
                // A null result is shown as the word null rather than causing an error.
                final String rstr = (result == null) ? "null" : result.toString();
                
                sender.sendMessage (ChatColor.DARK_GRAY + "> " + ChatColor.GRAY + rstr);
            }

            catch (final ScriptException ex)
            {
                sender.sendMessage (ChatColor.GRAY + "Script engine threw exception");
                sender.sendMessage (ChatColor.RED + ex.toString());
            }

            catch (final RuntimeException ex)
            {
                sender.sendMessage (ChatColor.GRAY + "Java threw exception");
                sender.sendMessage (ChatColor.RED + ex.toString());
            }

            finally
            {
                // Clear the buffer in this case no matter what.
                lbuf.setLength (0);
            }
        }

        return true;
    }

    private boolean checkPermission (final CommandSender sender)
    {
        // The config is reread from disk on every invocation, so edits to allowCommandBlock or
        // allowOps apply without a restart.
        parent.reloadConfig();

        // The console is always allowed. Command blocks and operators each need their config flag,
        // which defaults to false, and any sender not let through by these needs the
        // archnashorn.invocation permission.
        if (sender instanceof ConsoleCommandSender) return true;

        if ((parent.getConfig().getBoolean ("allowCommandBlock", false))
                && (sender instanceof BlockCommandSender)) return true;

        if ((parent.getConfig().getBoolean ("allowOps", false) && (sender.isOp()))) return true;
        if (sender.hasPermission (PERMISSION)) return true;

        return false;
    }
}

/*
 * Writer that turns each write call into one chat message to a single sender, red for the error
 * stream and with formatting reset otherwise.
 */
package com.quaralio.nashornconsole;

import java.io.Writer;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

class PlayerMessageWriter extends Writer
{
    private CommandSender writeTo;
    private boolean isError;

    public PlayerMessageWriter (final CommandSender writeTo, final boolean isError)
    {
        this.writeTo = writeTo;
        this.isError = isError;
    }

    @Override
    public void write (char[] cbuf, int off, int len)
    {
        String str = new String (cbuf, off, len);

        if (isError)
            writeTo.sendMessage (ChatColor.RED + str);

        else
            writeTo.sendMessage (ChatColor.RESET + str);
    }

    /**
     * Nothing is buffered, since write sends each piece at once, so flush and close have nothing
     * to do.
     */
    @Override
    public void flush ()
    {
        return;
    }

    @Override
    public void close ()
    {
        return;
    }    
}

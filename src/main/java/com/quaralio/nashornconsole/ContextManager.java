/*
 * Keeps one ScriptContext per CommandSender, creating it lazily on the first get and reusing it
 * until clearContext drops it. Each context sends script output and errors back to its own sender
 * as chat messages. It shares the engine default context's engine-scope Bindings object, so names
 * defined there by one sender are seen by every sender.
 */
package com.quaralio.nashornconsole;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.bukkit.command.CommandSender;

class ContextManager
{
    private ArchNashornConsole parent;
    Map<CommandSender,ScriptContext> ctxs;

    public ContextManager (final ArchNashornConsole parent)
    {
        this.parent = parent;
        ctxs = new HashMap<>();
    }
    
    ScriptContext get (final CommandSender sender)
    {
        if (!ctxs.containsKey (sender)) ctxs.put (sender, makeNewContextFor (sender));
        return ctxs.get (sender);
    }
    
    void clearContext (final CommandSender sender)
    {
        ctxs.remove (sender);
    }
    
    ScriptContext makeNewContextFor (final CommandSender sender)
    {
        final ScriptContext ctx = new SimpleScriptContext();
        final ScriptContext def = parent.js().getContext();

        ctx.setBindings (def.getBindings (ScriptContext.ENGINE_SCOPE), ScriptContext.ENGINE_SCOPE);
        ctx.setReader (null); // Scripts get no input reader.
        ctx.setWriter (new PlayerMessageWriter (sender, false));
        ctx.setErrorWriter (new PlayerMessageWriter (sender, true));
        return ctx;
    }
}

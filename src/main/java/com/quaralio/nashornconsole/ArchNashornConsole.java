/*
 * Bukkit plugin entry point that finds a Nashorn engine factory, builds one JavaScript engine on
 * the plugin's class loader, registers the INVOKE command and runs an optional startup.js from the
 * data folder. The engine, the per-sender line buffers and the ContextManager are created here
 * once. They are handed out through package-private accessors to CommandInvoke and ContextManager,
 * so onEnable must finish before either of them runs. If no engine can be obtained, the plugin
 * schedules its own disable and returns before the command is registered.
 */
package com.quaralio.nashornconsole;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class ArchNashornConsole extends JavaPlugin
{
    private Logger log;
    private ScriptEngineManager sem;

    private NashornScriptEngineFactory sef;
    private ScriptEngine jsengine;
    private ContextManager ctxmgr;

    /**
     * Holds each sender's unfinished multi-line input. CommandInvoke adds an entry on a sender's
     * first use and empties it after each evaluation without removing it.
     */
    private Map<CommandSender,StringBuilder> linebuf;

    private File startup;

    @Override
    public void onEnable ()
    {
        saveDefaultConfig();
        log = getLogger();

        log.info ("Trying to start a Nashorn script engine.");
        sem = new ScriptEngineManager();
        sef = null;

        // Every factory is checked without breaking out of the loop, so if several Nashorn
        // factories are listed, the last one wins.
        for (final ScriptEngineFactory isef : sem.getEngineFactories())
        {
            if (isef instanceof NashornScriptEngineFactory)
                sef = (NashornScriptEngineFactory) isef;
        }

        if (sef == null)
        {
            log.severe ("Nashorn is not in this Java environment. Stopping!");
            // The disable runs as a scheduler task, so it happens on a later tick after onEnable
            // has returned rather than from inside it.
            Bukkit.getScheduler().runTask (this, () ->
                    {Bukkit.getPluginManager().disablePlugin (this);});
            return;
        }

        // Passing the plugin class loader lets scripts resolve classes visible to this plugin,
        // such as the Bukkit API.
        jsengine = sef.getScriptEngine (getClassLoader());

        if (jsengine == null)
        {
            log.severe ("Could not initialize a Nashorn engine. Stopping!");
            Bukkit.getScheduler().runTask (this, () ->
                    {Bukkit.getPluginManager().disablePlugin (this);});
            return;
        }

        log.info ("Engine reports it is ");

        log.info ("NAME: " + (jsengine.getFactory().getNames()));
        log.info ("ENGINE: " + (jsengine.getFactory().getEngineName()));
        log.info ("ENGINE_VERSION: " + (jsengine.getFactory().getEngineVersion()));
        log.info ("LANGUAGE: " + (jsengine.getFactory().getLanguageName()));
        log.info ("LANGUAGE_VERSION: " + (jsengine.getFactory().getLanguageVersion()));

        ctxmgr = new ContextManager (this);
        linebuf = new HashMap<>();

        getCommand ("INVOKE").setExecutor (new CommandInvoke (this));
        startup = new File (getDataFolder(), "startup.js");

        if (startup.exists())
        {
            FileReader rdr = null;

            try 
            {
                rdr = new FileReader (startup);
                // The startup script runs in the console sender's context, so its output goes to
                // the console. That context is created and cached here and reused by later console
                // invocations.
                final ScriptContext ctx = ctxmgr.get (Bukkit.getConsoleSender());

                try
                {
                    jsengine.eval (rdr, ctx);
                }

                catch (final ScriptException ex)
                {
                    // Script errors are reported to the console instead of aborting plugin
                    // startup.
                    Bukkit.getConsoleSender().sendMessage (ChatColor.GRAY + "Script engine threw exception");
                    Bukkit.getConsoleSender().sendMessage (ChatColor.RED + ex.toString());
                }

                catch (final RuntimeException ex)
                {
                    Bukkit.getConsoleSender().sendMessage (ChatColor.GRAY + "Java threw exception");
                    Bukkit.getConsoleSender().sendMessage (ChatColor.RED + ex.toString());
                }
            }

            catch (final FileNotFoundException e)
            {
                // An unreadable startup script is skipped.
            }

            finally
            {
                try
                {
                    // rdr stays null when the file could not be opened, so only an opened reader
                    // is closed.
                    if (rdr != null) rdr.close();
                }

                catch (final IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDisable ()
    {
        return;
    }

    /**
     * Package-private accessors used by CommandInvoke and ContextManager; they return null if
     * onEnable stopped early.
     */
    ScriptEngine js () {return jsengine;}
    Map<CommandSender,StringBuilder> linebuffer() {return linebuf;}
    ContextManager contextManager() {return ctxmgr;}
}

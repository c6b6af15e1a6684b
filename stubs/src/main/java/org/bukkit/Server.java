// Stand-in for the server that hosts the plug-in, not the real one: it loads one plug-in from its
// jar, runs the tasks it schedules and reads console commands from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server
{
    final ConsoleCommandSender console = new ConsoleCommandSender ()
    {
        public void sendMessage (final String message) {System.out.println (message.replaceAll ("\u00a7.", ""));}
        public boolean isOp () {return true;}
        public boolean hasPermission (final String permission) {return true;}
    };

    private final Map<String,Command> commands = new HashMap<> ();
    private final Queue<Runnable> tasks = new ArrayDeque<> ();
    private JavaPlugin plugin;
    private boolean enabled;

    /** Loads the plug-in whose plugin.yml the loader holds, with its data folder in root/plugins, and enables it. */
    public void load (final ClassLoader loader, final File root) throws Exception
    {
        Bukkit.server = this;
        final Map<String,Object> yml;

        try (InputStream in = loader.getResourceAsStream ("plugin.yml"))
        {
            yml = new Yaml ().load (in);
        }

        final String name = (String) yml.get ("name");
        for (final Object cmd : ((Map<?,?>) yml.get ("commands")).keySet ())
            commands.put (cmd.toString ().toLowerCase (), new Command ());

        // Unlike Bukkit, which gives each plug-in jar its own class loader, this stub instantiates
        // the main class from the loader it is handed.
        plugin = (JavaPlugin) loader.loadClass ((String) yml.get ("main")).getConstructor ().newInstance ();
        plugin.init (name, new File (root, "plugins/" + name), commands);
        enabled = true;
        plugin.onEnable ();
        runTasks ();
    }

    /** Runs a command line from the sender as a server does, then the tasks it scheduled. */
    public void dispatch (final CommandSender sender, final String line)
    {
        final String[] words = line.split (" ");
        final String label = words[0].replaceFirst ("^/", "");
        final Command cmd = commands.get (label.toLowerCase ());

        if (cmd == null) sender.sendMessage ("Unknown command: " + label);
        else if (!enabled) sender.sendMessage ("The plug-in of " + label + " is disabled.");
        else cmd.getExecutor ().onCommand (sender, cmd, label, Arrays.copyOfRange (words, 1, words.length));
        runTasks ();
    }

    /**
     * Unlike Bukkit's scheduler, which runs the task on a later server tick and returns a task
     * handle, this stub only queues it; load and dispatch drain the queue before returning.
     */
    public void runTask (final JavaPlugin plugin, final Runnable task) {tasks.add (task);}

    public void disablePlugin (final JavaPlugin plugin)
    {
        if (enabled) plugin.onDisable ();
        enabled = false;
    }

    private void runTasks ()
    {
        while (!tasks.isEmpty ()) tasks.poll ().run ();
    }

    public static void main (final String[] args) throws Exception
    {
        System.setProperty ("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        final Server server = new Server ();
        final URL jar = new File (args[0]).toURI ().toURL ();
        server.load (new URLClassLoader (new URL[] {jar}, Server.class.getClassLoader ()), new File ("."));
        final BufferedReader in = new BufferedReader (new InputStreamReader (System.in));

        for (String line; ((line = in.readLine ()) != null) && !line.equals ("stop"); )
            if (!line.isEmpty ()) server.dispatch (server.console, line);
        server.disablePlugin (server.plugin);
    }
}

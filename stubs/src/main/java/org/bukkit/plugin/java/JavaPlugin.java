// Stand-in for the Bukkit API: the base of a plug-in, set up by the Server stand-in.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin
{
    private String name;
    private File dataFolder;
    private Map<String,Command> commands;
    private FileConfiguration config;

    /** Called by the host before onEnable. */
    public final void init (final String name, final File dataFolder, final Map<String,Command> commands)
    {
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable () {}
    public void onDisable () {}

    public final Logger getLogger () {return Logger.getLogger (name);}
    public final File getDataFolder () {return dataFolder;}
    protected final ClassLoader getClassLoader () {return getClass ().getClassLoader ();}
    public Command getCommand (final String name) {return commands.get (name.toLowerCase ());}

    public void saveDefaultConfig ()
    {
        final File file = new File (dataFolder, "config.yml");
        if (file.exists ()) return;
        dataFolder.mkdirs ();

        try (InputStream in = getClassLoader ().getResourceAsStream ("config.yml"))
        {
            Files.copy (in, file.toPath ());
        }

        catch (final IOException ex)
        {
            throw new UncheckedIOException (ex);
        }
    }

    /**
     * Unlike Bukkit, this stub reads only the data folder's file and sets no defaults from the
     * jar's config.yml, so a missing key gives the caller's default.
     */
    public void reloadConfig () {config = new FileConfiguration (new File (dataFolder, "config.yml"));}

    public FileConfiguration getConfig ()
    {
        if (config == null) reloadConfig ();
        return config;
    }
}

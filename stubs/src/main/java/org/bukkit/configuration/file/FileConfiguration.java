// Stand-in for the Bukkit API: a YAML configuration file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration
{
    private Map<?,?> values = Map.of ();

    public FileConfiguration (final File file)
    {
        try (Reader in = new FileReader (file))
        {
            final Map<?,?> map = new Yaml ().load (in);
            if (map != null) values = map;
        }

        catch (final IOException ex)
        {
            // A missing or unreadable file leaves the configuration empty.
        }
    }

    public boolean getBoolean (final String path, final boolean def)
    {
        final Object value = values.get (path);
        return (value instanceof Boolean) ? (Boolean) value : def;
    }
}

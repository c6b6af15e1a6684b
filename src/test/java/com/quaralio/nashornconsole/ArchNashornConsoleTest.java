package com.quaralio.nashornconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the plug-in as the stand-in server does and sends it command lines.
 */
class ArchNashornConsoleTest
{
    /** A player that records the messages it gets, colour codes removed. */
    static class Player implements CommandSender
    {
        /**
         * Never cleared: run returns this list, so it holds every message since the sender was
         * made.
         */
        final List<String> got = new ArrayList<> ();
        final boolean op;
        final boolean permitted;

        Player (final boolean op, final boolean permitted)
        {
            this.op = op;
            this.permitted = permitted;
        }

        /**
         * Drops each section sign and the character after it, so assertions see no colour codes.
         */
        public void sendMessage (final String message) {got.add (message.replaceAll ("\u00a7.", ""));}
        public boolean isOp () {return op;}
        /**
         * Grants only the one permission name, and only when permitted; being op plays no part
         * here.
         */
        public boolean hasPermission (final String permission) {return permitted && permission.equals ("archnashorn.invocation");}
    }

    static class Block extends Player implements BlockCommandSender
    {
        Block () {super (false, false);}
    }

    static class Console extends Player implements ConsoleCommandSender
    {
        Console () {super (false, false);}
    }

    @TempDir
    File root;
    File data;
    Server server = new Server ();
    Player member = new Player (false, true);

    @BeforeEach
    void load () throws Exception
    {
        // Server.load puts the data folder at plugins/<name>, so this path must match the
        // plugin.yml name, and startup.js must exist before load enables the plug-in.
        data = new File (root, "plugins/ArchNashornConsole");
        data.mkdirs ();
        Files.writeString (new File (data, "startup.js").toPath (), "var greeting = 'hello';");
        server.load (getClass ().getClassLoader (), root);
    }

    List<String> run (final Player sender, final String... lines)
    {
        for (final String line : lines) server.dispatch (sender, line);
        return sender.got;
    }

    @Test
    void enablingSavesConfigAndRunsStartupScript ()
    {
        assertTrue (new File (data, "config.yml").isFile ());
        assertEquals (List.of ("> hello"), run (member, "invoke greeting"));
    }

    @Test
    void withoutNashornThePluginIsDisabled () throws Exception
    {
        final Thread thread = Thread.currentThread ();
        final ClassLoader before = thread.getContextClassLoader ();
        // A loader with no URLs and the bootstrap loader as parent; the test expects the plug-in
        // to find no Nashorn through it and disable itself.
        thread.setContextClassLoader (new URLClassLoader (new URL[0], null));

        try
        {
            server = new Server ();
            server.load (getClass ().getClassLoader (), root);
        }

        finally
        {
            thread.setContextClassLoader (before);
        }

        assertEquals (List.of ("The plug-in of invoke is disabled."), run (member, "invoke 1"));
    }

    @Test
    void invokeAnswersResultOrWhichSideThrew ()
    {
        final List<String> got = run (member, "invoke 1 + 2", "invoke 1 +* 2", "invoke java.lang.Integer.parseInt('x')");
        // Index 2 is left unchecked because a failure can answer with more than one message.
        assertEquals ("> 3", got.get (0));
        assertEquals ("Script engine threw exception", got.get (1));
        assertEquals ("Java threw exception", got.get (3));
    }

    @Test
    void continuedLinesRunTogetherAndTheBufferEmpties ()
    {
        // A trailing backslash holds the line and echoes it with a newline; the next line runs
        // joined to it, so var x = 5 then x * 2 gives 10.0.
        assertEquals (List.of ("var x = 5\n", "> 10.0", "x +*\n", "Script engine threw exception"),
                run (member, "invoke var x = 5 \\", "invoke x * 2", "invoke x +* \\", "invoke 2").subList (0, 4));
        // Index 4 ends the failure report; "> 7" at index 5 shows the held text was dropped after
        // it failed.
        assertEquals ("> 7", run (member, "invoke 7").get (5));
    }

    @Test
    void outputGoesToItsSenderAndGlobalsAreShared ()
    {
        final Player other = new Player (false, true);
        run (member, "invoke print('hi'); context.getErrorWriter().write('oops'); shared = 4");
        // print sends its text and the line break as two messages, and the error writer also
        // reaches this sender.
        assertEquals (List.of ("hi", "\n", "oops", "> 4"), member.got);
        // The other sender sees member's global, print's undefined result shows as null, and none
        // of this output reaches member.
        assertEquals (List.of ("4", "\n", "> null"), run (other, "invoke print(shared)"));
        assertEquals (4, member.got.size ());
    }

    @Test
    void permissionFollowsConfigOnEachUse () throws Exception
    {
        final String refused = "No permission to execute this command.";
        final Player stranger = new Player (false, false);
        final Player op = new Player (true, false);
        final Block block = new Block ();
        assertEquals (List.of ("> 1"), run (new Console (), "invoke 1"));
        assertEquals (List.of (refused), run (stranger, "invoke 1"));
        assertEquals (List.of ("> 1"), run (member, "invoke 1"));
        assertEquals (List.of (refused), run (op, "invoke 1"));
        assertEquals (List.of (refused), run (block, "invoke 1"));

        final File config = new File (data, "config.yml");
        // Rewritten without a reload command; each returned list keeps that sender's earlier
        // refusals.
        Files.writeString (config.toPath (), "allowOps: true");
        assertEquals (List.of (refused, "> 1"), run (op, "invoke 1"));
        assertEquals (List.of (refused, refused), run (block, "invoke 1"));

        Files.writeString (config.toPath (), "allowCommandBlock: true");
        assertEquals (List.of (refused, refused, "> 1"), run (block, "invoke 1"));
    }
}

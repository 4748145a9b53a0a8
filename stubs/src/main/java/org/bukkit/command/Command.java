// Stand-in for the server API: a command that senders type.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    /** Runs the command typed under label; false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** The completions offered for the last argument. */
    public abstract List<String> tabComplete(CommandSender sender, String label, String[] args);
}

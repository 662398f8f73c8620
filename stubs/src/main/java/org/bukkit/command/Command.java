// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.command;

public abstract class Command {
    private final String name, description, usage;

    protected Command(String name, String description, String usage) {
        this.name = name; this.description = description == null ? "" : description; this.usage = usage == null ? "/" + name : usage;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usage; }
}

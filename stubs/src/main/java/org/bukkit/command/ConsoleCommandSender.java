// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.command;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class ConsoleCommandSender implements CommandSender {
    private final Consumer<String> output;

    public ConsoleCommandSender(Consumer<String> output) { this.output = output; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
    /**
     * Goes to the given consumer with a [console] prefix, not to the server log.
     */
    @Override public void sendMessage(Component message) { output.accept("[console] " + PlainTextComponentSerializer.plainText().serialize(message)); }
}

// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);

    @Override
    void sendMessage(Component message);
}

// Stand-in for the Paper API: only the members Velvotor calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}

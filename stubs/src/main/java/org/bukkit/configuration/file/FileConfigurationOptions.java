// Stand-in for the Paper API: only the members Velvotor calls.
package org.bukkit.configuration.file;

public final class FileConfigurationOptions {
    private boolean copyDefaults;

    FileConfigurationOptions() {}

    public boolean copyDefaults() { return copyDefaults; }
    public FileConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
}

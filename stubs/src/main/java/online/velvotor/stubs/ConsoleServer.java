// The host's console stand-in: boots the Paper stand-in with the built plug-in and drives it from text lines.
package online.velvotor.stubs;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

import io.papermc.paper.plugin.configuration.PluginMeta;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import online.velvotor.protocol.*;

import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.block.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class ConsoleServer {
    private static final String HELP = "[console] lines: join <name> [x y z] | quit | move | tp | op | deop | cmd <name|console> <line> | tab <name|console> <partial>"
            + " | left | right | hold | inv | break | handshake | control | action | wait <ticks> | stop";

    private record Meta(String getName, String getVersion) implements PluginMeta {}

    private final Server server;
    private final World world;
    private final JavaPlugin plugin;
    private volatile boolean stopped;
    private boolean realTime;
    private long waitTicks;

    private ConsoleServer(Server server, World world, JavaPlugin plugin) { this.server = server; this.world = world; this.plugin = plugin; }

    @SuppressWarnings("unchecked")
    public static ConsoleServer start(Path serverRoot, Consumer<String> output) {
        Server server = new Server(output);
        Bukkit.setServer(server);
        World world = new World("world", NamespacedKey.minecraft("overworld"), -64, 320);
        server.addWorld(world);
        server.setPluginMessageObserver(message -> server.print("[plugin message -> " + message.player().getName() + "] " + message.channel() + " " + describe(message.channel(), message.data())));
        Map<String, Object> yml;
        JavaPlugin plugin;
        // Raw YAML rather than a ConfigurationSection: permission names contain dots.
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path; build the plug-in first");
            yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            plugin = Class.forName(String.valueOf(yml.get("main"))).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load the plug-in: " + exception, exception);
        }
        String name = String.valueOf(yml.get("name")), version = String.valueOf(yml.get("version"));
        plugin.hostInitialize(server, new Meta(name, version), serverRoot.resolve("plugins").resolve(name).toFile());
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((command, properties) ->
                server.registerCommand(new PluginCommand(command, (String) properties.get("description"), (String) properties.get("usage"), plugin)));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((permission, properties) ->
                server.getPluginManager().declarePermission(permission, String.valueOf(properties.getOrDefault("default", "op"))));
        server.getPluginManager().enablePlugin(plugin);
        server.print("[console] " + name + " " + version + (plugin.isEnabled() ? " enabled" : " ended disabled"));
        return new ConsoleServer(server, world, plugin);
    }

    public Server server() { return server; }

    public JavaPlugin plugin() { return plugin; }

    public Player join(String name, double x, double y, double z) {
        Player player = new Player(server, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), new Location(world, x, y, z));
        server.addPlayer(player);
        server.print("[console] " + name + " joined at " + x + " " + y + " " + z);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = player(name);
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        server.removePlayer(player);
        player.setOffline();
        server.print("[console] " + player.getName() + " left");
    }

    public void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.getScheduler().tick();
            flushParticles();
        }
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        server.getPluginManager().disablePlugin(plugin);
        server.print("[console] stopped");
    }

    public void execute(String line) {
        if (line.isBlank() || stopped) return;
        try {
            if (!run(line.strip().split("\\s+"), line.stripLeading())) server.print("[console] unknown command: " + line.strip() + "\n" + HELP);
        } catch (RuntimeException exception) {
            server.print("[console] unknown command: " + line.strip() + " (" + exception.getMessage() + ")\n" + HELP);
        }
        flushParticles();
    }

    private boolean run(String[] words, String line) {
        String verb = words[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "join" -> {
                if (words.length == 2) join(words[1], 0, 64, 0);
                else join(words[1], number(words[2]), number(words[3]), number(words[4]));
            }
            case "quit" -> quit(words[1]);
            case "move", "tp" -> {
                Player player = player(words[1]);
                Location to = player.getLocation();
                to.setX(number(words[2]));
                to.setY(number(words[3]));
                to.setZ(number(words[4]));
                boolean moved = player.move(to, verb.equals("tp"));
                Location at = player.getLocation();
                server.print("[console] " + player.getName() + (moved ? " is at " : " stayed (cancelled) at ") + at.getX() + " " + at.getY() + " " + at.getZ());
            }
            case "op", "deop" -> {
                player(words[1]).setOp(verb.equals("op"));
                server.print("[console] " + words[1] + (verb.equals("op") ? " is now op" : " is no longer op"));
            }
            case "cmd", "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(words[1]);
                String rest = line.split("\\s+", 3)[2].replaceFirst("^/", "");
                if (verb.equals("cmd")) server.dispatchCommand(sender, rest.strip());
                else server.print("[console] completions: " + server.tabComplete(sender, rest));
            }
            case "left", "right" -> {
                Player player = player(words[1]);
                // Without a face word the click uses NORTH, whatever side was meant; on a real
                // server the event carries the face the player actually hit.
                BlockFace face = words.length > 5 ? BlockFace.valueOf(words[5].toUpperCase(Locale.ROOT)) : BlockFace.NORTH;
                ItemStack held = player.getInventory().getItemInMainHand();
                PlayerInteractEvent event = new PlayerInteractEvent(player, verb.equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                        held.getType() == Material.AIR ? null : held, block(player, words), face, EquipmentSlot.HAND);
                server.getPluginManager().callEvent(event);
                server.print("[console] " + verb + " click on " + words[2] + " " + words[3] + " " + words[4] + " " + face + ": " + (event.isCancelled() ? "cancelled" : "not cancelled"));
            }
            case "break" -> {
                BlockBreakEvent event = new BlockBreakEvent(block(player(words[1]), words), player(words[1]));
                server.getPluginManager().callEvent(event);
                server.print("[console] break: " + (event.isCancelled() ? "cancelled" : "broken"));
            }
            case "hold" -> player(words[1]).getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
            case "inv" -> {
                PlayerInventory inventory = player(words[1]).getInventory();
                server.print("[console] inventory of " + words[1] + ", held slot " + inventory.getHeldItemSlot() + ":");
                for (int slot = 0; slot < inventory.getSize(); slot++) {
                    ItemStack item = inventory.getItem(slot);
                    Component name = item == null || !item.hasItemMeta() ? null : item.getItemMeta().displayName();
                    if (item != null) server.print("[console]   " + slot + ": " + item.getType() + " x" + item.getAmount()
                            + (name == null ? "" : " \"" + PlainTextComponentSerializer.plainText().serialize(name) + "\""));
                }
            }
            case "handshake", "control", "action" -> {
                Player player = player(words[1]);
                String channel = verb.equals("handshake") ? "velvotor:handshake" : verb.equals("control") ? "velvotor:control_mode" : "velvotor:browser_action";
                byte[] payload = switch (verb + " " + (verb.equals("action") ? "" : words[2].toLowerCase(Locale.ROOT))) {
                    case "handshake compatible", "handshake incompatible" -> HandshakeWireCodec.encode(new HandshakeMessage(
                            HandshakeMessage.PROTOCOL_VERSION + (words[2].equalsIgnoreCase("compatible") ? 0 : 1), "1.21.11", "console", Set.of("h264", "opus")));
                    case "handshake garbage" -> new byte[] {1, 2, 3};
                    case "control active" -> ControlModeWireCodec.encode(ControlModeAction.ACTIVE);
                    case "control stop" -> ControlModeWireCodec.encode(ControlModeAction.STOP);
                    case "action " -> {
                        String[] parts = line.split("\\s+", 7);
                        yield BrowserActionWireCodec.encode(new BrowserAction(UUID.fromString(parts[2]), BrowserActionType.valueOf(parts[3].toUpperCase(Locale.ROOT)),
                                Integer.parseInt(parts[4]), Integer.parseInt(parts[5].strip()), parts.length > 6 ? parts[6].strip() : ""));
                    }
                    default -> throw new IllegalArgumentException("unknown " + verb + " kind " + words[2]);
                };
                server.print("[client " + player.getName() + " -> server] " + channel + " (" + payload.length + " bytes)");
                server.getMessenger().dispatchIncomingMessage(player, channel, payload);
            }
            case "wait" -> {
                if (realTime) waitTicks += Integer.parseInt(words[1]);
                else tick(Integer.parseInt(words[1]));
            }
            case "stop" -> stop();
            default -> { return false; }
        }
        return true;
    }

    /**
     * Particles are printed only here, as a count per kind for each player, after every tick and
     * every console line, not as each spawn happens on a real client.
     */
    private void flushParticles() {
        for (Player player : server.getOnlinePlayers())
            player.takePendingParticles().forEach((particle, count) -> server.print("[particles -> " + player.getName() + "] " + count + " x " + particle));
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player named " + name + " is online");
        return player;
    }

    private static Block block(Player player, String[] words) {
        return player.getWorld().getBlockAt((int) Math.floor(number(words[2])), (int) Math.floor(number(words[3])), (int) Math.floor(number(words[4])));
    }

    private static double number(String text) { return Double.parseDouble(text); }

    private static String describe(String channel, byte[] data) {
        try {
            return switch (channel) {
                case "velvotor:display" -> {
                    DisplaySyncMessage message = DisplaySyncWireCodec.decode(data);
                    yield message.type() + (message.definition() == null ? "" : " " + message.definition());
                }
                case "velvotor:session" -> SessionTicketWireCodec.decode(data).toString();
                case "velvotor:session_close" -> "close " + SessionCloseWireCodec.decode(data);
                case "velvotor:control_mode" -> ControlModeWireCodec.decode(data).name();
                case "velvotor:browser_action" -> BrowserActionWireCodec.decode(data).toString();
                default -> data.length + " bytes";
            };
        } catch (IOException | RuntimeException exception) {
            return "undecodable (" + data.length + " bytes): " + exception;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ConsoleServer console = start(Path.of(args.length > 0 ? args[0] : "run"), System.out::println);
        console.realTime = true;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // A broken standard input ends the session like EOF.
            }
            lines.add("stop");
        }, "console-input");
        input.setDaemon(true);
        input.start();
        for (long next = System.nanoTime(); !console.stopped; ) {
            for (String line; console.waitTicks == 0 && !console.stopped && (line = lines.poll()) != null; ) console.execute(line);
            if (console.stopped) break;
            console.tick(1);
            if (console.waitTicks > 0) console.waitTicks--;
            next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
            long sleep = next - System.nanoTime();
            if (sleep > 0) TimeUnit.NANOSECONDS.sleep(sleep);
        }
        // The plug-in's HTTP client and worker threads need not be daemons.
        System.exit(0);
    }
}

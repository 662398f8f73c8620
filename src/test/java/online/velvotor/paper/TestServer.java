package online.velvotor.paper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import online.velvotor.stubs.ConsoleServer;

import org.bukkit.entity.Player;

/**
 * The console start as the tests drive it: the real plug-in from plugin.yml on the Paper stand-in,
 * with a config.yml written before enabling.
 */
final class TestServer implements AutoCloseable {
    final Path root;
    final ConsoleServer console;
    final List<String> output = Collections.synchronizedList(new ArrayList<>());

    private TestServer(Path root, String configYaml) throws IOException {
        this.root = root;
        Path data = root.resolve("plugins/Velvotor");
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), configYaml);
        console = ConsoleServer.start(root, output::add);
    }

    /**
     * Without a browser runtime: auto-start off, so nothing tries to download Node.
     */
    static TestServer offline(Path root, String configYaml) throws IOException {
        return new TestServer(root, "runtime:\n  auto-start: false\n" + configYaml);
    }

    static TestServer withConfig(Path root, String configYaml) throws IOException {
        return new TestServer(root, configYaml);
    }

    /**
     * The worker's log reaches the output from other threads, so readers take a copy.
     */
    List<String> output() {
        return List.copyOf(output);
    }

    boolean printed(String prefix) {
        return output().stream().anyMatch(line -> line.startsWith(prefix));
    }

    Path dataFolder() {
        return root.resolve("plugins/Velvotor");
    }

    Player join(String name) {
        return console.join(name, 0, 64, 0);
    }

    /**
     * Runs a console line and returns the chat lines the player received meanwhile.
     */
    List<String> run(Player player, String line) {
        int before = player.messages().size();
        console.execute(line);
        return List.copyOf(player.messages().subList(before, player.messages().size()));
    }

    List<String> command(Player player, String command) {
        return run(player, "cmd " + player.getName() + " " + command);
    }

    /**
     * A display "Kino" on the wall x = 5, z 3..8, y 64..66, facing west towards a player at x 0.
     */
    List<String> createDisplay(Player player, String name) {
        command(player, "display wand");
        run(player, "left " + player.getName() + " 5 64 3");
        run(player, "right " + player.getName() + " 5 66 8");
        return command(player, "display create " + name);
    }

    void tickUntil(BooleanSupplier condition, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                List<String> lines = output();
                throw new AssertionError("Timed out; last output: " + lines.subList(Math.max(0, lines.size() - 15), lines.size()));
            }
            console.tick(1);
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        console.stop();
    }
}

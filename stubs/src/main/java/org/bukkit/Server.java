// Stand-in for the Minecraft server, not the real one: it loads the plug-ins in plugins/, ticks 20
// times a second and reads console lines, with verbs that act out what players do.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final List<World> worlds = List.of(new World("world"), new World("world_nether"), new World("world_the_end"));
    final Map<String, Player> players = new LinkedHashMap<>();
    final List<BossBar> bars = new ArrayList<>();
    public final List<BukkitTask> tasks = new ArrayList<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final File dir;
    private long resume;

    public Server(File dir) {
        this.dir = dir;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        File folder = new File("plugins");
        folder.mkdirs();
        for (File jar : folder.listFiles((d, name) -> name.endsWith(".jar"))) server.load(jar);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // Ticks and console lines share this thread; "wait" holds the lines back, not the ticks.
        for (long next = System.currentTimeMillis(); ; ) {
            long now = System.currentTimeMillis();
            if (now >= next) {
                server.tick();
                next += 50;
                continue;
            }
            String line = now < server.resume ? null : lines.poll(next - now, TimeUnit.MILLISECONDS);
            if (line == null) Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            else try {
                if (!server.run(line)) return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Loads a plug-in from its jar or classes folder through its plugin.yml, then enables it.
    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        Map<String, Object> commands = (Map<String, Object>) yml.get("commands");
        // Only main, name and commands are read from plugin.yml here; Bukkit also checks fields
        // such as depend and api-version.
        plugin.init(new File(dir, "plugins/" + yml.get("name")), loader, commands.keySet());
        plugins.add(plugin);
        plugin.onEnable();
    }

    public void tick() {
        worlds.forEach(w -> w.border.tick());
        for (BukkitTask task : List.copyOf(tasks)) {
            if (!task.tick()) tasks.remove(task);
        }
    }

    public void log(String msg) {
        System.out.println(msg.replaceAll("\u00a7.", ""));
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) handlers.put(m, listener);
        }
    }

    /**
     * Every matching handler runs in registration order even after one cancelled the event,
     * whereas Bukkit orders handlers by priority and skips those marked ignoreCancelled.
     */
    private void fire(Object event) throws Exception {
        for (Map.Entry<Method, Listener> h : handlers.entrySet()) {
            if (h.getKey().getParameterTypes()[0].isInstance(event)) h.getKey().invoke(h.getValue(), event);
        }
    }

    // Runs one console line; false after "stop".
    public boolean run(String line) throws Exception {
        return run(line, console);
    }

    private boolean run(String line, CommandSender sender) throws Exception {
        String[] w = line.trim().split("\\s+");
        String rest = line.stripLeading().substring(w[0].length()).stripLeading();
        switch (w[0]) {
            case "stop" -> {
                plugins.forEach(JavaPlugin::onDisable);
                return false;
            }
            case "op" -> players.get(w[1]).setOp(true);
            case "join" -> {
                Player p = new Player(w[1], worlds.get(0).getSpawnLocation());
                players.put(w[1], p);
                log(w[1] + " joined the game");
                fire(new PlayerJoinEvent(p));
            }
            case "as" -> {
                return run(rest.substring(w[1].length()), players.get(w[1]));
            }
            case "tp" -> players.get(w[1]).teleport(new Location(Bukkit.getWorld(w[2]),
                    Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])));
            case "hit", "shoot" -> {
                Entity attacker = entity(w[1]);
                EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(
                        w[0].equals("hit") ? attacker : new Projectile(attacker), entity(w[2]));
                fire(e);
                log(line.trim() + (e.isCancelled() ? ": damage cancelled" : ": damage dealt"));
            }
            case "break" -> {
                BlockBreakEvent e = new BlockBreakEvent(players.get(w[1]));
                fire(e);
                log(line.trim() + (e.isCancelled() ? ": break cancelled" : ": block broken"));
            }
            case "tab" -> {
                String[] a = rest.replaceFirst("^/", "").split(" ", -1);
                Command c = command(a[0]);
                List<String> list = c == null ? List.of() : c.tabComplete(sender, a[0], Arrays.copyOfRange(a, 1, a.length));
                log("Completions: " + String.join(", ", list));
            }
            case "status" -> {
                worlds.forEach(x -> log(x.toString()));
                players.values().forEach(p -> log(p.status()));
                bars.stream().filter(b -> !b.getPlayers().isEmpty()).forEach(b -> log(b.toString()));
            }
            case "wait" -> resume = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
            default -> {
                String[] a = line.trim().replaceFirst("^/", "").split("\\s+");
                Command c = command(a[0]);
                if (c == null) log("Unknown command: " + a[0]);
                else c.execute(sender, a[0], Arrays.copyOfRange(a, 1, a.length));
            }
        }
        return true;
    }

    // A name that is no online player is a mob of that name.
    private Entity entity(String name) {
        return players.containsKey(name) ? players.get(name) : new Entity(name);
    }

    private Command command(String name) {
        return plugins.stream().map(p -> p.getCommand(name)).filter(Objects::nonNull).findFirst().orElse(null);
    }
}

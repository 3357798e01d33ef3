/*
 * Runs a two-phase server launch from the /smpstart command. In the STARTING phase the world
 * border is small, the configured difficulty and gamemode apply, mob spawning can be switched off,
 * and block breaking and player-versus-player damage are cancelled. The STARTED phase widens the
 * border, switches difficulty and gamemode, turns mob spawning back on, and either allows PvP at
 * once or runs a boss-bar countdown that sets pvpEnabled, the flag the damage listener reads.
 * Settings are read into fields once in onEnable. The phase and the countdown's remaining seconds
 * are written to runtime keys so a restart resumes where it stopped.
 */
package me.frosty.sMPStart;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class SMPStart extends JavaPlugin implements TabExecutor, Listener {

    private enum Phase { STARTING, STARTED }

    /**
     * Persisted as runtime.last-phase by saveRuntime and read back in onEnable; the block-break
     * listener reads it directly.
     */
    private Phase phase = Phase.STARTING;
    /**
     * Both world and border are replaced by setCenterToPlayer, so every later border or phase
     * change acts on the world the center was last set in.
     */
    private World world;
    private WorldBorder border;

    // PvP countdown
    private BossBar pvpBossBar;
    /**
     * Scheduler handles are null whenever no task of that kind is running, which lets
     * cancelPvpTimerAndBar cancel them without extra checks.
     */
    private BukkitTask pvpTask;
    private BukkitTask startTask;
    /**
     * Shared between the PvP countdown task, which sets it true at zero, and onDamage, which
     * blocks player damage while it is false.
     */
    private boolean pvpEnabled = false;
    /**
     * Decremented once per countdown tick and reset to 0 by cancelPvpTimerAndBar; saveRuntime
     * writes it so a restart can resume the countdown.
     */
    private int pvpSecondsLeft = 0;

    // Config-cached values
    private FileConfiguration cfg;
    private String smpName;
    private boolean pvpDelayEnabled;
    private int pvpDelaySeconds;
    private int startingBorderSize;
    private int startBorderSize;
    private int borderTransitionSeconds;
    private Difficulty startingDifficulty;
    private Difficulty startedDifficulty;
    private GameMode startingGamemode;
    private GameMode startedGamemode;
    private boolean startingDisableMobSpawning;
    private String configuredWorldName;
    private boolean startCountdownEnabled;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        cfg = getConfig();
        smpName = cfg.getString("smp-name", "My SMP");
        pvpDelayEnabled = cfg.getBoolean("pvp-delay.enabled", true);
        // Values are clamped so bad config cannot go below range: a delay of -5 becomes 0, which
        // disables the countdown, and a border size of 0 becomes 1.
        pvpDelaySeconds = Math.max(0, cfg.getInt("pvp-delay.seconds", 300));
        startingBorderSize = Math.max(1, cfg.getInt("borders.starting-size", 20));
        startBorderSize = Math.max(1, cfg.getInt("borders.start-size", 1000));
        borderTransitionSeconds = Math.max(0, cfg.getInt("borders.transition-seconds", 5));
        // Unknown names fall back to the given default; " hard" is trimmed and uppercased to HARD.
        startingDifficulty = parseDifficulty(cfg.getString("starting-phase.difficulty", "PEACEFUL"), Difficulty.PEACEFUL);
        startedDifficulty = parseDifficulty(cfg.getString("started-phase.difficulty", "HARD"), Difficulty.HARD);
        startingGamemode = parseGamemode(cfg.getString("starting-phase.gamemode", "SURVIVAL"), GameMode.SURVIVAL);
        startedGamemode = parseGamemode(cfg.getString("started-phase.gamemode", "SURVIVAL"), GameMode.SURVIVAL);
        startingDisableMobSpawning = cfg.getBoolean("starting-phase.disable-mob-spawning", true);
        // An empty name makes resolveWorld pick the first loaded world.
        configuredWorldName = cfg.getString("world-name", "");
        startCountdownEnabled = cfg.getBoolean("start-countdown.enabled", true);

        // World
        world = resolveWorld(configuredWorldName);
        // The border object is kept and reused by every later border change until /smpstart center
        // replaces it.
        border = world.getWorldBorder();

        // restore phase + apply
        String ph = cfg.getString("runtime.last-phase", "STARTING").toUpperCase(Locale.ROOT);
        try {
            // valueOf throws on a name that is not a Phase, so an edited or corrupt value is
            // treated as STARTING.
            phase = Phase.valueOf(ph);
        } catch (Exception ignored) {
            phase = Phase.STARTING;
        }

        if (phase == Phase.STARTING) {
            applyStartingPhase(false); // leave the border as it is on enable
            pvpEnabled = false;
        } else {
            // If restarting mid-SMP, a PvP countdown that was running resumes with the seconds it
            // had left. Otherwise PvP is allowed.
            int pvpLeft = pvpDelayEnabled && pvpDelaySeconds > 0 ? cfg.getInt("runtime.pvp-seconds-left", 0) : 0;
            pvpEnabled = pvpLeft <= 0;
            if (pvpLeft > 0) startPvpCountdown(pvpLeft);
            applyStartedPhaseWithoutTimer();
        }

        // command + listeners
        Objects.requireNonNull(getCommand("smpstart")).setExecutor(this);
        Objects.requireNonNull(getCommand("smpstart")).setTabCompleter(this);
        Bukkit.getPluginManager().registerEvents(this, this);

        getLogger().info("[SMPStart] Enabled for world: " + world.getName() + " | Phase: " + phase);
    }

    @Override
    public void onDisable() {
        // The seconds a running PvP countdown has left are saved before it is cancelled.
        saveRuntime();
        cancelPvpTimerAndBar();
        getLogger().info("[SMPStart] Disabled");
    }

    // =====================================================================================
    // Commands
    // =====================================================================================

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The permission check comes first, so non-ops only ever get this message, even for usage
        // output.
        if (!isOpOrConsole(sender)) {
            sender.sendMessage(color("&cYou must be OP (or console) to use this command."));
            return true;
        }
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Lowercasing lets "START" or "Center" match the case labels.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "center" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(color("&cOnly a player can set the center."));
                    return true;
                }
                setCenterToPlayer(p);
                sender.sendMessage(color("&aWorld spawn & border center set to your location in &e" + world.getName() + "&a."));
                return true;
            }
            case "starting" -> {
                // /smpstart starting OR /smpstart starting border <size>
                if (args.length == 1) {
                    switchToStartingPhase();
                    sender.sendMessage(color("&ePhase -> &6STARTING &7( PVP disabled )"));
                    return true;
                }
                // Any second word other than "border" falls through to the usage text rather than
                // switching phase.
                if (args.length >= 2 && args[1].equalsIgnoreCase("border")) {
                    if (args.length < 3) {
                        sender.sendMessage(color("&cUsage: /smpstart starting border <size>"));
                        return true;
                    }
                    // parsePositiveInt returns null for zero, negatives, non-numbers and values
                    // beyond int range.
                    Integer size = parsePositiveInt(args[2]);
                    if (size == null) { sender.sendMessage(color("&cInvalid size. Use a positive integer.")); return true; }
                    startingBorderSize = size;
                    // The new size is saved to disk at once, so it also survives a restart.
                    cfg.set("borders.starting-size", startingBorderSize);
                    saveConfig();
                    // Outside STARTING the size is only stored; it takes effect on the next
                    // switchToStartingPhase.
                    if (phase == Phase.STARTING) {
                        // centered on spawn
                        border.setCenter(world.getSpawnLocation());
                        border.setSize(startingBorderSize);
                    }
                    sender.sendMessage(color("&aStarting-phase border size set to &e" + startingBorderSize));
                    return true;
                }
                sendUsage(sender);
                return true;
            }
            case "start" -> {
                // /smpstart start OR /smpstart start border <size>
                if (args.length >= 2 && args[1].equalsIgnoreCase("border")) {
                    if (args.length < 3) {
                        sender.sendMessage(color("&cUsage: /smpstart start border <size>"));
                        return true;
                    }
                    Integer size = parsePositiveInt(args[2]);
                    if (size == null) { sender.sendMessage(color("&cInvalid size. Use a positive integer.")); return true; }
                    startBorderSize = size;
                    cfg.set("borders.start-size", startBorderSize);
                    saveConfig();
                    sender.sendMessage(color("&aStart-phase border size set to &e" + startBorderSize));
                    if (phase == Phase.STARTED) {
                        // Apply now if already started
                        border.setCenter(world.getSpawnLocation());
                        // The two-argument setSize grows the border over the given seconds instead
                        // of jumping at once.
                        if (borderTransitionSeconds > 0) border.setSize(startBorderSize, borderTransitionSeconds);
                        else border.setSize(startBorderSize);
                        Bukkit.broadcastMessage(color("&eWorld border extended to &a" + startBorderSize + " &ein STARTED phase."));
                    }
                    return true;
                }

                // Start countdown (optional) -> start SMP
                if (startCountdownEnabled) {
                    // This task is stored in startTask, so cancelPvpTimerAndBar() stops it. sender
                    // is captured, so the confirmation arrives after the countdown.
                    runStartCountdown(() -> {
                        startSMP();
                        sender.sendMessage(color("&aSMP started."));
                    });
                } else {
                    startSMP();
                    sender.sendMessage(color("&aSMP started."));
                }
                return true;
            }
            default -> {
                sendUsage(sender);
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Non-ops get no suggestions, matching the check in onCommand.
        if (!isOpOrConsole(sender)) return Collections.emptyList();
        if (args.length == 1) return partial(Arrays.asList("center", "starting", "start"), args[0]);
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("starting")) return partial(Collections.singletonList("border"), args[1]);
            if (args[0].equalsIgnoreCase("start")) return partial(Collections.singletonList("border"), args[1]);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("border")) {
            // Suggestions are offered whenever the second word is "border"; the sizes are only
            // examples, and any positive integer is accepted.
            return partial(Arrays.asList("20", "1000", "2000"), args[2]);
        }
        return Collections.emptyList();
    }

    // =====================================================================================
    // Phase switching
    // =====================================================================================

    private void switchToStartingPhase() {
        // Cancelling first stops a running 3-2-1 or PvP countdown from later calling startSMP or
        // setting pvpEnabled while back in STARTING.
        cancelPvpTimerAndBar();
        phase = Phase.STARTING;
        pvpEnabled = false;
        applyStartingPhase(true); // also reset the border
        // Saved after the cancel has reset pvpSecondsLeft to 0, so a restart in STARTING does not
        // resume an old countdown.
        saveRuntime();
        Bukkit.broadcastMessage(color("&eSMP is now in &6STARTING &ephase. PVP &cdisabled&e."));
    }

    private void startSMP() {
        // Optional 3-2-1 before calling this (we do it in command when startCountdownEnabled)
        cancelPvpTimerAndBar();
        phase = Phase.STARTED;
        // Saved before the PvP countdown begins, so the seconds stored here are 0. The real
        // remaining time reaches the config only through onDisable or a later save.
        saveRuntime();

        // Expand border
        border.setCenter(world.getSpawnLocation());
        if (borderTransitionSeconds > 0) border.setSize(startBorderSize, borderTransitionSeconds);
        else border.setSize(startBorderSize);
        applyStartedPhaseWithoutTimer();

        // Title + hype
        for (Player pl : Bukkit.getOnlinePlayers()) {
            // Title timings are in ticks: half a second fading in, three seconds shown, half a
            // second fading out.
            pl.sendTitle(color("&c&l" + smpName + " Has Started"), "", 10, 60, 10);
        }
        Bukkit.broadcastMessage(color("&c&l" + smpName + " HAS STARTED!"));
        Bukkit.getOnlinePlayers().forEach(pl -> pl.playSound(pl.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1f));

        // PvP timer
        if (pvpDelayEnabled && pvpDelaySeconds > 0) {
            pvpEnabled = false;
            startPvpCountdown(pvpDelaySeconds);
        } else {
            pvpEnabled = true;
            Bukkit.broadcastMessage(color("&aPVP is &lENABLED &aimmediately."));
            Bukkit.getOnlinePlayers().forEach(pl -> {
                pl.sendTitle(color("&c&lPvP Is Enabled"), color("&7Run For Your Life"), 10, 60, 10);
                pl.playSound(pl.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 1f, 1f);
            });
        }
    }

    /**
     * onEnable passes false so the border size and center survive a restart; the phase command
     * passes true to reset the border to the starting size around spawn.
     */
    private void applyStartingPhase(boolean setBorderNow) {
        world.setDifficulty(startingDifficulty);
        // When the option is false the game rule is left as it is, not forced on.
        if (startingDisableMobSpawning) world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        Bukkit.getOnlinePlayers().forEach(pl -> pl.setGameMode(startingGamemode));
        if (setBorderNow) {
            border.setCenter(world.getSpawnLocation());
            border.setSize(startingBorderSize);
        }
    }

    private void applyStartedPhaseWithoutTimer() {
        world.setDifficulty(startedDifficulty);
        // Mob spawning is turned on regardless of the starting-phase option.
        world.setGameRule(GameRule.DO_MOB_SPAWNING, true);
        Bukkit.getOnlinePlayers().forEach(pl -> pl.setGameMode(startedGamemode));
    }

    // =====================================================================================
    // Countdown & PvP
    // =====================================================================================

    private void runStartCountdown(Runnable onFinish) {
        // A one-element array lets the anonymous runnable change the count, because captured
        // locals must be effectively final.
        final int[] seconds = {3};
        // Kept in startTask so switching phase can cancel it before onFinish runs.
        startTask = new BukkitRunnable() {
            @Override public void run() {
                // Runs at 0, 20, 40 and 60 ticks: the first three runs show 3, 2 and 1, and the
                // fourth cancels and calls onFinish, about three seconds after the command.
                if (seconds[0] <= 0) {
                    cancel();
                    onFinish.run();
                    return;
                }

                String numColored;
                Sound noteSound;
                float pitch;
                switch (seconds[0]) {
                    case 3 -> { numColored = "&a&l3"; noteSound = Sound.BLOCK_NOTE_BLOCK_HAT; pitch = 1.2f; }
                    case 2 -> { numColored = "&e&l2"; noteSound = Sound.BLOCK_NOTE_BLOCK_SNARE; pitch = 1.0f; }
                    case 1 -> { numColored = "&6&l1"; noteSound = Sound.BLOCK_NOTE_BLOCK_BASEDRUM; pitch = 0.8f; }
                    default -> { numColored = "&f&l" + seconds[0]; noteSound = Sound.BLOCK_NOTE_BLOCK_PLING; pitch = 1.0f; }
                }

                for (Player pl : Bukkit.getOnlinePlayers()) {
                    pl.sendTitle(color(numColored), "", 0, 20, 0);
                    pl.playSound(pl.getLocation(), noteSound, 1f, pitch);
                }
                Bukkit.broadcastMessage(color(numColored));
                seconds[0]--;
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    private void startPvpCountdown(int seconds) {
        pvpSecondsLeft = seconds;
        // The boss bar is created fresh on each call, and only players online now are added;
        // onJoin adds the players who join later.
        pvpBossBar = Bukkit.createBossBar(formatBossTitle(pvpSecondsLeft), BarColor.RED, BarStyle.SEGMENTED_10);
        Bukkit.getOnlinePlayers().forEach(pvpBossBar::addPlayer);
        pvpBossBar.setProgress(1.0);

        pvpTask = new BukkitRunnable() {
            @Override public void run() {
                // The first run shows the full count. With 300 seconds, the runs show 300 down to
                // 1, and PvP turns on at the run after that, about 300 seconds later.
                if (pvpSecondsLeft <= 0) {
                    pvpEnabled = true;
                    if (pvpBossBar != null) { pvpBossBar.removeAll(); pvpBossBar = null; }
                    Bukkit.broadcastMessage(color("&c&lPVP is now ENABLED!"));
                    Bukkit.getOnlinePlayers().forEach(pl -> {
                        pl.sendTitle(color("&c&lPvP Is Enabled"), color("&7Run For Your Life"), 10, 60, 10);
                        pl.playSound(pl.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 1f, 1f);
                    });
                    cancel();
                    // Clearing the handle keeps cancelPvpTimerAndBar from cancelling this finished
                    // task again.
                    pvpTask = null;
                    return;
                }
                if (pvpBossBar != null) {
                    pvpBossBar.setTitle(formatBossTitle(pvpSecondsLeft));
                    // The ratio is clamped because a resumed count can exceed the configured
                    // delay; 400 left against a 300-second delay gives 1.33, which is shown as a
                    // full bar.
                    double prog = (double) pvpSecondsLeft / pvpDelaySeconds;
                    pvpBossBar.setProgress(Math.max(0.0, Math.min(1.0, prog)));
                }
                pvpSecondsLeft--;
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    /**
     * Minutes and seconds are each shown with two digits; 125 seconds gives 02:05.
     */
    private String formatBossTitle(int secs) {
        int m = secs / 60;
        int s = secs % 60;
        return color("&cPVP starts in &l" + String.format("%02d:%02d", m, s));
    }

    /**
     * Also cancels a pending 3-2-1, so its onFinish and startSMP never run. It leaves PvP off, and
     * each caller then sets the flag it needs.
     */
    private void cancelPvpTimerAndBar() {
        if (startTask != null) {
            startTask.cancel();
            startTask = null;
        }
        if (pvpTask != null) {
            pvpTask.cancel();
            pvpTask = null;
        }
        if (pvpBossBar != null) {
            pvpBossBar.removeAll();
            pvpBossBar = null;
        }
        pvpEnabled = false;
        pvpSecondsLeft = 0;
    }

    // =====================================================================================
    // Listeners
    // =====================================================================================

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Only needed while a PvP countdown is running; otherwise there is no bar to join.
        if (pvpBossBar != null) pvpBossBar.addPlayer(e.getPlayer());
    }

    // Block PvP when disabled (covers melee & projectiles)
    @EventHandler
    public void onDamage(EntityDamageByEntityEvent e) {
        // Only damage to players is considered; player attacks on mobs are never blocked.
        if (!(e.getEntity() instanceof Player)) return;
        // A projectile counts when its shooter is a player, so arrows from dispensers or skeletons
        // still hurt players.
        boolean damagerIsPlayer =
                e.getDamager() instanceof Player ||
                        (e.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player);
        if (damagerIsPlayer && !pvpEnabled) {
            e.setCancelled(true);
            // Notify a melee attacker
            if (e.getDamager() instanceof Player pd) {
                pd.sendActionBar(color("&cPVP is disabled right now."));
            }
        }
    }

    // During STARTING phase, prevent breaking blocks
    @EventHandler
    public void onBlockBreak(BlockBreakEvent e) {
        // Cancellation applies to every player, including operators.
        if (phase == Phase.STARTING) {
            e.setCancelled(true);
            e.getPlayer().sendActionBar(color("&cYou cannot break blocks during the STARTING phase."));
        }
    }

    // =====================================================================================
    // Helpers
    // =====================================================================================

    private void setCenterToPlayer(Player p) {
        // Switches the plugin to the player's world, so phase changes from now on act there rather
        // than in the configured world.
        this.world = p.getWorld();
        this.border = world.getWorldBorder();
        Location loc = p.getLocation();
        border.setCenter(loc);
        world.setSpawnLocation(loc);
        // Storing the world name makes resolveWorld pick this same world on the next enable.
        cfg.set("world-name", world.getName());
        saveConfig();
    }

    private World resolveWorld(String name) {
        if (name == null || name.trim().isEmpty()) {
            // Falls back to the first loaded world.
            return Bukkit.getWorlds().get(0);
        }
        World w = Bukkit.getWorld(name);
        if (w != null) return w;
        getLogger().warning("Configured world '" + name + "' not found. Falling back to default world.");
        return Bukkit.getWorlds().get(0);
    }

    private void saveRuntime() {
        // Reloading rereads the file before writing. cfg is reassigned because the reload replaces
        // the object getConfig returns. Cached fields such as smpName keep the values read in
        // onEnable.
        reloadConfig();
        cfg = getConfig();
        cfg.set("runtime.last-phase", phase.name());
        cfg.set("runtime.pvp-seconds-left", pvpSecondsLeft);
        saveConfig();
    }

    private void sendUsage(CommandSender s) {
        s.sendMessage(color("&7----- &6/smpstart &7-----"));
        s.sendMessage(color("&e/smpstart center &7- Set border center & world spawn to your location"));
        s.sendMessage(color("&e/smpstart starting &7- Switch to STARTING phase (small border, PVP OFF)"));
        s.sendMessage(color("&e/smpstart starting border &7- Set starting-phase border size"));
        s.sendMessage(color("&e/smpstart start &7- Start SMP (expand border, title, PVP timer)"));
        s.sendMessage(color("&e/smpstart start border &7- Set start-phase border size"));
    }

    private boolean isOpOrConsole(CommandSender s) {
        // Either an operator player or the server console passes; command blocks and other senders
        // must be operators.
        return s.isOp() || s instanceof ConsoleCommandSender;
    }

    private Integer parsePositiveInt(String s) {
        try {
            int v = Integer.parseInt(s);
            // Zero and negatives give null, like unparsable text, so callers only ever get a size
            // of at least 1.
            return v > 0 ? v : null;
        } catch (Exception ignored) { return null; }
    }

    private String color(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    private List<String> partial(List<String> base, String token) {
        // An empty token means nothing has been typed yet, so every option is suggested.
        if (token == null || token.isEmpty()) return base;
        String t = token.toLowerCase(Locale.ROOT);
        return base.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(t)).collect(Collectors.toList());
    }

    private Difficulty parseDifficulty(String s, Difficulty def) {
        // A null string throws inside the try and also yields the default.
        try { return Difficulty.valueOf(s.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception e) { return def; }
    }

    private GameMode parseGamemode(String s, GameMode def) {
        try { return GameMode.valueOf(s.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception e) { return def; }
    }
}

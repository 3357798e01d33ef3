/*
 * Drives the SMPStart plug-in end to end through its commands, events and timers. start optionally
 * writes config.yml into the temporary plugins folder, builds a new Server, replays console lines
 * such as joins, then loads target/classes and returns only what enabling printed. run and ticks
 * then each return what one batch of lines or ticks printed. System.out is swapped for a buffer
 * around every test because the server prints everything there. Calling start again within a test
 * builds a new server over the same folder, which is how restarts and saved phases are checked.
 */
package me.frosty.sMPStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test runs the built plug-in in a fresh stand-in server, driven by console lines and ticks,
// and reads what the server printed.
class SMPStartTest {
    /**
     * Kept from class load so restore can put the real stream back after capture swaps in the
     * buffer.
     */
    private static final PrintStream CONSOLE = System.out;
    /**
     * YAML for a saved last phase of STARTED; enabling with it applies the started settings at
     * once, such as HARD and mob spawning on.
     */
    private static final String STARTED = "runtime:\n  last-phase: STARTED\n";
    /**
     * YAML that turns the start countdown off, so smpstart start begins the SMP without the 3-2-1
     * titles; tests prepend it to other keys.
     */
    private static final String NO_COUNTDOWN = "start-countdown:\n  enabled: false\n";
    /**
     * Every helper resets this before acting, so each return value holds only one batch of output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    @TempDir Path dir;
    private Server server;

    @BeforeEach void capture() { System.setOut(new PrintStream(out, true)); }

    @AfterEach void restore() { System.setOut(CONSOLE); }

    // Writes the config when one is given, runs lines before the plug-in loads, returns what enabling printed.
    private String start(String config, String... before) throws Exception {
        // An empty string writes nothing, so the plug-in either finds no file and writes its
        // defaults, or reuses the file an earlier start in the same test left behind.
        if (!config.isEmpty()) {
            Files.createDirectories(config().getParent());
            Files.writeString(config(), config);
        }
        // The constructor also points the static Bukkit calls at this server, so after a second
        // start those calls reach only the newest one.
        server = new Server(dir.toFile());
        // These lines run before loading, so players who join here are already online when the
        // plug-in enables.
        for (String line : before) server.run(line);
        out.reset();
        // Reads the compiled classes and plugin.yml, so the project must be built into
        // target/classes before these tests run.
        server.load(new File("target/classes"));
        return out.toString();
    }

    private String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) server.run(line);
        return out.toString();
    }

    /**
     * Each tick is a twentieth of a second of server time, so 20 ticks stand for one second of any
     * countdown.
     */
    private String ticks(int n) {
        out.reset();
        for (int i = 0; i < n; i++) server.tick();
        return out.toString();
    }

    /**
     * The server gives each plug-in plugins/ plus the name from its plugin.yml, here SMPStart.
     */
    private Path config() { return dir.resolve("plugins/SMPStart/config.yml"); }

    @Test
    void enableWritesDefaultsAndAppliesStartingPhase() throws Exception {
        // With no config, enabling picks the first world and the STARTING phase and writes a
        // config identical to the bundled one.
        assertTrue(start("").contains("INFO [SMPStart] Enabled for world: world | Phase: STARTING"));
        assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(config()));
        // STARTING sets peaceful and no mob spawning but leaves the border at the server's
        // defaults of centre 0 0 0 and size 60000000.
        assertTrue(run("status").contains("world: PEACEFUL, doMobSpawning=false, spawn world 0.0 64.0 0.0, "
                + "border center world 0.0 0.0 0.0 size 60000000.0"));
    }

    @Test
    void enableFallsBackOnUnknownNames() throws Exception {
        // An unknown world, difficulty and phase each fall back instead of failing, and the
        // lower-case gamemode is still applied to Steve, who was online before enabling.
        String log = start("world-name: nowhere\nstarting-phase:\n  difficulty: SUPER\n  gamemode: adventure\n"
                + "runtime:\n  last-phase: LATER\n", "join Steve");
        assertTrue(log.contains("WARNING Configured world 'nowhere' not found."));
        assertTrue(log.contains("Enabled for world: world | Phase: STARTING"));
        String status = run("status");
        assertTrue(status.contains("world: PEACEFUL, doMobSpawning=false"));
        assertTrue(status.contains("Steve: world 0.0 64.0 0.0, ADVENTURE"));
        // A second start that overwrites the config with only world-name selects that world.
        assertTrue(start("world-name: world_nether\n").contains("Enabled for world: world_nether"));
    }

    @Test
    void restartInStartedResumesThePvpCountdown() throws Exception {
        assertTrue(start(STARTED, "join Steve", "join Alex").contains("Phase: STARTED"));
        assertTrue(run("status").contains("world: HARD, doMobSpawning=true"));
        assertTrue(run("hit Steve Alex").contains("damage dealt"));
        // A new server over the same folder, with a 2 second PvP delay and CREATIVE for the
        // started phase.
        start(NO_COUNTDOWN + "pvp-delay:\n  seconds: 2\nstarted-phase:\n  gamemode: CREATIVE\n");
        run("smpstart start");
        ticks(1);
        // Stopping while the PvP countdown runs disables the plug-in; the next start reuses the
        // saved config.
        run("stop");
        start("", "join Steve", "join Alex");
        // After the restart PvP is still off and the bar shows one second left; 21 ticks, just
        // over a second, are enough to end it.
        assertTrue(run("hit Steve Alex").contains("damage cancelled"));
        String status = run("status");
        assertTrue(status.contains("Boss bar RED 'PVP starts in 00:01'") && status.contains("Steve: world 0.0 64.0 0.0, CREATIVE"));
        assertTrue(ticks(21).contains("PVP is now ENABLED!"));
    }

    @Test
    void disableDropsThePvpCountdownAndSavesThePhase() throws Exception {
        start(NO_COUNTDOWN, "join Steve");
        run("smpstart start");
        ticks(1);
        // Emptying the file before stop means anything found in it afterwards was written by
        // disabling.
        Files.writeString(config(), "");
        String log = run("stop");
        assertTrue(log.contains("Boss bar removed") && log.contains("INFO [SMPStart] Disabled"));
        assertTrue(Files.readString(config()).contains("last-phase: STARTED"));
        // Forty silent ticks show that no countdown task outlived the disable.
        assertEquals("", ticks(40));
    }

    @Test
    void centerMovesSpawnBorderAndWorldToThePlayer() throws Exception {
        // Steve is an operator standing at 5 70 -3 in the nether.
        start("", "join Steve", "op Steve", "tp Steve world_nether 5 70 -3");
        assertTrue(run("smpstart center").contains("Only a player can set the center."));
        // Centring from Steve and then a STARTING border of 40 move spawn and border centre to his
        // spot in world_nether, whose difficulty and mob spawning stay at the server's defaults.
        run("as Steve /smpstart center", "smpstart starting border 40");
        assertTrue(run("status").contains("world_nether: NORMAL, doMobSpawning=true, spawn world_nether 5.0 70.0 -3.0, "
                + "border center world_nether 5.0 70.0 -3.0 size 40.0"));
        assertTrue(Files.readString(config()).contains("world-name: world_nether"));
    }

    @Test
    void startingEndsThePvpCountdownAndResetsTheBorder() throws Exception {
        // With transition-seconds 0 the border changes at once, so status can be read without
        // ticking.
        start(NO_COUNTDOWN + "borders:\n  transition-seconds: 0\n", "join Steve");
        run("smpstart start");
        ticks(1);
        String log = run("smpstart starting");
        assertTrue(log.contains("Boss bar removed") && log.contains("SMP is now in STARTING phase. PVP disabled."));
        // Returning to STARTING recentres the border on spawn at 0 64 0 and shrinks it to 20.
        assertTrue(run("status").contains("world: PEACEFUL, doMobSpawning=false, spawn world 0.0 64.0 0.0, "
                + "border center world 0.0 64.0 0.0 size 20.0"));
        assertTrue(Files.readString(config()).contains("last-phase: STARTING"));
        assertEquals("", ticks(40));
    }

    @Test
    void startingBorderTakesPositiveSizesAndAppliesThemInStarting() throws Exception {
        start("");
        // Zero and a non-number are both refused with the same message.
        for (String size : new String[] {"0", "big"}) {
            assertTrue(run("smpstart starting border " + size).contains("Invalid size. Use a positive integer."));
        }
        assertTrue(run("smpstart starting border").contains("Usage: /smpstart starting border <size>"));
        run("smpstart starting border 50");
        assertTrue(run("status").contains("border center world 0.0 64.0 0.0 size 50.0"));
        assertTrue(Files.readString(config()).contains("starting-size: 50"));
        // In STARTED the new starting size is only saved; the live border keeps its 60000000.
        start(STARTED);
        run("smpstart starting border 60");
        assertTrue(run("status").contains("size 60000000.0"));
        assertTrue(Files.readString(config()).contains("starting-size: 60"));
    }

    @Test
    void startBorderGrowsTheBorderOnlyInStarted() throws Exception {
        start("");
        // In STARTING the start size is only saved, not applied to the border.
        run("smpstart start border 2000");
        assertTrue(Files.readString(config()).contains("start-size: 2000"));
        assertTrue(run("status").contains("size 60000000.0"));
        start(STARTED);
        assertTrue(run("smpstart start border 2000").contains("World border extended to 2000 in STARTED phase."));
        // The border moves evenly from 60000000 to 2000 over 100 ticks, 599980 per tick, so after
        // 50 ticks it is 60000000 - 29999000 = 30001000.
        ticks(50);
        assertTrue(run("status").contains("border center world 0.0 64.0 0.0 size 30001000.0"));
        ticks(50);
        assertTrue(run("status").contains("size 2000.0"));
    }

    @Test
    void startCountsDownThenStarts() throws Exception {
        start("", "join Steve");
        run("smpstart start");
        // The countdown spans 60 ticks, one title per second for 3, 2 and 1, and the start itself
        // comes on the 61st tick.
        String countdown = ticks(60);
        assertTrue(countdown.contains("[Steve] title: 3 / ") && countdown.contains("[Steve] title: 2 / ")
                && countdown.contains("[Steve] title: 1 / ") && countdown.contains("BLOCK_NOTE_BLOCK_BASEDRUM"));
        assertFalse(countdown.contains("Has Started"));
        String started = ticks(1);
        assertTrue(started.contains("[Steve] title: My SMP Has Started") && started.contains("ENTITY_ENDER_DRAGON_GROWL"));
        assertTrue(started.contains("My SMP HAS STARTED!") && started.contains("SMP started."));
        assertTrue(Files.readString(config()).contains("last-phase: STARTED"));
        // By 100 more ticks the border has finished its change to 1000 around spawn.
        ticks(100);
        assertTrue(run("status").contains("world: HARD, doMobSpawning=true, spawn world 0.0 64.0 0.0, "
                + "border center world 0.0 64.0 0.0 size 1000.0"));
    }

    @Test
    void startWithoutCountdownDelayOrTransitionIsImmediate() throws Exception {
        // Countdown, PvP delay and border transition are all off, so one command does everything
        // without ticks.
        start(NO_COUNTDOWN + "pvp-delay:\n  seconds: 0\nborders:\n  transition-seconds: 0\n", "join Steve", "join Alex");
        String log = run("smpstart start");
        assertTrue(log.contains("SMP started.") && log.contains("PVP is ENABLED immediately."));
        assertTrue(log.contains("[Alex] title: PvP Is Enabled / Run For Your Life"));
        assertTrue(run("status").contains("size 1000.0"));
        assertTrue(run("hit Steve Alex").contains("damage dealt"));
    }

    @Test
    void pvpCountdownShowsABarThenEnablesPvp() throws Exception {
        start(NO_COUNTDOWN + "pvp-delay:\n  seconds: 2\n", "join Steve");
        run("smpstart start");
        // With a 2 second delay the first tick titles the bar 00:02; after 20 more it reads 00:01
        // with progress 0.5, one second of two left.
        assertTrue(ticks(1).contains("Boss bar title: PVP starts in 00:02"));
        // A player joining mid-countdown is added to the bar.
        assertTrue(run("join Alex").contains("Boss bar shown to Alex"));
        ticks(20);
        assertTrue(run("status").contains("Boss bar RED 'PVP starts in 00:01' 0.5 [Steve, Alex]"));
        // Another 20 ticks use up the delay, so PvP turns on and the bar is cleared.
        String end = ticks(20);
        assertTrue(end.contains("PVP is now ENABLED!") && end.contains("Boss bar removed"));
        assertTrue(end.contains("[Alex] title: PvP Is Enabled / Run For Your Life") && end.contains("BLOCK_END_PORTAL_SPAWN"));
        assertFalse(run("status").contains("Boss bar"));
        assertTrue(run("hit Steve Alex").contains("damage dealt"));
    }

    @Test
    void pvpGuardStopsOnlyPlayersHurtingPlayers() throws Exception {
        start("", "join Steve", "join Alex");
        // A player hitting a player is cancelled and the attacker is warned on the action bar.
        String melee = run("hit Steve Alex");
        assertTrue(melee.contains("[Steve] action bar: PVP is disabled right now.") && melee.contains("damage cancelled"));
        // A player's projectile is cancelled too, but without a warning.
        String shot = run("shoot Steve Alex");
        assertTrue(shot.contains("damage cancelled") && !shot.contains("action bar"));
        // Zombie and Skeleton are not online players, so they act as mobs; mob-on-player and
        // player-on-mob damage both go through.
        assertFalse(run("hit Zombie Alex", "shoot Skeleton Alex", "hit Steve Zombie", "shoot Steve Zombie").contains("cancelled"));
    }

    @Test
    void blockGuardHoldsOnlyInStarting() throws Exception {
        // Being an operator does not lift the block guard in STARTING.
        start("", "join Steve", "op Steve");
        String log = run("break Steve");
        assertTrue(log.contains("[Steve] action bar: You cannot break blocks during the STARTING phase."));
        assertTrue(log.contains("break cancelled"));
        start(STARTED, "join Steve");
        assertTrue(run("break Steve").contains("block broken"));
    }

    @Test
    void tabCompletesForOperatorsOnly() throws Exception {
        start("", "join Bob");
        // The console's completions match the typed prefix regardless of case.
        assertTrue(run("tab smpstart ST").contains("Completions: starting, start\n"));
        assertTrue(run("tab smpstart start ").contains("Completions: border\n"));
        assertTrue(run("tab smpstart starting border ").contains("Completions: 20, 1000, 2000\n"));
        // Bob is not an operator, so he gets an empty list.
        assertTrue(run("as Bob tab smpstart ").contains("Completions: \n"));
    }

    @Test
    void onlyOperatorsAndTheConsoleMayUseTheCommand() throws Exception {
        start("", "join Bob");
        assertTrue(run("as Bob /smpstart start").contains("[Bob] You must be OP (or console) to use this command."));
        // The refused command starts no countdown, so 61 ticks bring no start.
        assertFalse(ticks(61).contains("Has Started"));
        // No argument and an unknown one both print the help list.
        assertTrue(run("smpstart").contains("----- /smpstart -----"));
        assertTrue(run("smpstart sideways").contains("/smpstart start border - Set start-phase border size"));
    }
}

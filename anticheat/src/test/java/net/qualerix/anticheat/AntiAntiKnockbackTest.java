/*
 * Each test starts the plugin from target/classes on a StandInServer rooted in a new temporary
 * folder, drives it with console lines, and checks what the server prints. start writes config.yml
 * before the server exists, so the plugin reads that text when it enables. The four-argument start
 * builds that YAML from two thresholds and two flags. run clears the captured output first, so
 * each assertion sees only its own batch. Tests also read and clear the plugin's static fields
 * directly.
 */
package net.qualerix.anticheat;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/** Starts the built plugin on the stand-in server and drives it with console lines. */
public class AntiAntiKnockbackTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;

	/**
	 * StandInServer gives the plugin plugins/<name from plugin.yml> under the root, so this path
	 * must match that name.
	 */
	private File config() {
		return new File(dir.getRoot(), "plugins/AntiAntiKnockback/config.yml");
	}

	private void start(String config) throws Exception {
		// With null nothing is written, so the plugin has to copy its bundled config, as the first
		// test checks.
		if (config != null) {
			config().getParentFile().mkdirs();
			Files.write(config().toPath(), config.getBytes(StandardCharsets.UTF_8));
		}
		// Each call builds a new server without stopping the previous one; out autoflushes in
		// UTF-8, the charset run decodes with.
		server = new StandInServer(new File("target/classes"), dir.getRoot(), new PrintStream(out, true, "UTF-8"));
	}

	/** A threshold of -1 turns its action off, so outputs expected under it show no kick or move. */
	private void start(int kick, int move, boolean warn, boolean notify) throws Exception {
		// %% gives a literal %, so warnmessageops reads '%player% flagged'; the &c in warnmessage
		// comes back as §c, as the first test shows.
		start(String.format("kickattempts: %d\nmoveattempts: %d\nwarnplayer: %b\nnotifyops: %b\n"
				+ "warnmessage: '&cwarned'\nwarnmessageops: '%%player%% flagged'\nkickmessage: kicked\n", kick, move, warn, notify));
	}

	private String run(String... lines) throws Exception {
		out.reset();
		for (String line : lines) {server.command(line);}
		return out.toString("UTF-8");
	}

	private String hit() throws Exception {
		// The usual trigger: a strong upward velocity for p, then 10 ticks for the check to run.
		return run("velocity p 0 4000 0", "tick 10");
	}

	@Test
	public void firstStartCopiesTheBundledConfigAndLaterStartsKeepIt() throws Exception {
		start(null);
		assertEquals(Files.readAllLines(Paths.get("src/main/resources/config.yml")), Files.readAllLines(config().toPath()));
		assertEquals(3, AntiAntiKnockback.kickattempts);
		assertEquals("§c%player% §7seems to ignore knockback.", AntiAntiKnockback.warnmessageops);
		start(7, -1, false, true);
		assertEquals(7, AntiAntiKnockback.kickattempts);
		assertEquals(-1, AntiAntiKnockback.moveattempts);
		assertEquals("§cwarned", AntiAntiKnockback.warnmessage);
		// The file on disk still holds the text start wrote, so an existing config is not replaced
		// by the bundled one.
		assertEquals("kickattempts: 7", Files.readAllLines(config().toPath()).get(0));
	}

	@Test
	public void aPlayerWhoDoesNotRiseIsWarnedAndStaffAreTold() throws Exception {
		start(-1, -1, true, true);
		run("join p", "join mod antiantiknockback.notify", "join admin antiantiknockback.*", "join other");
		// Moving p up to y 64.1 inside the 10-tick window counts as rising, so nothing is printed.
		assertEquals("", run("velocity p 0 4000 0", "tick 8", "move p 0 64.1 0", "tick 2"));
		// Back at y 64 with no rise, p is warned, and the holders of the notify and star
		// permissions are told, while other is not.
		assertEquals("[p] §cwarned\n[mod] p flagged\n[admin] p flagged\n", run("move p 0 64 0", "velocity p 0 4000 0", "tick 10"));
		start(-1, -1, false, false);
		run("join p", "join mod antiantiknockback.notify");
		assertEquals("", hit());
	}

	@Test
	public void onlyTheLastStrongUpwardHitOnTheGroundUnderOpenSkyIsChecked() throws Exception {
		start(-1, -1, true, false);
		run("join p", "join bypass antiantiknockback.bypass", "join all antiantiknockback.*");
		// 99 is no joined player's entity id, and an upward 499 draws no check, unlike 4000.
		assertEquals("", run("velocity p 0 4000 0 99", "tick 10", "velocity p 0 499 0", "tick 10"));
		assertEquals("", run("velocity bypass 0 4000 0", "velocity all 0 4000 0", "tick 10"));
		// Stone at y 66 over p means no open sky; it is set back to air for the later lines.
		assertEquals("", run("block 0 66 0 STONE", "velocity p 0 4000 0", "tick 10", "block 0 66 0 AIR"));
		// At y 70 the block below is air, so p is not on the ground.
		assertEquals("", run("move p 0 70 0", "velocity p 0 4000 0", "tick 10", "move p 0 64 0"));
		assertEquals("", run("velocity p 0 4000 0", "tick 9", "velocity p 0 4000 0", "move p 0 65 0", "tick 10"));
		assertEquals("[p] §cwarned\n", run("move p 0 64 0", "velocity p 0 4000 0", "tick 10"));
	}

	@Test
	public void kickattemptsFlaggedHitsAreForgivenAndRejoiningResetsTheCount() throws Exception {
		start(1, -1, false, false);
		run("join p");
		assertEquals("", hit());
		// With kickattempts 1, the first flagged hit is forgiven and the second kicks.
		assertEquals("p was kicked: kicked\n", hit());
		run("join p");
		assertEquals("", hit());
		// After a reload, players already online have no counters from a join.
		start(0, 0, false, false);
		run("join p");
		KnockbackListener.kickattempts.clear();
		KnockbackListener.moveattempts.clear();
		assertEquals("p was kicked: kicked\n", hit());
	}

	@Test
	public void theKnockbackIsReplayedUntilASolidBlock() throws Exception {
		start(-1, 0, false, false);
		run("join p", "block 2 65 0 TORCH", "block 3 65 0 RED_ROSE", "block 4 65 0 STONE");
		// The torch at x 2 and the flower at x 3 are passed through, and the stone at x 4 ends the
		// replay at x 3.875.
		assertEquals("p teleported to 0.988 64.750 0.000\np teleported to 1.963 65.250 0.000\n"
				+ "p teleported to 2.925 65.500 0.000\np teleported to 3.875 65.500 0.000\n"
				+ "p at 3.875 65.500 0.000, fall distance 1.25\n", run("velocity p 8000 8000 0", "tick 30", "where p"));
	}

	@Test
	public void afterStopNoPacketIsChecked() throws Exception {
		start(-1, -1, true, false);
		run("join p", "stop");
		assertEquals("", hit());
	}

}

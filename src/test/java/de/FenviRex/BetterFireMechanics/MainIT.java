// The start (main) and the tests: a Mockito server around the server jar's own plugin loader, event bus and
// scheduler loads and enables the built plug-in; Mockito gives the players, items and world.
package de.FenviRex.BetterFireMechanics;

import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import net.minecraft.server.v1_8_R3.PlayerConnection;

import org.bukkit.*;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the built plugin on a mocked CraftServer, fires damage events at it and runs the
 * scheduler by hand, then checks the calls the plugin made on the mocks. The server, plugin
 * manager, scheduler and tick counter are static, so every test shares one loaded plugin. The
 * player, connection, world and TNT mocks are fresh for each test instance. The main method runs
 * the same steps outside JUnit and prints what each mock recorded.
 */
public class MainIT {
	/**
	 * Anything start() does not stub answers with Mockito defaults.
	 */
	static Server server = mock(CraftServer.class);
	static SimplePluginManager plugins = new SimplePluginManager(server, new SimpleCommandMap(server));
	/**
	 * Scheduled tasks run only when tick() sends a heartbeat, so no time passes between calls
	 * otherwise.
	 */
	static CraftScheduler scheduler = new CraftScheduler();
	/**
	 * This is read at call time through thenAnswer, so each constructor's reassignment changes
	 * what getOnlinePlayers returns.
	 */
	static List<Player> online;
	/**
	 * The counter keeps rising across tests, so each heartbeat is later than the one before.
	 */
	static int tick;

	/**
	 * Deep stubs let getHandle() return a mock whose playerConnection field can be set, and let
	 * chains such as getLocation().getBlock().getType() be stubbed.
	 */
	CraftPlayer player = mock(CraftPlayer.class, RETURNS_DEEP_STUBS);
	PlayerConnection connection = mock(PlayerConnection.class);
	World world = mock(World.class, RETURNS_DEEP_STUBS);
	TNTPrimed tnt = mock(TNTPrimed.class);

	@BeforeClass
	public static void start() throws Exception {
		when(server.getLogger()).thenReturn(Logger.getLogger("Server"));
		when(server.isPrimaryThread()).thenReturn(true);
		when(server.getPluginManager()).thenReturn(plugins);
		when(server.getScheduler()).thenReturn(scheduler);
		when(server.getOnlinePlayers()).thenAnswer(i -> online);
		Bukkit.setServer(server);
		// The loader must be registered before loadPlugin can match the jar to it.
		plugins.registerInterface(JavaPluginLoader.class);
		// The jar must already be packaged at this path relative to the working directory.
		plugins.enablePlugin(plugins.loadPlugin(new File("target/BetterFireMechanics-1.0.jar")));
	}

	public MainIT() {
		// Particle packets sent through the handle are then recorded on connection.
		player.getHandle().playerConnection = connection;
		when(player.isValid()).thenReturn(true);
		// Only the current test's player is online and receives packets.
		online = Collections.singletonList(player);
		// Any spawned entity is the tnt mock, so fuse calls can be verified on it.
		when(world.spawnEntity(any(), any())).thenReturn(tnt);
	}

	Item item(Material type) {
		Item item = mock(Item.class);
		when(item.getItemStack()).thenReturn(new ItemStack(type));
		when(item.getLocation()).thenReturn(new Location(world, 0, 64, 0));
		return item;
	}

	static void damage(Entity entity, DamageCause cause) {
		plugins.callEvent(new EntityDamageEvent(entity, cause, 1));
	}

	static void tick() {
		// Pre-increment makes the first heartbeat tick 1.
		scheduler.mainThreadHeartbeat(++tick);
	}

	public static void main(String[] args) throws Exception {
		start();
		MainIT it = new MainIT();
		it.burningPlayerIsFastUntilTheFireIsOutThenFizzesInWater();
		// Each argument must be a Material constant name, or valueOf throws
		// IllegalArgumentException.
		for (String name : args) {
			Item item = it.item(Material.valueOf(name));
			damage(item, FIRE);
			System.out.println(name + ": " + mockingDetails(item).printInvocations());
		}
		for (Object mock : new Object[] { it.player, it.connection, it.world, it.tnt }) {
			System.out.println(mockingDetails(mock).printInvocations());
		}
	}

	@Test
	public void burningPlayerIsFastUntilTheFireIsOutThenFizzesInWater() {
		// While fire ticks are 20, one tick adds Speed with amplifier 2 and does not remove it. At
		// 0, two ticks remove it and play the fizz, and two packets reach the connection in all.
		when(player.getFireTicks()).thenReturn(20);
		when(player.getLocation().getBlock().getType()).thenReturn(Material.WATER);
		damage(player, FIRE);
		tick();
		verify(player).addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 2));
		verify(player, never()).removePotionEffect(PotionEffectType.SPEED);
		when(player.getFireTicks()).thenReturn(0);
		tick();
		tick();
		verify(player).removePotionEffect(PotionEffectType.SPEED);
		verify(player).playSound(any(), eq(Sound.FIZZ), eq(0.6F), eq(1.0F));
		verify(connection, times(2)).sendPacket(any());
	}

	@Test
	public void leavingWhileBurningEndsTheTask() {
		when(player.getFireTicks()).thenReturn(20);
		// The player burns but is no longer valid, and the expectations are the same as for
		// landing: one removal and one packet.
		when(player.isValid()).thenReturn(false);
		fireOutOnLandRemovesSpeedOnceAndEndsTheTask();
	}

	@Test
	public void fireOutOnLandRemovesSpeedOnceAndEndsTheTask() {
		// Fire ticks are not stubbed here, so they read 0 and the block type is not WATER.
		damage(player, FIRE_TICK);
		tick();
		tick();
		verify(player).removePotionEffect(PotionEffectType.SPEED);
		verify(connection).sendPacket(any());
	}

	@Test
	public void burningBlazePowderThrowsFireBlocksAndIsRemoved() {
		Item item = item(Material.BLAZE_POWDER);
		for (int i = 0; i < 20; i++) {
			damage(item, FIRE);
		}
		verify(world, atLeastOnce()).spawnFallingBlock(item.getLocation(), Material.FIRE, (byte) 0);
		verify(item, times(20)).remove();
	}

	@Test
	public void burningTntBecomesPrimedTntWithAShortFuse() {
		Item item = item(Material.TNT);
		damage(item, FIRE_TICK);
		verify(world).spawnEntity(item.getLocation(), EntityType.PRIMED_TNT);
		verify(tnt).setFuseTicks(8);
		verify(item).remove();
	}

	@Test
	public void anyOtherBurningItemIsRemovedWithLavaParticles() {
		Item item = item(Material.STONE);
		damage(item, FIRE);
		verify(connection).sendPacket(any());
		verify(item).remove();
		verifyNoInteractions(world);
	}

	@Test
	public void otherDamageLeavesPlayersAndItemsAlone() {
		Item item = item(Material.TNT);
		// LAVA is neither FIRE nor FIRE_TICK.
		damage(player, LAVA);
		damage(item, LAVA);
		verify(player, never()).addPotionEffect(any());
		verify(item, never()).remove();
		verifyNoInteractions(connection, world);
	}
}

/*
 * Reacts to fire and burning damage on players and dropped items. A burning player gets a lasting
 * speed boost and smoke particles, and a per-tick task removes the boost once the fire is out,
 * adding cloud particles and a fizz sound if the player stands in water. A burning dropped item
 * shows lava particles and is then removed; blaze powder first throws falling fire blocks, and TNT
 * is replaced by primed TNT. The plugin registers itself as its own listener on enable, so
 * checkDamage runs only after onEnable.
 */
package de.FenviRex.BetterFireMechanics;

import de.inventivegames.particle.ParticleEffect;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class Main extends JavaPlugin implements Listener {
	
	public void onEnable() {
		// Passing this instance as both listener and owning plugin is what routes
		// EntityDamageEvent to checkDamage.
		PluginManager pm = this.getServer().getPluginManager();
		pm.registerEvents(this, this);
	}
	
	public void onDisable() {
		
	}
	
	@EventHandler
	public void checkDamage(EntityDamageEvent event) {
		// Both causes count, so direct fire contact and the lingering burn after leaving fire each
		// trigger the effects below, once per damage event.
		if (event.getCause() == DamageCause.FIRE || event.getCause() == DamageCause.FIRE_TICK) {
			if (event.getEntity() instanceof Player) {
				final Player p = (Player) event.getEntity();
				try {
					ParticleEffect.SMOKE_NORMAL.sendToPlayers(Bukkit.getOnlinePlayers(), event.getEntity().getLocation(), 0.1F, 0.1F, 0.1F, 0.1F, 10);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Amplifier 2 is speed level III, and the Integer.MAX_VALUE duration keeps it
				// until the task below removes it. Each fire damage event schedules its own such
				// task.
				p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 2));
				// With a one-tick delay, the first check comes one tick after the damage, not at
				// once.
				new BukkitRunnable() {

					@Override
					public void run() {
						// This runs every tick; the speed effect is removed as soon as the player
						// stops burning, in or out of water, or has died or left.
						if (p.getFireTicks() <= 0 || !p.isValid()) {
							p.removePotionEffect(PotionEffectType.SPEED);
							// Both water materials are checked, so still and flowing water both
							// give the fizz.
							if (p.getLocation().getBlock().getType() == Material.STATIONARY_WATER || p.getLocation().getBlock().getType() == Material.WATER) {
								try {
									ParticleEffect.CLOUD.sendToPlayers(Bukkit.getOnlinePlayers(), event.getEntity().getLocation(), 0.2F, 0.2F, 0.2F, 0.1F, 10);
								} catch (Exception e) {
									e.printStackTrace();
								}
								p.playSound(p.getLocation(), Sound.FIZZ, 0.6F, 1.0F);
							}
							// The task stops then.
							cancel();
						}
					}

				}.runTaskTimer(Main.this, 1L, 1L);

			} else if (event.getEntity() instanceof Item) {
				Item item = (Item) event.getEntity();
				ItemStack stack = item.getItemStack();
				if (stack.getType() == Material.BLAZE_POWDER) {
					try {
						ParticleEffect.LAVA.sendToPlayers(Bukkit.getOnlinePlayers(), event.getEntity().getLocation(), 0.2F, 0.2F, 0.2F, 0.2F, 10);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Random random = new Random();
					// The number of fire blocks, from zero up to three, is drawn once.
					int fires = random.nextInt(4);
					for (int i = 0; i < fires; i++) {
						FallingBlock fallingBlock = item.getLocation().getWorld().spawnFallingBlock(item.getLocation(), Material.FIRE, (byte) 0);
						// Each horizontal component is 0 or 1 minus 0 or 1, giving -1, 0 or 1;
						// the vertical push is 0 or 1.
						fallingBlock.setVelocity(new Vector(random.nextInt(2) - random.nextInt(2), random.nextInt(2), random.nextInt(2) - random.nextInt(2)));
					}
				} else if (stack.getType() == Material.TNT) {
					try {
						ParticleEffect.LAVA.sendToPlayers(Bukkit.getOnlinePlayers(), event.getEntity().getLocation(), 0.2F, 0.2F, 0.2F, 0.2F, 10);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The entity spawned as PRIMED_TNT is cast to TNTPrimed. Its 8-tick fuse makes
					// it explode after 0.4 seconds at 20 ticks per second.
					TNTPrimed tnt = (TNTPrimed) item.getLocation().getWorld().spawnEntity(item.getLocation(), EntityType.PRIMED_TNT);
					tnt.setFuseTicks(8);
				} else {
					try {
						ParticleEffect.LAVA.sendToPlayers(Bukkit.getOnlinePlayers(), event.getEntity().getLocation(), 0.1F, 0.1F, 0.1F, 0.1F, 10);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Every burning item is removed, after whatever effect its branch produced.
				item.remove();
			}
		}
	}
	
}

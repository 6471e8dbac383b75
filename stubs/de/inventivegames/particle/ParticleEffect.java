// Stand-in for the particle library, which no registry serves: sends the server's own particle packet.
package de.inventivegames.particle;

import java.util.Collection;

import net.minecraft.server.v1_8_R3.EnumParticle;
import net.minecraft.server.v1_8_R3.PacketPlayOutWorldParticles;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public enum ParticleEffect {
	SMOKE_NORMAL, CLOUD, LAVA;

	/**
	 * Sends one packet to each given player, with no range check. The enum constant names must
	 * match EnumParticle names, or valueOf throws.
	 */
	public void sendToPlayers(Collection<? extends Player> players, Location loc, float offsetX, float offsetY, float offsetZ, float speed, int amount) {
		PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles(EnumParticle.valueOf(name()), false, (float) loc.getX(), (float) loc.getY(), (float) loc.getZ(), offsetX, offsetY, offsetZ, speed, amount);
		for (Player p : players) {
			((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
		}
	}
}

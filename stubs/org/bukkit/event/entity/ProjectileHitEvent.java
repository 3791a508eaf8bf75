/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.HandlerList;

/**
 * Unlike Paper, this event cannot be cancelled.
 */
public class ProjectileHitEvent extends EntityEvent {
    private final Entity hitEntity;
    private final Block hitBlock;

    public ProjectileHitEvent(Projectile entity, Entity hitEntity, Block hitBlock) {
        super(entity);
        this.hitEntity = hitEntity;
        this.hitBlock = hitBlock;
    }

    public Entity getHitEntity() { return hitEntity; }
    public Block getHitBlock() { return hitBlock; }
    @Override
    public Projectile getEntity() { return (Projectile) entity; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}

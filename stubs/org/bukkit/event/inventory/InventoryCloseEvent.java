/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    private final Reason reason;

    public InventoryCloseEvent(InventoryView view, Reason reason) {
        super(view);
        this.reason = reason;
    }

    public Reason getReason() { return reason; }
    public InventoryCloseEvent(InventoryView view) { this(view, Reason.UNKNOWN); }

    public HumanEntity getPlayer() { return view.getPlayer(); }

    public enum Reason { UNKNOWN, PLAYER, PLUGIN, OPEN_NEW, DISCONNECT }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}

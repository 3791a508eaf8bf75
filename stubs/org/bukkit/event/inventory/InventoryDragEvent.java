/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.event.inventory;

import java.util.Map;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack cursor;
    private final ItemStack oldCursor;
    private final boolean right;
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(InventoryView view, ItemStack cursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> newItems) {
        super(view);
        this.cursor = cursor;
        this.oldCursor = oldCursor;
        this.right = right;
        this.newItems = newItems;
    }

    public ItemStack getCursor() { return cursor; }
    public ItemStack getOldCursor() { return oldCursor; }
    public boolean getRight() { return right; }
    /**
     * Returns the map the event was built with, so changes reach the event; in Paper this is an
     * unmodifiable view.
     */
    public Map<Integer, ItemStack> getNewItems() { return newItems; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}

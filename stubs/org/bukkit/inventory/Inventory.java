/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType;

/** Slots of items; adding fills matching stacks first, then empty slots, up to each type's stack size. */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return slots.length; }
    /**
     * Always CHEST in this stub, whatever the holder or size; a Bukkit inventory reports the type
     * it was made with.
     */
    public InventoryType getType() { return InventoryType.CHEST; }
    public InventoryHolder getHolder() { return holder; }
    /**
     * The snapshot flag is ignored here; in Paper, false gives the live holder instead of a
     * snapshot.
     */
    public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
    public ItemStack getItem(int i) { return slots[i]; }
    public void setItem(int i, ItemStack stack) { slots[i] = stack == null || stack.getType().isAir() ? null : stack; }
    public void clear() { Arrays.fill(slots, null); }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = slots[i] == null ? null : slots[i].clone();
        return out;
    }

    public void setContents(ItemStack[] items) {
        clear();
        for (int i = 0; i < Math.min(items.length, slots.length); i++) setItem(i, items[i] == null ? null : items[i].clone());
    }

    /** Adds the stacks; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int i = 0; i < slots.length && amount > 0; i++) {
                ItemStack s = slots[i];
                if (s == null || !s.isSimilar(item) || s.getAmount() >= max) continue;
                int add = Math.min(amount, max - s.getAmount());
                s.setAmount(s.getAmount() + add);
                amount -= add;
            }
            for (int i = 0; i < slots.length && amount > 0; i++) {
                if (slots[i] != null) continue;
                int add = Math.min(amount, max);
                slots[i] = item.asQuantity(add);
                amount -= add;
            }
            if (amount > 0) left.put(n, item.asQuantity(amount));
        }
        return left;
    }
}

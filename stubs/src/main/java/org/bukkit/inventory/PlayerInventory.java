// Stand-in for the game server's API: a player's 36 slots, the first one in the main hand.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory {

    /**
     * Every material stacks to 64 here, while the server uses each material's own limit, such as 1
     * for tools.
     */
    private static final int MAX_STACK = 64;

    private final Player owner;
    private final ItemStack[] slots = new ItemStack[36];

    public PlayerInventory(Player owner) { this.owner = owner; }

    /** AIR when the hand is empty, never null. */
    public ItemStack getItemInMainHand() { return slots[0] == null ? new ItemStack(Material.AIR) : slots[0]; }

    /**
     * Slot 0 is always the main hand here; on the server it is the selected hotbar slot.
     */
    public void setItemInMainHand(ItemStack item) { slots[0] = item; }

    /** Fills matching stacks, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack rest = items[i].clone();
            for (int pass = 0; pass < 2 && rest.getAmount() > 0; pass++) {
                for (int s = 0; s < slots.length && rest.getAmount() > 0; s++) {
                    if (pass == 0 && slots[s] != null && slots[s].getType() == rest.getType()) {
                        int moved = Math.min(rest.getAmount(), MAX_STACK - slots[s].getAmount());
                        slots[s].setAmount(slots[s].getAmount() + moved);
                        rest.setAmount(rest.getAmount() - moved);
                    } else if (pass == 1 && slots[s] == null) {
                        slots[s] = new ItemStack(rest.getType(), Math.min(rest.getAmount(), MAX_STACK));
                        rest.setAmount(rest.getAmount() - slots[s].getAmount());
                    }
                }
            }
            if (rest.getAmount() < items[i].getAmount()) {
                owner.getServer().print(owner.getName() + " received " + new ItemStack(rest.getType(), items[i].getAmount() - rest.getAmount()));
            }
            if (rest.getAmount() > 0) leftover.put(i, rest);
        }
        return leftover;
    }
}

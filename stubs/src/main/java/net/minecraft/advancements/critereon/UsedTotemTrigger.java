// Stand-in for Minecraft's used-totem trigger: records each firing (player, totem item).
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class UsedTotemTrigger {
    private final List<Fired> fired = new ArrayList<>();

    public void trigger(ServerPlayer player, ItemStack item) { fired.add(new Fired(player, item.copy())); }

    public List<Fired> fired() { return fired; }

    public record Fired(ServerPlayer player, ItemStack item) {
    }
}

// Stand-in for Minecraft's server-side player: server, connection, game mode, advancements, stats; and
// what the game's packets tell the player's own client about it (see syncClient).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements;
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    private Player syncedClient;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.advancements = new PlayerAdvancements(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public PlayerAdvancements getAdvancements() { return advancements; }

    /** Switches the game mode and the abilities that come with it; false when it was already set. */
    public boolean setGameMode(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        Abilities abilities = getAbilities();
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        if (type == GameType.SPECTATOR) abilities.flying = true;
        else if (!abilities.mayfly) abilities.flying = false;
        onUpdateAbilities();
        return true;
    }

    @Override
    protected int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    /** The player as the source of a command it types: at its place, in its level, with its permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), getPermissionLevel(), getGameProfile().getName(),
                getDisplayName(), server, this);
    }

    /** Command feedback goes to the player's chat. */
    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    /** A system message: on the action bar when overlay, else in chat. */
    public void sendSystemMessage(Component message, boolean overlay) {
        displayClientMessage(message, overlay);
    }

    @Override
    public void awardStat(Stat<?> stat, int amount) { stats.merge(stat, amount, Integer::sum); }

    public int getStat(Stat<?> stat) { return stats.getOrDefault(stat, 0); }

    /** Moves the player to the given level and place; changing level takes it out of the old one. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        moveTo(x, y, z, yRot, xRot);
        if (level != from) {
            from.removePlayerImmediately(this, Entity.RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(level);
            level.addNewPlayer(this);
        }
    }

    /** Takes over what survives from the old player entity (everything when not after death, or keepInventory). */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        gameType = old.gameType;
        Abilities mine = getAbilities();
        Abilities theirs = old.getAbilities();
        mine.mayfly = theirs.mayfly;
        mine.instabuild = theirs.instabuild;
        mine.invulnerable = theirs.invulnerable;
        mine.mayBuild = theirs.mayBuild;
        mine.flying = theirs.flying && theirs.mayfly;
        mine.setFlyingSpeed(theirs.getFlyingSpeed());
        mine.setWalkingSpeed(theirs.getWalkingSpeed());
        stats.putAll(old.stats);
        if (keepEverything || level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            Inventory from = old.getInventory();
            Inventory to = getInventory();
            for (int i = 0; i < from.getContainerSize(); i++) to.setItem(i, from.getItem(i));
            to.selected = from.selected;
        }
        if (keepEverything) {
            setHealth(old.getHealth());
            getFoodData().setFoodLevel(old.getFoodData().getFoodLevel());
        }
        moveTo(old.getX(), old.getY(), old.getZ(), old.getYRot(), old.getXRot());
    }

    // --- what the game's packets tell this player's own client ----------------------------------

    /** This player's own client player, where the game's packets to it arrive; null when it has none. */
    private Player client() {
        Player client = PacketDistributor.clientPlayerOf.apply(this);
        return client != null && client.level().isClientSide() ? client : null;
    }

    /**
     * Each tick the client gets max health, health, absorption, the changed slots of the inventory
     * menu (armor, both hands, the items, and any slot a mod adds) and the selected slot; a client not
     * yet synced (log in, respawn) also gets game mode, abilities, permission level, effects and every
     * slot, and a dead client player lives again.
     */
    public void syncClient() {
        Player client = client();
        if (client == null) return;
        if (client != syncedClient) {
            syncedClient = client;
            if (client.isDeadOrDying() && isAlive()) client.revive();
            onUpdateAbilities();
            server.getPlayerList().sendPlayerPermissionLevel(this);
            inventoryMenu.setSynchronizer((menu, slot, stack) -> {
                Player to = client();
                if (to != null && slot < to.inventoryMenu.slots.size()) to.inventoryMenu.getSlot(slot).set(stack);
            });
            for (MobEffectInstance effect : List.copyOf(client.getActiveEffects())) client.removeEffect(effect.getEffect());
            for (MobEffectInstance effect : getActiveEffects()) client.forceAddEffect(new MobEffectInstance(effect), null);
        }
        client.getAttribute(Attributes.MAX_HEALTH).replaceFrom(getAttribute(Attributes.MAX_HEALTH));
        client.setHealth(getHealth());
        client.setAbsorptionAmount(getAbsorptionAmount());
        inventoryMenu.broadcastChanges();
        client.getInventory().selected = getInventory().selected;
    }

    /** The client is told the abilities and the game mode. */
    @Override
    public void onUpdateAbilities() {
        if (!(client() instanceof AbstractClientPlayer client)) return;
        Abilities mine = getAbilities(), theirs = client.getAbilities();
        theirs.invulnerable = mine.invulnerable;
        theirs.flying = mine.flying;
        theirs.mayfly = mine.mayfly;
        theirs.instabuild = mine.instabuild;
        theirs.mayBuild = mine.mayBuild;
        theirs.setFlyingSpeed(mine.getFlyingSpeed());
        theirs.setWalkingSpeed(mine.getWalkingSpeed());
        client.setGameMode(gameType);
    }

    @Override
    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        super.onEffectAdded(effect, source);
        Player client = client();
        if (client != null) client.forceAddEffect(new MobEffectInstance(effect), null);
    }

    @Override
    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, Entity source) {
        super.onEffectUpdated(effect, reapply, source);
        Player client = client();
        if (client != null) client.forceAddEffect(new MobEffectInstance(effect), null);
    }

    @Override
    protected void onEffectRemoved(MobEffectInstance effect) {
        super.onEffectRemoved(effect);
        Player client = client();
        if (client != null) client.removeEffect(effect.getEffect());
    }

    /** Cooldowns that start and end here start and end on the client. */
    @Override
    protected ItemCooldowns createItemCooldowns() {
        return new ItemCooldowns() {
            @Override
            protected void onCooldownStarted(Item item, int ticks) {
                Player client = client();
                if (client != null) client.getCooldowns().addCooldown(item, ticks);
            }

            @Override
            protected void onCooldownEnded(Item item) {
                Player client = client();
                if (client != null) client.getCooldowns().removeCooldown(item);
            }
        };
    }

    /** A death that stands is told to the client, which shows the death screen. */
    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (!wasDead && dead && client() instanceof LocalPlayer client) {
            client.connection.handlePlayerCombatKill(getCombatTracker().getDeathMessage());
        }
    }
}

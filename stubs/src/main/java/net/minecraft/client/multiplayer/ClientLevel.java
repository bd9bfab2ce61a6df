// Stand-in for the client's level: a Level on the client side with its recipe manager; one tick
// advances time and ticks every entity it holds (EntityTickEvent around each); particles it adds go
// to the client's particle engine.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ClientLevel extends Level {
    private RecipeManager recipeManager;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, RecipeManager recipeManager) {
        super(dimension, registryAccess, true);
        this.recipeManager = recipeManager;
    }

    /** One client tick of this level, as the client runs it. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(() -> true, this));
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        // Unlike the game's tick, this loop also ticks every entity; the game ticks entities in a
        // separate tickEntities call.
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved()) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        for (Entity entity : getAllEntitiesIncludingRemoved()) {
            if (entity.isRemoved()) forgetEntity(entity);
        }
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, this));
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof AbstractClientPlayer player) players.add(player);
        }
        return players;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public void setRecipeManager(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(options, this, x, y, z, dx, dy, dz);
    }
}

// Stand-in for Minecraft's command source: who runs a command, where, with which permission; keeps the feedback sent.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    /**
     * These messages are literal English here; the game builds these two errors from translatable
     * components.
     */
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY =
            new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final List<Component> successes = new ArrayList<>();
    private final List<Component> failures = new ArrayList<>();

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
            Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(source, position, this.level, level, textName, displayName, server, entity);
    }

    /**
     * The previous text and display name are kept; the game's version takes both from the new
     * entity.
     */
    public CommandSourceStack withEntity(Entity newEntity) {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, displayName, server, newEntity);
    }

    public CommandSourceStack withPosition(Vec3 newPosition) {
        return new CommandSourceStack(source, newPosition, level, permissionLevel, textName, displayName, server, entity);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public Vec3 getPosition() { return position; }

    public ServerLevel getLevel() { return level; }

    public MinecraftServer getServer() { return server; }

    public Entity getEntity() { return entity; }

    public String getTextName() { return textName; }

    public Component getDisplayName() { return displayName; }

    public boolean isPlayer() { return entity instanceof ServerPlayer; }

    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    /**
     * allowLogging is ignored, and each message is also kept in successes; the game may broadcast
     * the message to operators when allowLogging is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component c = message.get();
        successes.add(c);
        if (source.acceptsSuccess()) source.sendSystemMessage(c);
    }

    /**
     * The message goes to the source unchanged; the game wraps failure messages in red styling.
     */
    public void sendFailure(Component message) {
        failures.add(message);
        if (source.acceptsFailure()) source.sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        successes.add(message);
        if (source.acceptsSuccess()) source.sendSystemMessage(message);
    }

    /** Feedback the commands sent to this source (kept so a run can read it). */
    public List<Component> successes() { return successes; }

    public List<Component> failures() { return failures; }
}

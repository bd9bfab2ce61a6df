// Stand-in for Minecraft's per-player advancement progress, kept in memory; read from the player's
// saved file (world/advancements/<uuid>.json) when the player joins, written there when it leaves.
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    /** The game's data version of 1.21.1, and the form of the dates in the file. */
    private static final int DATA_VERSION = 3955;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z").withZone(ZoneOffset.UTC);
    private final ServerPlayer player;
    private final Map<ResourceLocation, AdvancementProgress> progress = new HashMap<>();
    /** The saved file, known once it was loaded. */
    private Path file;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder.id(), id -> {
            AdvancementProgress started = new AdvancementProgress();
            started.update(holder.value().requirements());
            return started;
        });
    }

    /**
     * Reads the saved file: {"ns:id": {"criteria": {"name": "date"}, "done": bool}, "DataVersion": n};
     * the criteria of advancements the server knows are granted, unknown ids are skipped.
     */
    public void load(Path file, ServerAdvancementManager manager) {
        this.file = file;
        if (!Files.isRegularFile(file)) return;
        JsonObject saved;
        try {
            saved = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map.Entry<String, JsonElement> entry : saved.entrySet()) {
            ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
            AdvancementHolder holder = id == null || !entry.getValue().isJsonObject() ? null : manager.get(id);
            if (holder == null) continue;
            JsonObject criteria = entry.getValue().getAsJsonObject().getAsJsonObject("criteria");
            if (criteria != null) criteria.keySet().forEach(name -> award(holder, name));
        }
    }

    /** Writes the advancements with progress to the file they were loaded from, in the form load reads. */
    public void save() {
        if (file == null) return;
        JsonObject saved = new JsonObject();
        progress.forEach((id, p) -> {
            if (!p.hasProgress()) return;
            JsonObject criteria = new JsonObject();
            for (String name : p.getCompletedCriteria()) criteria.addProperty(name, DATE.format(p.getObtained(name)));
            JsonObject entry = new JsonObject();
            entry.add("criteria", criteria);
            entry.addProperty("done", p.isDone());
            saved.add(id.toString(), entry);
        });
        saved.addProperty("DataVersion", DATA_VERSION);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(saved), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Grants one criterion; true when it was not granted before. */
    public boolean award(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).grantProgress(criterion);
    }
}

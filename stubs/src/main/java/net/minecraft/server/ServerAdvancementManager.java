// Stand-in for Minecraft's advancement table: advancements by id, loaded from data/<ns>/advancement/**.json on the class path.
package net.minecraft.server;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }

    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }

    /** Reads one advancement from the class path: data/<ns>/advancement/<path>.json; false when absent. */
    public boolean load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return false;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                add(new AdvancementHolder(id, Advancement.fromJson(JsonParser.parseReader(r).getAsJsonObject())));
                return true;
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Loads every data/<ns>/advancement/**.json on the class path; returns the count. */
    public int loadAll() {
        int count = 0;
        for (Map.Entry<ResourceLocation, java.net.URL> e : FileToIdConverter.json("advancement").listClasspath().entrySet()) {
            // A file that cannot be read or parsed throws out of loadAll in this stub, unlike the
            // game's advancement loader, which logs such a file and skips it.
            try (InputStream in = e.getValue().openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                add(new AdvancementHolder(e.getKey(), Advancement.fromJson(JsonParser.parseReader(r).getAsJsonObject())));
                count++;
            } catch (IOException ex) {
                throw new java.io.UncheckedIOException(ex);
            }
        }
        return count;
    }
}

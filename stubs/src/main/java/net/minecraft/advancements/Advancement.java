// Stand-in for Minecraft's advancement: parent, display text, criteria names and requirements.
package net.minecraft.advancements;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Optional<Component> title, Optional<Component> description,
        List<String> criteria, AdvancementRequirements requirements) {

    /** Reads the JSON form of a data-pack advancement file. */
    public static Advancement fromJson(JsonObject json) {
        Optional<ResourceLocation> parent = json.has("parent") ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString()))
                : Optional.empty();
        Optional<Component> title = Optional.empty();
        Optional<Component> description = Optional.empty();
        if (json.has("display")) {
            JsonObject display = json.getAsJsonObject("display");
            if (display.has("title")) title = Optional.of(Component.Serializer.fromJsonTree(display.get("title")));
            if (display.has("description")) description = Optional.of(Component.Serializer.fromJsonTree(display.get("description")));
        }
        List<String> criteria = new ArrayList<>();
        if (json.has("criteria")) {
            // Only each criterion's name is kept, while Minecraft's advancement also keeps the
            // trigger and its conditions.
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("criteria").entrySet()) criteria.add(e.getKey());
        }
        AdvancementRequirements requirements;
        if (json.has("requirements")) {
            List<List<String>> groups = new ArrayList<>();
            for (JsonElement g : json.getAsJsonArray("requirements")) {
                List<String> group = new ArrayList<>();
                for (JsonElement n : (JsonArray) g) group.add(n.getAsString());
                groups.add(List.copyOf(group));
            }
            requirements = new AdvancementRequirements(List.copyOf(groups));
        } else {
            requirements = AdvancementRequirements.allOf(criteria);
        }
        return new Advancement(parent, title, description, List.copyOf(criteria), requirements);
    }
}

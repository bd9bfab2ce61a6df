// Stand-in for the entity render dispatcher: the renderers built from registered providers, the
// player renderers per skin model, and the hand item renderer.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    private final Font font;
    private final ItemRenderer itemRenderer;
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();

    public EntityRenderDispatcher(Font font, ItemRenderer itemRenderer) {
        this.font = font;
        this.itemRenderer = itemRenderer;
    }

    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, itemRenderer, itemInHandRenderer, entityModels, font);
    }

    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
    public EntityModelSet getEntityModels() { return entityModels; }

    /** Builds a renderer for each registered provider, as the game does on resource reload. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        EntityRendererProvider.Context context = context();
        renderers.clear();
        // Player renderers are not built here, unlike the game.
        providers.forEach((type, provider) -> renderers.put(type, ((EntityRendererProvider) provider).create(context)));
    }

    public Map<EntityType<?>, EntityRenderer<?>> renderers() { return renderers; }
    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers() { return playerRenderers; }

    /**
     * Uses only the type map: players get no per-skin renderer, and unregistered types give null;
     * the game picks player renderers by skin model.
     */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }
}

// Stand-in for the baked-model registry: layer definitions by location, with plain vanilla meshes
// for the humanoid, elytra and skull layers; bakeLayer bakes a fresh root each time.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /**
     * This stub fills the map with fixed meshes; the game fills it on resource reload.
     */
    public EntityModelSet() {
        LayerDefinition humanoid = LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64);
        roots.put(ModelLayers.PLAYER, humanoid);
        roots.put(ModelLayers.PLAYER_SLIM, humanoid);
        // The game's skeleton has thinner limbs than this humanoid mesh.
        roots.put(ModelLayers.SKELETON, LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 32));
        roots.put(ModelLayers.WITHER_SKELETON, roots.get(ModelLayers.SKELETON));
        // The game's armor stand mesh has sticks and a base plate.
        roots.put(ModelLayers.ARMOR_STAND, roots.get(ModelLayers.SKELETON));

        MeshDefinition elytra = new MeshDefinition();
        PartDefinition root = elytra.getRoot();
        root.addOrReplaceChild("left_wing", CubeListBuilder.create().texOffs(22, 0)
                .addBox(-10.0F, 0.0F, 0.0F, 10.0F, 20.0F, 2.0F), PartPose.offset(5.0F, 0.0F, 0.0F));
        root.addOrReplaceChild("right_wing", CubeListBuilder.create().texOffs(22, 0).mirror()
                .addBox(0.0F, 0.0F, 0.0F, 10.0F, 20.0F, 2.0F), PartPose.offset(-5.0F, 0.0F, 0.0F));
        roots.put(ModelLayers.ELYTRA, LayerDefinition.create(elytra, 64, 32));

        MeshDefinition skull = new MeshDefinition();
        skull.getRoot().addOrReplaceChild("head", CubeListBuilder.create().addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F), PartPose.ZERO);
        roots.put(ModelLayers.WITHER_SKULL, LayerDefinition.create(skull, 64, 64));
    }

    public void register(ModelLayerLocation location, LayerDefinition definition) {
        roots.put(location, definition);
    }

    public boolean has(ModelLayerLocation location) {
        return roots.containsKey(location);
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.bakeRoot();
    }
}

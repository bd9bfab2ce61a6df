// Stand-in for the skeleton model (a humanoid).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;

/**
 * Lacks the game's skeleton arm posing.
 */
public class SkeletonModel<T extends Mob & RangedAttackMob> extends HumanoidModel<T> {
    public SkeletonModel(ModelPart root) {
        super(root);
    }
}

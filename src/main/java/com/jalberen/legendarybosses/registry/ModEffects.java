/*
 * Registers the six custom status effects under the mod's namespace, each built with its class's
 * no-argument constructor when the register fires. Other code applies an effect through its
 * holder, which resolves only after registration.
 */
package com.jalberen.legendarybosses.registry;

import com.jalberen.legendarybosses.effect.BoundMobEffect;
import com.jalberen.legendarybosses.effect.DeepWoundMobEffect;
import com.jalberen.legendarybosses.effect.ErasedMobEffect;
import com.jalberen.legendarybosses.effect.GroundedMobEffect;
import com.jalberen.legendarybosses.effect.ScorchMobEffect;
import com.jalberen.legendarybosses.effect.SoulBurnMobEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEffects {
    private ModEffects() {}

    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "legendarybosses");

    /**
     * The string is the effect's saved registry id, legendarybosses:grounded here. Changing it
     * changes how effects already stored on entities are looked up.
     */
    public static final DeferredHolder<MobEffect, MobEffect> GROUNDED =
            MOB_EFFECTS.register("grounded", GroundedMobEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> BOUND =
            MOB_EFFECTS.register("bound", BoundMobEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> ERASED =
            MOB_EFFECTS.register("erased", ErasedMobEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> SOUL_BURN =
            MOB_EFFECTS.register("soul_burn", SoulBurnMobEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> SCORCH =
            MOB_EFFECTS.register("scorch", ScorchMobEffect::new);

    /**
     * Every effect class is created through a constructor reference, so each one needs a public
     * no-argument constructor.
     */
    public static final DeferredHolder<MobEffect, MobEffect> DEEP_WOUND =
            MOB_EFFECTS.register("deep_wound", DeepWoundMobEffect::new);
}

// Stand-in for Minecraft's mob effect: category, colour, attribute modifiers, per-tick hooks.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;


import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.common.EffectCure;

public class MobEffect {
    private record Template(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {}

    private final MobEffectCategory category;
    private final int color;
    private final List<Template> modifiers = new ArrayList<>();
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount,
                                          AttributeModifier.Operation operation) {
        modifiers.add(new Template(attribute, id, amount, operation));
        return this;
    }

    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        for (Template t : modifiers) {
            AttributeInstance inst = map.getInstance(t.attribute());
            if (inst != null) {
                inst.removeModifier(t.id());
                inst.addPermanentModifier(new AttributeModifier(t.id(), t.amount() * (amplifier + 1), t.operation()));
            }
        }
    }

    public void removeAttributeModifiers(AttributeMap map) {
        for (Template t : modifiers) {
            AttributeInstance inst = map.getInstance(t.attribute());
            if (inst != null) inst.removeModifier(t.id());
        }
    }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    public void onEffectStarted(LivingEntity entity, int amplifier) {}

    public void onEffectAdded(LivingEntity entity, int amplifier) {}

    public void onMobRemoved(LivingEntity entity, int amplifier, Entity.RemovalReason reason) {}

    public void onMobHurt(LivingEntity entity, int amplifier, DamageSource source, float amount) {}

    /**
     * Adds no cures, whereas NeoForge's default adds the standard cures, such as milk, to the set.
     */
    public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance instance) {}

    public MobEffectCategory getCategory() { return category; }

    public int getColor() { return color; }

    public void setDescriptionId(String id) { this.descriptionId = id; }

    /** "effect.namespace.path" from the effect's registry id, unless set. */
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(this);
            // An unregistered effect yields effect.unregistered and is not cached, whereas
            // Minecraft's id helper yields effect.unregistered_sadface.
            if (id == null) return "effect.unregistered";
            descriptionId = "effect." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable(getDescriptionId());
    }
}

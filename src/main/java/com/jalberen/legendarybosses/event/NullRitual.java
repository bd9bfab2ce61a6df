package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.NullEntity;
import com.jalberen.legendarybosses.entity.fx.DisplayFx;
import com.jalberen.legendarybosses.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Dropping a name tag named "null" summons Null: the tag is deleted, a black block opens just above where it
 * lay and grows while spinning, then collapses as Null spawns beneath it.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class NullRitual {

    /** Tick at which the tag is removed and the hole starts. */
    private static final int DELETE_TICK = 12;
    /** Tick at which Null spawns, after the hole has grown. */
    private static final int SUMMON_TICK = DELETE_TICK + 100;
    /** After Null spawns, remaining ticks are quiet cleanup. */
    private static final int CLEANUP_TICKS = 20;
    /** Players within this many blocks receive the ritual's messages and the darkness at the summon. */
    private static final double MESSAGE_RADIUS = 48.0;
    /** A ritual won't start if a Null already stands within this many blocks of the dropper. */
    private static final double EXISTING_BOSS_RADIUS = 96.0;
    /** Size of the hole at full growth. */
    private static final float HOLE_SIZE = 1.8f;

    /**
     * Rituals in progress, ticked once per server tick and dropped when their tick returns true.
     * At most one ritual runs per summoner per level.
     */
    private static final List<Ritual> ACTIVE = new ArrayList<>();

    /** Scan freshly-spawned items: a player-dropped name tag named "null" starts the ritual. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onItemJoin(EntityJoinLevelEvent event) {
        // Only a brand-new drop counts. Items reloaded with a chunk, or already aged past 0, are
        // ignored.
        if (event.loadedFromDisk() || !(event.getEntity() instanceof ItemEntity item) || item.getAge() > 0) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level) || !isNullTag(item.getItem())) {
            return;
        }
        // An item whose owner is not an online server player, including one with no owner, is
        // ignored.
        if (!(item.getOwner() instanceof ServerPlayer player)) {
            return; // only the thrower/dropper summons
        }
        if (!LBConfig.NULL.enabled.get()) {
            player.displayClientMessage(Component.translatable("message.legendarybosses.boss_disabled")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The Null search is centred on the dropper, not the tag, and spans a cube 96 blocks out
        // each way. The active check is per summoner, so other players can run their own rituals
        // at the same time.
        if (!level.getEntitiesOfClass(NullEntity.class, new AABB(player.blockPosition()).inflate(EXISTING_BOSS_RADIUS))
                .isEmpty()
                || ACTIVE.stream().anyMatch(r -> r.level == level && r.summoner.equals(player.getUUID()))) {
            player.displayClientMessage(Component.translatable("message.legendarybosses.null_ritual.already")
                    .withStyle(ChatFormatting.DARK_GRAY), true);
            return;
        }
        // The tag entity itself is kept so that its removal before DELETE_TICK can abort the
        // ritual.
        ACTIVE.add(new Ritual(level, item, player.getUUID()));
    }

    /** A name tag literally named "null" (case-insensitive, trimmed). */
    private static boolean isNullTag(ItemStack stack) {
        // Requiring a custom name means only a renamed tag qualifies. Trimming and ignoring case
        // lets " NULL " match.
        return stack.is(Items.NAME_TAG)
                && stack.has(DataComponents.CUSTOM_NAME)
                && stack.getHoverName().getString().trim().equalsIgnoreCase("null");
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        ACTIVE.removeIf(Ritual::tick);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Ritual ritual : ACTIVE) {
            // A tag not yet deleted stays in the world, and no boss is summoned.
            ritual.fx.clear();
        }
        ACTIVE.clear();
    }

    private static final class Ritual {
        private final ServerLevel level;
        private final ItemEntity tag;
        private final UUID summoner;
        private final DisplayFx fx;
        private DisplayFx.Handle hole; // the black block growing where the tag was
        private Vec3 center; // set once the tag is deleted
        private int age;

        Ritual(ServerLevel level, ItemEntity tag, UUID summoner) {
            this.level = level;
            this.tag = tag;
            this.summoner = summoner;
            this.fx = new DisplayFx(level);
        }

        boolean tick() {
            fx.tick();

            if (age < DELETE_TICK) {
                // During ages 0–11 the tag can still be picked up, which ends the ritual silently.
                // Nothing is shown before the deletion.
                if (tag.isRemoved()) {
                    return true; // picked up / discarded before the deletion moment — ritual aborts
                }
                ++age;
                return false;
            }

            if (age == DELETE_TICK) {
                if (tag.isRemoved()) {
                    return true; // picked up / discarded before the deletion moment — ritual aborts
                }
                // Delete the tag and open the hole just above where it lay.
                center = tag.position().add(0.0, 1.2, 0.0);
                tag.discard();
                deleteTag();
            }
            // An unloaded chunk at the hole ends the ritual without a boss.
            if (center == null || !level.isLoaded(BlockPos.containing(center))) {
                fx.clear();
                return true;
            }

            // The summon leaves age at 113. Ages 113–132 linger, and the tick that lifts age to
            // 133 clears the effects, giving CLEANUP_TICKS (20) ticks.
            if (age > SUMMON_TICK) {
                if (++age > SUMMON_TICK + CLEANUP_TICKS) {
                    fx.clear();
                    return true;
                }
                return false;
            }

            // k counts from the deletion: 0 at age 12 and 100 at the summon.
            int k = age - DELETE_TICK;
            if (k % 2 == 0) {
                // Smoke is drawn inward from around the hole, more of it as the ritual goes on.
                for (int i = 0; i < 3 + k / 20; i++) {
                    // The count 3 + k/20 gives 3 puffs at k=0 and 8 at k=100. Each starts 2.5–5.5
                    // blocks out. With count 0, sendParticles takes the offsets as velocity, so
                    // moving 0.12 of the gap (0.48 per tick from 4 blocks) pulls the smoke inward.
                    Vec3 from = center.add(randomDir().scale(2.5 + level.random.nextDouble() * 3.0));
                    Vec3 in = center.subtract(from).scale(0.12);
                    level.sendParticles(ParticleTypes.SMOKE, from.x, from.y, from.z, 0, in.x, in.y, in.z, 1.0);
                }
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z, 4, 0.6, 0.6, 0.6, 0.02);
            }
            // The heartbeat speeds up as the ritual goes on.
            int beatEvery = Math.max(6, 24 - k / 6);
            // beatEvery falls from 24 at k=0 to 14 at k=60 and 8 at k=100.
            if (k % beatEvery == 0) {
                level.playSound(null, center.x, center.y, center.z,
                        SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2.0f, 0.5f);
            }
            // k = 40 is age 52.
            if (k == 40) {
                broadcast(Component.translatable("message.legendarybosses.null_ritual.growing")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                level.playSound(null, center.x, center.y, center.z,
                        SoundEvents.AMBIENT_CAVE.value(), SoundSource.HOSTILE, 2.0f, 0.5f);
            }
            // At age 108, k = 96, so the collapse key spins the hole to 864°. Its life removes it
            // 2 ticks after the summon.
            if (age == SUMMON_TICK - 4 && hole != null) {
                // Collapse the hole with a fast spin just before the summon.
                hole.key(1, holePose(0.02f, k * 9.0f), 4);
            }
            if (age == SUMMON_TICK) {
                summon();
            }
            ++age;
            return false;
        }

        private void deleteTag() {
            level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE,
                    1.5f, 0.5f);
            level.sendParticles(ParticleTypes.SQUID_INK, center.x, center.y - 1.0, center.z, 20, 0.15, 0.15, 0.15, 0.05);
            broadcast(Component.translatable("message.legendarybosses.null_ritual.start")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            // The hole grows and spins out of the tag's position in two stages.
            int grow = SUMMON_TICK - DELETE_TICK - 6;
            // grow = 112 − 12 − 6 = 94, so each stage gets 47 ticks: from 0.05 to 0.9 at 180°,
            // then to 1.8 at 360°. The life of 102 is the 100 ticks to the summon plus 2.
            hole = fx.block(Blocks.BLACK_CONCRETE.defaultBlockState(), center, holePose(0.05f, 0.0f))
                    .key(1, holePose(0.9f, 180.0f), grow / 2)
                    .key(grow / 2, holePose(HOLE_SIZE, 360.0f), grow / 2)
                    .life(SUMMON_TICK - DELETE_TICK + 2);
        }

        private static DisplayFx.Pose holePose(float size, float spin) {
            // The X turn is 0.6 of the Y turn, so the cube tumbles on two axes. A spin of 360
            // gives 216° about X.
            Quaternionf rot = new Quaternionf().rotateY((float) Math.toRadians(spin))
                    .rotateX((float) Math.toRadians(spin * 0.6f));
            return DisplayFx.Pose.box(new Vector3f(), rot, new Vector3f(size, size, size));
        }

        private void summon() {
            // center sits 1.2 above the tag, so the feet land back on the tag's own position.
            Vec3 feet = center.subtract(0.0, 1.2, 0.0);
            // The hole bursts with a flash and ink, and Null spawns beneath it.
            level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.HOSTILE, 2.0f, 0.5f);
            level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
            level.sendParticles(ParticleTypes.SQUID_INK, center.x, center.y, center.z, 80, 0.4, 0.8, 0.4, 0.15);

            NullEntity boss = ModEntityTypes.NULL.get().create(level);
            // If creation fails, the burst has already played, but no one gets darkness.
            if (boss == null) {
                return;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(summoner);
            float yaw = 0.0f;
            if (player != null) {
                // This uses the same bearing-to-yaw conversion as the Notch ritual. An offline
                // summoner leaves yaw at 0.
                yaw = (float) (Math.toDegrees(Math.atan2(player.getZ() - feet.z, player.getX() - feet.x)) - 90.0);
            }
            boss.moveTo(feet.x, feet.y, feet.z, yaw, 0.0f);
            boss.finalizeSpawn(level, level.getCurrentDifficultyAt(boss.blockPosition()), MobSpawnType.EVENT, null);
            level.addFreshEntity(boss);
            if (player != null && player.isAlive() && !player.isCreative() && !player.isSpectator()
                    && player.level() == level) {
                boss.setTarget(player);
            }
            // Everyone nearby is briefly struck with darkness.
            for (Player nearby : level.players()) {
                if (nearby.distanceToSqr(center) <= MESSAGE_RADIUS * MESSAGE_RADIUS) {
                    // 60 ticks is 3 seconds of darkness at level I, not ambient and with no
                    // particles.
                    nearby.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
                }
            }
        }

        /**
         * Each axis is uniform in −0.5..0.5 before normalising, so directions lean toward the
         * cube's corners rather than spreading evenly over the sphere.
         */
        private Vec3 randomDir() {
            return new Vec3(
                    level.random.nextDouble() - 0.5,
                    level.random.nextDouble() - 0.5,
                    level.random.nextDouble() - 0.5
            ).normalize();
        }

        private void broadcast(Component message) {
            for (Player player : level.players()) {
                // center is set before the first broadcast, which happens in deleteTag.
                if (player.distanceToSqr(center) <= MESSAGE_RADIUS * MESSAGE_RADIUS) {
                    player.sendSystemMessage(message);
                }
            }
        }
    }

    private NullRitual() {}
}

/*
 * Runs the BlackBone summoning ritual. A right-click with a netherite ingot on a valid altar
 * queues a Ritual in the shared static ACTIVE list. Each server tick then advances every queued
 * ritual by one step: sounds and a chat message first, then the corner fences break, then the
 * skull breaks, and finally the boss spawns. onRightClickBlock adds entries, onServerTick advances
 * them and removes finished ones, and onServerStopping discards whatever is left.
 */
package com.jalberen.legendarybosses.event;

import com.jalberen.legendarybosses.config.LBConfig;
import com.jalberen.legendarybosses.entity.boss.BlackBoneEntity;
import com.jalberen.legendarybosses.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 블랙본 소환 의식 — 제단의 위더 스켈레톤 해골을 네더라이트 주괴로 우클릭하면
 * 연출 후 제단 일부를 부수고 BlackBone 을 소환한다.
 */
@EventBusSubscriber(modid = "legendarybosses")
public final class BlackBoneRitual {

    /** 의식 시작 → 소환까지의 틱 (≈1.2초). */
    private static final int SUMMON_TICK = 24;
    /** 시작 메시지 수신 반경 (블록) — 제단 근방의 플레이어에게만 보낸다. */
    private static final double MESSAGE_RADIUS = 48.0;

    /** 기존 BlackBone 탐지 반경 — 근처에 이미 있으면 의식을 거부한다. */
    private static final double EXISTING_BOSS_RADIUS = 96.0;

    /** 해골 기준 네 대각선 오프셋 — 울타리 위치 (제단 판정과 의식 중 파괴에 쓰인다). */
    private static final int[][] CORNERS = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};

    /**
     * Rituals in progress, touched only from server event handlers; onRightClickBlock allows at
     * most one entry per level and skull position.
     */
    private static final List<Ritual> ACTIVE = new ArrayList<>();

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        BlockPos skull = event.getPos();
        ItemStack stack = event.getItemStack();

        if (!stack.is(Items.NETHERITE_INGOT)) return;
        // isAltar is checked before the side check, so the client also cancels its default
        // interaction for the same click.
        if (!isAltar(level, skull)) return;
        // 제단으로 확정되면 기본 상호작용은 막는다.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // Only the server side goes on; on the client the event is cancelled and nothing else
        // happens.
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // 같은 제단에서 이미 진행 중인 의식이 있으면 무시한다.
        if (ACTIVE.stream().anyMatch(r -> r.level == serverLevel && r.skull.equals(skull))) return;

        // This and the nearby-boss check return before the ingot is used, so a refused ritual
        // costs nothing.
        if (!LBConfig.BLACKBONE.enabled.get()) {
            player.displayClientMessage(Component.translatable("message.legendarybosses.boss_disabled")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // 근처에 BlackBone 이 이미 있으면 중복 소환을 막는다.
        if (!serverLevel.getEntitiesOfClass(BlackBoneEntity.class,
                new AABB(skull).inflate(EXISTING_BOSS_RADIUS)).isEmpty()) {
            player.displayClientMessage(Component.translatable("message.legendarybosses.blackbone_ritual.already")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // The ingot is taken when the ritual starts, not when the boss spawns; players with
        // instabuild keep it.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        ACTIVE.add(new Ritual(serverLevel, skull, player.getUUID()));
    }

    /** 제단 = 위더 스켈레톤 해골 + 아래 3x3 네더 벽돌 + 해골 대각선 네 곳의 네더 벽돌 울타리. */
    private static boolean isAltar(Level level, BlockPos skull) {
        // Fourteen blocks are checked: the skull, nine nether bricks in the layer below, and four
        // fences beside the skull on its diagonals. The first mismatch returns false.
        if (!level.getBlockState(skull).is(Blocks.WITHER_SKELETON_SKULL)) return false;
        BlockPos base = skull.below();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.getBlockState(base.offset(dx, 0, dz)).is(Blocks.NETHER_BRICKS)) return false;
            }
        }
        for (int[] c : CORNERS) {
            if (!level.getBlockState(skull.offset(c[0], 0, c[1])).is(Blocks.NETHER_BRICK_FENCE)) return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // Calls tick once on each ritual; a true result removes that ritual from ACTIVE.
        ACTIVE.removeIf(Ritual::tick);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Drops every pending ritual so no ServerLevel references outlive the server.
        ACTIVE.clear();
    }

    private static final class Ritual {
        private final ServerLevel level;
        private final BlockPos skull;
        private final UUID summoner;
        private final Vec3 center;
        /**
         * Ticks this ritual has completed; tick reads it before incrementing it.
         */
        private int age;

        Ritual(ServerLevel level, BlockPos skull, UUID summoner) {
            this.level = level;
            this.skull = skull;
            this.summoner = summoner;
            // Centre of the skull block's floor; for example, skull (10, 64, -3) gives (10.5,
            // 64.0, -2.5).
            this.center = Vec3.atBottomCenterOf(skull);
        }

        /** @return 의식이 끝났으면 true (목록에서 제거) */
        boolean tick() {
            // An unloaded altar ends the ritual at once, with no boss.
            if (!level.isLoaded(skull)) return true;
            if (age == 0) {
                level.playSound(null, skull, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.0F, 0.5F);
                level.playSound(null, skull, SoundEvents.SMITHING_TABLE_USE,
                        SoundSource.HOSTILE, 1.5F, 0.5F);
                broadcast(Component.translatable("message.legendarybosses.blackbone_ritual.start")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
            // Bursts fall on ages 0, 4, 8, 12, 16, 20 and 24, seven in all, since the age-24 tick
            // spawns particles before it summons.
            if (age % 4 == 0) {
                level.sendParticles(ParticleTypes.ASH, center.x, center.y + 0.5, center.z,
                        12, 0.8, 0.4, 0.8, 0.0);
                level.sendParticles(ParticleTypes.SMOKE, center.x, center.y + 0.2, center.z,
                        6, 0.8, 0.2, 0.8, 0.01);
            }
            // Because age is raised only after these checks, the fences break on the 13th call,
            // the skull on the 21st and the boss on the 25th.
            if (age == 12) {
                for (int[] c : CORNERS) breakBlock(skull.offset(c[0], 0, c[1]));
                level.playSound(null, skull, SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
            }
            if (age == 20) {
                breakBlock(skull);
                level.playSound(null, skull, SoundEvents.WITHER_SKELETON_DEATH,
                        SoundSource.HOSTILE, 1.5F, 0.5F);
            }
            if (age == SUMMON_TICK) {
                summon();
                // Returns before age++, so removeIf drops the ritual on the same tick the boss
                // appears.
                return true;
            }
            age++;
            return false;
        }

        private void breakBlock(BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return;
            // The block is swapped for air directly, so it drops no items; the particles carry the
            // old block state.
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 16, 0.25, 0.3, 0.25, 0.05);
        }

        private void summon() {
            BlackBoneEntity boss = ModEntityTypes.BLACKBONE.get().create(level);
            // If create gives null, the ritual still ends and no boss appears.
            if (boss == null) return;
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(summoner);
            // Yaw stays 0, facing +Z, when the summoner is offline.
            float yaw = 0F;
            // Example: a summoner due east (dx 5, dz 0) gives atan2 = 0°, so yaw is -90, facing
            // +X; one due south (dx 0, dz 5) gives 90° and yaw 0, facing +Z.
            if (player != null) {
                // 소환자를 바라보도록 한다.
                yaw = (float) (Math.toDegrees(Math.atan2(player.getZ() - center.z,
                        player.getX() - center.x)) - 90.0);
            }
            boss.moveTo(center.x, center.y, center.z, yaw, 0F);
            // The spawn is finalized as an EVENT spawn before addFreshEntity adds the boss to the
            // world.
            boss.finalizeSpawn(level, level.getCurrentDifficultyAt(skull), MobSpawnType.EVENT, null);
            level.addFreshEntity(boss);
            // The boss targets the summoner only if they are alive, in the same level, and not in
            // creative or spectator mode.
            if (player != null && player.isAlive()
                    && !player.isCreative() && !player.isSpectator()
                    && player.level() == level) {
                boss.setTarget(player);
            }
        }

        private void broadcast(Component message) {
            for (Player player : level.players()) {
                // Compares squared distances against 48² = 2304, so no square root is needed.
                if (player.distanceToSqr(center) <= MESSAGE_RADIUS * MESSAGE_RADIUS) {
                    player.sendSystemMessage(message);
                }
            }
        }
    }

    private BlackBoneRitual() {}
}

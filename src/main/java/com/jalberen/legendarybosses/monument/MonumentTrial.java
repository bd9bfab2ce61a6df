package com.jalberen.legendarybosses.monument;

import com.jalberen.legendarybosses.entity.MonumentStatueEntity;
import com.jalberen.legendarybosses.entity.boss.AbstractLegendBoss;
import com.jalberen.legendarybosses.monument.domain.Domain;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * One trial session: awakening → legend domain wave → boss fight → rewards →
 * aftermath. Handles the domain, the arena seal, the reward messages and
 * every way the session can end.
 *
 * Boss death outcomes are handled in {@link #onBossDeath}, whatever killed it.
 */
public final class MonumentTrial {
    /** Tag on a boss: which session spawned it (plain bosses have none). */
    public static final String TAG = "LegendaryBossesMonument";

    /** Tick offsets within the awakening stage. */
    private static final int EMERGE_TICK = Domain.waveTicks() + 8; // statue cracks open
    /**
     * The boss emerges 8 ticks after the domain wave's length, then rises 6 ticks later. Both
     * counts are measured from the session's first tick.
     */
    private static final int RISE_TICK = EMERGE_TICK + 6;          // boss stands; fight begins

    /** Fight watchdogs. */
    private static final int GIVE_UP_TICKS = 30 * 20;
    private static final int AFTERMATH_TICKS = 25 * 20;
    /**
     * Limits on consecutive ticks without a findable boss: 40 ticks while the arena is loaded
     * (counted afresh each time it loads), 6000 while it is not.
     */
    private static final int MISSING_TICKS = 2 * 20;   // boss gone while the arena is loaded
    private static final int UNLOADED_TICKS = 300 * 20; // boss gone while the arena is unloaded

    /** Everyone within this radius of the star hears progress. */
    private static final double MESSAGE_RADIUS = 80.0;
    /** Radius of the arena seal. */
    private static final double SEAL_RADIUS = 21.0;

    private enum Stage { AWAKENING, FIGHT, AFTERMATH }

    private final ServerLevel level;
    private final BlockPos center;
    private final Legend legend;
    private final UUID id;
    private final UUID looseId;
    private final UUID statueId;
    @Nullable
    private final UUID summoner;
    @Nullable
    private UUID bossId;

    private final Domain domain;
    /** Everyone who stood in the ring this session — restore credit on death. */
    private final Set<UUID> fought = new HashSet<>();
    /** Players currently sealed inside the arena. */
    private final Set<UUID> sealed = new HashSet<>();

    private Stage stage;
    private int age;
    private int emptyTicks;
    private int missingTicks;
    private int unloadedTicks;
    private boolean over;

    /** Summon: ceremony starts now. */
    MonumentTrial(ServerLevel level, MonumentStatueEntity statue,
                  @Nullable ServerPlayer summoner) {
        this.level = level;
        this.center = statue.center();
        this.legend = statue.legend();
        this.id = UUID.randomUUID();
        this.looseId = UUID.randomUUID();
        this.statueId = statue.getUUID();
        // Only the UUID is kept. The player is looked up again when the boss spawns and may be
        // offline by then.
        this.summoner = summoner == null ? null : summoner.getUUID();
        this.domain = legend.createDomain(this);
        this.stage = Stage.AWAKENING;
    }

    /** Restore: the saved boss is back in the world; the fight resumes. */
    MonumentTrial(ServerLevel level, AbstractLegendBoss boss, Legend legend, CompoundTag tag) {
        this.level = level;
        // Falls back to BlockPos.ZERO if the saved tag has no center.
        this.center = NbtUtils.readBlockPos(tag, "Center").orElse(BlockPos.ZERO);
        this.legend = legend;
        this.id = tag.getUUID("Trial");
        this.looseId = tag.getUUID("Loose");
        this.statueId = tag.getUUID("Statue");
        // No summoner on restore, so the resumed boss is never given a target by this session.
        this.summoner = null;
        this.bossId = boss.getUUID();
        this.domain = legend.createDomain(this);
        // Skip the awakening: run the domain wave at once, then fight.
        this.stage = Stage.FIGHT;
        // The wave is started and finished in one go so the domain reaches the same state the
        // awakening would leave it in.
        this.domain.beginWave();
        this.domain.finishWave(boss);
        MonumentStatueEntity statue = statue();
        if (statue != null) {
            statue.setAwake(true);
        }
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos center() {
        return center;
    }

    public Legend legend() {
        return legend;
    }

    public UUID id() {
        return id;
    }

    public UUID looseId() {
        return looseId;
    }

    UUID statueId() {
        return statueId;
    }

    boolean owns(Entity boss) {
        return boss.getUUID().equals(bossId);
    }

    @Nullable
    private MonumentStatueEntity statue() {
        // Returns null when the statue isn't loaded or the UUID belongs to another entity type.
        return level.getEntity(statueId) instanceof MonumentStatueEntity s ? s : null;
    }

    @Nullable
    private AbstractLegendBoss boss() {
        if (bossId == null) {
            return null;
        }
        Entity entity = level.getEntity(bossId);
        // A removed entity still being returned counts as gone.
        return entity instanceof AbstractLegendBoss boss && !entity.isRemoved() ? boss : null;
    }

    /** @return true once the session has fully ended. */
    boolean tick() {
        switch (stage) {
            case AWAKENING -> tickAwakening();
            case FIGHT -> tickFight();
            case AFTERMATH -> tickAftermath();
            default -> { }
        }
        // Age advances after the stage runs, so each stage first sees age 0. onBossDeath resets it
        // for the aftermath.
        age++;
        return over;
    }

    // ---- awakening ---------------------------------------------------------

    private void tickAwakening() {
        MonumentStatueEntity statue = statue();
        Vec3 statuePos = statue != null ? statue.position()
                : MonumentLayout.statuePos(center, legend);

        if (age == 0) {
            broadcast(Component.translatable("message.legendarybosses.monument.stirs",
                    legend.displayName().withStyle(legend.color()))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            level.playSound(null, BlockPos.containing(statuePos), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.HOSTILE, 3.0F, 0.5F);
            level.playSound(null, center, SoundEvents.AMBIENT_CAVE.value(), SoundSource.HOSTILE,
                    3.0F, 0.6F);
            domain.beginWave();
        }

        // The wave ticks for ages 0..EMERGE_TICK-1. Every 4th tick the statue cracks, with pitch
        // rising from 0.5 by 1/120 per tick.
        if (age < EMERGE_TICK) {
            domain.tickWave(age);
            if (age % 4 == 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.STONE.defaultBlockState()),
                        statuePos.x, statuePos.y + 1.5, statuePos.z, 6, 0.4, 0.8, 0.4, 0.1);
                level.playSound(null, BlockPos.containing(statuePos), SoundEvents.STONE_HIT,
                        SoundSource.HOSTILE, 1.0F, 0.5F + age / 120.0F);
            }
        } else if (age == EMERGE_TICK) {
            emerge(statue, statuePos);
        } else if (age == RISE_TICK) {
            // This may be null if the boss vanished in the 6 ticks since emerging.
            AbstractLegendBoss boss = boss();
            domain.finishWave(boss);
            stage = Stage.FIGHT;
            broadcast(Component.translatable(
                            "message.legendarybosses.monument.domain." + legend.id())
                    .withStyle(legend.color(), ChatFormatting.ITALIC));
            broadcast(Component.translatable("message.legendarybosses.monument.sealed_arena")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
    }

    private void emerge(@Nullable MonumentStatueEntity statue, Vec3 statuePos) {
        if (statue != null) {
            statue.setAwake(true);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.STONE.defaultBlockState()),
                statuePos.x, statuePos.y + 1.5, statuePos.z, 80, 0.5, 1.2, 0.5, 0.2);
        level.sendParticles(ParticleTypes.EXPLOSION, statuePos.x, statuePos.y + 1.5,
                statuePos.z, 2, 0.3, 0.6, 0.3, 0.0);
        level.playSound(null, BlockPos.containing(statuePos), SoundEvents.STONE_BREAK,
                SoundSource.HOSTILE, 2.0F, 0.5F);
        level.playSound(null, BlockPos.containing(statuePos), SoundEvents.WITHER_BREAK_BLOCK,
                SoundSource.HOSTILE, 1.0F, 0.6F);

        AbstractLegendBoss boss = legend.entityType().create(level);
        // entityType().create may return null; the session then ends as failed.
        if (boss == null) {
            fail("failed");
            return;
        }
        // Legends with an alcove stand on their point of the ring; the rest
        // stand in the center. Either way they face the star.
        Vec3 at = legend.hasAlcove()
                ? MonumentLayout.ringPoint(center, legend.angle(), 18.0)
                : MonumentLayout.floorCenter(center);
        boss.moveTo(at.x, at.y, at.z, MonumentLayout.yawToward(center, at), 0.0F);
        boss.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.EVENT, null);

        // These keys must match what the restore constructor reads ("Center", "Trial", "Loose",
        // "Statue"). Without them a reloaded boss can't rejoin its session.
        CompoundTag tag = new CompoundTag();
        tag.putString("Legend", legend.id());
        tag.put("Center", NbtUtils.writeBlockPos(center));
        tag.putUUID("Trial", id);
        tag.putUUID("Loose", looseId);
        tag.putUUID("Statue", statueId);
        boss.getPersistentData().put(TAG, tag);

        level.addFreshEntity(boss);
        // bossId is only set once the boss is added. Until then, boss() returns null.
        bossId = boss.getUUID();

        // The boss targets the summoner if they are still around and can fight.
        ServerPlayer player = summoner == null ? null
                : level.getServer().getPlayerList().getPlayer(summoner);
        // Only targets a living survival or adventure player in this same level.
        if (player != null && player.level() == level && player.isAlive()
                && !player.isCreative() && !player.isSpectator()) {
            boss.setTarget(player);
        }

        // Smoke trail from the statue to the boss.
        for (int i = 0; i <= 16; i++) {
            Vec3 p = new Vec3(statuePos.x, statuePos.y + 1.5, statuePos.z)
                    .lerp(at.add(0.0, 1, 0.0), i / 16.0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y, p.z, 2,
                    0.2, 0.2, 0.2, 0.01);
        }
    }

    // ---- the fight ---------------------------------------------------------

    private void tickFight() {
        AbstractLegendBoss boss = boss();
        if (boss == null) {
            // While the arena is unloaded, the boss may just be unloaded with it. The session then
            // ends without a message or discard after 300 seconds.
            if (!level.isLoaded(center)) {
                missingTicks = 0;
                if (++unloadedTicks > UNLOADED_TICKS) {
                    over = true; // arena stayed unloaded; end quietly
                }
                return;
            }
            // With the arena loaded, a boss missing for more than 2 seconds is treated as gone for
            // good.
            if (++missingTicks > MISSING_TICKS) {
                fail("failed"); // the boss no longer exists
            }
            return;
        }
        missingTicks = 0;
        unloadedTicks = 0;

        List<ServerPlayer> fighters = fightersInArena();
        for (ServerPlayer fighter : fighters) {
            fought.add(fighter.getUUID());
        }
        // Healing is 1% of max health once per 20 empty ticks. After more than 600 empty ticks the
        // session is abandoned and the boss removed.
        if (fighters.isEmpty()) {
            emptyTicks++;
            // Nobody in the arena: the boss slowly heals.
            if (emptyTicks % 20 == 0 && !boss.isDeadOrDying()) {
                boss.heal(boss.getMaxHealth() * 0.01F);
            }
            if (emptyTicks > GIVE_UP_TICKS && !boss.isDeadOrDying()) {
                fail("abandoned");
                return;
            }
        } else {
            emptyTicks = 0;
        }

        // Fighters are still recorded above, so players present while the boss dies keep their
        // credit.
        if (boss.isDeadOrDying()) {
            return; // the outcome is handled in onBossDeath
        }

        leash(boss);
        seal(fighters);

        // A showcase lock pauses only the domain; the leash and seal keep running.
        if (!boss.showcaseLocked()) {
            domain.tick(boss, fighters);
        }
    }

    /**
     * Keeps the boss in its arena: once it strays outside, it is teleported
     * back onto the ring — unless it is mid-move and has not strayed far.
     */
    private void leash(AbstractLegendBoss boss) {
        double far = MonumentLayout.horizontalDistance(center, boss.position());
        double dy = boss.getY() - center.getY();
        // Two bands apply: beyond 22 blocks out (or dy outside -5..24) the boss is pulled back
        // unless mid-move. Beyond 32 (or dy outside -12..40) it is pulled back even mid-move.
        boolean out = far > 22.0 || dy < -5 || dy > 24;
        boolean runaway = far > 32.0 || dy < -12 || dy > 40.0;
        if (out && (!boss.isMidMove() || runaway)) {
            // The bearing is measured from the block's center in degrees. The boss returns on the
            // same side at radius 15, well inside the 22-block limit.
            double angle = Math.toDegrees(Math.atan2(
                    boss.getZ() - (center.getZ() + 0.5),
                    boss.getX() - (center.getX() + 0.5)));
            Vec3 back = MonumentLayout.ringPoint(center, angle, 15.0);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, boss.getX(),
                    boss.getY() + 1.0, boss.getZ(), 30, 0.3, 0.8, 0.3, 0.05);
            boss.teleportTo(back.x, back.y, back.z);
            // Clearing momentum and the path stops it from carrying straight back out.
            boss.setDeltaMovement(Vec3.ZERO);
            boss.getNavigation().stop();
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, back.x, back.y + 1.0,
                    back.z, 30, 0.3, 0.8, 0.3, 0.05);
            level.playSound(null, BlockPos.containing(back), SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.HOSTILE, 1.2F, 0.5F);
        }
    }

    /**
     * The arena seal: players who entered the arena are held inside.
     * Crossing SEAL_RADIUS carries them back onto the ring with a push
     * toward the center; players far away are released from the seal.
     */
    private void seal(List<ServerPlayer> fighters) {
        // Players join the seal by entering the arena. They leave it only by getting more than 45
        // blocks away or through release().
        for (ServerPlayer fighter : fighters) {
            sealed.add(fighter.getUUID());
        }
        DustParticleOptions glow = sealGlow();

        // A ring of sparkle marks the seal.
        if (age % 30 == 0) {
            for (int deg = 0; deg < 360; deg += 6) {
                for (double yy : new double[]{1.0, 2.5}) {
                    Vec3 p = MonumentLayout.ringPoint(center, deg, SEAL_RADIUS)
                            .add(0, yy - 1, 0);
                    level.sendParticles(glow, p.x, p.y, p.z, 1, 0, 0, 0, 0);
                }
            }
        }

        Iterator<UUID> sealedIt = sealed.iterator();
        while (sealedIt.hasNext()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(sealedIt.next());
            // Absent, dead, creative or spectating players are skipped but stay sealed, so the
            // seal applies again when they return.
            if (player == null || player.level() != level || !player.isAlive()
                    || player.isCreative() || player.isSpectator()) {
                continue;
            }
            double far = MonumentLayout.horizontalDistance(center, player.position());
            double angle = Math.toDegrees(Math.atan2(
                    player.getZ() - (center.getZ() + 0.5),
                    player.getX() - (center.getX() + 0.5)));
            // Bands around radius 21: beyond 45 release, 21–45 carry back to 19.8, 18–21 shimmer
            // every 4 ticks.
            if (far > SEAL_RADIUS + 24) {
                sealedIt.remove(); // far away: no longer sealed
            } else if (far > SEAL_RADIUS) {
                // They crossed: carry them back and push toward the center.
                Vec3 home = MonumentLayout.ringPoint(center, angle, SEAL_RADIUS - 1.2);
                // Keeps the player at their own height, but never lower than one block above the
                // center.
                player.teleportTo(home.x, Math.max(player.getY(), center.getY() + 1), home.z);
                player.setDeltaMovement(
                        MonumentLayout.floorCenter(center).subtract(home)
                                .multiply(1.0, 0.0, 1.0).normalize().scale(0.5));
                // Forces the new velocity to be sent to the player's client.
                player.hurtMarked = true;
                level.playSound(null, player.blockPosition(),
                        SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.0F, 1.6F);
                player.displayClientMessage(Component.translatable(
                                "message.legendarybosses.monument.sealed_in")
                        .withStyle(legend.color()), true);
                wallPatch(glow, angle, player.getY());
            } else if (far > SEAL_RADIUS - 3 && age % 4 == 0) {
                wallPatch(glow, angle, player.getY());
            }
        }
    }

    /** A patch of the shimmering wall where someone is pushing at it. */
    private void wallPatch(DustParticleOptions glow, double angle, double footY) {
        // About 15 bearings (±14° in 2° steps) by 6 heights, placed relative to the player's feet.
        for (double dDeg = -14.0; dDeg <= 14.0; dDeg += 2.0) {
            for (double dy = -0.5; dy <= 3.0; dy += 0.7) {
                Vec3 p = MonumentLayout.ringPoint(center, angle + dDeg, SEAL_RADIUS)
                        .add(0, dy, 0);
                level.sendParticles(glow, p.x, footY + dy, p.z, 1, 0, 0, 0, 0);
            }
        }
    }

    /** Wall particles in the legend's own color, white if it has none. */
    private DustParticleOptions sealGlow() {
        Integer rgb = legend.color().getColor();
        // getColor() is null for formatting codes that aren't colors. For example, 0xFF5555
        // becomes (1.0, 0.33, 0.33).
        int c = rgb == null ? 0xFFFFFF : rgb;
        return new DustParticleOptions(new Vector3f(
                ((c >> 16) & 0xFF) / 255.0F,
                ((c >> 8) & 0xFF) / 255.0F,
                (c & 0xFF) / 255.0F), 1.5F);
    }

    void release(UUID player) {
        sealed.remove(player);
    }

    // ---- boss events from the entity ---------------------------------------

    void onBossHurt(AbstractLegendBoss boss, float amount) {
        if (stage == Stage.FIGHT) {
            domain.onBossHurt(boss, amount);
        }
    }

    /** Fired once per boss death, whatever the cause. */
    void onBossDeath(AbstractLegendBoss boss) {
        // The guard makes repeated death events no-ops. Resetting age starts the aftermath timer
        // from this death.
        if (stage == Stage.AFTERMATH) {
            return; // death already handled
        }
        stage = Stage.AFTERMATH;
        age = 0;

        // Everyone who stood in the ring this session gets the restore credit.
        for (ServerPlayer fighter : fightersInArena()) {
            fought.add(fighter.getUUID());
        }
        for (UUID fighterId : fought) {
            ServerPlayer fighter = level.getServer().getPlayerList().getPlayer(fighterId);
            // Offline fighters receive no credit.
            if (fighter == null) {
                continue;
            }
            boolean newlyRestored = MonumentProgress.restore(fighter, legend);
            fighter.sendSystemMessage(Component.translatable(
                            newlyRestored ? "message.legendarybosses.monument.restored"
                                    : "message.legendarybosses.monument.again",
                            legend.displayName())
                    .withStyle(ChatFormatting.GOLD));
            // Both messages need a first-time restore. Completing every legend takes precedence
            // over the final-open message.
            if (newlyRestored && MonumentProgress.restored(fighter).containsAll(EnumSet.allOf(Legend.class))) {
                fighter.sendSystemMessage(Component.translatable(
                                "message.legendarybosses.monument.complete")
                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
            } else if (newlyRestored && legend.guardsTheFinal()
                    && MonumentProgress.restored(fighter).containsAll(guardians())) {
                fighter.sendSystemMessage(Component.translatable(
                                "message.legendarybosses.monument.final_open")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
        }
    }

    /** The legends that guard the final one. */
    static Set<Legend> guardians() {
        Set<Legend> out = EnumSet.noneOf(Legend.class);
        for (Legend legend : Legend.values()) {
            if (legend.guardsTheFinal()) {
                out.add(legend);
            }
        }
        return out;
    }

    private void tickAftermath() {
        // Waits for the dead boss's entity to disappear, but at most 500 ticks after the death.
        if (boss() != null && age < AFTERMATH_TICKS) {
            return; // wait for the boss to be gone, up to AFTERMATH_TICKS
        }
        domain.end();
        MonumentStatueEntity statue = statue();
        if (statue != null) {
            statue.setAwake(false);
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, statue.getX(),
                    statue.getY() + 1.5, statue.getZ(), 60, 0.4, 1.0, 0.4, 0.4);
        }
        level.playSound(null, center, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE,
                3.0F, 0.8F);
        broadcast(Component.translatable("message.legendarybosses.monument.calm")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        over = true;
    }

    // ---- endings -----------------------------------------------------------

    /** Ends the session without a boss death; reasonKey picks the message. */
    private void fail(String reasonKey) {
        AbstractLegendBoss boss = boss();
        // A dying boss is left to finish dying; only a living one is discarded.
        if (boss != null && boss.isAlive()) {
            // Remove the boss without a death.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.STONE.defaultBlockState()),
                    boss.getX(), boss.getY() + 1.0, boss.getZ(), 60, 0.3, 0.8, 0.3, 0.1);
            boss.discard();
        }
        domain.end();
        MonumentStatueEntity statue = statue();
        if (statue != null) {
            statue.setAwake(false);
        }
        level.playSound(null, center, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE,
                3.0F, 0.5F);
        broadcast(Component.translatable("message.legendarybosses.monument." + reasonKey,
                legend.displayName()).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        over = true;
    }

    /** The session is being removed. Kill nothing; only the domain is ended. */
    void shutdown() {
        domain.end();
    }

    // ---- audience ----------------------------------------------------------

    /** Living players, neither creative nor spectating, inside the arena. */
    public List<ServerPlayer> fightersInArena() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isCreative() && !player.isSpectator()
                    && MonumentLayout.inArena(center, player.position(), 1.5)) {
                out.add(player);
            }
        }
        return out;
    }

    public void broadcast(Component message) {
        Vec3 star = MonumentLayout.floorCenter(center);
        for (ServerPlayer player : level.players()) {
            // Compares squared distance (80² = 6400). Anyone who fought this session hears it from
            // anywhere in the level.
            if (player.position().distanceToSqr(star) <= MESSAGE_RADIUS * MESSAGE_RADIUS
                    || fought.contains(player.getUUID())) {
                player.sendSystemMessage(message);
            }
        }
    }

}

package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.BedrockSkull;
import com.jalberen.legendarybosses.entity.fx.HerobrineFx;
import com.jalberen.legendarybosses.event.EqualityHandler;
import com.jalberen.legendarybosses.registry.ModEntityTypes;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class HerobrineEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

  public enum Phase { BASE, PHASE_1, PHASE_2 }

  /** =============================== ATTACK MOVESET =============================== */

  /** The attack currently playing out, or {@code null} between attacks. */
  private Move currentMove;
  /** Ticks of idle stance left before the next attack is chosen, set by the move ending. */
  private int recoveryTicks = 40;
  /** The phase queued for the next phase shift; null outside a shift. */
  private Phase pendingPhase;

  /** Whether Equality is active; synced to every client. */
  private static final EntityDataAccessor<Boolean> DATA_EQUALITY =
    SynchedEntityData.defineId(HerobrineEntity.class, EntityDataSerializers.BOOLEAN);
  /** The HP total that ends the current Equality; set the tick the phase starts. */
  private float equalityEndHealth = -1F;
  /** True while an equality hit is being applied. */
  private boolean takingEqualHit;

  /** The target's tracked horizontal velocity, used to lead barrage shots. */
  private Vec3 targetVelocity = Vec3.ZERO;

  /** =============================== BEDROCK BARRAGE =============================== */

  private boolean inBarrage;
  /**
   * Ticks since the barrage started; the first 20 are the rise.
   */
  private int barrageTicks;
  private int barrageVolleyIndex;
  private double barrageStartY;
  private double barrageHoverY;

  /** =============================== OBSIDIAN PINCER =============================== */

  /* A vertical obsidian wall on the +/- side of the target, closing inward. */
  private enum PincerStage { IDLE, WARNING, CLOSING, HOLDING }
  private PincerStage pincerStage = PincerStage.IDLE;
  private int pincerTicks;
  private int pincerOffset;
  private BlockPos pincerCenter;
  private Direction pincerCloseDir;
  private Direction pincerLineDir;
  /**
   * Only the obsidian placed by the walls, kept so it can be cleared.
   */
  private final List<BlockPos> pincerBlocks = new ArrayList<>();

  /** =============================== PHASES =============================== */

  private void phaseBurst(ServerLevel level) {
    // Falls back to the current phase if nothing was queued, so the burst still plays without
    // changing phase.
    Phase next = pendingPhase != null ? pendingPhase : getPhase();
    pendingPhase = null;
    setPhase(next);
    stopTriggeredAnim("action", "channel");
    anim("roar");
    LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
    if (bolt != null) {
      bolt.moveTo(getX(), getY(), getZ());
      bolt.setVisualOnly(true);
      level.addFreshEntity(bolt);
    }
    level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
      SoundSource.HOSTILE, 2.0F, next == Phase.PHASE_2 ? 0.5F : 0.8F);
    Vec3 floor = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
    HerobrineFx.pillar(level, floor, next.ordinal(), 1.8F, 40.0F, 22);
    HerobrineFx.shock(level, floor, next.ordinal(), 1.0F, 12.0F, 1.2F);
    HerobrineFx.burst(level, floor, next.ordinal(), 4.0F);
    HerobrineFx.sparks(level, position().add(0, 1.0, 0), next.ordinal(), 60, 1.0F, 0.9F);
    // Shove everyone nearby outward; anyone standing dead center is pushed forward.
    for (LivingEntity victim : victims(getBoundingBox().inflate(8.0))) {
      Vec3 away = horizontal(victim.position().subtract(position()));
      strike(victim, 0.3F);
      knock(victim, away.lengthSqr() < 0.0001 ? forward() : away, 2.4, 0.6);
    }
    String messageKey = next == Phase.PHASE_1 ? "message.legendarybosses.herobrine.phase1"
      : "message.legendarybosses.herobrine.phase2";
    for (ServerPlayer p : getBossBarPlayers()) {
      p.sendSystemMessage(Component.translatable(messageKey));
    }
    if (next == Phase.PHASE_1) {
      addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 0, false, false));
    } else if (next == Phase.PHASE_2) {
      triggerBloodMoon(level);
      addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 1, false, false));
      addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, Integer.MAX_VALUE, 1, false, false));
    }
  }

  /** Queues a phase shift once health drops below two thirds, then one third. */
  private void checkPhaseThresholds() {
    // Blocks a second shift from being queued while one is pending or playing, during death, or
    // mid-barrage.
    if (currentMove == Move.PHASE_SHIFT || currentMove == Move.DEATH || inBarrage || pendingPhase != null) return;
    float healthFraction = getHealth() / getMaxHealth();
    Phase phase = getPhase();
    // At most one phase step per call; reaching PHASE_2 from BASE always passes through PHASE_1.
    // With 900 max HP, the thresholds fall at 594 and 297 HP.
    if (phase == Phase.BASE && healthFraction <= 0.66F) {
      beginPhaseShift(Phase.PHASE_1);
    } else if (phase == Phase.PHASE_1 && healthFraction <= 0.33F) {
      beginPhaseShift(Phase.PHASE_2);
    }
  }

  private void beginPhaseShift(Phase next) {
    // Any move in progress is ended before the shift move replaces it.
    if (currentMove != null && level() instanceof ServerLevel serverLevel) {
      finishMove(serverLevel);
    }
    pendingPhase = next;
    startMove(Move.PHASE_SHIFT, getTarget());
  }

  private void triggerBloodMoon(ServerLevel serverLevel) {
    // Clear time 0, 6000 ticks of rain with thunder.
    serverLevel.setWeatherParameters(0, 6000, true, true);
    for (int i = 0; i < 6; i++) {
      // Ember clouds land within ±10 blocks horizontally and 6 to 12 blocks above the boss.
      double ox = (random.nextDouble() - 0.5) * 20.0;
      double oz = (random.nextDouble() - 0.5) * 20.0;
      HerobrineFx.embers(serverLevel,
        new Vec3(getX() + ox, getY() + 6.0 + random.nextDouble() * 6.0, getZ() + oz),
        Phase.PHASE_2.ordinal(), 24, 2.5F, 0.12F);
    }
  }

  private void playEntrance(ServerLevel serverLevel) {
    LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(serverLevel);
    if (bolt != null) {
      bolt.moveTo(getX(), getY(), getZ());
      bolt.setVisualOnly(true);
      serverLevel.addFreshEntity(bolt);
    }
    serverLevel.playSound(null, blockPosition(), (SoundEvent) SoundEvents.GENERIC_EXPLODE.value(),
      SoundSource.HOSTILE, 1.0F, 0.7F);
    eyeFlash(serverLevel);
    HerobrineFx.burst(serverLevel, position(), getPhase().ordinal(), 3.0F);
    List<Entity> nearby = serverLevel.getEntitiesOfClass(Entity.class, getBoundingBox().inflate(4.0),
      e -> e != this && e instanceof LivingEntity);
    for (Entity entity : nearby) {
      // A normalized zero vector comes out as zero, so an entity at the exact center gets only the
      // 0.4 upward push. hurtMarked makes the new velocity reach the client.
      Vec3 push = entity.position().subtract(position()).normalize().scale(1.2);
      entity.setDeltaMovement(push.x, 0.4, push.z);
      entity.hurtMarked = true;
    }
  }

  /** =============================== EQUALITY =============================== */

  /** Runs one tick of the Equality cast; returns true once the cast is over. */
  private boolean tickEquality(ServerLevel level, int k) {
    getNavigation().stop();
    setDeltaMovement(0, getDeltaMovement().y, 0);
    if (k == 0) {
      anim("channel");
      level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
        SoundSource.HOSTILE, 2.0F, 0.5F);
      level.playSound(null, blockPosition(), SoundEvents.ILLUSIONER_PREPARE_MIRROR,
        SoundSource.HOSTILE, 2.0F, 0.6F);
      for (ServerPlayer p : getBossBarPlayers()) {
        p.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.equality")
          .withStyle(ChatFormatting.DARK_RED));
      }
    }
    if (k == 0) {
      HerobrineFx.shock(level, position(), getPhase().ordinal(), 3.5F, 46.0F, 0.6F);
    }
    if (k == 14) {
      startEquality(level);
    }
    if (k == 16) {
      stopTriggeredAnim("action", "channel");
      anim("roar");
      level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR,
        SoundSource.HOSTILE, 2.0F, 0.6F);
    }
    return k >= 36;
  }

  private void startEquality(ServerLevel level) {
    ItemParticleOption shards = new ItemParticleOption(ParticleTypes.ITEM,
      new ItemStack(Items.NETHERITE_CHESTPLATE));
    int fighters = 0;
    // Every living survival player within 64 blocks horizontally counts as a fighter.
    for (ServerPlayer player : level.players()) {
      if (player.isAlive() && !player.isCreative() && !player.isSpectator()
        && !(horizontal(player.position().subtract(position())).lengthSqr() > 4096.0)) {
        fighters++;
        tellParticles(level, shards, player.getX(), player.getY() + 1.0, player.getZ(), 24, 0.3, 0.5, 0.3, 0.1);
        Vec3 chest = player.position().add(0, 1.0, 0);
        HerobrineFx.flare(level, chest, getPhase().ordinal(), 1.5F, 10);
        HerobrineFx.sparks(level, chest, getPhase().ordinal(), 14, 0.5F, 0.25F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARMOR_EQUIP_NETHERITE,
          SoundSource.HOSTILE, 1.5F, 0.8F);
        player.displayClientMessage(Component.translatable("message.legendarybosses.herobrine.equality_you")
          .withStyle(new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD}), true);
      }
    }
    // Equality lasts for 70 HP per fighter, but never more than 40% of the current health.
    float lasts = Math.min(70.0F * Math.max(1, fighters), getHealth() * 0.4F);
    equalityEndHealth = getHealth() - lasts;
    entityData.set(DATA_EQUALITY, true);
    applyPhaseLook(getPhase());
    level.sendParticles(shards, getX(), getY() + 1.0, getZ(), 40, 0.4, 0.6, 0.4, 0.15);
    HerobrineFx.burst(level, position(), getPhase().ordinal(), 2.0F);
    level.playSound(null, blockPosition(), SoundEvents.SMITHING_TABLE_USE, SoundSource.HOSTILE, 1.6F, 0.6F);
    level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.8F, 0.7F);
  }

  private void endEquality(ServerLevel level, boolean announced) {
    // -1 marks that no Equality end is pending.
    equalityEndHealth = -1F;
    entityData.set(DATA_EQUALITY, false);
    applyPhaseLook(getPhase());
    // A silent end only resets state; it leaves the current move alone.
    if (!announced) return;
    level.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F);
    level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 1.5F, 0.7F);
    level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.NETHERITE_CHESTPLATE)),
      getX(), getY() + 1.0, getZ(), 50, 0.5, 0.7, 0.5, 0.25);
    HerobrineFx.flare(level, position().add(0, 1.0, 0), getPhase().ordinal(), 3.0F, 10);
    HerobrineFx.sparks(level, position().add(0, 1.0, 0), getPhase().ordinal(), 40, 0.8F, 0.6F);
    for (ServerPlayer p : getBossBarPlayers()) {
      p.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.equality_end")
        .withStyle(ChatFormatting.DARK_RED));
    }
    // An announced end cuts the current move short and, if the target is alive, opens with
    // SKY_HUNT.
    if (currentMove != null) {
      finishMove(level);
    }
    if (getTarget() != null && getTarget().isAlive()) {
      startMove(Move.SKY_HUNT, getTarget());
    }
  }

  public boolean isEqualityActive() {
    return entityData.get(DATA_EQUALITY);
  }

  public boolean isTakingEqualHit() {
    return takingEqualHit;
  }

  /**
   * Damage of one hit during Equality: the player's own swing for melee, nothing for thorns,
   * a flat amount for anything else, then reduced through the kit armor.
   */
  private float equalHitDamage(Player player, DamageSource source) {
    float base;
    // Only a direct melee swing from the player uses swing damage; projectiles fall through to the
    // flat 4.
    if (source.is(DamageTypes.PLAYER_ATTACK) && source.getDirectEntity() == player) {
      base = EqualityHandler.swingDamage(player, 8.0F);
    } else if (source.is(DamageTypes.THORNS)) {
      // Returns before the armor reduction, so thorns never deal damage during Equality.
      return 0.0F;
    } else {
      base = 4.0F;
    }
    return EqualityHandler.throughKitArmor(this, source, base);
  }

  private void startBedrockBarrage(ServerLevel serverLevel) {
    inBarrage = true;
    barrageTicks = 0;
    barrageVolleyIndex = 0;
    barrageStartY = getY();
    // Zero clearance makes the boss hover in place.
    barrageHoverY = getY() + findHoverClearance(serverLevel);
    setNoGravity(true);
    setDeltaMovement(Vec3.ZERO);
    getNavigation().stop();
    serverLevel.playSound(null, blockPosition(), SoundEvents.WITHER_SPAWN,
      SoundSource.HOSTILE, 1.5F, 0.6F);
    HerobrineFx.dust(serverLevel, position(), 10, 1.2F, 0.6F);
    HerobrineFx.sparks(serverLevel, position().add(0, 1.0, 0), getPhase().ordinal(), 16, 0.6F, 0.3F);
    anim("channel");
    for (ServerPlayer p : getBossBarPlayers()) {
      p.sendSystemMessage(Component.translatable("message.legendarybosses.herobrine.barrage"));
    }
  }

  /** Free height above the feet (up to 15 blocks) less 3 blocks, capped at 12. */
  private double findHoverClearance(ServerLevel serverLevel) {
    BlockPos feet = blockPosition();
    int clear = 0;
    for (int dy = 1; dy <= 15; dy++) {
      BlockPos pos = feet.above(dy);
      if (serverLevel.getBlockState(pos).getCollisionShape(serverLevel, pos).isEmpty()) {
        clear = dy;
      } else {
        break;
      }
    }
    // Worked example: a block at dy = 8 stops the scan with clear = 7, giving a 4-block hover. The
    // scan stops at the first blocked cell, so gaps above a low ceiling are ignored.
    double handroom = Math.max(0, clear - 3);
    return Math.max(0, Math.min(12.0, handroom));
  }

  private void tickBarrage() {
    if (!(level() instanceof ServerLevel serverLevel)) return;
    getNavigation().stop();
    // Hold still in the air while hovering.
    setDeltaMovement(Vec3.ZERO);
    // Reset every tick so the hover and the drop back add no fall damage.
    fallDistance = 0;
    // Ease up to the hover height over the first 20 ticks.
    double rise = Math.min(1.0, barrageTicks / 20.0);
    // Ease-out curve: at tick 10, rise = 0.5 gives eased = 0.75, so most of the climb happens
    // early.
    double eased = 1 - (1 - rise) * (1 - rise);
    setPos(getX(), barrageStartY + (barrageHoverY - barrageStartY) * eased, getZ());
    LivingEntity target = getTarget();
    // The barrage ends early if the target is lost or dead.
    if (target == null || !target.isAlive()) {
      endBarrage(serverLevel);
      return;
    }
    faceTowards(target);
    if (barrageTicks >= 20) {
      // Volleys fire at firing ticks 0, 10, ..., 200, which is 21 volleys, since the volley at 200
      // fires before the end check. The whole barrage runs about 221 ticks including the 20-tick
      // rise.
      int firingTick = barrageTicks - 20;
      if (firingTick % 3 == 0) {
        // Flares at each origin grow with the charge before every volley.
        float charge = (firingTick % 10) / 10.0F;
        for (int i = 0; i < 3; i++) {
          HerobrineFx.flare(serverLevel, barrageOrigin(i), getPhase().ordinal(), 0.45F + 0.6F * charge, 5);
        }
      }
      if (firingTick % 10 == 0) {
        fireVolley(serverLevel, target);
      }
      if (firingTick >= 200) {
        endBarrage(serverLevel);
        return;
      }
    }
    barrageTicks++;
  }

  private void fireVolley(ServerLevel serverLevel, LivingEntity target) {
    // Only the overhead skull (index 2) of every fourth volley (indices 3, 7, 11, ...) is
    // dangerous.
    boolean blueVolley = barrageVolleyIndex % 4 == 3;
    for (int i = 0; i < 3; i++) {
      fireWitherSkull(serverLevel, target, barrageOrigin(i), blueVolley && i == 2);
    }
    barrageVolleyIndex++;
    anim("volley");
    serverLevel.playSound(null, blockPosition(), SoundEvents.WITHER_SHOOT,
      SoundSource.HOSTILE, 1.2F, 0.8F + random.nextFloat() * 0.3F);
  }

  /** The three skull origins around the chest: left, right, overhead. */
  private Vec3 barrageOrigin(int index) {
    Vec3 fwd = forward();
    Vec3 right = right();
    Vec3 chest = position().add(0, 1.5, 0);
    return switch (index) {
      case 0 -> chest.add(fwd.scale(1.5)).add(right.scale(-2.5));
      case 1 -> chest.add(fwd.scale(1.5)).add(right.scale(2.5));
      default -> chest.add(0, 2.5, 0);
    };
  }

  private void fireWitherSkull(ServerLevel serverLevel, LivingEntity target, Vec3 origin, boolean dangerous) {
    // Lead the target by its velocity over the flight time, with some random jitter.
    Vec3 aimPoint = target.position().add(0, target.getBbHeight() * 0.5, 0);
    // Flight time assumes 1.8 blocks per tick; a target 18 blocks away is led by 10 ticks of its
    // tracked velocity.
    double flightTicks = aimPoint.distanceTo(origin) / 1.8;
    aimPoint = aimPoint.add(targetVelocity.x * flightTicks, 0, targetVelocity.z * flightTicks);
    // Horizontal jitter of up to 0.75 blocks each way on x and z.
    aimPoint = aimPoint.add((random.nextDouble() - 0.5) * 1.5, 0, (random.nextDouble() - 0.5) * 1.5);
    Vec3 dir = aimPoint.subtract(origin).normalize();
    BedrockSkull skull = new BedrockSkull(ModEntityTypes.BEDROCK_SKULL.get(), serverLevel);
    skull.setOwner(this);
    skull.moveTo(origin.x, origin.y, origin.z, getYRot(), getXRot());
    skull.setDeltaMovement(dir.scale(1.2));
    skull.accelerationPower = 0.12;
    skull.setDangerous(dangerous);
    serverLevel.addFreshEntity(skull);
    HerobrineFx.sparks(serverLevel, origin, getPhase().ordinal(), 6, 0.2F, 0.3F);
  }

  private void endBarrage(ServerLevel serverLevel) {
    inBarrage = false;
    stopTriggeredAnim("action", "channel");
    stopTriggeredAnim("action", "volley");
    setNoGravity(false);
    fallDistance = 0;
    // Drop straight back to the starting height.
    Vec3 hover = position();
    teleportTo(getX(), barrageStartY, getZ());
    HerobrineFx.blink(serverLevel, this, hover, position(), getPhase().ordinal());
    anim("slam_down");
    serverLevel.playSound(null, blockPosition(), (SoundEvent) SoundEvents.GENERIC_EXPLODE.value(),
      SoundSource.HOSTILE, 1.0F, 1.2F);
    HerobrineFx.burst(serverLevel, position(), getPhase().ordinal(), 2.2F);
    recoveryTicks = 20;
  }

  private void obsidianPincer(LivingEntity target) {
    if (!(level() instanceof ServerLevel serverLevel)) return;
    if (pincerStage != PincerStage.IDLE) return;
    Vec3 toTarget = target.position().subtract(position());
    // If the target is mostly north or south of the boss, the walls close along X; otherwise they
    // close along Z. A tie closes along X.
    boolean closeAlongX = Math.abs(toTarget.z) >= Math.abs(toTarget.x);
    pincerCloseDir = closeAlongX ? Direction.EAST : Direction.SOUTH;
    pincerLineDir = closeAlongX ? Direction.SOUTH : Direction.EAST;
    // The trap springs where the target stood at cast time, not where they walk after.
    pincerCenter = target.blockPosition();
    // Timeline: 12-tick warning at offset 4, then 4 ticks each at offsets 3 and 2, then the crush
    // at offset 1 and a 20-tick hold, about 40 ticks in all.
    pincerOffset = 4;
    pincerTicks = 12;
    pincerStage = PincerStage.WARNING;
    serverLevel.playSound(null, pincerCenter, SoundEvents.RESPAWN_ANCHOR_CHARGE,
      SoundSource.HOSTILE, 1.5F, 0.5F);
    placePincerWalls(serverLevel);
    // The marker outlives each stage by 3 ticks.
    markPincerZone(serverLevel, pincerTicks + 3);
  }

  /** Marks the floor area between the walls at their current offset. */
  private void markPincerZone(ServerLevel serverLevel, int life) {
    // Half-extents of the floor marker: at offset 4 the zone spans 3.5 blocks each way, inside the
    // walls at ±4. The value 3.5 covers the seven columns from -3 to 3.
    float close = pincerOffset - 0.5F;
    float line = 3.5F;
    boolean alongX = pincerCloseDir.getAxis() == Direction.Axis.X;
    HerobrineFx.rect(serverLevel, this, Vec3.atBottomCenterOf(pincerCenter),
      getPhase().ordinal(), alongX ? close : line, alongX ? line : close, life);
  }

  private void tickPincer() {
    if (pincerStage == PincerStage.IDLE || !(level() instanceof ServerLevel serverLevel)) return;
    // Counts down first, so a stage acts on the tick its counter reaches zero.
    if (--pincerTicks > 0) return;
    switch (pincerStage) {
      case WARNING, CLOSING -> {
        pincerOffset--;
        // Order matters: the old walls are removed, then entities are shoved, then new walls go up
        // one block closer.
        clearPincerBlocks(serverLevel, false);
        shoveIntoPincer();
        placePincerWalls(serverLevel);
        serverLevel.playSound(null, pincerCenter, SoundEvents.PISTON_EXTEND,
          SoundSource.HOSTILE, 1.4F, 0.5F);
        // At offset 1 the walls stand at ±1, leaving only the center column between them.
        if (pincerOffset <= 1) {
          crushPincer(serverLevel);
          pincerStage = PincerStage.HOLDING;
          pincerTicks = 20;
          markPincerZone(serverLevel, 3);
        } else {
          pincerStage = PincerStage.CLOSING;
          pincerTicks = 4;
          markPincerZone(serverLevel, pincerTicks + 3);
        }
      }
      case HOLDING -> endPincer(serverLevel);
      default -> { }
    }
  }

  /** Finds the first air block above a solid one within 3 blocks of the column, else the column itself. */
  private BlockPos pincerColumnBase(ServerLevel serverLevel, int k, int a) {
    BlockPos col = pincerCenter.relative(pincerCloseDir, k).relative(pincerLineDir, a);
    // Scans top-down, so the highest air cell with a non-air block beneath it wins; if none is
    // found, the unadjusted column is used.
    for (int dy = 3; dy >= -3; dy--) {
      BlockPos pos = col.above(dy);
      if (serverLevel.getBlockState(pos).isAir() && !serverLevel.getBlockState(pos.below()).isAir()) {
        return pos;
      }
    }
    return col;
  }

  private void placePincerWalls(ServerLevel serverLevel) {
    // Two walls, one on each side of the center at the current offset along the closing
    // direction, each seven columns wide along the line direction and three blocks high.
    for (int side : new int[]{-1, 1}) {
      for (int a = -3; a <= 3; a++) {
        BlockPos base = pincerColumnBase(serverLevel, side * pincerOffset, a);
        for (int dy = 0; dy < 3; dy++) {
          BlockPos pos = base.above(dy);
          // Only air is replaced, so existing blocks are left alone and pincerBlocks records only
          // obsidian placed here.
          if (serverLevel.getBlockState(pos).isAir()) {
            serverLevel.setBlockAndUpdate(pos, Blocks.OBSIDIAN.defaultBlockState());
            pincerBlocks.add(pos);
          }
        }
        // Java's % keeps the sign, so this matches columns -2, 0 and 2: three dust puffs per wall.
        if (a % 2 == 0) {
          HerobrineFx.dust(serverLevel, Vec3.atBottomCenterOf(base), 1, 0.3F, 0.5F);
        }
      }
    }
  }

}

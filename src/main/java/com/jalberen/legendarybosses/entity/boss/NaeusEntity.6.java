package com.jalberen.legendarybosses.entity.boss;
import com.jalberen.legendarybosses.entity.fx.NaeusFx;
import com.jalberen.legendarybosses.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;

public class NaeusEntity extends AbstractLegendBoss implements GeoEntity, CinematicBoss {

  private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.58f, 0.24f, 0.92f), 1.4f);
  private static final DustParticleOptions VIOLET_SMALL = new DustParticleOptions(new Vector3f(0.70f, 0.42f, 1.00f),
      0.8f);
  private Move chainNext;
  private final LegendExecution execution = new LegendExecution(this, LegendExecution.Tier.NAEUS);
  private double marchAngle;
  private final List<Vec3[]> marchLanes = new ArrayList<>(); // {from, to, startTick}
  /**
   * Key packs victim and lane as victimId*8+laneIndex. Lane indices only reach 0 to 2, so the 8
   * slots keep each victim-lane pair distinct.
   */
  private final Set<Integer> marchHits = new HashSet<>(); // victimId*8+laneIndex
  private Vec3 moveAnchor;
  private float cinemaYaw;
  // Requiem
  private NaeusFx.GiantBlade requiemSword;
  private Vec3 requiemOrigin;
  private NaeusFx dfx;

  private ItemStack bladeStack() {
    // Uses a copy of the held item, or a fresh dread blade when the hand is empty.
    return getMainHandItem().isEmpty() ? new ItemStack(ModItems.DREAD_BLADE.get()) : getMainHandItem().copy();
  }

  /* ════════════════════════════════════════════════════════════════════
     REQUIEM — a giant blade falls on the marked spot.
     ════════════════════════════════════════════════════════════════════ */

  private boolean tickRequiem(ServerLevel level, LivingEntity target, int t) {
    // H is the blade size, TOP its start height above the origin, and RING the strike radius,
    // shared by the tell, the rings and the hit test.
    final float H = 14f, TOP = 22f, RING = 4.6f;
    if (t == 0) {
      faceTowards(target);
      anim("sky");
      cinemaYaw = getYRot();
      // The blade is spawned at this origin. Later place calls take offsets from it, hence
      // subtract(requiemOrigin).
      requiemOrigin = new Vec3(target.getX(),
          groundY(level, target.getX(), target.getZ(), target.getY()), target.getZ());
      moveAnchor = requiemOrigin;
      requiemSword = dfx().giantBlade(bladeStack(), requiemOrigin, cinemaYaw,
          new Vec3(0, TOP, 0), H, 16, 120);
      level.playSound(null, blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 2.5f, 0.5f);
      for (ServerPlayer p : getBossBarPlayers())
        p.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.requiem")
            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }
    // The mark follows its target through the windup; from tick 18 the blade tracks it overhead.
    if (t < 40) {
      faceTowards(target);
      if (t % 3 == 0) {
        moveAnchor = new Vec3(target.getX(),
            groundY(level, target.getX(), target.getZ(), target.getY()), target.getZ());
        if (t >= 18)
          requiemSword.place(moveAnchor.subtract(requiemOrigin).add(0, TOP, 0), H, 3);
        for (int i = 0; i < 24; i++) {
          double a = i * Math.PI / 12;
          tellParticles(level, VIOLET_SMALL, moveAnchor.x + Math.cos(a) * RING, moveAnchor.y + 0.15,
              moveAnchor.z + Math.sin(a) * RING, 1, 0, 0, 0, 0);
        }
      }
    }
    if (t == 40) {
      dfx().staticRing(moveAnchor, RING, 26, 0, 0.18f);
      dfx().staticRing(moveAnchor, RING * 0.45f, 26, 1, 0.12f);
      level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 3f, 0.5f);
    }
    // soul fire streaks descend onto the mark as the blade falls
    if (t > 54 && t < 60) {
      for (int i = 0; i < 6; i++) {
        // The streak height falls as impact nears: t=55 starts 18 blocks up, t=59 starts 3.6, plus
        // up to 10 random.
        double y = moveAnchor.y + (60 - t) * 3.6 + random.nextDouble() * 10;
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, moveAnchor.x, y, moveAnchor.z, 3, 0.6, 0.8, 0.6, 0.02);
      }
    }
    // the blade drops onto the mark
    if (t == 54) {
      anim("execute");
      requiemSword.place(moveAnchor.subtract(requiemOrigin).add(0, -1.4, 0), H, 6);
    }
    if (t == 60) { // impact
      pulse(3);
      lightning(level, moveAnchor, true);
      level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.GENERIC_EXPLODE.value(),
          SoundSource.HOSTILE, 2.5f, 0.5f);
      level.playSound(null, BlockPos.containing(moveAnchor), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2f, 0.5f);
      dfx().ring(moveAnchor, 0.5f, 10f, 10, 0, 0.6f);
      dfx().cracks(moveAnchor, 16, 3, 8, 60);
      dfx().soulFlames(moveAnchor, 14, 5, 30);
      groundBurst(level, moveAnchor, 40);
      for (LivingEntity v : victims(new AABB(moveAnchor, moveAnchor).inflate(RING, 4, RING))) {
        Vec3 out = horizontal(v.position().subtract(moveAnchor));
        double d = out.length();
        // The AABB is a square; this trims hits to the circle of radius RING.
        if (d > RING)
          continue;
        if (!strike(v, d < 2.0 ? 2.4f : 1.6f))
          continue;
        // A victim at the centre has no outward direction, so the push falls back to the boss's
        // facing.
        knock(v, out.lengthSqr() < 1e-4 ? forward() : out, 1.4, 0.7);
      }
    }
    // the blade shrinks away
    if (t == 100 && requiemSword != null)
      requiemSword.place(moveAnchor.subtract(requiemOrigin).add(0, -1.4, 0), 0, 12);
    return t >= 72;
  }

  /* ════════════════════════════════════════════════════════════════════
     MARCH — three lanes through the target, then a plunge around the boss.
     ════════════════════════════════════════════════════════════════════ */

  private boolean tickMarch(ServerLevel level, LivingEntity target, int t) {
    final int LANE_TICKS = 78; // lane phase; the plunge follows
    if (t == 0) {
      faceTowards(target);
      anim("command");
      cinema(true);
      pulse(1);
      marchAngle = Math.atan2(target.getZ() - getZ(), target.getX() - getX());
      marchLanes.clear();
      level.playSound(null, blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 2.5f, 0.6f);
      level.playSound(null, blockPosition(), SoundEvents.SKELETON_HORSE_AMBIENT, SoundSource.HOSTILE, 2f, 0.5f);
      for (ServerPlayer p : getBossBarPlayers())
        p.sendSystemMessage(Component.translatable("message.legendarybosses.naeus.march")
            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }
    if (t < LANE_TICKS) {
      // Only horizontal motion is zeroed, so the boss still falls.
      setDeltaMovement(0, getDeltaMovement().y, 0);
      faceTowards(target);
      // Lanes open at t=0, 18 and 36; t/18<3 stops a fourth. Each lane runs 24 ticks (12 tell, 12
      // gallop), so the last ends at 60, before LANE_TICKS.
      if (t % 18 == 0 && t / 18 < 3) {
        int lane = t / 18;
        // alternating flank: each later lane turns the bearing the other way
        if (lane > 0)
          marchAngle += Math.toRadians(55 + random.nextDouble() * 25) * (lane % 2 == 0 ? 1 : -1);
        Vec3 fwd = new Vec3(Math.cos(marchAngle), 0, Math.sin(marchAngle));
        double gY0 = groundY(level, target.getX(), target.getZ(), target.getY());
        Vec3 throughPoint = new Vec3(target.getX(), gY0, target.getZ());
        // Each lane is 26 blocks, centred on the target's ground point; the 26 in the tell and
        // gallop loops must match it.
        Vec3 from = throughPoint.subtract(fwd.scale(13));
        Vec3 to = throughPoint.add(fwd.scale(13));
        marchLanes.add(new Vec3[] { from, to, new Vec3(t, 0, 0) });
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x).scale(1.5);
        dfx().cut(from.add(side).add(0, 0.05, 0), to.add(side).add(0, 0.05, 0), 0.18f, 28);
        dfx().cut(from.subtract(side).add(0, 0.05, 0), to.subtract(side).add(0, 0.05, 0), 0.18f, 28);
        level.playSound(null, BlockPos.containing(from), SoundEvents.SOUL_ESCAPE.value(),
            SoundSource.HOSTILE, 2f, 0.6f + lane * 0.15f);
      }
      // each lane: a tell for 12 ticks, then a gallop sweeps it over the next 12 ticks
      for (Vec3[] ln : marchLanes) {
        int lt = t - (int) ln[2].x;
        Vec3 from = ln[0], to = ln[1];
        Vec3 dir = to.subtract(from).normalize();
        if (lt >= 0 && lt < 12 && lt % 3 == 0)
          for (double d = 0; d <= 26; d += 2)
            tellParticles(level, ParticleTypes.SOUL_FIRE_FLAME, from.x + dir.x * d,
                groundY(level, from.x + dir.x * d, from.z + dir.z * d, from.y) + 0.15,
                from.z + dir.z * d, 1, 0.4, 0, 0.4, 0);
        if (lt == 12) {
          level.playSound(null, BlockPos.containing(from), SoundEvents.SKELETON_HORSE_DEATH, SoundSource.HOSTILE, 2.5f,
              0.6f);
          level.playSound(null, BlockPos.containing(from), SoundEvents.HORSE_GALLOP, SoundSource.HOSTILE, 3f, 0.6f);
          pulse(1);
        }
        if (lt < 12 || lt >= 24)
          continue; // outside the gallop
        // The gallop covers 26 blocks in 12 ticks, about 2.17 per tick. At lt=12 the stretch is 0
        // to 2.17; at lt=23 it is 23.83 to 26.
        double d0 = 26.0 * (lt - 12) / 12, d1 = 26.0 * (lt - 12 + 1) / 12;
        Vec3 s0 = from.add(dir.scale(d0)), s1 = from.add(dir.scale(d1));
        Vec3 g1 = new Vec3(s1.x, groundY(level, s1.x, s1.z, s1.y), s1.z);
        dfx().geyser(g1, 3.2f, 10);
        dfx().boneBurst(g1.add(0, 1.2, 0), 3, 0.8, 10);
        level.sendParticles(ParticleTypes.SOUL, g1.x, g1.y + 1, g1.z, 6, 0.8, 0.6, 0.8, 0.04);
        if ((lt - 12) % 3 == 0) // hooves alongside
          level.playSound(null, BlockPos.containing(g1), SoundEvents.HORSE_GALLOP, SoundSource.HOSTILE, 2f, 0.5f);
        // anyone under this tick's stretch of the lane is hit once per lane
        for (LivingEntity v : victims(new AABB(s0, s1).inflate(2.5, 3, 2.5))) {
          // indexOf finds this lane by array identity, because arrays inherit Object.equals. Each
          // lane therefore gets its own index even if two lanes share endpoints.
          if (marchHits.contains(v.getId() * 8 + marchLanes.indexOf(ln)))
            continue;
          Vec3 rel = v.position().subtract(from);
          // along is the projection onto the lane direction; side uses the perpendicular (-dir.z,
          // dir.x).
          double along = rel.x * dir.x + rel.z * dir.z;
          double side = Math.abs(rel.x * -dir.z + rel.z * dir.x);
          // The hit band matches the 1.5 offset of the two cut lines, widened by half the victim's
          // width. Along the lane it reaches 1.5 behind and 1.0 ahead of this tick's stretch.
          if (side > 1.5 + v.getBbWidth() * 0.5 || along < d0 - 1.5 || along > d1 + 1.0)
            continue;
          marchHits.add(v.getId() * 8 + marchLanes.indexOf(ln));
          if (strike(v, 1.0f)) {
            soulBurn(v);
            knock(v, dir, 1.1, 0.5);
          }
        }
      }
      return false;
    }
    // the plunge
    final float R = 7f, TAKEOFF = 16;
    // Plunge ticks count from the end of the lane phase; impact at f=16 is t=94.
    int f = t - LANE_TICKS;
    if (f == 0) {
      anim("plunge");
      Vec3 at = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
      moveAnchor = at;
      dfx().staticRing(at, R, 20, 0, 0.22f);
      dfx().staticRing(at, 2f, 26, 1, 0.2f);
      level.playSound(null, blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 3f, 0.5f);
    }
    // tell: a turning violet ring around the boss
    Vec3 at = moveAnchor;
    if (f < TAKEOFF) {
      setDeltaMovement(0, getDeltaMovement().y, 0);
      if (f % 2 == 0)
        for (int i = 0; i < 30; i++) {
          // 30 points 12 degrees apart; the f*0.1 term turns the ring 0.1 rad per tick.
          double a = i * Math.PI / 15 + f * 0.1;
          tellParticles(level, VIOLET_SMALL, at.x + Math.cos(a) * R, at.y + 0.15,
              at.z + Math.sin(a) * R, 1, 0, 0, 0, 0);
        }
      return false;
    }
    if (f == TAKEOFF) { // impact
      cinema(false);
      pulse(3);
      lightning(level, at, true);
      level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5f, 0.5f);
      level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 3f, 0.5f);
      dfx().ring(at, 2f, 9f, 9, 1, 0.7f);
      dfx().soulFlames(at, 18, 7, 30);
      dfx().cracks(at, 14, 2.5, 7, 70);
      groundBurst(level, at, 40);
      for (LivingEntity v : victims(new AABB(at, at).inflate(R, 4, R))) {
        Vec3 out = horizontal(v.position().subtract(at));
        double d = out.length();
        if (d <= 2.0 || d > R)
          continue; // the inner circle is safe
        if (!strike(v, 1.7f))
          continue;
        soulBurn(v);
        knock(v, out.lengthSqr() < 1e-4 ? forward() : out, 1.3, 0.7);
      }
      // The execution window follows only a plunge that reaches its impact.
      chainNext = Move.BROKEN;
      return true;
    }
    return false;
  }

  /* ════════════════════════════════════════════════════════════════════
     BROKEN — the execution window is open; EXECUTED — the finisher plays out.
     ════════════════════════════════════════════════════════════════════ */

  private boolean tickBroken(ServerLevel level, int t) {
    if (t == 0) {
      anim("broken");
      execution.open();
      pulse(2);
      Vec3 p = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
      dfx().staticRing(p, 1.6f, execution.tier.window, 0, 0.12f);
      level.playSound(null, blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 1.5f, 0.5f);
    }
    setDeltaMovement(0, getDeltaMovement().y, 0);
    if (t % 4 == 0) { // embers along the broken chains
      level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.4, getZ(), 2, 0.4, 0.2, 0.4, 0.02);
      level.sendParticles(VIOLET_SMALL, getX(), getY() + 1.0, getZ(), 2, 0.3, 0.5, 0.3, 0);
    }
    if (t % 15 == 7) {
      // Pitch rises through the window, 0.428 at t=7 and 0.788 at t=97.
      level.playSound(null, blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 1f, 0.4f + t * 0.004f);
      dfx().sparks(position().add(forward().scale(0.9)).add(0, 0.2, 0), 6, 0.4, 8);
    }
    return t >= execution.tier.window;
  }

  private boolean tickExecuted(ServerLevel level, int t) {
    // Ticked before the t checks so step reflects this tick's state.
    LegendExecution.Step step = execution.tick(level, t);
    Vec3 me = position().add(0, 1.3, 0);
    if (t == 0) {
      anim("executed");
      cinema(true);
      pulse(3);
      level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.6f, 0.5f);
      level.playSound(null, blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 2f, 1.4f);
      level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_HURT, SoundSource.HOSTILE, 2f, 0.5f);
      Vec3 away = execution.away(); // the slash faces the direction of the throw
      // Turns the throw direction into a Minecraft yaw, where 0 faces +Z. away (0,0,1) gives 0
      // degrees and (1,0,0) gives -90.
      float aim = (float) Math.toDegrees(Math.atan2(-away.x, away.z));
      dfx().slashArc(me, aim, 35, 2.6f, -110, 110, 2, 10, 1.1f);
      dfx().sparks(me, 30, 1.2, 12);
      dfx().boneBurst(me, 14, 1.6, 16);
      level.sendParticles(ParticleTypes.FLASH, me.x, me.y, me.z, 1, 0, 0, 0, 0);
      level.sendParticles(ParticleTypes.SOUL, me.x, me.y, me.z, 30, 0.6, 0.6, 0.6, 0.08);
    }
    if (step == LegendExecution.Step.LANDED) { // the body lands
      Vec3 at = new Vec3(getX(), groundY(level, getX(), getZ(), getY()), getZ());
      pulse(2);
      dfx().ring(at, 0.4f, 6.5f, 8, 0, 0.5f);
      dfx().cracks(at, 9, 2, 5.5, 34);
      dfx().soulFlames(at, 8, 2.5, 24);
      groundBurst(level, at, 24);
    }
    if (t == 28)
      cinema(false);
    if (step == LegendExecution.Step.DOWN && t % 3 == 0) // smoke while down
      level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.5, getZ(), 2, 0.4, 0.2, 0.4, 0.03);
    // Cinema ends at 28; the remaining ticks let the landing and the down state play out.
    return t >= 46;
  }

  private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
    Vec3 ab = b.subtract(a);
    // Projects p onto the segment and clamps to its ends. The 1e-6 floor keeps a zero-length
    // segment (a equal to b) from dividing by zero; the distance is then to a.
    double t = Mth.clamp(p.subtract(a).dot(ab) / Math.max(1e-6, ab.lengthSqr()), 0, 1);
    return p.distanceTo(a.add(ab.scale(t)));
  }

  /* ════════════════════════════════════════════════════════════════════
     INTRO — the boss rises from the ground, then releases a shockwave and the title.
     ════════════════════════════════════════════════════════════════════ */

  private boolean tickIntro(ServerLevel level, int t) {
    if (t == 0) {
      // Without a target, face the nearest player within 48 blocks. If there is none, the current
      // yaw is kept.
      LivingEntity look = getTarget() != null ? getTarget() : level.getNearestPlayer(this, 48);
      if (look != null)
        faceTowards(look);
      cinemaYaw = getYRot();
      moveAnchor = position();
      anim("intro");
      cinema(true);
      dfx().cracks(position(), 12, 1.5, 4.5, 120);
      level.playSound(null, blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 2f, 0.5f);
      level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2f, 0.4f);
    }
    // Re-applied every tick so the boss keeps the yaw captured at t=0 for the whole intro.
    lockYaw(cinemaYaw);
    getNavigation().stop();
    if (t < 48) {
      if (t % 3 == 0) {
        groundBurst(level, position(), 4);
        level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.3, getZ(), 2, 0.4, 0.1, 0.4, 0.03);
      }
      if (t % 12 == 0) {
        level.playSound(null, blockPosition(), SoundEvents.GRAVEL_BREAK, SoundSource.HOSTILE, 1.5f, 0.5f);
        dfx().soulFlames(position(), 3, 2.5, 14);
      }
    }
    if (t == 24 || t == 48) // heartbeats
      level.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 2f, 0.5f);
    // eyes light
    if (t == 72) {
      Vec3 eye = getEyePosition().add(forward().scale(0.3));
      level.sendParticles(VIOLET, eye.x, eye.y, eye.z, 10, 0.15, 0.05, 0.15, 0);
      level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 2f, 0.5f);
      level.playSound(null, blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 1f, 0.6f);
      pulse(1);
    }
    if (t == 88) // release
      introRelease(level);
    if (t == 120)
      cinema(false);
    // Intro timeline: heartbeats at 24 and 48, eyes at 72, release at 88, camera released at 120,
    // end at 140.
    return t >= 140;
  }

  private void introRelease(ServerLevel level) {
    pulse(3);
    lightning(level, position(), true);
    level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 3f, 0.5f);
    level.playSound(null, blockPosition(), SoundEvents.WITHER_SKELETON_AMBIENT, SoundSource.HOSTILE, 2f, 0.5f);
    dfx().ring(position(), 0.5f, 14f, 10, 0, 0.6f);
    dfx().ring(position(), 0.5f, 10f, 14, 1, 0.3f);
    dfx().soulFlames(position(), 16, 6, 30);
    for (LivingEntity v : victims(getBoundingBox().inflate(6))) {
      Vec3 out = horizontal(v.position().subtract(position()));
      knock(v, out.lengthSqr() < 1e-4 ? forward() : out, 1.2, 0.4);
    }
    Component title = Component.literal("NAEUS").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
    Component sub = Component.translatable("title.legendarybosses.naeus.subtitle")
        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC);
    // Titles go to every player within 48 blocks, not only those on the boss bar.
    for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(48))) {
      // Timings in ticks: 2 fade-in, 50 stay, 16 fade-out. Sent before the text so the new timing
      // applies to it.
      p.connection.send(new ClientboundSetTitlesAnimationPacket(2, 50, 16));
      p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
      p.connection.send(new ClientboundSetTitleTextPacket(title));
    }
  }
}

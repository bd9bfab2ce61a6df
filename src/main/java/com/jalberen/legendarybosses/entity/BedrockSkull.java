/*
 * Defines a wither-skull projectile that leaves bedrock crumbs as its trail and draws a streak
 * along each tick's path on the server. On impact it handles the hit, then bursts into particles
 * and a quiet explosion before removing itself. The danger flag picks the variant for the streak,
 * flare and sparks.
 */
package com.jalberen.legendarybosses.entity;

import com.jalberen.legendarybosses.entity.fx.HerobrineFx;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A wither skull with a bedrock-crumb trail that bursts in a quiet explosion on impact.
 */
public class BedrockSkull extends WitherSkull {
	private static final BlockParticleOption BEDROCK_CRUMBS = new BlockParticleOption(
			ParticleTypes.BLOCK, Blocks.BEDROCK.defaultBlockState());

	public BedrockSkull(EntityType<? extends BedrockSkull> type, Level level) {
		super(type, level);
	}

	@Override
	protected ParticleOptions getTrailParticle() {
		return BEDROCK_CRUMBS;
	}

	@Override
	public void tick() {
		// Taken before super.tick() moves the skull, so the streak spans just this tick's travel.
		Vec3 last = position();
		super.tick();
		// The isAlive check skips the streak once an impact inside super.tick() has discarded the
		// skull.
		if (level() instanceof ServerLevel s && isAlive())
			HerobrineFx.streak(s, last, position(), lightOf(), 0.16f, 7);
	}

	/** Effect variant: 0 for a dangerous skull, 1 otherwise. */
	private int lightOf() {
		return isDangerous() ? 0 : 1;
	}

	@Override
	protected void onHit(HitResult hit) {
		// Client copies do nothing here, so hit handling, effects and removal run only on the
		// server.
		if (!(level() instanceof ServerLevel s))
			return;

		// Entity and block hits are sent on by hand because this override does not call the
		// parent's onHit.
		if (hit.getType() == HitResult.Type.ENTITY)
			onHitEntity((EntityHitResult) hit);
		else if (hit.getType() == HitResult.Type.BLOCK)
			onHitBlock((BlockHitResult) hit);

		s.sendParticles(BEDROCK_CRUMBS, getX(), getY(), getZ(), 40, 0.3D, 0.3D, 0.3D, 0.25D);
		HerobrineFx.flare(s, position(), lightOf(), 1.6f, 8);
		HerobrineFx.sparks(s, position(), lightOf(), 14, 0.3f, 0.35f);
		HerobrineFx.dust(s, position(), 5, 0.5f, 0.55f);
		HerobrineFx.quietExplosion(s, this, position(), 1.0f, HerobrineFx.mobExplosionBlocks(s, this));
		this.discard();
	}
}

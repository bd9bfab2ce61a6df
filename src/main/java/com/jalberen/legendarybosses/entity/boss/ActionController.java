package com.jalberen.legendarybosses.entity.boss;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Map;
import java.util.function.BooleanSupplier;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.EasingType;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.keyframe.AnimationPoint;
import software.bernie.geckolib.animation.keyframe.AnimationPointQueue;
import software.bernie.geckolib.animation.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * An animation controller that remembers the pose it showed on each bone, and when the animation
 * lets go of a channel, eases that channel from the last shown pose back to the bone's underlying
 * value over {@link #RELEASE_TICKS} instead of snapping.
 */
public class ActionController<T extends GeoAnimatable> extends AnimationController<T> {
	/** How long a channel takes to fall home. */
	private static final double RELEASE_TICKS = 4;
	private static final double TURN = Math.PI * 2;

	private static final int ROT = 0;
	private static final int POS = 1;
	private static final int SCALE = 2;

	/** The poses shown last frame, by bone. */
	private Map<String, Pose> shown = new Object2ObjectOpenHashMap<>();
	/** The poses shown this frame, by bone. */
	private Map<String, Pose> showing = new Object2ObjectOpenHashMap<>();
	/** Channels falling home, with the values they leave from. */
	private final Map<String, Release[]> releases = new Object2ObjectOpenHashMap<>();
	/** Reused map of adjusted snapshots. */
	private final Map<String, BoneSnapshot> onScreen = new Object2ObjectOpenHashMap<>();

	/** The previous frame's seek time, to spot rewinds and gaps. */
	private double lastSeek = Double.NaN;

	public ActionController(T animatable) {
		// The handler always stops, so this controller never picks an animation by itself.
		super(animatable, "action", 2, state -> PlayState.STOP);
	}

	private ActionController(T animatable, String name, int transitionTicks,
			AnimationController.AnimationStateHandler<T> handler) {
		super(animatable, name, transitionTicks, handler);
	}

	/**
	 * A controller that loops {@code animation} while {@code active} holds, restarting it from the
	 * beginning each time it turns on.
	 */
	public static <T extends GeoAnimatable> ActionController<T> loopWhile(T animatable, String name,
																		 RawAnimation animation,
																		 BooleanSupplier active) {
		return new ActionController<>(animatable, name, 3, new LoopWhile<>(animation, active));
	}

	/**
	 * Restarts the animation only on the tick the condition turns on. While the condition holds,
	 * the loop carries on from where it is.
	 */
	private static final class LoopWhile<T extends GeoAnimatable>
			implements AnimationController.AnimationStateHandler<T> {
		private final RawAnimation animation;
		private final BooleanSupplier active;
		private boolean playing;

		LoopWhile(RawAnimation animation,
				  BooleanSupplier active) {
			this.animation = animation;
			this.active = active;
		}

		@Override
		public PlayState handle(AnimationState<T> state) {
			boolean on = this.active.getAsBoolean();
			if (on && !this.playing) state.getController().forceAnimationReset();
			this.playing = on;
			return on ? state.setAndContinue(this.animation) : PlayState.STOP;
		}
	}

	/**
	 * Before the first frame lastSeek is NaN, so neither test holds and nothing is cleared; the
	 * maps start empty then. After a gap longer than four ticks every fall would already be over,
	 * so dropping them loses nothing.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void process(GeoModel<T> model, AnimationState<T> state, Map<String, GeoBone> bones,
						Map<String, BoneSnapshot> snapshots, double currentTick,
						boolean crashWhenCantFindBone) {
		// A rewind or a long gap forgets what was shown and what was falling home.
		if (currentTick < lastSeek || currentTick - lastSeek > RELEASE_TICKS) {
			shown.clear();
			releases.clear();
		}

		// Feeding in last frame's shown poses lets transitions start from what was on screen.
		super.process(model, state, bones, shown.isEmpty() ? snapshots : onScreen(snapshots),
				currentTick, crashWhenCantFindBone);

		// Transitions start from the shown pose; make their rotations turn the short way round.
		if (animationState == AnimationController.State.TRANSITIONING) {
			unwindTransition();
		}

		showing.clear();
		var easingOverride = this.overrideEasingTypeFunction.apply(this.animatable);
		for (BoneAnimationQueue queue : this.boneAnimationQueues.values()) {
			Pose pose = null;
			BoneSnapshot rest = queue.bone().getInitialSnapshot();
			for (int channel = ROT; channel <= SCALE; channel++) {
				AnimationPoint x = queue(queue, channel, 0).peek();
				AnimationPoint y = queue(queue, channel, 1).peek();
				AnimationPoint z = queue(queue, channel, 2).peek();
				// Only a channel with all three axes queued counts as shown.
				if (x == null || y == null || z == null) continue;
				if (pose == null) pose = new Pose();
				// Stored values are absolute. For rotations the rest rotation is added back, since
				// queued rotations are relative to rest.
				pose.value[channel * 3] = (float) EasingType
						.lerpWithOverride(x, easingOverride) + base(rest, channel, 0);
				pose.value[channel * 3 + 1] = (float) EasingType
						.lerpWithOverride(y, easingOverride) + base(rest, channel, 1);
				pose.value[channel * 3 + 2] = (float) EasingType
						.lerpWithOverride(z, easingOverride) + base(rest, channel, 2);
				pose.set[channel] = true;
			}
			if (pose != null) this.showing.put(queue.bone().getName(), pose);
		}

		// Channels shown last frame but not this frame start falling home.
		for (Map.Entry<String, Pose> entry : this.shown.entrySet()) {
			GeoBone bone = bones.get(entry.getKey());
			Pose was = entry.getValue();
			Pose now = this.showing.get(entry.getKey());
			if (bone == null) continue;
			for (int channel = ROT; channel <= SCALE; channel++) {
				if (!was.set[channel]) continue;
				// Still held this frame.
				if (now != null && now.set[channel]) continue;
				Release[] released = this.releases.computeIfAbsent(entry.getKey(), key -> new Release[3]);
				// An existing fall is never restarted. An easing channel reappears in next frame's
				// shown pose, and this check keeps it from starting again.
				if (released[channel] != null) continue;
				// The fall is dated from the previous frame, the last time the channel was shown.
				Release fall = new Release(this.lastSeek);
				for (int axis = 0; axis < 3; axis++) {
					// A rotation left at 6.0 radians falling to 0 starts from about -0.28, a
					// fraction of a turn away.
					float base = was.value[channel * 3 + axis];
					// Start rotations from the turn closest to the underlying value.
					fall.from[axis] = channel == ROT ? (float) shortWay(base, underlying(bone, channel, axis)) : base;
				}
				released[channel] = fall;
			}
		}

		// Ease every falling channel toward the bone's underlying value.
		var iterator = this.releases.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			GeoBone bone = bones.get(entry.getKey());
			Pose now = this.showing.get(entry.getKey());
			boolean pending = false;
			for (int channel = ROT; channel <= SCALE; channel++) {
				Release fall = entry.getValue()[channel];
				if (fall == null) continue;
				// t runs from 0 to 1 over four ticks. The cosine phase eases in and out, giving
				// about 0.15 after one tick and 0.5 after two.
				double t = (currentTick - fall.start) / RELEASE_TICKS;
				// A fall ends when it completes, when its bone is gone, or when the animation
				// takes the channel back.
				if (bone == null || t >= 1 || (now != null && now.set[channel])) {
					entry.getValue()[channel] = null;
					continue;
				}
				pending = true;
				double phase = (1 - Math.cos(Math.PI * t)) / 2;
				if (now == null) {
					now = new Pose();
					this.showing.put(entry.getKey(), now);
				}
				// A queue is made for a bone the animation no longer drives, so the eased value is
				// still applied.
				BoneAnimationQueue queue = this.boneAnimationQueues.computeIfAbsent(entry.getKey(),
						key -> new BoneAnimationQueue(bone));
				BoneSnapshot rest = bone.getInitialSnapshot();
				for (int axis = 0; axis < 3; axis++) {
					float target = underlying(bone, channel, axis);
					float value = (float) (fall.from[axis] + (target - fall.from[axis]) * phase);
					// Queued as a fixed point; rotations are relative to rest.
					double queuedValue = value - base(rest, channel, axis);
					// Equal start and end values hold the point steady whatever the lerp progress.
					queue(queue, channel, axis).add(
							new AnimationPoint(null, 1, 1, queuedValue, queuedValue));
					// Recording the eased value as shown makes it the starting pose if an
					// animation takes over next frame.
					now.value[channel * 3 + axis] = value;
				}
				now.set[channel] = true;
			}
			if (!pending) iterator.remove();
		}

		// Swapping reuses both maps; showing is cleared at the start of the next frame.
		Map<String, Pose> previous = this.shown;
		this.shown = this.showing;
		this.showing = previous;
		this.lastSeek = currentTick;
	}

	/** The snapshots with last frame's shown poses applied. */
	private Map<String, BoneSnapshot> onScreen(Map<String, BoneSnapshot> snapshots) {
		// The returned map is reused and holds only until the next call. Bones without a shown
		// pose pass through unchanged; the rest get copies, so the given snapshots are not
		// altered.
		this.onScreen.clear();
		for (Map.Entry<String, BoneSnapshot> entry : snapshots.entrySet()) {
			Pose pose = this.shown.get(entry.getKey());
			if (pose == null) {
				this.onScreen.put(entry.getKey(), entry.getValue());
				continue;
			}
			BoneSnapshot copy = BoneSnapshot.copy(entry.getValue());
			if (pose.set[ROT]) copy.updateRotation(pose.value[0], pose.value[1], pose.value[2]);
			if (pose.set[POS]) copy.updateOffset(pose.value[3], pose.value[4], pose.value[5]);
			if (pose.set[SCALE]) copy.updateScale(pose.value[6], pose.value[7], pose.value[8]);
			this.onScreen.put(entry.getKey(), copy);
		}
		return this.onScreen;
	}

	/**
	 * Rewrites the transition points of each rotation so they start from the turn closest to where
	 * they end, and moves the start snapshot to match.
	 */
	private void unwindTransition() {
		for (BoneAnimationQueue queue : this.boneAnimationQueues.values()) {
			BoneSnapshot start = this.boneSnapshots.get(queue.bone().getName());
			if (start == null) continue;
			BoneSnapshot rest = queue.bone().getInitialSnapshot();
			float[] rotation = new float[] {
					start.getRotX(), start.getRotY(), start.getRotZ()
			};
			boolean moved = false;
			for (int axis = 0; axis < 3; axis++) {
				AnimationPointQueue rotationQueue = queue(queue, ROT, axis);
				AnimationPoint point = rotationQueue.peek();
				// Only transition points, which carry no keyframe, are rewritten.
				if (point == null || point.keyFrame() != null) continue;
				double shortStart = shortWay(point.animationStartValue(), point.animationEndValue());
				// shortWay returns the very same value when no whole turn separates the two, so
				// this exact comparison means nothing needs changing.
				if (shortStart == point.animationStartValue()) continue;
				rotationQueue.poll();
				rotationQueue.add(new AnimationPoint(null, point.currentTick(), point.transitionLength(),
						shortStart, point.animationEndValue()));
				// The snapshot holds absolute rotation, so the rest rotation is added back.
				rotation[axis] = (float) shortStart + base(rest, ROT, axis);
				moved = true;
			}
			if (moved) start.updateRotation(rotation[0], rotation[1], rotation[2]);
		}
	}

	/** The equivalent of {@code angle} landing closest to {@code target}. */
	private static double shortWay(double angle, double target) {
		// Angle 7.0 and target 0.5 give 6.5 / 6.283, which rounds to one turn, so the result is
		// 7.0 - 6.283 = 0.717.
		long turns = Math.round((angle - target) / TURN);
		return turns == 0 ? angle : angle - turns * TURN;
	}

	/** The bone's current value on a channel, or its rest value if that channel has not changed. */
	private static float underlying(GeoBone bone, int channel, int axis) {
		boolean untouched = switch (channel) {
			case ROT -> !bone.hasRotationChanged();
			case POS -> !bone.hasPositionChanged();
			default -> !bone.hasScaleChanged();
		};
		if (untouched) return rest(bone.getInitialSnapshot(), channel, axis);
		return switch (channel * 3 + axis) {
			case 0 -> bone.getRotX();
			case 1 -> bone.getRotY();
			case 2 -> bone.getRotZ();
			case 3 -> bone.getPosX();
			case 4 -> bone.getPosY();
			case 5 -> bone.getPosZ();
			case 6 -> bone.getScaleX();
			case 7 -> bone.getScaleY();
			default -> bone.getScaleZ();
		};
	}

	private static float rest(BoneSnapshot rest, int channel, int axis) {
		return switch (channel * 3 + axis) {
			case 0 -> rest.getRotX();
			case 1 -> rest.getRotY();
			case 2 -> rest.getRotZ();
			case 3 -> rest.getOffsetX();
			case 4 -> rest.getOffsetY();
			case 5 -> rest.getOffsetZ();
			case 6 -> rest.getScaleX();
			case 7 -> rest.getScaleY();
			default -> rest.getScaleZ();
		};
	}

	/** What an animated value is added to: the rest rotation for rotations, nothing otherwise. */
	private static float base(BoneSnapshot rest, int channel, int axis) {
		return channel == ROT ? rest(rest, ROT, axis) : 0;
	}

	private static AnimationPointQueue queue(BoneAnimationQueue queue, int channel, int axis) {
		return switch (channel * 3 + axis) {
			case 0 -> queue.rotationXQueue();
			case 1 -> queue.rotationYQueue();
			case 2 -> queue.rotationZQueue();
			case 3 -> queue.positionXQueue();
			case 4 -> queue.positionYQueue();
			case 5 -> queue.positionZQueue();
			case 6 -> queue.scaleXQueue();
			case 7 -> queue.scaleYQueue();
			default -> queue.scaleZQueue();
		};
	}

	/** The pose shown on one bone: nine values, flagged per channel. */
	private static final class Pose {
		/**
		 * Indexed as channel * 3 + axis: rotation 0 to 2, position 3 to 5, scale 6 to 8. Values of
		 * a channel whose set flag is false are zero and mean nothing.
		 */
		final float[] value = new float[9];
		final boolean[] set = new boolean[3];
	}

	/** A channel's worth of homecoming. */
	private static final class Release {
		final float[] from = new float[3];
		/**
		 * The seek time at which the channel was last shown; the four-tick ease is measured from
		 * it.
		 */
		final double start;

		Release(double start) {
			this.start = start;
		}
	}
}

package com.jalberen.legendarybosses.client.renderer;

import com.jalberen.legendarybosses.entity.NaeusGraspEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the grasp as a bony arm reaching from beside its owner to a clawed hand, built from
 * boxes whose faces are split into texel-sized quads, each coloured from a small palette by
 * seeded noise. The mesh is rebuilt every frame.
 */
public class NaeusGraspRenderer extends EntityRenderer<NaeusGraspEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("legendarybosses", "textures/entity/naeus.png");
    // Length scale for each of the four fingers.
    private static final float[] FINGER_LENGTH = {0.85f, 1.05f, 1f, 0.8f};
    // Finger bone lengths, base to tip; a finger with fewer bones uses the last entries.
    private static final float[] BONE_LENGTH = {4.2f, 3.2f, 2.6f};
    private static final float SPACING = 2.6f;
    // Distance from the palm's top edge to the finger roots.
    private static final float PALM = 6.0f;
    private static final float WIDTH = 1.5f;

    // Three tones per part; each texel picks one by noise.
    private static final int[] BONES = {0xDADAD3, 0xC2C2BA, 0xA0A098};  // pale bone
    private static final int[] JOINTS = {0x94948C, 0x808078, 0x6E6E66}; // darker grey joints
    private static final int[] CLAWS = {0x4A2A86, 0x3E2074, 0x30185C};  // dark violet claws
    private static final int[] TIPS = {0xB070FF, 0x9A55F0, 0x8A45E0};   // glowing violet tips
    private static final int[] CRACK = {0xD8A8FF, 0xB070FF, 0x8A45E0};  // glowing crack at the root
    // Fixed light direction for face shading.
    private static final Vector3f SUN = new Vector3f(-0.35f, 0.8f, 0.48f).normalize();
    // Scale from hand model units to blocks, also the texel size of hand faces.
    private static final float UNIT = 0.0625f * 0.85f;
    private static final float ARM_TEXEL = 0.1f;

    // Per-draw state shared by the mesh builders.
    private VertexConsumer out;
    private Matrix4f pose;
    private float lightLevel;
    private int seed;
    private int part;
    /**
     * Scratch vectors are overwritten by every face call.
     */
    private final Vector3f corner = new Vector3f();
    private final Vector3f du = new Vector3f();
    private final Vector3f dv = new Vector3f();
    private final Vector3f normal = new Vector3f();

    public NaeusGraspRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(NaeusGraspEntity entity) {
        return TEXTURE;
    }

    /**
     * The arm spans from the owner to the hand, so cull against the owner's bounds too, and
     * against the victim's while gripping.
     */
    @Override
    public boolean shouldRender(NaeusGraspEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        Entity owner = entity.owner();
        AABB box = entity.getBoundingBox();
        if (owner != null) {
            box = box.minmax(owner.getBoundingBox());
        }
        Entity victim = entity.victimEntity();
        if (victim != null && entity.gripping()) {
            box = box.minmax(victim.getBoundingBox());
        }
        // The one-block margin covers the arch and fingers that reach past the joined boxes.
        return frustum.isVisible(box.inflate(1.0));
    }

    @Override
    public void render(NaeusGraspEntity entity, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        Entity owner = entity.owner();
        if (owner == null) {
            return;
        }

        Vec3 self = lerp(entity, partialTicks);
        Vec3 ownerPos = lerp(owner, partialTicks);
        // The seed depends only on the id, and int overflow simply wraps. Noise colours and sway
        // phases therefore stay stable even though the mesh is rebuilt each frame.
        seed = entity.getId() * 0x9E3779B1;
        float t = entity.tickCount + partialTicks;

        // The root sits on a small ring around the owner, spaced by the golden angle per id,
        // its height spread by the seed.
        float rootAngle = entity.getId() * (float) (Math.PI * (3f - Math.sqrt(5f)));
        // floorMod gives 0..99, so the root sits 0.75 to about 1.40 blocks above the owner's feet.
        float rootHeight = 0.75f + (Math.floorMod(seed >>> 8, 100) / 100f) * 0.65f;
        Vec3 root = ownerPos.add(Math.cos(rootAngle) * 0.32, rootHeight, Math.sin(rootAngle) * 0.32);
        // While gripping, the hand sits at the victim, pulled toward the owner; otherwise it
        // sits at the entity's centre.
        Vec3 hand;
        Entity victim = entity.victimEntity();
        if (entity.gripping() && victim != null) {
            Vec3 at = lerp(victim, partialTicks);
            Vec3 toward = new Vec3(ownerPos.x - at.x, 0, ownerPos.z - at.z);
            // A victim straight above or below the owner has no horizontal offset. Skipping
            // normalize avoids dividing by zero.
            toward = toward.lengthSqr() < 0.0001 ? Vec3.ZERO : toward.normalize();
            hand = at.add(toward.scale(0.8)).add(0, 0.95, 0);
        } else {
            hand = self.add(0, entity.getBbHeight() * 0.5, 0);
        }

        // The builders read these fields, so all of them must be set before the first box is
        // drawn.
        out = bufferSource.getBuffer(RenderType.debugQuads());
        pose = poseStack.last().pose();
        lightLevel = brightness(entity, packedLight, partialTicks);

        // The box counter feeds the noise, so the same box gets the same colours every frame.
        // Reordering or adding boxes reshuffles the patterns.
        part = 0;
        // Points are made relative to the entity, because the pose stack is already placed at its
        // interpolated position.
        Vector3f r = new Vector3f((float) (root.x - self.x), (float) (root.y - self.y), (float) (root.z - self.z));
        Vector3f h = new Vector3f((float) (hand.x - self.x), (float) (hand.y - self.y), (float) (hand.z - self.z));
        Vector3f dir = new Vector3f(h).sub(r);
        float length = dir.length();
        // If root and hand nearly coincide, there is no usable direction, and nothing, not even
        // the crack, is drawn.
        if (length < 0.05f) {
            return;
        }
        dir.div(length);
        // The arm ends a little short of the hand point, where the wrist begins.
        Vector3f wrist = new Vector3f(h).sub(new Vector3f(dir).mul(0.25f));

        crack(r, dir);
        arm(r, wrist, t);
        hand(wrist, dir, entity.clench(partialTicks), t);
    }

    private static Vec3 lerp(Entity e, float partialTicks) {
        return new Vec3(Mth.lerp(partialTicks, e.xo, e.getX()), Mth.lerp(partialTicks, e.yo, e.getY()), Mth.lerp(partialTicks, e.zo, e.getZ()));
    }

    /** A small glowing slab at the arm's root, aligned with the reach. */
    private void crack(Vector3f root, Vector3f dir) {
        Matrix4f m = new Matrix4f().translate(root)
                .rotate(new Quaternionf().rotationTo(0, 1, 0, dir.x, dir.y, dir.z));
        box(m, -0.13f, -0.06f, -0.13f, 0.13f, 0.04f, 0.13f, CRACK, true, 0.0625f);
    }

    /**
     * The arm: boxes laid end to end along an arched, swaying curve from root to wrist.
     */
    private void arm(Vector3f from, Vector3f to, float t) {
        Vector3f span = new Vector3f(to).sub(from);
        float length = span.length();
        // There are at least 2 segments, about one per 0.38 blocks. A length of 3 gives 8
        // segments.
        int segments = Math.max(2, Mth.ceil(length / 0.38f));
        Vector3f side = new Vector3f(span).cross(0, 1, 0);
        // A reach straight up leaves no horizontal to take the cross against; any side will do.
        if (side.lengthSquared() < 0.0001f) {
            side.set(1, 0, 0);
        }
        side.normalize();
        // The arch is 12% of the length, capped at 1.2 blocks from a length of 10 upward.
        float arch = Math.min(1.2f, length * 0.12f);
        Vector3f prev = point(from, span, side, arch, 0, t);
        for (int i = 1; i <= segments; i++) {
            // Segments taper from root to wrist.
            float s0 = (float) i / segments;
            Vector3f next = point(from, span, side, arch, s0, t);
            Vector3f seg = new Vector3f(next).sub(prev);
            float len = seg.length();
            if (len > 1.0e-4f) {
                float w = Mth.lerp(s0, 0.15f, 0.11f);
                Matrix4f m = new Matrix4f().translate(prev)
                        .rotate(new Quaternionf().rotationTo(0, 1, 0, seg.x / len, seg.y / len, seg.z / len));
                // Bone segment capped by a wider joint.
                box(m, -w * 0.5f, 0, -w * 0.5f, w * 0.5f, len * 0.82f, w * 0.5f, BONES, false, ARM_TEXEL);
                float k = w * 0.75f;
                box(m, -k, len * 0.82f, -k * 0.8f, k, len, k * 0.8f, JOINTS, false, ARM_TEXEL);
            }
            prev = next;
        }
    }

    private Vector3f point(Vector3f from, Vector3f span, Vector3f side, float arch, float s, float t) {
        // sin(πs) is zero at both ends, so the root and wrist stay pinned while the arch and sway
        // peak mid-arm.
        float bulge = Mth.sin(s * (float) Math.PI);
        float sway = Mth.sin(s * 9f - t * 0.35f + seed) * 0.09f * bulge;
        return new Vector3f(span).mul(s).add(from)
                .add(side.x * sway, arch * bulge + Mth.cos(s * 7f + t * 0.3f) * 0.04f * bulge, side.z * sway);
    }

    /**
     * The hand: a palm, four three-bone fingers and a two-bone thumb, closed by the clench.
     */
    private void hand(Vector3f wrist, Vector3f dir, float clench, float t) {
        // Same fallback as the arm for a reach straight up or down.
        Vector3f right = new Vector3f(dir).cross(0, 1, 0);
        if (right.lengthSquared() < 0.0001f) {
            right.set(1, 0, 0);
        }
        right.normalize();
        Vector3f up = new Vector3f(right).cross(dir).normalize();
        // Slight wrist tremble.
        float tremble = Mth.sin(t * 0.9f + seed) * 0.05f;

        // The columns map local X to right, Y to the reach direction and Z to up, so fingers
        // extend along dir. The final scale lets hand parts be written in model units.
        Matrix4f root = new Matrix4f().translate(wrist)
                .mul(new Matrix4f(right.x, right.y, right.z, 0, dir.x, dir.y, dir.z, 0, up.x, up.y, up.z, 0, 0, 0, 0, 1))
                .rotateY(tremble).scale(UNIT);

        // Palm, drawn in hand model units and scaled once by the root matrix.
        float half = PALM * 0.775f;
        box(root, -half + 0.4f, 0, -1.1f, half - 0.4f, 2.0f, 1.1f, JOINTS, false, UNIT);

        for (int i = 0; i < 4; i++) {
            // Fingers fan out: each metacarpal runs from the palm's top edge to the finger root.
            float tipX = (i - 1.5f) * SPACING;
            float baseX = tipX * 0.6f;
            float dx = tipX - baseX;
            Matrix4f palm = new Matrix4f(root).translate(baseX, 2.0f, 0)
                    .rotateZ((float) -Math.atan2(dx, PALM));
            box(palm, -0.67499995f, 0, -0.6f, 0.67499995f, Mth.sqrt(dx * dx + PALM * PALM), 0.6f, BONES, false, UNIT);
            // Finger i closes over its own clench window. Finger 0 moves from clench 0 and is
            // fully closed at about 0.77. Finger 3 starts at about 0.23 and is fully closed at 1.
            float close = Mth.clamp(clench * 1.3f - i * 0.1f, 0f, 1f);
            // Fingers close one after another, with a small idle twitch while open.
            float curl = Mth.lerp(close, 0.1f, 0.62f) + Mth.sin(t * 0.7f + i * 2f + seed) * 0.06f * (1f - close * 0.6f);
            // Open fingers fan outward. Closing cuts the spread to 40%.
            float spread = (i - 1.5f) * -0.22f * (1f - close * 0.6f);
            Matrix4f joint = new Matrix4f(root).translate(tipX, 8.0f, 0).rotateZ(spread);
            finger(joint, curl, Mth.lerp(close, 0.3f, 0.9f), FINGER_LENGTH[i], 3);
        }

        // Thumb: a shorter two-bone digit on the side of the palm.
        float thumbClose = Mth.clamp(clench * 1.2f - 0.2f, 0f, 1f);
        Matrix4f thumb = new Matrix4f(root).translate(-half - 0.3f, 2.4f, 0.4f)
                .rotateZ(Mth.lerp(thumbClose, 0.9f, 0.4f));
        finger(thumb, Mth.lerp(thumbClose, 0.15f, 0.65f), 0.5f, 0.85f, 2);
    }

    private void finger(Matrix4f joint, float curl, float clawBend, float scale, int bones) {
        float w = WIDTH;
        for (int b = 0; b < bones; b++) {
            // The table is indexed from its end. With 2 bones the thumb uses 3.2 and 2.6. The
            // bones argument must not exceed BONE_LENGTH.length.
            float length = BONE_LENGTH[b + BONE_LENGTH.length - bones] * scale;
            // The joint matrix is changed in place, so each bone curls relative to the previous
            // one. Each deeper bone curls a further 15%. Callers must pass a copy they don't need
            // afterwards.
            joint.rotateX(curl * (1f + b * 0.15f));
            box(joint, -w * 0.5f, 0, -w * 0.5f, w * 0.5f, length, w * 0.5f, BONES, false, UNIT);
            box(joint, -w * 0.62f, -0.35f, -w * 0.62f, w * 0.62f, 0.35f, w * 0.62f, JOINTS, false, UNIT);
            joint.translate(0, length, 0);
            // Each bone is 10% narrower than the one before it.
            w *= 0.9f;
        }
        joint.rotateX(clawBend * 0.6f);
        float claw = 2.4f * scale;
        box(joint, -w * 0.42f, 0, -w * 0.42f, w * 0.42f, claw, w * 0.42f, CLAWS, false, UNIT);
        // The claw bends 60% of clawBend at its base and the tip bends a further 50%.
        joint.translate(0, claw, 0).rotateX(clawBend * 0.5f);
        box(joint, -w * 0.25f, 0, -w * 0.25f, w * 0.25f, claw * 0.85f, w * 0.25f, TIPS, true, UNIT);
    }

    /** An axis-aligned box in the frame m; each face is split into texel-sized quads. */
    private void box(Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1,
                     int[] tones, boolean glow, float texel) {
        float w = x1 - x0, h = y1 - y0, d = z1 - z0;
        part++;
        face(m, x0, y0, z1, w, 0, 0, 0, h, 0, 0, 0, 1, tones, glow, 0, texel); // +Z
        face(m, x1, y0, z0, -w, 0, 0, 0, h, 0, 0, 0, -1, tones, glow, 1, texel); // -Z
        face(m, x1, y0, z1, 0, 0, -d, 0, h, 0, 1, 0, 0, tones, glow, 2, texel);  // +X
        face(m, x0, y0, z0, 0, 0, d, 0, h, 0, -1, 0, 0, tones, glow, 3, texel);  // -X
        face(m, x0, y1, z1, w, 0, 0, 0, 0, -d, 0, 1, 0, tones, glow, 4, texel); // +Y
        face(m, x0, y0, z0, w, 0, 0, 0, 0, d, 0, -1, 0, tones, glow, 5, texel); // -Y
    }

    /** Quad at corner plus u/v spans, split into texel cells, lit by its outward normal. */
    private void face(Matrix4f m, float ox, float oy, float oz, float ux, float uy, float uz,
                      float vx, float vy, float vz, float nx, float ny, float nz,
                      int[] tones, boolean glow, int side, float texel) {
        // The frame may be scaled, so the transformed normal is renormalized before the dot
        // product.
        m.transformDirection(nx, ny, nz, normal).normalize();
        // Glowing faces ignore both light level and sun shading.
        float shade = glow ? 1f : (0.62f + 0.38f * Math.max(0f, normal.dot(SUN))) * lightLevel;
        m.transformPosition(ox, oy, oz, corner);
        m.transformDirection(ux, uy, uz, du);
        m.transformDirection(vx, vy, vz, dv);
        // Each face has 1 to 12 cells per axis, so at most 144 quads. A 0.38-block side at 0.1
        // texel gives 4 cells.
        int cu = Mth.clamp(Math.round(du.length() / texel), 1, 12);
        int cv = Mth.clamp(Math.round(dv.length() / texel), 1, 12);
        du.div(cu);
        dv.div(cv);
        for (int j = 0; j < cv; j++) {
            for (int i = 0; i < cu; i++) {
                // A distinct noise coordinate space per part and face.
                float n = noise(i + part * 37, j + side * 53, seed);
                // The thresholds pick the first tone about 60% of the time, the second 28% and the
                // third 12%.
                int rgb = dim(tones[n < 0.6f ? 0 : n < 0.88f ? 1 : 2], shade);
                float x = corner.x + du.x * i + dv.x * j;
                float y = corner.y + du.y * i + dv.y * j;
                float z = corner.z + du.z * i + dv.z * j;
                vertex(x, y, z, rgb);
                vertex(x + du.x, y + du.y, z + du.z, rgb);
                vertex(x + du.x + dv.x, y + du.y + dv.y, z + du.z + dv.z, rgb);
                vertex(x + dv.x, y + dv.y, z + dv.z, rgb);
            }
        }
    }

    private void vertex(float x, float y, float z, int rgb) {
        // The debug quad format carries position and colour only, and alpha is always opaque.
        out.addVertex(pose, x, y, z).setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255);
    }

    /**
     * The brighter of block light and darkened sky light, mapped to 0.5..1 so the hand never
     * goes fully black.
     */
    private static float brightness(NaeusGraspEntity entity, int packedLight, float partialTicks) {
        float block = LightTexture.block(packedLight);
        float sky = LightTexture.sky(packedLight) * ((ClientLevel) entity.level()).getSkyDarken(partialTicks);
        // Light 0 maps to 0.5 and light 15 maps to 1.0. Sky light counts only as far as the sky
        // darkening factor allows.
        return 0.5f + 0.5f * (Math.max(block, sky) / 15f);
    }

    private static int dim(int rgb, float f) {
        // Each channel is truncated. Callers pass f no greater than 1, which keeps every channel
        // within 0..255.
        return (int) ((rgb >> 16 & 255) * f) << 16 | (int) ((rgb >> 8 & 255) * f) << 8 | (int) ((rgb & 255) * f);
    }

    /**
     * Hashes a coordinate pair and seed to a value in [0, 1).
     */
    private static float noise(int u, int v, int seed) {
        int h = u * 73856093 ^ v * 19349663 ^ seed * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        // 24 bits fit a float exactly, so the result never rounds up to 1.
        return (h & 0xffffff) / (float) 0x1000000;
    }
}

// Stand-in for Minecraft's player entity: inventory, abilities, game profile, cooldowns, messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = createItemCooldowns();
    private final FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    protected GameType gameType = GameType.SURVIVAL;
    protected int attackStrengthTicker;
    private final List<Component> chatMessages = new ArrayList<>();
    private final List<Component> actionBarMessages = new ArrayList<>();
    public float oBob;
    public float bob;
    public double xCloakO;
    public double yCloakO;
    public double zCloakO;
    public double xCloak;
    public double yCloak;
    public double zCloak;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0);
    }

    /** The player's own tick, inside PlayerTickEvent.Pre and PlayerTickEvent.Post. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        attackStrengthTicker++;
        cooldowns.tick();
        if (!abilities.mayfly) abilities.flying = false;
        xCloakO = xCloak;
        yCloakO = yCloak;
        zCloakO = zCloak;
        // The cloak snaps to the player here; Minecraft's player eases it a quarter of the way
        // each tick and snaps only when far off.
        xCloak = getX();
        yCloak = getY();
        zCloak = getZ();
        oBob = bob;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        inventory.tick();
    }

    /**
     * Allies can never harm each other here; Minecraft allows it when their team has friendly fire
     * on.
     */
    public boolean canHarmPlayer(Player other) { return !isAlliedTo(other); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    /** Called after the abilities change; the server side would tell the client. */
    public void onUpdateAbilities() {}

    public ItemCooldowns getCooldowns() { return cooldowns; }

    protected ItemCooldowns createItemCooldowns() { return new ItemCooldowns(); }

    public FoodData getFoodData() { return foodData; }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

    public boolean isCreative() { return gameType == GameType.CREATIVE; }

    public boolean isLocalPlayer() { return false; }

    // ---------------------------------------------------------------- messages (kept for reading)
    @Override
    public void sendSystemMessage(Component message) { chatMessages.add(message); }

    /**
     * Minecraft's base player ignores this message; here it is kept for getActionBarMessages or
     * getChatMessages.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
        (actionBar ? actionBarMessages : chatMessages).add(message);
    }

    public List<Component> getChatMessages() { return Collections.unmodifiableList(chatMessages); }

    public List<Component> getActionBarMessages() { return Collections.unmodifiableList(actionBarMessages); }

    // ---------------------------------------------------------------- permissions and stats
    protected int getPermissionLevel() { return 0; }

    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }

    public void awardStat(Stat<?> stat, int amount) {}

    // ---------------------------------------------------------------- combat
    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    public float getAttackStrengthScale(float partialTick) {
        return Mth.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /**
     * A melee attack on the entity, as the game runs it when the player strikes: AttackEntityEvent
     * (cancelled: no attack), then a hit for the attack damage scaled by the attack strength; when it
     * lands, the held item's hurtEnemy and, if that returns true, its postHurtEnemy (the item's wear).
     */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        float strength = getAttackStrengthScale(0.5F);
        // Only base damage times the strength factor here; Minecraft's attack also adds
        // enchantment damage, critical hits, sweeps, knockback and sprint effects.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + strength * strength * 0.8F);
        resetAttackStrengthTicker();
        if (damage <= 0.0F || !target.hurt(damageSources().playerAttack(this), damage)) return;
        setLastHurtMob(target);
        ItemStack held = getMainHandItem();
        if (target instanceof LivingEntity living && !held.isEmpty() && held.hurtEnemy(living, this)) {
            held.postHurtEnemy(living, this);
        }
    }

    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft's player is also immune to drowning, fall, fire and freeze damage when the
        // matching game rule is off; those rules are not checked here.
        return super.isInvulnerableTo(source)
                || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean isScoping() { return isUsingItem() && getUseItem().is(Items.SPYGLASS); }

    public void startFallFlying() { setSharedFlag(FLAG_FALL_FLYING, true); }

    public void stopFallFlying() { setSharedFlag(FLAG_FALL_FLYING, false); }

    // ---------------------------------------------------------------- equipment lives in the inventory
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET -> inventory.armor.get(0);
            case LEGS -> inventory.armor.get(1);
            case CHEST -> inventory.armor.get(2);
            case HEAD -> inventory.armor.get(3);
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // No onEquipItem call here, so no equip sound, unlike Minecraft's player.
        switch (slot) {
            case MAINHAND -> {
                if (Inventory.isHotbarSlot(inventory.selected)) inventory.items.set(inventory.selected, stack);
            }
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET -> inventory.armor.set(0, stack);
            case LEGS -> inventory.armor.set(1, stack);
            case CHEST -> inventory.armor.set(2, stack);
            case HEAD -> inventory.armor.set(3, stack);
            default -> {}
        }
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    /**
     * Always right here; Minecraft's player reads its main arm from a synced setting that can be
     * left.
     */
    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    // ---------------------------------------------------------------- save
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ListTag items = new ListTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            // Slots are numbered 0 to 40 straight through here; Minecraft saves armor from 100 and
            // the offhand at 150.
            entry.putByte("Slot", (byte) i);
            items.add(stack.save(registryAccess(), entry));
        }
        tag.put("Inventory", items);
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("playerGameType", gameType.getId());
        CompoundTag ab = new CompoundTag();
        ab.putBoolean("invulnerable", abilities.invulnerable);
        ab.putBoolean("flying", abilities.flying);
        ab.putBoolean("mayfly", abilities.mayfly);
        ab.putBoolean("instabuild", abilities.instabuild);
        ab.putBoolean("mayBuild", abilities.mayBuild);
        ab.putFloat("flySpeed", abilities.getFlyingSpeed());
        ab.putFloat("walkSpeed", abilities.getWalkingSpeed());
        tag.put("abilities", ab);
        // Only the food level is kept; Minecraft also saves saturation, exhaustion and the food
        // timer.
        tag.putInt("foodLevel", foodData.getFoodLevel());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Inventory")) {
            inventory.clearContent();
            ListTag items = tag.getList("Inventory", Tag.TAG_COMPOUND);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag entry = items.getCompound(i);
                int slot = entry.getByte("Slot") & 255;
                ItemStack.parse(registryAccess(), entry).ifPresent(stack -> inventory.setItem(slot, stack));
            }
        }
        inventory.selected = tag.getInt("SelectedItemSlot");
        if (tag.contains("playerGameType")) {
            int id = tag.getInt("playerGameType");
            for (GameType type : GameType.values()) if (type.getId() == id) gameType = type;
        }
        if (tag.contains("abilities")) {
            CompoundTag ab = tag.getCompound("abilities");
            abilities.invulnerable = ab.getBoolean("invulnerable");
            abilities.flying = ab.getBoolean("flying");
            abilities.mayfly = ab.getBoolean("mayfly");
            abilities.instabuild = ab.getBoolean("instabuild");
            abilities.mayBuild = ab.getBoolean("mayBuild");
            abilities.setFlyingSpeed(ab.getFloat("flySpeed"));
            abilities.setWalkingSpeed(ab.getFloat("walkSpeed"));
        }
        if (tag.contains("foodLevel")) foodData.setFoodLevel(tag.getInt("foodLevel"));
    }

    /** On death the inventory goes with the other drops, unless keepInventory is on. */
    @Override
    protected void dropEquipment() {
        if (level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.removeItemNoUpdate(i);
            // Items drop in place here; Minecraft's player throws each in a random direction and
            // first destroys items with curse of vanishing.
            if (!stack.isEmpty()) spawnAtLocation(stack, getEyeHeight() - 0.3F);
        }
    }

    // ---------------------------------------------------------------- dropping items
    /** Throws the stack from the player's eyes; the entity is added to the level on the server. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        if (throwRandomly) {
            float speed = getRandom().nextFloat() * 0.5F;
            float angle = getRandom().nextFloat() * ((float) Math.PI * 2F);
            item.setDeltaMovement(-Mth.sin(angle) * speed, 0.2, Mth.cos(angle) * speed);
        } else {
            // Straight along the look here; Minecraft's toss adds a small random spread.
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0.0, 0.1, 0.0));
        }
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }
}

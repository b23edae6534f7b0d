// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;

/** A dropped stack: it ages (gone after 6000 ticks unless unlimited) and a player touching it picks it up. */
public class ItemEntity extends net.minecraft.world.entity.Entity {
    /**
     * The lifespan is a fixed 6000 ticks here, while Forge's item entity takes it from the stack
     * and saves it.
     */
    private static final int LIFESPAN = 6000, UNLIMITED = -32768, NEVER = 32767;
    private ItemStack item = ItemStack.f_41583_;
    private int age, pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.f_46441_.m_188500_() * 0.2D - 0.1D, 0.2D, level.f_46441_.m_188500_() * 0.2D - 0.1D);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        this.m_6034_(x, y, z);
        this.m_20334_(dx, dy, dz);
        this.item = stack;
    }

    public ItemStack m_32055_() { return this.item; }                  // getItem
    public void m_32010_(int ticks) { this.pickupDelay = ticks; }       // setPickUpDelay
    public void m_32060_() { this.pickupDelay = 10; }                   // setDefaultPickUpDelay
    public void m_149678_() { this.age = UNLIMITED; }                   // setUnlimitedLifetime

    @Override
    public void m_8119_() {
        // The game's item entity also falls, drifts and merges with nearby stacks in its tick;
        // this stub only counts down and ages.
        super.m_8119_();
        if (this.pickupDelay > 0 && this.pickupDelay != NEVER) --this.pickupDelay;
        if (this.age != UNLIMITED) ++this.age;
        if (!this.m_9236_().f_46443_ && (this.age >= LIFESPAN || this.item.m_41619_())) this.m_146870_();
    }

    /**
     * A player within reach picks it up: Forge's EntityItemPickupEvent first (cancelled or DENY: it stays; ALLOW or
     * DEFAULT: taken), what fits goes into the inventory, then Forge's ItemPickupEvent with what was taken.
     */
    @Override
    public void m_6123_(Player player) {                                // playerTouch
        if (this.m_9236_().f_46443_ || this.pickupDelay > 0 || this.m_213877_()) return;
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, this);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getResult() == Event.Result.DENY || this.m_213877_()) return;
        ItemStack taken = this.item.m_41777_();
        int count = this.item.m_41613_();
        player.m_150109_().m_36054_(this.item);
        taken.m_41764_(count - this.item.m_41613_());
        if (taken.m_41619_()) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(player, this, taken));
        player.m_7938_(this, taken.m_41613_());
        if (this.item.m_41619_()) this.m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Age and pickup delay are written as int tags here, where the game writes shorts; health,
        // lifespan and thrower are not saved.
        tag.m_128405_("Age", this.age); tag.m_128405_("PickupDelay", this.pickupDelay);
        if (!this.item.m_41619_()) tag.m_128365_("Item", this.item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.age = tag.m_128451_("Age"); this.pickupDelay = tag.m_128451_("PickupDelay");
        this.item = ItemStack.m_41712_(tag.m_128469_("Item"));
    }
}

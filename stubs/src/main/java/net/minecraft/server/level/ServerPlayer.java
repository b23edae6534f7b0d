// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * A player on the server. Every message sent to it is kept in {@link #messages()}; its
 * connection starts as one that keeps the packets sent (no network in the stand-in).
 */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer f_8924_;                                        // server
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl f_8906_;                                 // connection
    public final ServerPlayerGameMode f_8941_;                                   // gameMode
    private final List<Component> messages = new ArrayList<>();
    private ServerStatsCounter stats = new ServerStatsCounter();
    private PlayerAdvancements advancements;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    @Nullable private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced, disconnected;
    private int containerCounter;
    @Nullable private Component tabListDisplayName;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        // as the server places a new player: standing on the spawn block (the game's random spawn radius left out)
        this.m_7678_(level.m_220360_().m_123341_() + 0.5, level.m_220360_().m_123342_(), level.m_220360_().m_123343_() + 0.5, 0.0F, 0.0F);
        this.f_8924_ = server;
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.advancements = new PlayerAdvancements(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    /** The host's log-in puts a player read back from its save in its saved level. */
    public void setServerLevel(ServerLevel level) { m_284535_(level); }           // serverLevel
    public ServerLevel serverLevel() { return m_284548_(); }

    // ---------------------------------------------------------------- messages

    /** Every message this player was sent, oldest first. */
    public List<Component> messages() { return Collections.unmodifiableList(messages); }

    @Override public void m_213846_(Component message) { m_240418_(message, false); } // sendSystemMessage
    public void sendSystemMessage(Component message) { m_213846_(message); }
    public void m_240418_(Component message, boolean overlay) { messages.add(message); } // sendSystemMessage(overlay)
    @Override public void m_5661_(Component message, boolean actionBar) { messages.add(message); } // displayClientMessage
    @Override public boolean m_6999_() { return true; }                          // acceptsSuccess
    @Override public boolean m_7028_() { return true; }                          // acceptsFailure

    // ---------------------------------------------------------------- game mode and permissions

    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; } // isSpectator
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }  // isCreative
    @Override protected int m_8088_() { return f_8924_.m_129944_(m_36316_()); }  // getPermissionLevel

    // ---------------------------------------------------------------- names

    /** Forge: asks PlayerEvent.TabListNameFormat for the tab-list name. */
    public void refreshTabListName() {
        PlayerEvent.TabListNameFormat ev = new PlayerEvent.TabListNameFormat(this);
        MinecraftForge.EVENT_BUS.post(ev);
        tabListDisplayName = ev.getDisplayName();
    }
    @Nullable public Component m_8957_() { return tabListDisplayName; }          // getTabListDisplayName

    // ---------------------------------------------------------------- moving between places

    @Override
    public void m_6021_(double x, double y, double z) { m_8999_(m_284548_(), x, y, z, m_146908_(), m_146909_()); } // teleportTo

    /** teleportTo(level): the client's position packet then sets its player there, its motion stopped. */
    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        f_19864_ = true;
        if (target != m_9236_()) {
            ResourceKey<Level> from = m_9236_().m_46472_();
            if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, target.m_46472_()))) return;
            m_8127_();
            m_284535_(target);
            m_7678_(x, y, z, yRot, xRot);
            target.m_7967_(this);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, target.m_46472_()));
        } else {
            m_7678_(x, y, z, yRot, xRot);
        }
    }

    public void m_9158_(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced, boolean sendMessage) { // setRespawnPosition
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerSetSpawnEvent(this, pos == null ? Level.f_46428_ : dimension, pos, forced))) return;
        if (pos == null) { respawnPosition = null; respawnDimension = Level.f_46428_; respawnAngle = 0.0F; respawnForced = false; return; }
        respawnPosition = pos;
        respawnDimension = dimension;
        respawnAngle = angle;
        respawnForced = forced;
    }
    @Nullable public BlockPos m_8961_() { return respawnPosition; }              // getRespawnPosition
    public float m_8962_() { return respawnAngle; }                              // getRespawnAngle
    public ResourceKey<Level> m_8963_() { return respawnDimension; }             // getRespawnDimension
    public boolean m_8964_() { return respawnForced; }                           // isRespawnForced

    public void m_9107_(EntityAnchorArgument.Anchor from, Entity target, EntityAnchorArgument.Anchor to) { // lookAt(entity)
        m_7618_(from, to == EntityAnchorArgument.Anchor.EYES ? target.m_146892_() : target.m_20182_());
    }

    // ---------------------------------------------------------------- menus

    @Override
    public OptionalInt m_5893_(@Nullable MenuProvider provider) {                // openMenu
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        return OptionalInt.of(containerCounter);
    }

    /** closeContainer: the client is told (it closes its screen), then the menu is closed here. */
    @Override
    public void m_6915_() {
        clientCloser.accept(this);
        doCloseContainer();
    }
    /** doCloseContainer: the menu removed, the player back on its inventory menu; the client's close packet does this alone. */
    public void doCloseContainer() {
        f_36096_.m_6877_(this);
        super.m_6915_();
    }
    /** Stand-in host: the close packet handled at this player's client, where the host runs one; nothing until it sets this. */
    public static java.util.function.Consumer<ServerPlayer> clientCloser = p -> {};

    // ---------------------------------------------------------------- ticking

    /** tick: the player's tick, then an open menu that is no longer valid (its block gone, too far from it) is closed. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!f_36096_.m_6875_(this)) m_6915_();
    }

    /** setPlayerInput: the client's player-input packet, sent each tick while riding: strafe and forward (each kept only within -1 to 1), jumping, sneaking. */
    public void setPlayerInput(float xxa, float zza, boolean jumping, boolean sneaking) {
        if (xxa >= -1.0F && xxa <= 1.0F) f_20900_ = xxa;
        if (zza >= -1.0F && zza <= 1.0F) f_20902_ = zza;
        f_20899_ = jumping;
        m_20260_(sneaking);
    }

    // ---------------------------------------------------------------- stats and session

    public ServerStatsCounter m_8951_() { return stats; }                        // getStats
    public PlayerAdvancements m_8960_() { return advancements; }                 // getAdvancements
    public boolean m_9232_() { return disconnected; }                            // hasDisconnected
    public void m_9230_() { disconnected = true; m_8127_(); }                    // disconnect

    // ---------------------------------------------------------------- saved with the player

    /** Beyond a player: its level, game mode and respawn point. */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {                  // addAdditionalSaveData
        super.m_7380_(tag);
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
        tag.m_128405_("playerGameType", f_8941_.m_9290_().ordinal());
        if (respawnPosition != null) {
            tag.m_128405_("SpawnX", respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", respawnPosition.m_123343_());
            tag.m_128379_("SpawnForced", respawnForced);
            tag.m_128350_("SpawnAngle", respawnAngle);
            tag.m_128359_("SpawnDimension", respawnDimension.m_135782_().toString());
        }
    }
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {                  // readAdditionalSaveData
        super.m_7378_(tag);
        if (tag.m_128425_("playerGameType", 99)) {
            // An unknown id wraps around here (5 gives creative); the game falls back to survival.
            GameType mode = GameType.values()[Math.floorMod(tag.m_128451_("playerGameType"), GameType.values().length)];
            f_8941_.m_143473_(mode);
        }
        if (tag.m_128425_("SpawnX", 99)) {
            respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            respawnForced = tag.m_128471_("SpawnForced");
            respawnAngle = tag.m_128457_("SpawnAngle");
            respawnDimension = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation(tag.m_128461_("SpawnDimension")));
        }
    }

    // ---------------------------------------------------------------- death

    /**
     * The player list's respawn: this new entity takes over the old one's game mode, respawn point, stats,
     * advancements and Forge's persisted data (its inventory, health and experience only when kept), then
     * Forge's Clone.
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        f_8941_.m_143473_(that.f_8941_.m_9290_());
        // The keepInventory rule is not consulted here; the game also carries over the inventory
        // and experience when it is on.
        if (keepEverything) {
            m_150109_().m_36035_(that.m_150109_().m_36026_(new net.minecraft.nbt.ListTag()));
            m_21153_(that.m_21223_());
            f_36078_ = that.f_36078_; f_36079_ = that.f_36079_; f_36080_ = that.f_36080_;
        }
        m_9158_(that.respawnDimension, that.respawnPosition, that.respawnAngle, that.respawnForced, false);
        stats = that.stats;
        advancements = that.advancements;
        if (that.getPersistentData().m_128441_(PERSISTED_NBT_TAG)) getPersistentData().m_128365_(PERSISTED_NBT_TAG, that.getPersistentData().m_128423_(PERSISTED_NBT_TAG));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
    }

    /** Dies as any living thing, and tells every player on the server why. */
    @Override
    public void m_6667_(DamageSource source) {                                   // die
        boolean wasDead = f_20890_;
        super.m_6667_(source);
        if (f_20890_ && !wasDead) {
            // Always broadcast here; the game sends it only when showDeathMessages is on, and may
            // limit it by team.
            Component message = source.m_6157_(this);
            for (ServerPlayer p : f_8924_.m_6846_().m_11314_()) p.m_213846_(message);
            if (!f_8924_.m_6846_().m_11314_().contains(this)) m_213846_(message);
        }
    }
}

package com.talnolix.rift.worldboss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Blight that Ossifex sources spread over the ground around them. Every changed
 * block's original state is remembered, so the ground is restored once the last
 * source has died; the record is saved with the world. One record holds the blocks
 * of one dimension only.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class OssifexBlight extends SavedData {
  /** Maximum number of changed blocks; spreading stops here. */
  private static final int CAP = 60_000;

  /** How many blocks are restored per server tick while curing. */
  private static final int CURE_PER_TICK = 500;

  /** pos -> what stood there before. */
  private final Map<Long, BlockState> original = new HashMap<>();

  /** The dimension the recorded blocks are in. */
  private ResourceKey<Level> dim = Level.f_46428_;

  private final Set<UUID> sources = new LinkedHashSet<>();

  private boolean curing;

  private int wait;

  public static OssifexBlight get(MinecraftServer server) {
    return server.m_129783_().m_8895_().m_164861_(
        OssifexBlight::load, OssifexBlight::new, "ssriftbound_ossifex");
  }

  /**
   * Changes up to {@code samples} random blocks within {@code radius} of the given
   * centre, recording {@code source} as a live source. Nothing happens while the
   * record holds blocks of another dimension.
   */
  public static void spread(ServerLevel level, UUID source, double cx, double cy, double cz,
      int radius, int samples) {
    if (radius <= 0) return;
    OssifexBlight d = get(level.m_7654_());
    if (d.curing) return;
    if (d.original.isEmpty()) d.dim = level.m_46472_();
    else if (d.dim != level.m_46472_()) return;
    if (d.sources.add(source)) d.m_77762_();
    // The source is recorded even when the cap is reached, so a capped blight still waits for this
    // source's death before curing.
    if (d.original.size() >= CAP) return;
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    for (int i = 0; i < samples; i++) {
      // Taking the square root of a uniform value spreads samples evenly over the disc; without it
      // they would crowd toward the centre.
      double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
      double r = Math.sqrt(level.f_46441_.m_188500_()) * radius;
      int x = (int) Math.floor(cx + Math.cos(a) * r);
      int z = (int) Math.floor(cz + Math.sin(a) * r);
      // Height offset ranges from -3 to +6 around the centre, so the blight reaches a little below
      // and more above the source.
      int y = (int) Math.floor(cy) + level.f_46441_.m_188503_(10) - 3;
      m.m_122178_(x, y, z);
      // Unloaded chunks and positions below the world floor are skipped instead of being loaded or
      // written.
      if (!level.m_46805_(m) || y < level.m_141937_()) continue;
      // A position already recorded keeps its first original state; recording it again would save
      // the blight block as the original.
      if (d.original.containsKey(m.m_121878_())) continue;
      BlockState st = level.m_8055_(m);
      BlockState to = convert(level, m, st);
      if (to == null) continue;
      d.original.put(m.m_121878_(), st);
      level.m_7731_(m, to, 2);
      d.m_77762_();
      if (level.f_46441_.m_188503_(6) == 0) {
        level.m_8767_(ParticleTypes.f_123783_, x + 0.5, y + 1.0, z + 0.5, 3,
            0.3, 0.3, 0.3, 0.02);
      }
    }
  }

  /** The state that takes over this block right now, or null to leave it alone. */
  private static BlockState convert(ServerLevel level, BlockPos pos, BlockState st) {
    // Air, fluid-holding blocks and block entities are never touched, since their contents would
    // not survive a plain state swap.
    if (st.m_60795_() || !st.m_60819_().m_76178_() || st.m_155947_()) return null;
    // Negative hardness means unbreakable, so bedrock-like blocks are left alone.
    if (st.m_60800_(level, pos) < 0f) return null;
    if (st.m_60713_(Blocks.f_50453_)) return null; // already converted
    // Vegetation, vines and replaceable blocks are removed; they return when the blight is cured.
    if (st.m_204336_(BlockTags.f_13035_) || st.m_204336_(BlockTags.f_13041_) || st.m_204336_(BlockTags.f_13073_)
        || st.m_204336_(BlockTags.f_13104_) || st.m_60734_() instanceof BushBlock
        || st.m_60734_() instanceof VineBlock || st.m_247087_()) {
      return Blocks.f_50016_.m_49966_();
    }
    // Only full solid faces are replaced; other shapes that reach here stay unchanged.
    if (st.m_60838_(level, pos)) return Blocks.f_50453_.m_49966_();
    return null;
  }

  /** A source died; curing starts once no sources remain. */
  public static void died(ServerLevel level, UUID source) {
    OssifexBlight d = get(level.m_7654_());
    d.sources.remove(source);
    // Curing starts only when the last source is gone and there is something to restore; an empty
    // record stays idle.
    if (d.sources.isEmpty() && !d.original.isEmpty()) d.curing = true;
    d.m_77762_();
  }

  /**
   * Forgets every source and starts curing at once. Returns the number of blocks
   * still to restore.
   */
  public static int forceCure(MinecraftServer server) {
    OssifexBlight d = get(server);
    d.sources.clear();
    if (!d.original.isEmpty()) d.curing = true;
    d.m_77762_();
    return d.original.size();
  }

  public static int count(MinecraftServer server) {
    return get(server).original.size();
  }

  @SubscribeEvent
  public static void tick(TickEvent.ServerTickEvent e) {
    // Runs once per server tick, after the world has ticked.
    if (e.phase != TickEvent.Phase.END) return;
    MinecraftServer server = e.getServer();
    OssifexBlight d = get(server);
    if (!d.curing) return;
    // Restore a limited number of blocks per tick; when nothing could be restored, pause a while.
    if (d.wait > 0) {
      d.wait--;
      return;
    }
    ServerLevel level = server.m_129880_(d.dim);
    List<Long> done = new ArrayList<>();
    int budget = CURE_PER_TICK;
    for (Map.Entry<Long, BlockState> en : d.original.entrySet()) {
      if (budget <= 0) break;
      BlockPos pos = BlockPos.m_122022_(en.getKey());
      // Unloaded positions stay in the record and are retried on a later pass.
      if (!level.m_46805_(pos)) continue;
      BlockState now = level.m_8055_(pos);
      // Only positions still holding what the blight left there are restored; anything
      // placed since is kept.
      if (now.m_60713_(Blocks.f_50453_) || now.m_60795_()) level.m_7731_(pos, en.getValue(), 2);
      if (level.f_46441_.m_188503_(40) == 0) {
        level.m_8767_(ParticleTypes.f_123748_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
            4, 0.3, 0.3, 0.3, 0.0);
      }
      // Every visited loaded position is dropped from the record, whether or not it was restored,
      // so player-placed blocks are not checked again.
      done.add(en.getKey());
      budget--;
    }
    for (Long k : done) d.original.remove(k);
    // When every remaining position is unloaded, the next pass waits 40 ticks (about 2 s) instead
    // of scanning the whole map each tick.
    if (done.isEmpty() && !d.original.isEmpty()) d.wait = 40;
    if (!done.isEmpty()) d.m_77762_();
    if (d.original.isEmpty()) {
      d.curing = false;
      d.m_77762_();
    }
  }

  public static OssifexBlight load(CompoundTag t) {
    OssifexBlight d = new OssifexBlight();
    d.curing = t.m_128471_("curing");
    // Older saves have no dimension; their blocks are in the overworld.
    if (t.m_128441_("dim")) d.dim = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(t.m_128461_("dim")));
    for (Tag x : t.m_128437_("sources", 11)) d.sources.add(NbtUtils.m_129233_(x));
    List<BlockState> palette = new ArrayList<>();
    for (Tag x : t.m_128437_("palette", 10)) {
      palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), (CompoundTag) x));
    }
    long[] pos = t.m_128467_("pos");
    int[] idx = t.m_128465_("idx");
    // Pos and idx are paired by position; extra entries in the longer array and indices outside
    // the palette are dropped.
    for (int i = 0; i < pos.length && i < idx.length; i++) {
      if (idx[i] < 0 || idx[i] >= palette.size()) continue;
      d.original.put(pos[i], palette.get(idx[i]));
    }
    return d;
  }

  @Override
  public CompoundTag m_7176_(CompoundTag t) {
    t.m_128379_("curing", curing);
    t.m_128359_("dim", dim.m_135782_().toString());
    ListTag s = new ListTag();
    for (UUID u : sources) s.add(NbtUtils.m_129226_(u));
    t.m_128365_("sources", s);
    // Each distinct block state is stored once in a palette and referenced by index.
    Map<BlockState, Integer> index = new HashMap<>();
    ListTag palette = new ListTag();
    long[] pos = new long[original.size()];
    int[] idx = new int[original.size()];
    int i = 0;
    for (Map.Entry<Long, BlockState> en : original.entrySet()) {
      Integer at = index.get(en.getValue());
      if (at == null) {
        at = palette.size();
        index.put(en.getValue(), at);
        palette.add(NbtUtils.m_129202_(en.getValue()));
      }
      pos[i] = en.getKey();
      idx[i] = at;
      i++;
    }
    t.m_128365_("palette", palette);
    t.m_128388_("pos", pos);
    t.m_128385_("idx", idx);
    return t;
  }
}

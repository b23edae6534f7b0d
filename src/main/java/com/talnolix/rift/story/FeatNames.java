package com.talnolix.rift.story;

import com.talnolix.dream.region.Regions;
import com.talnolix.rift.RiftConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * NAMES earned by deeds. Each feat answers to one NAMES id and is judged by a
 * tracked kill-count or a Minecraft statistic.
 *
 * Progress persists in the player's "PlayerPersisted" compound: an "ssr_feat_kills"
 * counter of the player's own kills (fed by {@link LivingDeathEvent}) and the
 * "ssr_feats" list of completed feat names. The feat check is throttled
 * (every 200 ticks) and runs on the server; kill credit is dream-excluded.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class FeatNames {

    /**
     * Per-entity counts are keyed by the full registry id string, for example "minecraft:blaze",
     * which is the same form FEATS uses in its key field.
     */
    private static final String KILLS = "ssr_feat_kills"; // CompoundTag: entity id -> int
    /**
     * The list is rebuilt and rewritten whole whenever a feat completes, so it never holds a
     * duplicate name.
     */
    private static final String DONE = "ssr_feats";       // ListTag<String> of earned feat names

    private FeatNames() {}

    /**
     * Creates the "PlayerPersisted" compound when it is absent or has a non-compound type, so
     * every caller always gets a writable compound attached to the player.
     */
    private static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", 10)) root.m_128365_("PlayerPersisted", new CompoundTag()); // 10 = compound
        return root.m_128469_("PlayerPersisted");
    }

    /**
     * Returns a fresh copy of the list, so callers may add to it without touching the stored tag.
     * If the tag is missing, the result is an empty list.
     */
    public static List<String> earned(Player p) {
        List<String> out = new ArrayList<>();
        ListTag l = persisted(p).m_128437_(DONE, 8); // 8 = string
        for (int i = 0; i < l.size(); i++) out.add(l.m_128778_(i));
        return out;
    }

    public static boolean isEarned(Player p, String id) { return earned(p).contains(id); }

    /**
     * An entity that has never been counted reads as 0, because a missing key in a compound reads
     * as zero.
     */
    private static int kills(Player p, String entity) {
        return persisted(p).m_128469_(KILLS).m_128451_(entity);
    }

    // --- kill tracking (dream-excluded) ---------------------------------------

    @SubscribeEvent
    public static void kill(LivingDeathEvent e) {
        // The cheapest guards come first. Players killed by a player are not counted, and the
        // client side is skipped, so only real server-side kills reach the NBT write.
        if (!RiftConfig.NAMES_ENABLED.get()) return;
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
        if (e.getEntity() instanceof Player) return;
        if (p.m_9236_().f_46443_) return;
        // An entity type with no registry key cannot match any feat key, so it is dropped before
        // the scan.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.getEntity().m_6095_());
        if (id == null) return;
        String key = id.toString();
        // Only count entities referenced by a kill feat (cheap early-out)
        boolean wanted = false;
        for (FeatNameData.Feat f : FeatNameData.FEATS)
            if (f.kind().equals("kill") && f.key().equals(key)) { wanted = true; break; }
        if (!wanted) return;
        // Checked after the FEATS scan, so the region lookup only runs for entity types that some
        // feat actually tracks.
        if (Regions.of(p) != null) return; // dream kills do not count
        CompoundTag root = persisted(p);
        if (!root.m_128425_(KILLS, 10)) root.m_128365_(KILLS, new CompoundTag());
        CompoundTag k = root.m_128469_(KILLS);
        // Each qualifying kill adds exactly 1. The counter is an int, while need is a long, but
        // the largest kill need here is 500.
        k.m_128405_(key, k.m_128451_(key) + 1);
    }

    // --- progress --------------------------------------------------------------

    public static long progress(ServerPlayer p, FeatNameData.Feat f) {
        // Kill progress comes from the mod's own counter, not from the vanilla killed stat, so
        // kills made before tracking began, or made while dreaming, never count.
        if (f.kind().equals("kill")) return kills(p, f.key());
        // stat: "block:<id>" = blocks mined of a specific block; else a plain stat key
        if (f.key().startsWith("block:")) {
            // substring(6) removes the "block:" prefix, so "block:minecraft:deepslate" becomes
            // "minecraft:deepslate". A block that fails to resolve reads as 0 progress instead of
            // failing.
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(f.key().substring(6)));
            return block == null ? 0L : p.m_8951_().m_13015_(Stats.f_12949_.m_12902_(block));
        }
        // Plain stat keys are always put in the minecraft namespace, so "walk_one_cm" resolves to
        // "minecraft:walk_one_cm". A key outside that namespace can never be found this way.
        ResourceLocation reg = BuiltInRegistries.f_256771_.m_7745_(new ResourceLocation("minecraft", f.key()));
        if (reg == null) return 0L;
        Stat<ResourceLocation> st = Stats.f_12988_.m_12902_(reg);
        return p.m_8951_().m_13015_(st);
    }

    // --- feat check (throttled) ------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer p)) return;
        // The check runs once every 200 ticks, on the tick where tickCount % 200 equals 37, rather
        // than on every tick.
        if (p.f_19797_ % 200 != 37) return; // staggered, throttled check
        if (!RiftConfig.NAMES_ENABLED.get()) return;
        List<String> done = earned(p);
        for (FeatNameData.Feat f : FeatNameData.FEATS) {
            long have;
            // If one stat key throws, only that feat is skipped. The remaining feats still get
            // checked in the same pass.
            try { have = progress(p, f); } catch (RuntimeException ex) { continue; } // bad stat key
            // An already-earned feat never fires twice, even when its progress stays above need.
            if (done.contains(f.name()) || have < f.need()) continue;
            // The feat is added to the local copy, and the whole list is then written back before
            // the Name is granted, so the feat stays recorded even if the grant does not happen.
            done.add(f.name());
            ListTag l = new ListTag();
            for (String s : done) l.add(StringTag.m_129297_(s));
            persisted(p).m_128365_(DONE, l);
            // a player holding no Name is given this one; otherwise (or if none was given) the feat is announced
            TrueNameData.Name n = TrueNameData.byId(f.name());
            // The grant is tried only when the player owns no Name. The announcement is sent when
            // the player already holds a Name or when the grant returns null, so a feat earned by
            // a Name holder is announced but not given.
            if (n != null && (!NameState.owned(p).isEmpty() || NameAwards.give(p, n, false) == null))
                p.m_213846_(Component.m_237110_("ssriftbound.truename.feat.earned",
                        Component.m_237115_(n.nameKey()).m_130940_(ChatFormatting.LIGHT_PURPLE),
                        n.id()).m_130940_(ChatFormatting.DARK_PURPLE));
        }
    }

    // --- self "take" (takes an earned feat's Name) -----------------------------

    public static int take(ServerPlayer p, String id) {
        TrueNameData.Name n = TrueNameData.byId(id);
        // Only Names whose home starts with "feat:" can be taken here. A known Name of any other
        // origin is reported as unknown.
        if (n == null || !n.home().startsWith("feat:")) {
            p.m_213846_(Component.m_237115_("ssriftbound.truename.unknown").m_130940_(ChatFormatting.RED));
            return 0;
        }
        if (!isEarned(p, id)) {
            p.m_213846_(Component.m_237115_("ssriftbound.truename.feat.not_earned")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // a Name held by another player cannot be taken
        if (p.m_20194_() != null && NameRegistry.takenByOther(p.m_20194_(), id, p.m_20148_())) {
            p.m_213846_(Component.m_237110_("ssriftbound.truename.taken",
                    Component.m_237115_(n.nameKey())).m_130940_(ChatFormatting.RED));
            return 0;
        }
        // The current Name is replaced rather than added to, so taking a feat Name gives up
        // whatever Name the player held before.
        NameState.replace(p, id);
        NameAwards.announce(p, n, false);
        return 1;
    }

    public static int list(ServerPlayer p) {
        List<String> done = earned(p);
        p.m_213846_(Component.m_237110_("ssriftbound.truename.feat.header",
                done.size(), FeatNameData.FEATS.size()).m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        for (FeatNameData.Feat f : FeatNameData.FEATS) {
            boolean d = done.contains(f.name());
            // Progress is computed even for a feat the list shows as not done. A bad stat key
            // therefore throws here, whereas the tick check catches it.
            String prog = d ? "done" : stats(progress(p, f), f);
            p.m_213846_(Component.m_237110_("ssriftbound.truename.feat.line",
                    Component.m_237115_("ssriftbound.truename." + f.name()),
                    Component.m_237115_("ssriftbound.truename." + f.name() + ".feat"),
                    prog).m_130940_(d ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        // Returns the number of earned feats, not the total number of feats.
        return done.size();
    }

    private static String stats(long have, FeatNameData.Feat f) {
        // Distance stats are counted in centimetres, so dividing by 100 gives whole blocks. For
        // example, 10,000,000 cm shows as 100000 blocks.
        if (f.key().endsWith("_one_cm")) return (have / 100L) + "/" + (f.need() / 100L) + " blocks";
        // play_time is counted in ticks, and 72,000 ticks make one hour at 20 ticks per second.
        // For example, 3,600,000 ticks shows as 50 h, and any partial hour is truncated.
        if (f.key().equals("play_time")) return (have / 72000L) + "/" + (f.need() / 72000L) + " h";
        return have + "/" + f.need();
    }
}

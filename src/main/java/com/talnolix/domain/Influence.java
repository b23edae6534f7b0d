/*
 * Decides which Domain rules each dream region and acts on the result. scores builds a tally per
 * region from fixed base factions, a still-valid citadel pledge, founded seats and War
 * adjustments. owner picks the single highest positive score, and both the border announcements
 * and the map report are built on it. Pledges and the last-seen rulers live as nested tags inside
 * the shared Domains data, which is marked dirty after writes so they persist. A server tick
 * handler rechecks borders and refreshes buffs for members of the ruling Domain in the dream
 * dimension.
 */
package com.talnolix.domain;

import com.talnolix.TalnoLix;
import com.talnolix.citadel.CitadelInfo;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Which Domain rules each dream region. Every region starts with base
 * faction scores; a pledged citadel adds {@link #CITADEL}, a founded seat
 * adds {@link #SEAT}, and wars adjust the rest. Members of the ruling
 * Domain get a buff while inside the region.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Influence {

    private Influence() {}

    /**
     * Score added for a valid citadel pledge. SEAT is double it, so a founded seat alone (12)
     * outweighs the strongest base faction (10). A pledge alone (6) loses to a base of 10, ties a
     * base of 6 and beats a base of 4.
     */
    static final int CITADEL = 6;
    static final int SEAT = 12;

    /** The factions a region starts with. */
    static Map<String, Integer> base(Region r) {
        // A LinkedHashMap keeps insertion order, so report lists base factions first, then the
        // pledging Domain, then seats. Regions not named below start with an empty map.
        Map<String, Integer> m = new LinkedHashMap<>();
        if (r == Regions.BASTION) m.put("sword", 10);
        else if (r == Regions.PALE_STEPPE) m.put("sword", 6);
        else if (r == Regions.SHORE) m.put("sword", 4);
        else if (r == Regions.RAVENHEART) m.put("song", 10);
        else if (r == Regions.HOLLOW_MOUNTAINS) m.put("song", 6);
        else if (r == Regions.CHAINED_ISLES) m.put("song", 4);
        return m;
    }

    /** Pledged citadels: region path → {domain, holder}. */
    static CompoundTag pledges(MinecraftServer server) {
        // Creates the citadels tag in extra on first use, so the tag returned below is the stored
        // one and writes to it persist with the Domains data.
        CompoundTag e = Domains.Data.get(server).extra;
        if (!e.m_128441_("citadels")) e.m_128365_("citadels", new CompoundTag());
        return e.m_128469_("citadels");
    }

    /**
     * The Domain pledging a region's citadel, checking that the citadel is
     * still held by the one who pledged it and that the Domain still exists.
     */
    public static String citadelDomain(MinecraftServer server, String region) {
        CompoundTag p = pledges(server).m_128469_(region);
        // An unpledged region yields an empty tag. A pledge also counts as none once the citadel's
        // current holder differs from the recorded one, or once the Domain no longer exists; every
        // such case returns the empty string.
        if (p.m_128456_()) return "";
        if (!p.m_128461_("holder").equals(CitadelInfo.holder(server, region))) return ""; // held by someone else now
        String d = p.m_128461_("domain");
        return Domains.exists(server, d) ? d : "";
    }

    public static Map<String, Integer> scores(MinecraftServer server, Region r) {
        Map<String, Integer> m = base(r);
        // Pledges and seats are keyed by the path of the region id, not the full id.
        String path = r.id().m_135815_();
        String cd = citadelDomain(server, path);
        // merge adds to any existing entry. A Domain that both holds the pledge and has its seat
        // here scores 6 + 12 = 18.
        if (!cd.isEmpty()) m.merge(cd, CITADEL, Integer::sum);
        // Every founded Domain seated in this region adds SEAT, so several Domains sharing a seat
        // each get 12.
        for (var f : Domains.Data.get(server).founded.entrySet()) {
            if (f.getValue().m_128461_("seat").equals(path))
                m.merge(f.getKey(), SEAT, Integer::sum);
        }
        // wars adjust the scores
        m.putAll(War.bonus(server, r, m));
        return m;
    }

    /**
     * The leading Domain in a region; a tie for the top score leaves the
     * region without a ruler.
     */
    public static String owner(MinecraftServer server, Region r) {
        // top starts at 0, so only positive scores can win, and an empty map yields the empty
        // string. A later higher score clears an earlier tie: {a 5, b 5, c 7} goes a, then a tie
        // at b, then c wins. Pale Steppe with base 6 and a pledge worth 6 ties, so it has no
        // ruler.
        String best = ""; int top = 0; boolean tie = false;
        for (var e : scores(server, r).entrySet()) {
            if (e.getValue() > top) { top = e.getValue(); best = e.getKey(); tie = false; }
            else if (e.getValue() == top && top > 0) tie = true;
        }
        return tie ? "" : best;
    }

    // ---- pledging -----------------------------------------------------------

    /** Pledges the player's citadels to their Domain. Returns the count pledged. */
    public static int carry(ServerPlayer sp) {
        // The player needs a Domain and at least one owned citadel; each failure returns through
        // Domains.fail with its own message key.
        String d = Domains.of(sp);
        if (d.isEmpty()) return Domains.fail(sp, "domain.shadowslave.none");
        List<String> mine = CitadelInfo.ownedBy(sp);
        if (mine.isEmpty())
            return Domains.fail(sp, "domain.shadowslave.no_citadel");
        var server = sp.f_8924_;
        for (String region : mine) {
            // A new pledge for the same region replaces the old one, so pledging again moves the
            // citadel to the player's current Domain.
            CompoundTag p = new CompoundTag();
            p.m_128359_("domain", d);
            // remember who held the citadel when it was pledged
            p.m_128359_("holder", CitadelInfo.holder(server, region));
            pledges(server).m_128365_(region, p);
            // If the path is not a known region, the raw path is shown instead of a translated
            // name.
            var r = Regions.byId(TalnoLix.id(region));
            sp.m_213846_(Component.m_237110_("domain.shadowslave.citadel_carried",
                    r == null ? Component.m_237113_(region) : Component.m_237115_(r.nameKey()),
                    Domains.name(server, d)).m_130940_(ChatFormatting.GOLD));
        }
        // Data is marked dirty once, after all pledges are written. checkBorders then announces
        // any ruler changes at once, rather than waiting for the periodic check.
        Domains.Data.get(server).m_77762_();
        Domains.addRep(sp, 25);
        Domains.story(sp, "citadel");
        checkBorders(server);
        return mine.size();
    }

    // ---- border talk ---------------------------------------------------------

    /** Records regions whose ruler changed since the last look and announces them. */
    static void checkBorders(MinecraftServer server) {
        // The owners tag maps each region path to its last recorded ruler, with the empty string
        // for none, plus a seeded flag.
        CompoundTag e = Domains.Data.get(server).extra;
        // When owners is absent this yields a fresh tag, which is why it is stored back into extra
        // after the loop.
        CompoundTag last = e.m_128469_("owners");
        boolean changed = false;
        for (Region r : Regions.ALL) {
            // An unrecorded region reads as the empty string, so a region that has never had a
            // ruler counts as unchanged.
            String now = owner(server, r), was = last.m_128461_(r.id().m_135815_());
            if (now.equals(was)) continue;
            last.m_128359_(r.id().m_135815_(), now);
            changed = true;
            if (!last.m_128471_("seeded")) continue; // first look records, never announces
            // border_none is sent when the region has no ruler, from a tie or from having no
            // positive score. Each online player gets a copy of the message.
            Component msg = now.isEmpty()
                    ? Component.m_237110_("domain.shadowslave.border_none",
                            Component.m_237115_(r.nameKey()))
                    : Component.m_237110_("domain.shadowslave.border",
                            Component.m_237115_(r.nameKey()), Domains.name(server, now));
            for (var p : server.m_6846_().m_11314_())
                p.m_213846_(msg.m_6881_().m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // seeded is set only after the loop, so on the very first call every change is recorded
        // but none is announced.
        last.m_128379_("seeded", true);
        e.m_128365_("owners", last);
        if (changed) Domains.Data.get(server).m_77762_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work happens only in the END phase and only while Domains are enabled in the config.
        if (event.phase != TickEvent.Phase.END || !SoulConfig.DOMAINS_ENABLED.get()) return;
        var server = event.getServer();
        int t = server.m_129921_();
        // Border checks run every 1200 ticks. Since 1200 is a multiple of 100, each border-check
        // tick is also a buff tick, and the check runs first.
        if (t % 1200 == 77) checkBorders(server);
        if (t % 100 != 77) return; // buffs are refreshed every 100 ticks
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) return;
        for (var sp : dream.m_6907_()) {
            String mine = Domains.of(sp);
            if (mine.isEmpty() || sp.m_5833_()) continue;
            Region r = Regions.of(sp);
            if (r == null || !mine.equals(owner(server, r))) continue;
            // The effect lasts 120 ticks and is refreshed every 100, so it stays active between
            // refreshes with 20 ticks to spare. owner is recomputed for each player.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_,
                    120, 0, true, false, true));
            // the founder of the ruling Domain, if Sacred or higher, gets more
            boolean sovereign = Domains.Data.get(server).founded.containsKey(mine)
                    && Domains.Data.get(server).founded.get(mine).m_128461_("founder")
                        .equals(sp.m_20149_());
            // sovereign compares the founded entry's founder string with the player's UUID string.
            // A founder who also holds at least SACRED gets the same effect at amplifier 1 plus a
            // second effect, both for 120 ticks.
            Rank rank = SoulDataHelper.get(sp).map(SoulData::getRank).orElse(Rank.NONE);
            if (sovereign && rank.atLeast(Rank.SACRED)) {
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_,
                        120, 1, true, false, true));
                sp.m_7292_(new MobEffectInstance(
                        MobEffects.f_19606_, 120, 0, true, false, true));
            }
        }
    }

    // ---- the map view ---------------------------------------------------------

    static List<Component> report(ServerPlayer sp) {
        // Builds a title line and one line per region. Each line shows the region name and its
        // ruler: green for the viewer's own Domain, yellow for another, gray none when unruled.
        // The scores follow in dark gray.
        var server = sp.f_8924_;
        List<Component> out = new ArrayList<>();
        out.add(Component.m_237115_("domain.shadowslave.map_title").m_130940_(ChatFormatting.GOLD));
        for (Region r : Regions.ALL) {
            String o = owner(server, r);
            MutableComponent line = Component.m_237113_("  ").m_7220_(Component.m_237115_(r.nameKey())).m_130946_(": ")
                    .m_7220_(o.isEmpty()
                            ? Component.m_237115_("domain.shadowslave.map_none").m_130940_(ChatFormatting.GRAY)
                            : Domains.name(server, o).m_6881_()
                                .m_130940_(o.equals(Domains.of(sp)) ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            Map<String, Integer> s = scores(server, r);
            // Scores are listed in map order, and the last two characters trim the trailing comma
            // and space, so {sword 10, d 6} becomes " (name 10, name 6)". An empty map adds
            // nothing, which also keeps the trim from cutting into " (".
            if (!s.isEmpty()) {
                StringBuilder b = new StringBuilder(" (");
                s.forEach((k, v) -> b.append(Domains.name(server, k).getString()).append(" ").append(v).append(", "));
                line.m_7220_(Component.m_237113_(b.substring(0, b.length() - 2) + ")")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
            out.add(line);
        }
        return out;
    }
}

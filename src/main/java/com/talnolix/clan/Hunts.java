package com.talnolix.clan;

import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.entity.Quartermaster;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.OpenHuntScreenPacket;
import com.talnolix.quest.Quests;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Clans;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The clan hunts: a few kill contracts offered each day by a clan's Quartermaster. Only one hunt
 * is held at a time; the rewards are marks and reputation with the clan.
 *
 * <p>The daily offers are deterministic (seeded by player, clan, day and how many hunts that soul
 * has finished), so re-opening the board shows the same offers without them being stored anywhere.
 */
public final class Hunts {

    /** Offers on the board at once. */
    public static final int OFFERS = 3;
    /** Reputation multiplier for members of the clan. */
    private static final float MEMBER_REP_BONUS = 1.5f;
    /** How close to the Quartermaster counts as being on the board. */
    private static final double QUARTERMASTER_RANGE = 8.0;

    /** A kind of hunt a clan may post: the target, the count range and the rewards per kill. */
    private record Template(String entity, int min, int max, int marksEach, int repEach) {
    }

    /**
     * Counts are drawn from min to max inclusive and rewards scale per kill; each template is used
     * at most once per board.
     */
    private static final List<Template> POOL = List.of(
            new Template("minecraft:zombie", 5, 10, 1, 4),
            new Template("minecraft:husk", 4, 8, 1, 5),
            new Template("minecraft:drowned", 3, 6, 2, 6),
            new Template("minecraft:skeleton", 4, 8, 1, 5),
            new Template("minecraft:stray", 3, 6, 2, 6),
            new Template("minecraft:spider", 4, 8, 1, 4),
            new Template("minecraft:creeper", 3, 5, 2, 6),
            new Template("minecraft:slime", 4, 8, 1, 3),
            new Template("minecraft:phantom", 2, 4, 3, 8),
            new Template("minecraft:pillager", 2, 4, 3, 10),
            new Template("minecraft:witch", 1, 2, 5, 15),
            new Template("minecraft:enderman", 1, 3, 4, 12));

    /** The day's hunts for this clan, deterministically: the same board all day until a hunt is finished. */
    public static List<HuntOffer> offers(ServerPlayer sp, ResourceLocation clan) {
        // A player without soul data sees the board as if no hunts had been finished.
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        int completed = data == null ? 0 : data.getHuntsCompleted();
        // 24000 ticks per game day, so the board changes at each new day of the day-time clock.
        long day = sp.m_284548_().m_46468_() / 24000L;
        // Each input changes the seed; finishing a hunt bumps the completed count and so yields a
        // new board the same day.
        long seed = sp.m_20148_().getMostSignificantBits() ^ sp.m_20148_().getLeastSignificantBits()
                ^ ((long) clan.hashCode() * 31) ^ (day * 1_000_003L) ^ (completed * 7919L);
        RandomSource random = RandomSource.m_216335_(seed);
        List<Template> pool = new ArrayList<>(POOL);
        List<HuntOffer> result = new ArrayList<>();
        for (int i = 0; i < OFFERS && !pool.isEmpty(); i++) {
            // Removing the chosen template keeps the offers distinct; the loop stops early if the
            // pool runs out.
            Template t = pool.remove(random.m_188503_(pool.size()));
            // For the zombie template, 5 + a draw from 0..5 gives 5 to 10 kills, and 7 kills pays
            // 7 marks and 28 reputation.
            int count = t.min() + random.m_188503_(t.max() - t.min() + 1);
            result.add(new HuntOffer(new ResourceLocation(t.entity()), count,
                    count * t.marksEach(), count * t.repEach()));
        }
        return result;
    }

    /** Sends this clan's hunt board to the player. */
    public static void openScreen(ServerPlayer sp, ResourceLocation clan) {
        ModNetwork.sendToPlayer(new OpenHuntScreenPacket(clan, offers(sp, clan)), sp);
    }

    /** Takes one of today's hunts; the player must be near the clan's Quartermaster. */
    public static void accept(ServerPlayer sp, ResourceLocation clan, int index) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || !nearQuartermaster(sp, clan)) return;
        if (data.getHunt() != null) {
            Spell.whisper(sp, "hunt.shadowslave.already");
            return;
        }
        // The offers are rebuilt from the seed rather than taken from the client, so the index is
        // checked against the server's own list.
        List<HuntOffer> offers = offers(sp, clan);
        if (index < 0 || index >= offers.size()) return;
        HuntOffer offer = offers.get(index);
        SoulDataHelper.modify(sp, d -> d.setHunt(new HuntState(clan, offer.target(), offer.count(),
                offer.marks(), offer.rep(), 0)));
        sp.m_6330_(SoundEvents.f_11713_, SoundSource.PLAYERS, 1, 1);
        Spell.say(sp, "hunt.shadowslave.accepted", offer.count(), targetName(offer.target()));
        openScreen(sp, clan);
    }

    /** Pays out a finished hunt: the marks and the reputation, with a bonus for clan members. */
    public static void claim(ServerPlayer sp, ResourceLocation clan) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || !nearQuartermaster(sp, clan)) return;
        HuntState hunt = data.getHunt();
        if (hunt == null || !hunt.clan.equals(clan)) {
            Spell.whisper(sp, "hunt.shadowslave.wrong_clan");
            return;
        }
        if (!hunt.complete()) {
            Spell.whisper(sp, "hunt.shadowslave.not_done", hunt.progress, hunt.required);
            return;
        }
        // A member earning a base 15 gets round(22.5) = 23 reputation.
        int rep = Math.round(hunt.rewardRep * (ClanPerks.is(data, clan) ? MEMBER_REP_BONUS : 1f));
        // Read before the change so a crossed rank threshold can be announced.
        Reputation before = Reputation.of(data.getReputation(clan));
        SoulDataHelper.modify(sp, d -> {
            d.setReputation(clan, d.getReputation(clan) + rep);
            d.setHunt(null);
            d.setHuntsCompleted(d.getHuntsCompleted() + 1);
        });
        Wallet.add(sp, Currency.MARKS, hunt.rewardMarks);
        sp.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 1.2f);
        Guide.grant(sp, "clan_hunt");
        Quests.event(sp, "hunt_claimed");
        Spell.say(sp, "hunt.shadowslave.claimed", hunt.rewardMarks, rep,
                Component.m_237115_(Clans.translationKey(clan)));
        // Relies on data reflecting the update made through modify just above.
        Reputation after = Reputation.of(data.getReputation(clan));
        if (after != before) {
            sp.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1, 1);
            Spell.say(sp, "reputation.shadowslave.rank_up",
                    Component.m_237115_(Clans.translationKey(clan)),
                    Component.m_237115_(after.translationKey()));
        }
        openScreen(sp, clan);
    }

    public static void abandon(ServerPlayer sp) {
        SoulDataHelper.modify(sp, d -> d.setHunt(null));
        Spell.whisper(sp, "hunt.shadowslave.abandoned");
    }

    /** Counts the kill if it matches the taken hunt. */
    public static void onKill(ServerPlayer sp, LivingEntity victim) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        HuntState hunt = data == null ? null : data.getHunt();
        // Kills past completion are ignored, so progress never climbs above required through this
        // path.
        if (hunt == null || hunt.complete()) return;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        // Matches the exact entity type id; the clan is not checked, so kills count anywhere.
        if (!hunt.target.equals(type)) return;

        SoulDataHelper.modify(sp, d -> {
            if (d.getHunt() != null) d.getHunt().progress++;
        });
        // The held hunt object is read after the increment, so this assumes modify changed the
        // same instance.
        if (hunt.complete()) {
            sp.m_6330_(SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS, 1, 1.2f);
            Spell.say(sp, "hunt.shadowslave.complete", Component.m_237115_(Clans.translationKey(hunt.clan)));
        } else {
            Spell.whisper(sp, "hunt.shadowslave.progress", hunt.progress, hunt.required, targetName(hunt.target));
        }
    }

    /** The creature's display name, or its id if the type is unknown. */
    public static Component targetName(ResourceLocation type) {
        EntityType<?> t = ForgeRegistries.ENTITY_TYPES.getValue(type);
        return t == null ? Component.m_237113_(type.toString()) : t.m_20676_();
    }

    /**
     * Searches an 8-block box around the player for a Quartermaster of this clan, in the player's
     * own level.
     */
    public static boolean nearQuartermaster(ServerPlayer sp, ResourceLocation clan) {
        return !sp.m_9236_().m_6443_(Quartermaster.class,
                sp.m_20191_().m_82400_(QUARTERMASTER_RANGE),
                q -> clan.equals(q.getClan())).isEmpty();
    }

    private Hunts() {
    }
}

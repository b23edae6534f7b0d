/*
 * Holds one player's persistent soul state (rank, fragments, essence, cooldowns, aspects, memories
 * and vault, traits, reputation, hunts, wallet, research, quests) and converts it to and from an
 * NBT compound. serialize builds the full tag for saving. serializeForClient reuses that tag
 * without the vault, swaps in the client form of the nightmare, strips the enchant store and
 * quests, and adds the vault count, charm flags and the server's research settings. deserializeNBT
 * reads either form back, clearing each collection first, flooring most counts at zero and falling
 * back to defaults for missing or malformed pieces. reset and copyFrom both go through a
 * serialize/deserialize round trip, so a field survives them only if both directions handle it.
 */
package com.talnolix.soul;

import com.talnolix.clan.HuntState;
import com.talnolix.creature.Research;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.memory.MemoryLoader;
import com.talnolix.memory.StoredEnchant;
import com.talnolix.nightmare.NightmareState;
import com.talnolix.quest.QuestLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.util.INBTSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * All of a player's persistent shadowslave state. Attached to the player via the {@link
 * ModCapabilities#SOUL_DATA} capability and synced to that player's own client.
 */
public class SoulData implements INBTSerializable<CompoundTag> {

    /** Bump when NBT structure changes. */
    public static final int DATA_VERSION = 2;

    /**
     * Size of the cooldowns array; getCooldown returns 0 and setCooldown does nothing for a slot
     * outside 0..4, and loading pads or trims saved arrays to this length.
     */
    public static final int ABILITY_SLOTS = 5;

    public static final int MAX_MEMORIES = 85;

    public static final int MAX_ECHOES = 6;

    private Rank rank = Rank.NONE;
    // Soul fragments held toward the core's capacity.
    private int fragments = 0;
    // Essence pool; refills a little each second (see SoulStats).
    private float essence = 0f;
    /**
     * Fixed at ABILITY_SLOTS entries and refilled in place on load, so the array object itself
     * never changes.
     */
    private final int[] cooldowns = new int[ABILITY_SLOTS]; // remaining ticks per slot
    @Nullable
    private ResourceLocation aspect = null;
    @Nullable
    private ResourceLocation pendingAspect = null;
    private InfectionMode infectionMode = InfectionMode.UNDECIDED;
    private Origin origin = Origin.UNDECIDED;
    @Nullable
    private ResourceLocation clan = null;
    private int nightsSlept = 0;
    /**
     * Final and reloaded in place; it is saved in its full form for disk and in its client form,
     * save(false), for the sync.
     */
    private final NightmareState nightmare = new NightmareState();
    /**
     * The getters hand out these live lists, so callers add and remove entries directly;
     * deserializeNBT clears and refills the same list objects rather than replacing them.
     */
    private final List<MemoryEntry> memories = new ArrayList<>();
    /**
     * Written only by the full serialize; on the receiving client this list arrives empty and
     * clientVaultCount carries its size instead.
     */
    private final List<MemoryEntry> vault = new ArrayList<>();
    private final List<StoredEnchant> enchantStore = new ArrayList<>();
    /**
     * Assigned only in deserializeNBT, where it mirrors vault.size() as sent by
     * serializeForClient.
     */
    private int clientVaultCount = 0; // vault size as synced to the client
    private final List<EchoEntry> echoes = new ArrayList<>();
    private final List<ResourceLocation> traits = new ArrayList<>();
    private final List<ResourceLocation> rankTraits = new ArrayList<>(); // traits earned by rank
    @Nullable
    private ResourceLocation legacyTrait = null;
    private boolean legacyGranted = false; // whether the legacy trait was already granted
    private int ichorBoosts;
    private int weaves; // bitmask
    /**
     * Seven slots; getWeaveTries returns 0 and setWeaveTries ignores any index outside 0..6.
     */
    private final int[] weaveTries = new int[7]; // attempts per index
    // Clan reputation: standing per clan.
    private final Map<ResourceLocation, Integer> reputation = new HashMap<>();
    @Nullable
    private HuntState hunt = null;
    private int huntsCompleted = 0;
    private int shoreShards = 0;
    private boolean compassGiven = false;
    private long coins = 0;
    private long marks = 0;
    private boolean walletMigrated = false; // one-time wallet migration flag
    // Kills studied, by creature type.
    private final Map<ResourceLocation, Integer> research = new HashMap<>();
    // Research thresholds and toggle as synced from the server.
    private int[] clientResearchThresholds = Research.DEFAULT_THRESHOLDS.clone();
    /**
     * Defaults to enabled, and deserializeNBT keeps it enabled whenever the tag has no
     * "research_enabled" key.
     */
    private boolean clientResearchEnabled = true;
    /**
     * Final and loaded in place; the full save includes it, while the client sync strips it.
     */
    private final QuestLog quests = new QuestLog();

    public Rank getRank() {
        return rank;
    }

    public void setRank(Rank rank) {
        this.rank = rank;
    }

    public int getFragments() {
        return fragments;
    }

    public void setFragments(int fragments) {
        // Negative input floors at zero, so removing more than is held leaves 0 rather than a
        // debt.
        this.fragments = Math.max(0, fragments);
    }

    /**
     * Goes through setFragments, so a negative amount can lower the count but not below zero: 3
     * fragments plus -5 gives 0. No cap at the core's capacity is applied here.
     */
    public void addFragments(int amount) {
        setFragments(fragments + amount);
    }

    public float getEssence() {
        return essence;
    }

    public void setEssence(float essence) {
        // Only the floor is applied here; this method does not cap the pool at any maximum.
        this.essence = Math.max(0f, essence);
    }

    public int getCooldown(int slot) {
        // An out-of-range slot reads as 0, the same as a slot with no cooldown running.
        return slot >= 0 && slot < ABILITY_SLOTS ? cooldowns[slot] : 0;
    }

    public void setCooldown(int slot, int ticks) {
        if (slot >= 0 && slot < ABILITY_SLOTS) {
            // Negative tick counts clamp to 0, and an out-of-range slot is dropped without any
            // error.
            cooldowns[slot] = Math.max(0, ticks);
        }
    }

    @Nullable
    public ResourceLocation getAspect() {
        return aspect;
    }

    public void setAspect(@Nullable ResourceLocation aspect) {
        this.aspect = aspect;
    }

    @Nullable
    public ResourceLocation getPendingAspect() {
        return pendingAspect;
    }

    public void setPendingAspect(@Nullable ResourceLocation pendingAspect) {
        this.pendingAspect = pendingAspect;
    }

    public InfectionMode getInfectionMode() {
        return infectionMode;
    }

    public void setInfectionMode(InfectionMode infectionMode) {
        this.infectionMode = infectionMode;
    }

    public Origin getOrigin() {
        return origin;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    @Nullable
    public ResourceLocation getClan() {
        return clan;
    }

    public void setClan(@Nullable ResourceLocation clan) {
        this.clan = clan;
    }

    public int getNightsSlept() {
        return nightsSlept;
    }

    public void setNightsSlept(int nightsSlept) {
        this.nightsSlept = Math.max(0, nightsSlept);
    }

    public NightmareState getNightmare() {
        return nightmare;
    }

    public List<MemoryEntry> getMemories() {
        return memories;
    }

    public List<MemoryEntry> getVault() {
        return vault;
    }

    /** Vault size as synced to the client. */
    public int getClientVaultCount() {
        return clientVaultCount;
    }

    public List<StoredEnchant> getEnchantStore() {
        return enchantStore;
    }

    public List<EchoEntry> getEchoes() {
        return echoes;
    }

    // --- Traits

    public List<ResourceLocation> getTraits() {
        return traits;
    }

    public List<ResourceLocation> getRankTraits() {
        return rankTraits;
    }

    @Nullable
    public ResourceLocation getLegacyTrait() {
        return legacyTrait;
    }

    public void setLegacyTrait(@Nullable ResourceLocation legacyTrait) {
        this.legacyTrait = legacyTrait;
    }

    /** Drop every earned trait. */
    public void clearTraits() {
        // Empties both trait lists and legacyTrait but leaves legacyGranted as it was.
        traits.clear();
        rankTraits.clear();
        legacyTrait = null;
    }

    @Nullable
    public MemoryEntry findMemory(ResourceLocation id) {
        // Linear scan by id; with duplicate ids only the first entry in list order is returned,
        // and null means the memories list has no match.
        for (MemoryEntry m : memories) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    @Nullable
    public MemoryEntry findStored(ResourceLocation id) {
        for (MemoryEntry m : vault) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** Looks in the memories first, then the vault. */
    @Nullable
    public MemoryEntry ownedMemory(ResourceLocation id) {
        // When the same id sits in both lists, the memories entry wins and the vault copy is never
        // reached.
        MemoryEntry m = findMemory(id);
        return m != null ? m : findStored(id);
    }

    // --- Ichor

    public int getIchorBoosts() {
        return ichorBoosts;
    }

    public void setIchorBoosts(int n) {
        ichorBoosts = Math.max(0, n);
    }

    public int getWeaves() {
        return weaves;
    }

    public void setWeaves(int mask) {
        weaves = mask;
    }

    public int getWeaveTries(int i) {
        return i >= 0 && i < weaveTries.length ? weaveTries[i] : 0;
    }

    public void setWeaveTries(int i, int n) {
        if (i >= 0 && i < weaveTries.length) {
            weaveTries[i] = Math.max(0, n);
        }
    }

    public boolean isLegacyGranted() {
        return legacyGranted;
    }

    public void setLegacyGranted(boolean legacyGranted) {
        this.legacyGranted = legacyGranted;
    }

    public int getReputation(ResourceLocation clan) {
        // A clan that was never set reads as 0.
        return reputation.getOrDefault(clan, 0);
    }

    public void setReputation(ResourceLocation clan, int points) {
        // The entry is kept even at 0 points, and negative points clamp to 0 rather than removing
        // the clan.
        reputation.put(clan, Math.max(0, points));
    }

    // --- Hunt

    @Nullable
    public HuntState getHunt() {
        return hunt;
    }

    public void setHunt(@Nullable HuntState hunt) {
        this.hunt = hunt;
    }

    public int getHuntsCompleted() {
        return huntsCompleted;
    }

    public void setHuntsCompleted(int huntsCompleted) {
        this.huntsCompleted = Math.max(0, huntsCompleted);
    }

    public int getShoreShards() {
        return shoreShards;
    }

    public void setShoreShards(int shoreShards) {
        this.shoreShards = shoreShards;
    }

    public boolean isCompassGiven() {
        return compassGiven;
    }

    public void setCompassGiven(boolean compassGiven) {
        this.compassGiven = compassGiven;
    }

    public long getCoins() {
        return coins;
    }

    public void setCoins(long coins) {
        this.coins = Math.max(0, coins);
    }

    public long getMarks() {
        return marks;
    }

    public void setMarks(long marks) {
        this.marks = Math.max(0, marks);
    }

    public boolean isWalletMigrated() {
        return walletMigrated;
    }

    public void setWalletMigrated(boolean walletMigrated) {
        this.walletMigrated = walletMigrated;
    }

    /** Kills studied of this creature type. */
    public int getResearchKills(ResourceLocation type) {
        return research.getOrDefault(type, 0);
    }

    /** Sets the count; zero or less removes the entry. */
    public void setResearchKills(ResourceLocation type, int kills) {
        if (kills <= 0) {
            // Removing instead of storing 0 keeps the map free of zero counts, which matches the
            // kills > 0 filter applied when loading.
            research.remove(type);
        } else {
            research.put(type, kills);
        }
    }

    /** Count one studied kill; saturate below the int ceiling (no wrap to negative). */
    public int addResearchKill(ResourceLocation type) {
        // merge stores 1 for a type not yet present and otherwise applies the lambda, returning
        // the stored value: 5 becomes 6, while 2147483646 stays 2147483646, so this increment
        // never wraps to a negative count.
        return research.merge(type, 1,
                (current, amount) -> current >= Integer.MAX_VALUE - 1 ? current : current + amount);
    }

    public Map<ResourceLocation, Integer> getResearch() {
        return research;
    }

    /** Research thresholds as last synced to the client. */
    public int[] getClientResearchThresholds() {
        // Returns the live array, not a copy.
        return clientResearchThresholds;
    }

    public boolean isClientResearchEnabled() {
        return clientResearchEnabled;
    }

    public QuestLog getQuests() {
        return quests;
    }

    /** True while the spell mode or the origin is still undecided. */
    public boolean needsSpellChoice() {
        return infectionMode == InfectionMode.UNDECIDED || origin == Origin.UNDECIDED;
    }

    public void reset() {
        // A fresh instance's full tag is loaded over this one, so every field returns to its
        // default through the same path as loading; a field left out of serialize or
        // deserializeNBT would keep its old value.
        deserializeNBT(new SoulData().serializeNBT());
    }

    public void copyFrom(SoulData other) {
        // Round-trips through the full server form, vault included; the client-only research
        // settings are not written in that form, so this instance ends up with the default
        // thresholds and research enabled.
        deserializeNBT(other.serializeNBT());
    }

    @Override
    public CompoundTag serializeNBT() {
        return serialize(true);
    }

    /**
     * withVault false skips only the vault list; every other key is written either way, and
     * serializeForClient removes or replaces what the client must not get.
     */
    private CompoundTag serialize(boolean withVault) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("version", DATA_VERSION);
        tag.m_128359_("rank", rank.id());
        tag.m_128405_("fragments", fragments);
        tag.m_128350_("essence_pool", essence);
        // The tag gets its own copy, so later cooldown changes leave an already-built tag
        // untouched.
        tag.m_128385_("cooldowns", cooldowns.clone());
        if (aspect != null) {
            tag.m_128359_("aspect", aspect.toString());
        }
        if (pendingAspect != null) {
            tag.m_128359_("pending_aspect", pendingAspect.toString());
        }
        tag.m_128359_("infection_mode", infectionMode.id());
        tag.m_128359_("origin", origin.id());
        if (clan != null) {
            tag.m_128359_("clan", clan.toString());
        }
        tag.m_128405_("nights_slept", nightsSlept);
        // true selects the full form; serializeForClient overwrites this key with the form from
        // save(false).
        tag.m_128365_("nightmare", nightmare.save(true));
        ListTag memoryList = new ListTag();
        for (MemoryEntry m : memories) {
            memoryList.add(m.save());
        }
        tag.m_128365_("memories", memoryList);
        if (withVault) { // the storage itself stays server-side
            ListTag vaultList = new ListTag();
            for (MemoryEntry m : vault) {
                vaultList.add(m.save());
            }
            tag.m_128365_("vault", vaultList);
        }
        ListTag storeList = new ListTag();
        for (StoredEnchant e : enchantStore) {
            storeList.add(e.save());
        }
        tag.m_128365_("enchant_store", storeList);
        ListTag echoList = new ListTag();
        for (EchoEntry e : echoes) {
            echoList.add(e.save());
        }
        tag.m_128365_("echoes", echoList);
        ListTag traitList = new ListTag();
        for (ResourceLocation t : traits) {
            traitList.add(StringTag.m_129297_(t.toString()));
        }
        tag.m_128365_("traits", traitList);
        ListTag rankTraitList = new ListTag();
        for (ResourceLocation t : rankTraits) {
            rankTraitList.add(StringTag.m_129297_(t.toString()));
        }
        tag.m_128365_("rank_traits", rankTraitList);
        if (legacyTrait != null) {
            tag.m_128359_("legacy_trait", legacyTrait.toString());
        }
        tag.m_128379_("legacy_granted", legacyGranted);
        // --- Ichor
        tag.m_128405_("ichor_boosts", ichorBoosts);
        tag.m_128405_("weaves", weaves);
        tag.m_128385_("weave_tries", weaveTries);
        CompoundTag repTag = new CompoundTag();
        // Clan ids become string keys of a nested compound; deserializeNBT parses them back and
        // skips any that fail to parse.
        reputation.forEach((clan, points) -> repTag.m_128405_(clan.toString(), points));
        tag.m_128365_("reputation", repTag);
        if (hunt != null) {
            tag.m_128365_("hunt", hunt.save());
        }
        tag.m_128405_("hunts_completed", huntsCompleted);
        tag.m_128405_("shore_shards", shoreShards);
        tag.m_128379_("compass_given", compassGiven);
        tag.m_128356_("coins", coins);
        tag.m_128356_("marks", marks);
        tag.m_128379_("wallet_migrated", walletMigrated);
        CompoundTag researchTag = new CompoundTag();
        research.forEach((type, kills) -> researchTag.m_128405_(type.toString(), kills));
        tag.m_128365_("research", researchTag);
        tag.m_128365_("quests", quests.save());
        return tag;
    }

    /**
     * What the owning client may see: no vault or enchant store contents and no quests, the
     * nightmare in its client form, plus the server's research settings.
     */
    public CompoundTag serializeForClient() {
        // Starts from the full form minus the vault, then edits that tag in place.
        CompoundTag tag = serialize(false);
        // Replaces the full nightmare that serialize(false) wrote under the same key.
        tag.m_128365_("nightmare", nightmare.save(false));
        tag.m_128473_("vault");
        tag.m_128473_("enchant_store");
        tag.m_128405_("vault_count", vault.size()); // the client gets the count, not the contents
        // Flag charm memories so the client can tell them apart.
        ListTag memList = tag.m_128437_("memories", 10); // 10 = compound tag
        // The tag's entries were written in the same order as memories, so index i in both refers
        // to the same memory; the double bound stops at the shorter of the two.
        for (int i = 0; i < memList.size() && i < memories.size(); i++) {
            MemoryEntry m = memories.get(i);
            // Crafted memories skip the definition lookup, and a lookup that finds nothing also
            // leaves the entry unflagged.
            MemoryDef def = m.isCrafted() ? null : MemoryLoader.get(m.id);
            if (def != null && def.isCharm()) {
                memList.m_128728_(i).m_128379_("charm", true);
            }
        }
        tag.m_128473_("quests");
        // The server's current research settings travel only in this form; deserializeNBT reads
        // them into the client-side fields.
        tag.m_128385_("research_thresholds", Research.thresholds());
        tag.m_128379_("research_enabled", Research.enabled());
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        rank = Rank.byId(tag.m_128461_("rank"));
        // Older saves stored fragments under "essence".
        fragments = Math.max(0, tag.m_128441_("fragments") ? tag.m_128451_("fragments") : tag.m_128451_("essence"));
        essence = Math.max(0f, tag.m_128457_("essence_pool"));
        int[] saved = tag.m_128465_("cooldowns");
        // Pads or trims to ABILITY_SLOTS and floors negatives: saved [20, -3] loads as [20, 0, 0,
        // 0, 0], and a seven-entry array keeps only its first five values.
        for (int i = 0; i < ABILITY_SLOTS; i++) {
            cooldowns[i] = i < saved.length ? Math.max(0, saved[i]) : 0;
        }
        // An absent key gives null; a present one is parsed, and the parsed result is stored as it
        // comes back.
        aspect = tag.m_128441_("aspect") ? ResourceLocation.m_135820_(tag.m_128461_("aspect")) : null;
        pendingAspect = tag.m_128441_("pending_aspect") ? ResourceLocation.m_135820_(tag.m_128461_("pending_aspect")) : null;
        infectionMode = InfectionMode.byId(tag.m_128461_("infection_mode"));
        origin = Origin.byId(tag.m_128461_("origin"));
        this.clan = tag.m_128441_("clan") ? ResourceLocation.m_135820_(tag.m_128461_("clan")) : null;
        nightsSlept = Math.max(0, tag.m_128451_("nights_slept"));
        nightmare.load(tag.m_128469_("nightmare"));
        // Each collection is cleared before refilling, so loading replaces earlier contents
        // instead of appending; reset and copyFrom depend on this.
        memories.clear();
        for (Tag t : tag.m_128437_("memories", 10)) {
            MemoryEntry m = MemoryEntry.load((CompoundTag) t);
            // Entries whose load returns null are dropped, so the list can come back shorter than
            // the saved one.
            if (m != null) {
                memories.add(m);
            }
        }
        vault.clear();
        for (Tag t : tag.m_128437_("vault", 10)) {
            MemoryEntry m = MemoryEntry.load((CompoundTag) t);
            if (m != null) {
                vault.add(m);
            }
        }
        clientVaultCount = tag.m_128451_("vault_count"); // only present in the client sync
        enchantStore.clear();
        for (Tag t : tag.m_128437_("enchant_store", 10)) {
            StoredEnchant e = StoredEnchant.load((CompoundTag) t);
            if (e != null) {
                enchantStore.add(e);
            }
        }
        echoes.clear();
        for (Tag t : tag.m_128437_("echoes", 10)) {
            EchoEntry e = EchoEntry.load((CompoundTag) t);
            if (e != null) {
                echoes.add(e);
            }
        }
        traits.clear();
        for (Tag t : tag.m_128437_("traits", 8)) { // 8 = string tag
            ResourceLocation id = ResourceLocation.m_135820_(t.m_7916_());
            // Ids that fail to parse are skipped, as in the rank trait list below.
            if (id != null) {
                traits.add(id);
            }
        }
        rankTraits.clear();
        for (Tag t : tag.m_128437_("rank_traits", 8)) {
            ResourceLocation id = ResourceLocation.m_135820_(t.m_7916_());
            if (id != null) {
                rankTraits.add(id);
            }
        }
        legacyTrait = tag.m_128441_("legacy_trait") ? ResourceLocation.m_135820_(tag.m_128461_("legacy_trait")) : null;
        legacyGranted = tag.m_128471_("legacy_granted");
        // --- Ichor
        ichorBoosts = tag.m_128451_("ichor_boosts");
        weaves = tag.m_128451_("weaves");
        // Copy only what the array holds: a partial one zeros its tail, a longer one drops its excess.
        int[] tries = tag.m_128465_("weave_tries");
        Arrays.fill(weaveTries, 0);
        System.arraycopy(tries, 0, weaveTries, 0, Math.min(tries.length, weaveTries.length));
        reputation.clear();
        CompoundTag repTag = tag.m_128469_("reputation");
        // Keys that fail to parse are dropped, and negative standings floor at 0, matching
        // setReputation.
        for (String key : repTag.m_128431_()) {
            ResourceLocation clan = ResourceLocation.m_135820_(key);
            if (clan != null) {
                reputation.put(clan, Math.max(0, repTag.m_128451_(key)));
            }
        }
        // Without the key there is no hunt; with it, whatever HuntState.load returns is kept.
        hunt = tag.m_128441_("hunt") ? HuntState.load(tag.m_128469_("hunt")) : null;
        huntsCompleted = tag.m_128451_("hunts_completed");
        shoreShards = tag.m_128451_("shore_shards");
        compassGiven = tag.m_128471_("compass_given");
        coins = Math.max(0, tag.m_128454_("coins"));
        marks = Math.max(0, tag.m_128454_("marks"));
        walletMigrated = tag.m_128471_("wallet_migrated");
        research.clear();
        CompoundTag researchTag = tag.m_128469_("research");
        // Entries with an unparseable key or a count of zero or less are skipped, keeping the same
        // no-zero rule as setResearchKills.
        for (String key : researchTag.m_128431_()) {
            ResourceLocation type = ResourceLocation.m_135820_(key);
            int kills = researchTag.m_128451_(key);
            if (type != null && kills > 0) {
                research.put(type, kills);
            }
        }
        int[] thresholds = tag.m_128465_("research_thresholds");
        // Anything other than exactly four values falls back to a fresh copy of the defaults, so
        // an array of three or five entries is replaced whole rather than padded or trimmed.
        clientResearchThresholds = thresholds.length == 4 ? thresholds
                : Research.DEFAULT_THRESHOLDS.clone();
        // A missing key counts as enabled; only an explicit false turns research off here.
        clientResearchEnabled = !tag.m_128441_("research_enabled") || tag.m_128471_("research_enabled");
        // Loaded in place into the final log; the client sync has its "quests" key removed before
        // sending.
        quests.load(tag.m_128469_("quests"));
    }
}

package com.talnolix.quest;

import com.google.gson.JsonElement;
import com.talnolix.soul.Rank;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * One quest, as read from a data pack file.
 */
public record QuestDef(
        //The id. Also the base of the quest's translation keys.
        ResourceLocation id,
        Type type,
        //Drives reading order, and on story quests the heading number.
        int order,
        //Who gives it, one of GIVERS. Side quests need one.
        @Nullable String giver,
        //Quests that must be done before this can start.
        List<ResourceLocation> requires,
        //The lowest rank that can start it.
        Rank minRank,
        //The quest's icon; a book when none is given.
        ItemStack icon,
        List<Objective> objectives,
        //The reward envelope.
        Rewards rewards,
        //A literal title, in place of the translated one.
        @Nullable String title,
        //A literal description, in place of the translated one.
        @Nullable String description,
        //A quest that, when loaded, is added to this one's requirements.
        @Nullable ResourceLocation ifPresent,
        //The order used when that quest is loaded.
        int orderIfPresent) {

    /** Who may give a quest. Any other giver fails parsing. */
    public static final java.util.List<String> GIVERS =
            java.util.List.of("quartermaster", "memory_vendor", "saint", "guard");

    public enum Type {
        STORY, SIDE, DAILY, GOAL;

        public String id() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        static Type byId(String id) {
            for (var t : values()) if (t.id().equals(id)) return t;
            throw new IllegalArgumentException("Unknown quest type " + id);
        }
    }

    /**
     * One quest's file, read. Throws on anything malformed; the loader skips
     * such files.
     */
    static QuestDef parse(ResourceLocation id, JsonElement element) {
        // Any exception thrown here makes the loader skip this file.
        var json = GsonHelper.m_13918_(element, "quest");
        var type = Type.byId(GsonHelper.m_13906_(json, "type"));
        var order = GsonHelper.m_13824_(json, "order", 0);
        String giver = json.has("giver") ? GsonHelper.m_13906_(json, "giver") : null;
        if (giver != null && !GIVERS.contains(giver))
            throw new IllegalArgumentException("Unknown giver " + giver);
        if (type == Type.SIDE && giver == null)
            throw new IllegalArgumentException("A side quest needs a giver");
        var requires = new java.util.ArrayList<ResourceLocation>();
        if (json.has("requires"))
            for (var e : GsonHelper.m_13933_(json, "requires"))
                requires.add(new ResourceLocation(e.getAsString()));
        // With no min_rank given, Rank.NONE applies.
        var minRank = json.has("min_rank") ? Rank.byId(GsonHelper.m_13906_(json, "min_rank")) : Rank.NONE;
        var iconItem = json.has("icon")
                ? net.minecraftforge.registries.ForgeRegistries.ITEMS
                        .getValue(new ResourceLocation(GsonHelper.m_13906_(json, "icon")))
                : null;
        // An unknown icon id resolves to AIR or null; either way the book is used instead.
        var icon = new ItemStack(iconItem != null && iconItem != net.minecraft.world.item.Items.f_41852_
                ? iconItem : net.minecraft.world.item.Items.f_42614_);
        var objectives = new java.util.ArrayList<Objective>();
        for (var e : GsonHelper.m_13933_(json, "objectives"))
            objectives.add(Objective.parse(GsonHelper.m_13918_(e, "objective")));
        // Between one and eight objectives. The progress array in the quest log has one slot per
        // objective.
        if (objectives.isEmpty()) throw new IllegalArgumentException("A quest needs at least one objective");
        if (objectives.size() > 8) throw new IllegalArgumentException("At most eight objectives");
        // A goal must be counted, kill or event, because its single counter is its progress.
        if (type == Type.GOAL && (objectives.size() != 1 || !objectives.get(0).counted()))
            throw new IllegalArgumentException("A goal has exactly one kill or event objective");
        var rewards = Rewards.parse(json.has("rewards") ? GsonHelper.m_13930_(json, "rewards") : null);
        // Recorded while parsing, so the path is stored even when a later check throws and the
        // quest is skipped.
        QuestPaths.set(id, json.has("path") ? GsonHelper.m_13906_(json, "path") : null);
        String title = json.has("title") ? GsonHelper.m_13906_(json, "title") : null;
        String description = json.has("description") ? GsonHelper.m_13906_(json, "description") : null;
        ResourceLocation ifPresent = null;
        // With no if_present, or no order inside it, the alternative order equals the plain order.
        int orderIfPresent = order;
        if (json.has("if_present")) {
            var p = GsonHelper.m_13930_(json, "if_present");
            ifPresent = new ResourceLocation(GsonHelper.m_13906_(p, "quest"));
            orderIfPresent = GsonHelper.m_13824_(p, "order", order);
        }
        return new QuestDef(id, type, order, giver, List.copyOf(requires), minRank, icon,
                List.copyOf(objectives), rewards, title, description, ifPresent, orderIfPresent);
    }

    /** With ifPresent loaded: this quest requiring it too, at orderIfPresent. Otherwise this quest unchanged. */
    QuestDef resolved(Set<ResourceLocation> loaded) {
        // ifPresent stays set on the result, so calling this again appends the requirement a
        // second time.
        if (ifPresent == null || !loaded.contains(ifPresent)) return this;
        var all = new java.util.ArrayList<>(requires);
        all.add(ifPresent);
        return new QuestDef(id, type, orderIfPresent, giver, List.copyOf(all), minRank, icon,
                objectives, rewards, title, description, ifPresent, orderIfPresent);
    }

    /** The key a quest's title and description are read from, by id. */
    private String keyBase() {
        // Slashes become dots, so quest id "ns:story/one" reads keys under "quest.ns.story.one".
        return "quest." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public net.minecraft.network.chat.MutableComponent titleText() {
        return title != null ? Component.m_237113_(title) : Component.m_237115_(keyBase() + ".title");
    }

    public net.minecraft.network.chat.MutableComponent descText() {
        return description != null ? Component.m_237113_(description)
                : Component.m_237115_(keyBase() + ".desc");
    }

    /** With a literal description, the generic chapter-done line; otherwise the quest's own key. */
    public net.minecraft.network.chat.MutableComponent doneText() {
        return description != null ? Component.m_237115_("quest.shadowslave.chapter_done")
                : Component.m_237115_(keyBase() + ".done");
    }

    /** A story chapter wears its number in its heading; other quests wear only their title. */
    public net.minecraft.network.chat.MutableComponent fullTitle() {
        // The heading number is order, which may be orderIfPresent after resolution.
        return type == Type.STORY
                ? Component.m_237110_("quest.shadowslave.chapter", order, titleText())
                : titleText();
    }

    /** The giver's display name, empty when there is none. */
    public static Component giverName(@Nullable String giver) {
        return giver == null
                ? Component.m_237119_()
                : Component.m_237115_("quest.shadowslave.giver." + giver);
    }

    @Nullable
    public String giver() {
        return giver;
    }

    @Nullable
    public String title() {
        return title;
    }

    @Nullable
    public String description() {
        return description;
    }

    @Nullable
    public ResourceLocation ifPresent() {
        return ifPresent;
    }
}

/*
 * Gives players earned title words, stored in their persistent NBT, and turns them into name
 * suffixes, combat and movement passives, a once-a-day death ward and a timed "call" buff. Words
 * arrive through `give`, either from game hooks in this class (ashfall result, lore reading, gate
 * count) or from the admin grant command, and `give` refuses repeats and words that share a
 * nightmare. Every read goes back to the per-player compound from `data`, so the NBT is the only
 * shared state and `words` is rebuilt on each query. Thresholds of 3, 5 and 7 words unlock the
 * gold title, the ward, and the custom name colour. Event handlers apply the passives, and the
 * commands let players show, call, hide or colour their name.
 */
package com.talnolix.booktwo;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.command.AdminCommands;
import com.talnolix.domain.WarGear;
import com.talnolix.gate.GateRoom;
import com.talnolix.lore.LoreBooks;
import com.talnolix.memory.EchoEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NameWords{

    /**
     * Each constant's argument is its nightmare group, and a null group never blocks another word.
     * For example, ASHBORN and ASHEN both hold "ashfall", so a player can keep only whichever one
     * they earn first.
     */
    public enum Word{
        ASHBORN("ashfall"), ASHEN("ashfall"), LOREBOUND(null), GATECLOSER(null),
        UNTOLLED("clockless"), HOURBOUND("clockless"), SKYFALLEN("spire"),
        UNFALLEN("spire"), CHORUSHEARD("chorus"), DEEPSUNG("chorus"),
        UNRETURNED(null), NAMEGIVER(null), HERALDSBANE(null);

        // Words sharing a nightmare exclude each other
        final String nightmare;
        Word(String nightmare){ this.nightmare = nightmare; }
        public String id(){ return name().toLowerCase(Locale.ROOT); }
        public String key(){ return "truename.shadowslave.word." + id(); }
        /**
         * Reverse of `id()`, found by a linear scan over the constants. It returns null for an
         * unknown id, so stale or mistyped ids in NBT or command input are dropped rather than
         * thrown.
         */
        static Word of(String id){
            for(Word w : values()) if(w.id().equals(id)) return w;
            return null;
        }
    }

    /**
     * Word counts, not indexes: 3 words give the gold title and `call`, 5 add the death ward, and
     * 7 unlock the name colour.
     */
    public static final int TITLE = 3, WARD = 5, FULL = 7;
    public static final int GATES_FOR_WORD = 25;

    static final String KEY = "shadowslave_truename";
    /**
     * Fixed id for the call modifiers, so expiry in `onTick` and a repeated `call` can remove
     * exactly the modifiers this class added.
     */
    static final UUID CALL_ID = UUID.fromString("5b1f2a7e-4c2d-4f0e-9a51-2e7b0c3d4a61");

    private NameWords(){}

    /**
     * Creates the PlayerPersisted and truename compounds the first time they are missing. Callers
     * can therefore read and write fields directly, and an absent int, long or boolean reads as
     * zero or false.
     */
    static CompoundTag data(Player p){
        CompoundTag root = p.getPersistentData();
        if(!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag per = root.m_128469_("PlayerPersisted");
        if(!per.m_128441_(KEY)) per.m_128365_(KEY, new CompoundTag());
        return per.m_128469_(KEY);
    }

    public static List<Word> words(Player p){
        List<Word> out = new ArrayList<>();
        // Type 8 asks for a list of string tags. Unknown ids and duplicates are skipped, so the
        // result keeps earning order with each word once.
        ListTag l = data(p).m_128437_("words", 8);
        for(int i = 0; i < l.size(); i++){
            Word w = Word.of(l.m_128778_(i));
            if(w != null && !out.contains(w)) out.add(w);
        }
        return out;
    }

    public static boolean has(Player p, Word w){ return words(p).contains(w); }


    /**
     * Returns false, changing nothing, when the word is already held or a held word shares its
     * nightmare.
     */
    public static boolean give(ServerPlayer sp, Word w){
        List<Word> have = words(sp);
        if(have.contains(w)) return false;
        if(w.nightmare != null) for(Word o : have) if(w.nightmare.equals(o.nightmare)) return false;
        // The list from the tag is written back after the append, because a missing "words" entry
        // yields a fresh list that is not yet attached to the compound.
        ListTag l = data(sp).m_128437_("words", 8);
        l.add(StringTag.m_129297_(w.id()));
        data(sp).m_128365_("words", l);

        // `have` was read before the append, so adding 1 gives the new total. Since the total only
        // grows by one per success, each step message below fires once, at exactly 3, 5 and 7
        // words.
        int n = have.size() + 1;
        sp.m_213846_(Component.m_237110_("truename.shadowslave.earned",
                Component.m_237115_(w.key()).m_130940_(ChatFormatting.GOLD),
                Component.m_237115_(w.key() + ".passive")).m_130940_(ChatFormatting.LIGHT_PURPLE));
        if(n == TITLE) sp.m_213846_(Component.m_237115_("truename.shadowslave.step.title").m_130940_(ChatFormatting.GOLD));
        if(n == WARD)  sp.m_213846_(Component.m_237115_("truename.shadowslave.step.ward").m_130940_(ChatFormatting.GOLD));
        if(n == FULL)  sp.m_213846_(Component.m_237115_("truename.shadowslave.step.full").m_130940_(ChatFormatting.GOLD));
        sp.m_6330_(SoundEvents.f_276532_, SoundSource.PLAYERS, 1f, 0.7f);
        // Makes the chat and tab-list names be rebuilt, so `decorate` shows the new word at once.
        refresh(sp);
        return true;
    }

    static void refresh(ServerPlayer sp){
        sp.refreshDisplayName();
        sp.refreshTabListName();
    }

    /**
     * Whole in-game days, at 24000 ticks each, are used as the key for the once-a-day limits on
     * ward and call.
     */
    static long day(ServerPlayer sp){ return sp.f_8924_.m_129783_().m_46468_() / 24000L; }


    /**
     * An intact village earns ASHBORN and anything less earns ASHEN. Both share a nightmare, so a
     * later win with the other outcome is refused by `give`.
     */
    static void ashfallWon(ServerPlayer sp, boolean villageWhole){
        give(sp, villageWhole ? Word.ASHBORN : Word.ASHEN);
    }

    public static void loreRead(ServerPlayer sp, ResourceLocation book){
        LoreBooks.Book b = LoreBooks.get(book);
        if(b == null) return;
        // Each "boss:<entity id>" area on the book tells the player they now know that entity
        // type. An id that fails to parse, or names no registered entity, is skipped silently.
        for(String area : b.areas()){
            if(!area.startsWith("boss:")) continue;
            ResourceLocation boss = ResourceLocation.m_135820_(area.substring(5));
            EntityType<?> type = boss == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(boss);
            if(type != null) sp.m_213846_(Component.m_237110_(
                    "truename.shadowslave.boss_learned", type.m_20676_())
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        }
        if(has(sp, Word.LOREBOUND)) return;
        Set<String> read = LoreBooks.readIds(sp);
        Map<String, Integer> setSize = new HashMap<>();
        Map<String, Integer> setRead = new HashMap<>();
        // Counts books and read books per set across the whole library. LOREBOUND goes out only
        // when this book's set is fully read; for example, 3 of 3 in its set gives the word, while
        // 2 of 3 does nothing.
        for(LoreBooks.Book any : LoreBooks.all()){
            String set = setOf(any);
            setSize.merge(set, 1, Integer::sum);
            if(read.contains(any.id().toString())) setRead.merge(set, 1, Integer::sum);
        }
        String mine = setOf(b);
        if(setSize.getOrDefault(mine, 0) > 0 && setRead.getOrDefault(mine, 0) >= setSize.get(mine))
            give(sp, Word.LOREBOUND);
    }

    // A book's set is its first area; all boss books form one set
    static String setOf(LoreBooks.Book b){
        // Books with no areas at all fall into the "anywhere" set.
        for(String a : b.areas()) return a.startsWith("boss:") ? "boss" : a;
        return "anywhere";
    }

    public static void gateClosed(ServerPlayer sp){
        CompoundTag d = data(sp);
        // A missing counter reads as 0, so the first closure stores 1. The count keeps rising past
        // 25, and later calls to `give` just return false.
        int n = d.m_128451_("gates") + 1;
        d.m_128405_("gates", n);
        if(n >= GATES_FOR_WORD) give(sp, Word.GATECLOSER);
    }

    /**
     * The winner learns the loser's UUID, with one message the first time only. The loser forgets
     * the winner, with one message per copy removed.
     */
    public static void duelWon(ServerPlayer won, ServerPlayer lost){
        ListTag l = data(won).m_128437_("known", 8);
        String id = lost.m_20148_().toString();
        boolean known = false;
        for(int i = 0; i < l.size(); i++) if(l.m_128778_(i).equals(id)) known = true;
        if(!known){
            l.add(StringTag.m_129297_(id));
            data(won).m_128365_("known", l);
            won.m_213846_(Component.m_237110_("truename.shadowslave.player_learned", lost.m_5446_())
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        }
        ListTag theirs = data(lost).m_128437_("known", 8);
        // The loop walks backwards, so removing an entry does not shift the entries still to be
        // checked.
        for(int i = theirs.size() - 1; i >= 0; i--) if(theirs.m_128778_(i).equals(won.m_20148_().toString())){
            theirs.remove(i);
            lost.m_213846_(Component.m_237110_("truename.shadowslave.player_forgot", won.m_5446_())
                    .m_130940_(ChatFormatting.GRAY));
        }
        data(lost).m_128365_("known", theirs);
    }

    static boolean knowsPlayer(Player p, UUID other){
        ListTag l = data(p).m_128437_("known", 8);
        for(int i = 0; i < l.size(); i++) if(l.m_128778_(i).equals(other.toString())) return true;
        return false;
    }

    /**
     * True when any lore book the player has read lists "boss:<this entity's registry id>" among
     * its areas. Entities without a registry key are never known.
     */
    static boolean knowsBoss(Player p, LivingEntity target){
        ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if(id == null) return false;
        String area = "boss:" + id;
        Set<String> read = LoreBooks.readIds(p);
        for(LoreBooks.Book b : LoreBooks.all())
            if(b.areas().contains(area) && read.contains(b.id().toString())) return true;
        return false;
    }


    public static boolean echoNamed(EchoEntry e){ return e.stage >= 6 && e.level >= 5; }

    static final String[] ECHO_NAMES = {
            "Ember", "Hush", "Vane", "Thorn", "Ash", "Wren", "Gloam", "Rook", "Sable", "Brine",
            "Cinder", "Morrow", "Quill", "Fen", "Shard", "Tallow", "Lark", "Umber", "Frost", "Kestrel",
            "Marrow", "Gale", "Rune", "Dusk"
    };

    /**
     * Picks a name from owner plus entity type, so the same owner and type always get the same
     * name. `floorMod` keeps the index in 0..23 even when the hash is negative.
     */
    public static String echoName(UUID owner, ResourceLocation type){
        int h = (owner.toString() + type).hashCode();
        return ECHO_NAMES[Math.floorMod(h, ECHO_NAMES.length)];
    }


    /**
     * LOW priority lets normal-priority handlers change the name first, and this suffix is then
     * added to their result.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void chatName(PlayerEvent.NameFormat e){
        Component n = decorate(e.getEntity(), e.getDisplayname());
        if(n != null) e.setDisplayname(n);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tabName(PlayerEvent.TabListNameFormat e){
        // Falls back to the plain player name when no earlier handler has set a tab-list name.
        Component base = e.getDisplayName() != null ? e.getDisplayName() : e.getEntity().m_7755_();
        Component n = decorate(e.getEntity(), base);
        if(n != null) e.setDisplayName(n);
    }

    /**
     * Builds "base, word word …" with a grey separator. It returns null when the player has no
     * words or has hidden them, and callers then leave the name unchanged.
     */
    static Component decorate(Player p, Component base){
        List<Word> ws = words(p);
        if(ws.isEmpty() || data(p).m_128471_("hidden")) return null;
        MutableComponent out = base.m_6881_().m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
        MutableComponent title = Component.m_237119_();
        for(int i = 0; i < ws.size(); i++){
            if(i > 0) title.m_130946_(" ");
            title.m_7220_(Component.m_237115_(ws.get(i).key()));
        }
        // One or two words show in yellow, and three or more show in gold.
        out.m_7220_(title.m_130940_(ws.size() >= TITLE ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
        // The stored colour applies only at 7 or more words, and only if it still names a real
        // colour. It wraps the whole name in a parent carrying that colour.
        if(ws.size() >= FULL && data(p).m_128441_("color")){
            ChatFormatting c = ChatFormatting.m_126657_(data(p).m_128461_("color"));
            if(c != null && c.m_126664_()) out = Component.m_237119_().m_7220_(out).m_130940_(c);
        }
        return out;
    }


    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event){
        LivingEntity target = event.getEntity();
        // Reductions the player receives. The fire-type reduction halves damage for ASHBORN, and
        // GATECLOSER cuts damage by 10% inside the gate dimension; when both apply they multiply,
        // giving 0.45.
        if(target instanceof ServerPlayer sp && !words(sp).isEmpty()){
            if(has(sp, Word.ASHBORN) && event.getSource().m_276093_(DamageTypes.f_268493_))
                event.setAmount(event.getAmount() * 0.5f);
            if(has(sp, Word.GATECLOSER) && sp.m_9236_().m_46472_() == GateRoom.DIMENSION)
                event.setAmount(event.getAmount() * 0.9f);
        }
        // Attacker bonuses add up before a single multiply. For example, an ASHEN player who is on
        // fire and hits a boss they have read about deals 1 + 0.10 + 0.10 = 1.2 times the damage.
        if(event.getSource().m_7639_() instanceof ServerPlayer attacker){
            float mult = 1f;
            if(has(attacker, Word.ASHEN) && attacker.m_6060_()) mult += 0.10f;
            // The boss bonus covers non-player targets, and the known-player bonus needs war mode,
            // so the two never stack.
            if(!(target instanceof Player) && knowsBoss(attacker, target)) mult += 0.10f;
            if(target instanceof ServerPlayer victim
                    && knowsPlayer(attacker, victim.m_20148_()) && WarGear.warMode(attacker))
                mult += 0.05f;
            if(mult != 1f) event.setAmount(event.getAmount() * mult);
        }
    }

    // Once per day, a hit that would kill leaves the player at 2 health
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event){
        // LOWEST priority means this handler sees the damage after other handlers have changed it.
        // The ward needs at least 5 words.
        if(!(event.getEntity() instanceof ServerPlayer sp) || words(sp).size() < WARD) return;
        // Only a hit that would bring health to 0 or below triggers the ward. At 2 health or less
        // there is nothing left to save, so the ward neither fires nor is used up.
        if(event.getAmount() < sp.m_21223_() || sp.m_21223_() <= 2f) return;
        CompoundTag d = data(sp);
        // Any earlier ward use with the same day number blocks it until the next in-game day.
        if(d.m_128441_("wardDay") && d.m_128454_("wardDay") == day(sp)) return;
        d.m_128356_("wardDay", day(sp));
        // For example, 7 health taking a 10 damage hit is cut to 5, which leaves the player at 2.
        event.setAmount(sp.m_21223_() - 2f);
        sp.m_6330_(SoundEvents.f_12513_, SoundSource.PLAYERS, 0.7f, 1.4f);
        sp.m_213846_(Component.m_237115_("truename.shadowslave.ward").m_130940_(ChatFormatting.GOLD));
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event){
        // Falls under 20 blocks deal no damage with SKYFALLEN, and falls of 20 blocks or more deal
        // normal damage.
        if(event.getEntity() instanceof ServerPlayer sp && event.getDistance() < 20f
                && has(sp, Word.SKYFALLEN)) event.setDamageMultiplier(0f);
    }

    @SubscribeEvent
    public static void onXp(PlayerXpEvent.XpChange event){
        // Only gains are raised, rounded to the nearest point: 7 becomes 8, while 3 stays at 3
        // (3.3 rounds down). Losses are left untouched.
        if(event.getAmount() > 0 && has(event.getEntity(), Word.LOREBOUND))
            event.setAmount(Math.round(event.getAmount() * 1.10f));
    }

    /**
     * The five attributes raised by `call` and reset when it expires.
     */
    static final net.minecraft.world.entity.ai.attributes.Attribute[] CALLED = {
            Attributes.f_22276_, Attributes.f_22281_, Attributes.f_22284_,
            Attributes.f_22279_, Attributes.f_22283_ };

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event){
        if(event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;
        // Runs every 10 ticks. The 40-tick effects below are renewed well before they run out, and
        // call expiry can land up to 9 ticks late.
        if(sp.f_19797_ % 10 != 0) return;
        if(has(sp, Word.ASHBORN) && sp.m_21023_(MobEffects.f_216964_))
            sp.m_21195_(MobEffects.f_216964_);
        // Both effects are ambient and have no particles, and they fade about 2 seconds after the
        // player leaves water.
        if(has(sp, Word.CHORUSHEARD) && sp.m_20069_()){
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 40, 0, true, false));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 40, 0, true, false));
        }
        CompoundTag d = data(sp);
        // The end time is removed first, so expiry runs once. The modifiers are then dropped by
        // id, and health is clamped in case the max-health modifier held it above the new maximum.
        if(d.m_128441_("callEnds") && sp.f_8924_.m_129783_().m_46467_() >= d.m_128454_("callEnds")){
            d.m_128473_("callEnds");
            for(var a : CALLED){
                AttributeInstance inst = sp.m_21051_(a);
                if(inst != null) inst.m_22120_(CALL_ID);
            }
            if(sp.m_21223_() > sp.m_21233_()) sp.m_21153_(sp.m_21233_());
            sp.m_5661_(Component.m_237115_("truename.shadowslave.call_ends")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }


    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event){
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // Tree: /ss truename (show), call, hide, show, color <name>, plus grant <player> <word>
        // and clear <player>, which need permission level 2.
        AdminCommands.register(d, Commands.m_82127_("ss")
                .then(Commands.m_82127_("truename")
                        .executes(ctx -> show(ctx.getSource().m_81375_()))
                        .then(Commands.m_82127_("call")
                                .executes(ctx -> call(ctx.getSource().m_81375_())))
                        .then(Commands.m_82127_("hide")
                                .executes(ctx -> hide(ctx.getSource().m_81375_(), true)))
                        .then(Commands.m_82127_("show")
                                .executes(ctx -> hide(ctx.getSource().m_81375_(), false)))
                        .then(Commands.m_82127_("color")
                                .then(Commands.m_82129_("color", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(COLORS, b))
                                        .executes(ctx -> color(ctx.getSource().m_81375_(),
                                                StringArgumentType.getString(ctx, "color"))))))
                .then(Commands.m_82127_("grant").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("word", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                                Arrays.stream(Word.values()).map(Word::id), b))
                                        .executes(ctx -> {
                                            Word w = Word.of(StringArgumentType.getString(ctx, "word"));
                                            // Gives 0 for an unknown word id, or when `give`
                                            // refuses because the word is held or its nightmare is
                                            // taken.
                                            return w == null ? 0 : (give(EntityArgument.m_91474_(ctx, "player"), w) ? 1 : 0);
                                        }))))
                .then(Commands.m_82127_("clear").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                    // Drops the whole truename compound: words, gate count, known
                                    // players, ward and call days, hidden flag and colour.
                                    p.getPersistentData().m_128469_("PlayerPersisted").m_128473_(KEY);
                                    refresh(p);
                                    return 1;
                                }))),
                Set.of("truename"));
    }

    /**
     * Only offered as tab suggestions. `color()` accepts any colour name the formatting table
     * knows.
     */
    static final String[] COLORS = { "gold", "yellow", "aqua", "light_purple", "red", "green",
            "blue", "dark_purple", "dark_aqua", "white" };

    /**
     * Needs 3 words, once per in-game day. It lasts 600 ticks from now, which is 30 seconds at 20
     * ticks per second.
     */
    static int call(ServerPlayer sp){
        if(words(sp).size() < TITLE) return fail(sp, "truename.shadowslave.call_need", TITLE);
        CompoundTag d = data(sp);
        if(d.m_128441_("callDay") && d.m_128454_("callDay") == day(sp))
            return fail(sp, "truename.shadowslave.call_used");
        d.m_128356_("callDay", day(sp));
        d.m_128356_("callEnds", sp.f_8924_.m_129783_().m_46467_() + 600L);
        for(var a : CALLED){
            AttributeInstance inst = sp.m_21051_(a);
            if(inst == null) continue;
            // Any earlier copy is removed first, so the add never meets a modifier with the same
            // id. MULTIPLY_TOTAL 0.15 scales each attribute by 1.15; for example, 20 max health
            // becomes 23.
            inst.m_22120_(CALL_ID);
            inst.m_22118_(new AttributeModifier(CALL_ID, "Name Call", 0.15,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // Reads max health after the boost, so with 23 max health the heal is 3.45.
        sp.m_5634_(sp.m_21233_() * 0.15f);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 1.5f, 0.8f);
        sp.m_284548_().m_8767_(ParticleTypes.f_123810_,
                sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.5, 1, 0.5, 0.05);
        // The three-word check above means `decorate` returns null here only when the name is
        // hidden, and the plain name is then broadcast.
        Component name = decorate(sp, sp.m_7755_());
        sp.f_8924_.m_6846_().m_240416_(
                Component.m_237110_("truename.shadowslave.called", name != null ? name : sp.m_7755_())
                        .m_130940_(ChatFormatting.GOLD), false);
        return 1;
    }

    /**
     * Returns 0 so that command callers can return it directly as a failed result.
     */
    static int fail(ServerPlayer sp, String key, Object... args){
        sp.m_213846_(Component.m_237110_(key, args).m_130940_(ChatFormatting.RED));
        return 0;
    }

    static int show(ServerPlayer sp){
        List<Word> ws = words(sp);
        sp.m_213846_(Component.m_237110_("truename.shadowslave.show.head", ws.size(), FULL)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        if(ws.isEmpty()) sp.m_213846_(Component.m_237115_("truename.shadowslave.show.none")
                .m_130940_(ChatFormatting.GRAY));
        for(Word w : ws) sp.m_213846_(Component.m_237110_("truename.shadowslave.show.word",
                Component.m_237115_(w.key()).m_130940_(ChatFormatting.YELLOW),
                Component.m_237115_(w.key() + ".passive")).m_130940_(ChatFormatting.GRAY));
        // Maps the count to a stage: 7 or more is full, 5–6 ward, 3–4 title, 1–2 epithet, and 0
        // none.
        String step = ws.size() >= FULL ? "full" : ws.size() >= WARD ? "ward"
                : ws.size() >= TITLE ? "title" : ws.isEmpty() ? "none" : "epithet";
        sp.m_213846_(Component.m_237115_("truename.shadowslave.show.step." + step)
                .m_130940_(ChatFormatting.DARK_AQUA));
        sp.m_213846_(Component.m_237110_("truename.shadowslave.show.gates",
                data(sp).m_128451_("gates"), GATES_FOR_WORD).m_130940_(ChatFormatting.DARK_GRAY));
        if(data(sp).m_128471_("hidden")) sp.m_213846_(Component.m_237115_(
                "truename.shadowslave.show.hidden").m_130940_(ChatFormatting.DARK_GRAY));
        return 1;
    }

    /**
     * Only sets the flag and refreshes the names; the words stay stored, and `decorate` skips them
     * while the flag is true.
     */
    static int hide(ServerPlayer sp, boolean hidden){
        data(sp).m_128379_("hidden", hidden);
        refresh(sp);
        sp.m_213846_(Component.m_237115_(hidden ? "truename.shadowslave.hidden"
                : "truename.shadowslave.shown").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    static int color(ServerPlayer sp, String c){
        // Non-colour codes such as bold are turned down like unknown names. The canonical name is
        // stored, and `decorate` validates it again on each use.
        if(words(sp).size() < FULL) return fail(sp, "truename.shadowslave.color_need", FULL);
        ChatFormatting f = ChatFormatting.m_126657_(c);
        if(f == null || !f.m_126664_()) return fail(sp, "truename.shadowslave.color_bad");
        data(sp).m_128359_("color", f.m_126666_());
        refresh(sp);
        sp.m_213846_(Component.m_237115_("truename.shadowslave.color_set").m_130940_(f));
        return 1;
    }
}

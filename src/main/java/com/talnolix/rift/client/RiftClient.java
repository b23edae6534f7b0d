/*
 * Client-only Forge mod-bus listener that binds a renderer factory to each rift entity type when
 * the renderer registration event fires. Most types share the generic RiftRenderer, built from a
 * name string and a float. The orbit shield has its own renderer class. The enum-keyed families
 * (blight, tomb, school, haven and monarch) are registered in loops: each looks up the type for an
 * enum constant in a RiftRegistry map and derives the name from that constant. Every registry
 * entry is resolved with get() inside the handler, so all these entries must already be registered
 * by the time this event runs.
 */
package com.talnolix.rift.client;

import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.dream.blight.BlightKind;
import com.talnolix.rift.dream.haven.Role;
import com.talnolix.rift.dream.school.SchoolKind;
import com.talnolix.rift.dream.tomb.TombKind;
import com.talnolix.rift.entity.RiftTyrant;
import com.talnolix.rift.entity.RiftWraith;
import com.talnolix.rift.monarch.Monarch;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the renderers for the rift's entities. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RiftClient {

    /**
     * The class only carries the static event handler. The private constructor, with no caller
     * inside the class, keeps it from ever being instantiated.
     */
    private RiftClient() {}

    /**
     * The subscriber annotation names the MOD bus and Dist.CLIENT, so Forge attaches this static
     * method itself, and only on the physical client. The renderer classes it references are
     * therefore never loaded on a dedicated server. Each call below binds only its own entity
     * type. A type added to RiftRegistry but left out of this method gets no renderer from here.
     */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // The explicit provider type fixes RiftRenderer's type argument to RiftWraith. In the
        // inline lambdas further down, that argument is instead inferred from the EntityType
        // passed as the first argument.
        EntityRendererProvider<RiftWraith> wraith = ctx -> new RiftRenderer<>(ctx, "rift_wraith", 0.5f);
        // Same as the wraith provider, but typed to RiftTyrant and built with its own name and a
        // float of 1.4.
        EntityRendererProvider<RiftTyrant> tyrant = ctx -> new RiftRenderer<>(ctx, "rift_tyrant", 1.4f);
        // registerEntityRenderer takes the resolved EntityType, not the registry handle. Calling
        // get() here is why the entity registry must be populated before this event.
        e.registerEntityRenderer(RiftRegistry.RIFT_WRAITH.get(), wraith);
        e.registerEntityRenderer(RiftRegistry.RIFT_TYRANT.get(), tyrant);
        // From here on, each RiftRenderer name string is the lower-case form of the RiftRegistry
        // field it is registered against, such as HOLLOW_SAINT and "hollow_saint". A renamed field
        // needs its string changed to keep the pair in step.
        e.registerEntityRenderer(RiftRegistry.HOLLOW_SAINT.get(), ctx -> new RiftRenderer<>(ctx, "hollow_saint", 1.2f));
        // The constructor reference works because OrbitShieldRenderer's constructor takes the
        // renderer context alone. Unlike every other single entry here, it is given no name and no
        // float.
        e.registerEntityRenderer(RiftRegistry.ORBIT_SHIELD.get(), OrbitShieldRenderer::new);
        // The float varies per entity and is passed through unchanged. Across these single entries
        // it runs from 0.3 for the skitterling up to 2.4 for the oasis cobra.
        e.registerEntityRenderer(RiftRegistry.CINDER_HUSK.get(), ctx -> new RiftRenderer<>(ctx, "cinder_husk", 0.5f));
        e.registerEntityRenderer(RiftRegistry.MAGMA_HOUND.get(), ctx -> new RiftRenderer<>(ctx, "magma_hound", 0.6f));
        e.registerEntityRenderer(RiftRegistry.BASALT_SENTINEL.get(), ctx -> new RiftRenderer<>(ctx, "basalt_sentinel", 0.9f));
        e.registerEntityRenderer(RiftRegistry.PYRE_WRAITH.get(), ctx -> new RiftRenderer<>(ctx, "pyre_wraith", 0.4f));
        e.registerEntityRenderer(RiftRegistry.CINDER_REGENT.get(), ctx -> new RiftRenderer<>(ctx, "cinder_regent", 1.8f));
        e.registerEntityRenderer(RiftRegistry.IRON_ZEALOT.get(), ctx -> new RiftRenderer<>(ctx, "iron_zealot", 0.5f));
        e.registerEntityRenderer(RiftRegistry.BOLT_GUNNER.get(), ctx -> new RiftRenderer<>(ctx, "bolt_gunner", 0.5f));
        e.registerEntityRenderer(RiftRegistry.IRON_PENITENT.get(), ctx -> new RiftRenderer<>(ctx, "iron_penitent", 0.9f));
        e.registerEntityRenderer(RiftRegistry.SIEGE_WALKER.get(), ctx -> new RiftRenderer<>(ctx, "siege_walker", 1.1f));
        e.registerEntityRenderer(RiftRegistry.IRON_MARSHAL.get(), ctx -> new RiftRenderer<>(ctx, "iron_marshal", 1.6f));
        // 0.3 is the smallest float passed in this method. The imp, at 0.35, is the next lowest.
        e.registerEntityRenderer(RiftRegistry.SKITTERLING.get(), ctx -> new RiftRenderer<>(ctx, "skitterling", 0.3f));
        e.registerEntityRenderer(RiftRegistry.SPINE_DRONE.get(), ctx -> new RiftRenderer<>(ctx, "spine_drone", 0.5f));
        e.registerEntityRenderer(RiftRegistry.CARAPACE_BRUTE.get(), ctx -> new RiftRenderer<>(ctx, "carapace_brute", 1.0f));
        e.registerEntityRenderer(RiftRegistry.VEIL_STALKER.get(), ctx -> new RiftRenderer<>(ctx, "veil_stalker", 0.5f));
        e.registerEntityRenderer(RiftRegistry.BROOD_SOVEREIGN.get(), ctx -> new RiftRenderer<>(ctx, "brood_sovereign", 1.8f));
        e.registerEntityRenderer(RiftRegistry.THORNHOUND.get(), ctx -> new RiftRenderer<>(ctx, "thornhound", 0.4f));
        e.registerEntityRenderer(RiftRegistry.SPECTRAL_STAG.get(), ctx -> new RiftRenderer<>(ctx, "spectral_stag", 0.6f));
        e.registerEntityRenderer(RiftRegistry.HOLLOW_HUNTSMAN.get(), ctx -> new RiftRenderer<>(ctx, "hollow_huntsman", 0.4f));
        e.registerEntityRenderer(RiftRegistry.MAULKIN.get(), ctx -> new RiftRenderer<>(ctx, "maulkin", 0.5f));
        e.registerEntityRenderer(RiftRegistry.HUNTMASTER.get(), ctx -> new RiftRenderer<>(ctx, "huntmaster", 1.2f));
        e.registerEntityRenderer(RiftRegistry.HUSKED_THRALL.get(), ctx -> new RiftRenderer<>(ctx, "husked_thrall", 0.4f));
        e.registerEntityRenderer(RiftRegistry.WORMCARRIER.get(), ctx -> new RiftRenderer<>(ctx, "wormcarrier", 0.7f));
        e.registerEntityRenderer(RiftRegistry.PALE_DRINKER.get(), ctx -> new RiftRenderer<>(ctx, "pale_drinker", 0.4f));
        e.registerEntityRenderer(RiftRegistry.STINGER_REVENANT.get(), ctx -> new RiftRenderer<>(ctx, "stinger_revenant", 0.5f));
        e.registerEntityRenderer(RiftRegistry.HOLLOW_SIRE.get(), ctx -> new RiftRenderer<>(ctx, "hollow_sire", 0.5f));
        e.registerEntityRenderer(RiftRegistry.POLTERGEIST.get(), ctx -> new RiftRenderer<>(ctx, "poltergeist", 0.4f));
        e.registerEntityRenderer(RiftRegistry.ANIMATED_ARMOR.get(), ctx -> new RiftRenderer<>(ctx, "animated_armor", 0.5f));
        e.registerEntityRenderer(RiftRegistry.TOME_MIMIC.get(), ctx -> new RiftRenderer<>(ctx, "tome_mimic", 0.4f));
        e.registerEntityRenderer(RiftRegistry.DETENTION_WARDEN.get(), ctx -> new RiftRenderer<>(ctx, "detention_warden", 0.5f));
        // The headmaster gets 0.5, the same value as the ordinary school entries around it.
        // Nothing in this method ties a value to an entity's rank.
        e.registerEntityRenderer(RiftRegistry.HOLLOW_HEADMASTER.get(), ctx -> new RiftRenderer<>(ctx, "hollow_headmaster", 0.5f));
        e.registerEntityRenderer(RiftRegistry.CRYPT_SENTINEL.get(), ctx -> new RiftRenderer<>(ctx, "crypt_sentinel", 0.6f));
        e.registerEntityRenderer(RiftRegistry.GLOOM_ACOLYTE.get(), ctx -> new RiftRenderer<>(ctx, "gloom_acolyte", 0.4f));
        e.registerEntityRenderer(RiftRegistry.GRAVE_GHOUL.get(), ctx -> new RiftRenderer<>(ctx, "grave_ghoul", 0.4f));
        e.registerEntityRenderer(RiftRegistry.BONE_COLOSSUS.get(), ctx -> new RiftRenderer<>(ctx, "bone_colossus", 1.0f));
        e.registerEntityRenderer(RiftRegistry.PALLID_REGENT.get(), ctx -> new RiftRenderer<>(ctx, "pallid_regent", 0.7f));
        e.registerEntityRenderer(RiftRegistry.SPORE_HUSK.get(), ctx -> new RiftRenderer<>(ctx, "spore_husk", 0.5f));
        e.registerEntityRenderer(RiftRegistry.BLIGHT_STALKER.get(), ctx -> new RiftRenderer<>(ctx, "blight_stalker", 0.5f));
        e.registerEntityRenderer(RiftRegistry.BLOOMCASTER.get(), ctx -> new RiftRenderer<>(ctx, "bloomcaster", 0.4f));
        e.registerEntityRenderer(RiftRegistry.BLIGHTMOTHER.get(), ctx -> new RiftRenderer<>(ctx, "blightmother", 1.1f));
        e.registerEntityRenderer(RiftRegistry.RIME_GUARD.get(), ctx -> new RiftRenderer<>(ctx, "rime_guard", 0.6f));
        // Some values carry two decimals, such as 0.45 and 0.55. They are passed through as
        // written, with no rounding.
        e.registerEntityRenderer(RiftRegistry.ICE_WRAITH.get(), ctx -> new RiftRenderer<>(ctx, "ice_wraith", 0.45f));
        e.registerEntityRenderer(RiftRegistry.SNOW_STALKER.get(), ctx -> new RiftRenderer<>(ctx, "snow_stalker", 0.55f));
        e.registerEntityRenderer(RiftRegistry.RIMEHEART.get(), ctx -> new RiftRenderer<>(ctx, "rimeheart", 0.9f));
        e.registerEntityRenderer(RiftRegistry.ROOST_DRAKE.get(), ctx -> new RiftRenderer<>(ctx, "roost_drake", 0.8f));
        e.registerEntityRenderer(RiftRegistry.WYRMLING.get(), ctx -> new RiftRenderer<>(ctx, "wyrmling", 0.5f));
        e.registerEntityRenderer(RiftRegistry.HOARD_GUARDIAN.get(), ctx -> new RiftRenderer<>(ctx, "hoard_guardian", 0.7f));
        e.registerEntityRenderer(RiftRegistry.ASHWYRM.get(), ctx -> new RiftRenderer<>(ctx, "ashwyrm", 1.8f));
        e.registerEntityRenderer(RiftRegistry.BRIAR_WOLF.get(), ctx -> new RiftRenderer<>(ctx, "briar_wolf", 0.5f));
        e.registerEntityRenderer(RiftRegistry.THORN_DRYAD.get(), ctx -> new RiftRenderer<>(ctx, "thorn_dryad", 0.4f));
        e.registerEntityRenderer(RiftRegistry.MOSS_TROLL.get(), ctx -> new RiftRenderer<>(ctx, "moss_troll", 0.7f));
        e.registerEntityRenderer(RiftRegistry.ANTLER_KING.get(), ctx -> new RiftRenderer<>(ctx, "antler_king", 1.4f));
        e.registerEntityRenderer(RiftRegistry.WHITEWIND_MATRIARCH.get(), ctx -> new RiftRenderer<>(ctx, "whitewind_matriarch", 0.9f));
        e.registerEntityRenderer(RiftRegistry.BANNER_EATER.get(), ctx -> new RiftRenderer<>(ctx, "banner_eater", 1.3f));
        e.registerEntityRenderer(RiftRegistry.ASHEN_WARDEN.get(), ctx -> new RiftRenderer<>(ctx, "ashen_warden", 1.1f));
        e.registerEntityRenderer(RiftRegistry.RIFT_WARDEN.get(), ctx -> new RiftRenderer<>(ctx, "rift_warden", 0.9f));
        e.registerEntityRenderer(RiftRegistry.EMBER_MAGISTRATE.get(), ctx -> new RiftRenderer<>(ctx, "ember_magistrate", 0.9f));
        e.registerEntityRenderer(RiftRegistry.VAULT_WARDEN.get(), ctx -> new RiftRenderer<>(ctx, "vault_warden", 0.9f));
        e.registerEntityRenderer(RiftRegistry.UNSPOOLED.get(), ctx -> new RiftRenderer<>(ctx, "unspooled", 1.0f));
        e.registerEntityRenderer(RiftRegistry.RELIQUARY_LYNX.get(), ctx -> new RiftRenderer<>(ctx, "reliquary_lynx", 0.6f));
        e.registerEntityRenderer(RiftRegistry.DUNE_ASP.get(), ctx -> new RiftRenderer<>(ctx, "dune_asp", 0.5f));
        e.registerEntityRenderer(RiftRegistry.SCARAB_REAVER.get(), ctx -> new RiftRenderer<>(ctx, "scarab_reaver", 0.7f));
        e.registerEntityRenderer(RiftRegistry.MIRAGE_NOMAD.get(), ctx -> new RiftRenderer<>(ctx, "mirage_nomad", 0.4f));
        e.registerEntityRenderer(RiftRegistry.CHITIN_SKITTERER.get(), ctx -> new RiftRenderer<>(ctx, "chitin_skitterer", 0.5f));
        e.registerEntityRenderer(RiftRegistry.STINGER_DRONE.get(), ctx -> new RiftRenderer<>(ctx, "stinger_drone", 0.4f));
        e.registerEntityRenderer(RiftRegistry.CARAPACE_SENTINEL.get(), ctx -> new RiftRenderer<>(ctx, "carapace_sentinel", 0.7f));
        // 2.4 is the largest float in this method, above the 2.0 given to the gravemantle colossus
        // further down.
        e.registerEntityRenderer(RiftRegistry.OASIS_COBRA.get(), ctx -> new RiftRenderer<>(ctx, "oasis_cobra", 2.4f));
        e.registerEntityRenderer(RiftRegistry.STINGER_REGENT.get(), ctx -> new RiftRenderer<>(ctx, "stinger_regent", 1.4f));
        e.registerEntityRenderer(RiftRegistry.SHARD_SKITTER.get(), ctx -> new RiftRenderer<>(ctx, "shard_skitter", 0.5f));
        e.registerEntityRenderer(RiftRegistry.GEODE_BRUTE.get(), ctx -> new RiftRenderer<>(ctx, "geode_brute", 0.7f));
        e.registerEntityRenderer(RiftRegistry.PRISM_STALKER.get(), ctx -> new RiftRenderer<>(ctx, "prism_stalker", 0.4f));
        e.registerEntityRenderer(RiftRegistry.DEEP_DELVER.get(), ctx -> new RiftRenderer<>(ctx, "deep_delver", 0.4f));
        e.registerEntityRenderer(RiftRegistry.RUNE_CONSTRUCT.get(), ctx -> new RiftRenderer<>(ctx, "rune_construct", 0.7f));
        e.registerEntityRenderer(RiftRegistry.SLAG_BORER.get(), ctx -> new RiftRenderer<>(ctx, "slag_borer", 0.6f));
        e.registerEntityRenderer(RiftRegistry.BROKEN_HERALD.get(), ctx -> new RiftRenderer<>(ctx, "broken_herald", 0.4f));
        e.registerEntityRenderer(RiftRegistry.SHARD_KNIGHT.get(), ctx -> new RiftRenderer<>(ctx, "shard_knight", 0.5f));
        e.registerEntityRenderer(RiftRegistry.VOID_COURTIER.get(), ctx -> new RiftRenderer<>(ctx, "void_courtier", 0.4f));
        e.registerEntityRenderer(RiftRegistry.GEM_QUEEN.get(), ctx -> new RiftRenderer<>(ctx, "gem_queen", 1.4f));
        // Three consecutive entries share 1.4. Matching floats are independent literals, so
        // changing one does not affect the others.
        e.registerEntityRenderer(RiftRegistry.ANVIL_KING.get(), ctx -> new RiftRenderer<>(ctx, "anvil_king", 1.4f));
        e.registerEntityRenderer(RiftRegistry.HOLLOW_SOVEREIGN.get(), ctx -> new RiftRenderer<>(ctx, "hollow_sovereign", 1.4f));
        e.registerEntityRenderer(RiftRegistry.ABYSS_THRALL.get(), ctx -> new RiftRenderer<>(ctx, "abyss_thrall", 0.5f));
        e.registerEntityRenderer(RiftRegistry.ABYSS_HOUND.get(), ctx -> new RiftRenderer<>(ctx, "abyss_hound", 0.55f));
        e.registerEntityRenderer(RiftRegistry.ABYSS_SEER.get(), ctx -> new RiftRenderer<>(ctx, "abyss_seer", 0.42f));
        e.registerEntityRenderer(RiftRegistry.ABYSS_KNIGHT.get(), ctx -> new RiftRenderer<>(ctx, "abyss_knight", 0.9f));
        e.registerEntityRenderer(RiftRegistry.SHARD_WRAITH.get(), ctx -> new RiftRenderer<>(ctx, "shard_wraith", 0.4f));
        e.registerEntityRenderer(RiftRegistry.GLASS_STALKER.get(), ctx -> new RiftRenderer<>(ctx, "glass_stalker", 0.5f));
        e.registerEntityRenderer(RiftRegistry.MIRROR_KNIGHT.get(), ctx -> new RiftRenderer<>(ctx, "mirror_knight", 0.6f));
        e.registerEntityRenderer(RiftRegistry.REFLECTION.get(), ctx -> new RiftRenderer<>(ctx, "reflection", 0.9f));
        e.registerEntityRenderer(RiftRegistry.SUN_SPRITE.get(), ctx -> new RiftRenderer<>(ctx, "sun_sprite", 0.42f));
        e.registerEntityRenderer(RiftRegistry.HALO_GUARD.get(), ctx -> new RiftRenderer<>(ctx, "halo_guard", 0.56f));
        e.registerEntityRenderer(RiftRegistry.LUMEN_HOUND.get(), ctx -> new RiftRenderer<>(ctx, "lumen_hound", 0.56f));
        e.registerEntityRenderer(RiftRegistry.UNSETTING_SUN.get(), ctx -> new RiftRenderer<>(ctx, "unsetting_sun", 0.98f));
        e.registerEntityRenderer(RiftRegistry.DUSK_CREEPER.get(), ctx -> new RiftRenderer<>(ctx, "dusk_creeper", 0.49f));
        e.registerEntityRenderer(RiftRegistry.GLOOM_ARCHER.get(), ctx -> new RiftRenderer<>(ctx, "gloom_archer", 0.42f));
        e.registerEntityRenderer(RiftRegistry.SHADE_HOUND.get(), ctx -> new RiftRenderer<>(ctx, "shade_hound", 0.56f));
        e.registerEntityRenderer(RiftRegistry.LONG_SHADOW.get(), ctx -> new RiftRenderer<>(ctx, "long_shadow", 0.7f));
        e.registerEntityRenderer(RiftRegistry.CHERUB_SENTINEL.get(), ctx -> new RiftRenderer<>(ctx, "cherub_sentinel", 0.42f));
        e.registerEntityRenderer(RiftRegistry.CHOIR_KNIGHT.get(), ctx -> new RiftRenderer<>(ctx, "choir_knight", 0.56f));
        e.registerEntityRenderer(RiftRegistry.MARBLE_WARDEN.get(), ctx -> new RiftRenderer<>(ctx, "marble_warden", 0.77f));
        e.registerEntityRenderer(RiftRegistry.SERAPH.get(), ctx -> new RiftRenderer<>(ctx, "seraph", 0.84f));
        e.registerEntityRenderer(RiftRegistry.IMP.get(), ctx -> new RiftRenderer<>(ctx, "imp", 0.35f));
        e.registerEntityRenderer(RiftRegistry.HELLHOUND.get(), ctx -> new RiftRenderer<>(ctx, "hellhound", 0.56f));
        e.registerEntityRenderer(RiftRegistry.PIT_BRUTE.get(), ctx -> new RiftRenderer<>(ctx, "pit_brute", 0.7f));
        e.registerEntityRenderer(RiftRegistry.PIT_LORD.get(), ctx -> new RiftRenderer<>(ctx, "pit_lord", 1.05f));
        e.registerEntityRenderer(RiftRegistry.TIDE_HOPLITE.get(), ctx -> new RiftRenderer<>(ctx, "tide_hoplite", 0.56f));
        e.registerEntityRenderer(RiftRegistry.SIREN_CHANTER.get(), ctx -> new RiftRenderer<>(ctx, "siren_chanter", 0.42f));
        e.registerEntityRenderer(RiftRegistry.REEF_CRAWLER.get(), ctx -> new RiftRenderer<>(ctx, "reef_crawler", 0.7f));
        e.registerEntityRenderer(RiftRegistry.OSSIFEX.get(), ctx -> new RiftRenderer<>(ctx, "ossifex", 1.6f));
        e.registerEntityRenderer(RiftRegistry.CRIMSON_REAPER.get(), ctx -> new RiftRenderer<>(ctx, "crimson_reaper", 0.9f));
        e.registerEntityRenderer(RiftRegistry.STORMSCALE_VIPER.get(), ctx -> new RiftRenderer<>(ctx, "stormscale_viper", 1.6f));
        e.registerEntityRenderer(RiftRegistry.VEILWING_STALKER.get(), ctx -> new RiftRenderer<>(ctx, "veilwing_stalker", 1.4f));
        // The only entry at exactly 2.0, second only to the oasis cobra's 2.4.
        e.registerEntityRenderer(RiftRegistry.GRAVEMANTLE_COLOSSUS.get(), ctx -> new RiftRenderer<>(ctx, "gravemantle_colossus", 2.0f));
        e.registerEntityRenderer(RiftRegistry.AURIC_SQUALL.get(), ctx -> new RiftRenderer<>(ctx, "auric_squall", 1.4f));
        e.registerEntityRenderer(RiftRegistry.REEF_GNASHER.get(), ctx -> new RiftRenderer<>(ctx, "reef_gnasher", 0.6f));
        e.registerEntityRenderer(RiftRegistry.HAMMER_WARDEN.get(), ctx -> new RiftRenderer<>(ctx, "hammer_warden", 0.9f));
        e.registerEntityRenderer(RiftRegistry.ABYSS_ANGLER.get(), ctx -> new RiftRenderer<>(ctx, "abyss_angler", 0.8f));
        e.registerEntityRenderer(RiftRegistry.MAELSTROM_KRAKEN.get(), ctx -> new RiftRenderer<>(ctx, "maelstrom_kraken", 1.0f));
        e.registerEntityRenderer(RiftRegistry.CHAIN_LEVIATHAN.get(), ctx -> new RiftRenderer<>(ctx, "chain_leviathan", 1.6f));
        e.registerEntityRenderer(RiftRegistry.THALASSARCH.get(), ctx -> new RiftRenderer<>(ctx, "thalassarch", 0.91f));
        e.registerEntityRenderer(RiftRegistry.BONE_KNIGHT.get(), ctx -> new RiftRenderer<>(ctx, "bone_knight", 0.56f));
        e.registerEntityRenderer(RiftRegistry.VESPER_ACOLYTE.get(), ctx -> new RiftRenderer<>(ctx, "vesper_acolyte", 0.42f));
        e.registerEntityRenderer(RiftRegistry.GARGOYLE.get(), ctx -> new RiftRenderer<>(ctx, "gargoyle", 0.7f));
        // This is the last of the individually written registrations. The loops below cover the
        // enum-keyed families, which need no line here when a constant is added.
        e.registerEntityRenderer(RiftRegistry.VALMORROW.get(), ctx -> new RiftRenderer<>(ctx, "valmorrow", 0.7f));
        // One blight entity per BlightKind constant. BLIGHT_FOLK must hold a registered entry for
        // every constant, because the get(kind) result is dereferenced at once.
        for (BlightKind kind : BlightKind.values()) {
            // The enhanced-for variable is a fresh effectively-final binding on each pass. Each
            // lambda therefore keeps its own constant, and a provider created for the first kind
            // still names that kind when the client later invokes it.
            e.registerEntityRenderer(RiftRegistry.BLIGHT_FOLK.get(kind).get(),
                ctx -> new BlightRenderer(ctx, kind.entityName()));
        }
        // Same pattern as the blight loop, using TombRenderer and the TOMB_FOLK map. A constant
        // added to TombKind is picked up automatically, provided TOMB_FOLK has a registered entry
        // for it.
        for (TombKind kind : TombKind.values()) {
            // The name comes from the enum's entityName() rather than a literal, so the string
            // stays defined in one place alongside the constant.
            e.registerEntityRenderer(RiftRegistry.TOMB_FOLK.get(kind).get(),
                ctx -> new TombRenderer(ctx, kind.entityName()));
        }
        // The school family follows the same scheme with SchoolRenderer. SCHOOL_FOLK must likewise
        // cover every SchoolKind constant.
        for (SchoolKind kind : SchoolKind.values()) {
            // The captured kind supplies both the map key used now and the name read when the
            // provider runs.
            e.registerEntityRenderer(RiftRegistry.SCHOOL_FOLK.get(kind).get(),
                ctx -> new SchoolRenderer(ctx, kind.entityName()));
        }
        // The haven NPCs are keyed by Role and drawn with HavenRenderer. HAVEN_NPCS needs an entry
        // for each Role constant.
        for (Role role : Role.values()) {
            // Role's entityName() gives the name string, in the same way as the three folk loops.
            e.registerEntityRenderer(RiftRegistry.HAVEN_NPCS.get(role).get(),
                ctx -> new HavenRenderer(ctx, role.entityName()));
        }
        // Each Monarch constant registers two entity types, an NPC from MONARCH_NPCS and an echo
        // from MONARCH_ECHOES. Both maps must contain every constant.
        for (Monarch m : Monarch.values()) {
            // Here the name is built from the constant's key field rather than an entityName()
            // method. A constant whose key is k yields "k_monarch".
            e.registerEntityRenderer(RiftRegistry.MONARCH_NPCS.get(m).get(),
                ctx -> new MonarchRenderer(ctx, m.key + "_monarch"));
            // The echo reuses the generic RiftRenderer with "k_echo" for the same key k. The float
            // is chosen by identity comparison of the enum constant: STONE's echo gets 0.9 and
            // every other monarch's echo gets 0.5.
            e.registerEntityRenderer(RiftRegistry.MONARCH_ECHOES.get(m).get(),
                ctx -> new RiftRenderer<>(ctx, m.key + "_echo", m == Monarch.STONE ? 0.9f : 0.5f));
        }
    }
}

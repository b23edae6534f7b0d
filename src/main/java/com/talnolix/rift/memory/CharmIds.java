/*
 * Lists the aspect path names that charm drops turn into "charm_<name>" ids. An entry takes part
 * only while that charm memory is loaded, and the drop code shuffles its pool, so the order here
 * has no effect.
 */
package com.talnolix.rift.memory;

/**
 * An aspect missing from this list can never drop its charm. Its holder also never gets the
 * own-aspect preference, because that needs the charm to be in the pool built from this list.
 */
public final class CharmIds {

    /**
     * Holds only constants, so it is never instantiated.
     */
    private CharmIds() { }

    /**
     * Aspect ids that may have a charm memory; only those whose charm_ memory is loaded
     * take part in drops.
     */
    public static final String[] ASPECTS = {
        "abysswalker", "adam_smasher", "argent_emperor", "arthur_morgan", "astarion",
        "beast_monarch", "beast_speaker", "blood_weaver", "brooke_augustine", "chain_warden",
        "chronarch", "clive", "cloud", "conduit", "crystal_sorcerer", "cuphead", "dante",
        "demon_monarch", "destruction_monarch", "dragonslayer", "eclipse_sovereign", "ember_heart",
        "envy", "ethan_winters", "eugene_sims", "first_of_the_dead", "frenzy_herald", "frost_monarch",
        "ganondorf", "gluttony", "gravecaller", "greed", "han_sooyoung", "hank_daughtry", "hellbreaker",
        "henry_stickmin", "hornet", "iron_oath", "isaac", "john_doe", "johnny_silverhand",
        "kim_dokja", "kira", "knight_hollow", "knuckles", "kratos", "kris", "kyle_crane",
        "leon_kennedy", "light_avarice", "light_bringer", "light_compassion", "light_death",
        "light_fear", "light_hope", "light_life", "light_love", "light_rage", "light_will",
        "link", "lord_of_cinder", "luigi", "lust", "mario", "meat_boy", "memory_crafter", "nero",
        "overgeared", "parappa", "plague_monarch", "pride", "reflection", "ren_amamiya",
        "rift_walker", "sackboy", "sekiro", "sephiroth", "shadow_hedgehog", "shadow_monarch",
        "shadow_slave", "shadow_walker", "sifu", "singularity", "siphon", "six", "skul", "sloth",
        "sly_cooper", "sonic", "soul_reaper", "spiderman", "stone_monarch", "swiftness", "tarnished",
        "tidecaller", "traveler", "unkindled_ash", "v1", "v_merc", "vault_dweller", "vergil",
        "vermilion_emperor", "wrath", "wukong", "yoo_joonghyuk", "yu_boxer", "yugi_moto", "zelda"
    };
}

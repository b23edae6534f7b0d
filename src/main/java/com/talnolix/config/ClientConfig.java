/*
 * Declares the client display options as one Forge config spec, built once in a static block.
 * Popup toggles and the popup duration scale go under a "popups" section, and HUD switches,
 * positions and the haunt flash mode go under "hud". Each public field is the handle for one key,
 * assigned as that key is defined. SPEC is built last, after every handle exists.
 */
package com.talnolix.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client-side display options: popups and the HUD.
 */
public final class ClientConfig {
    /**
     * Built only after both sections are pushed and popped, so it holds every value defined here.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue POPUPS;
    public static final ForgeConfigSpec.BooleanValue POPUP_WORLD_BOSSES;
    public static final ForgeConfigSpec.BooleanValue POPUP_MEMORIES;
    public static final ForgeConfigSpec.BooleanValue POPUP_ECHOES;
    public static final ForgeConfigSpec.DoubleValue  POPUP_SECONDS_SCALE;
    public static final ForgeConfigSpec.BooleanValue POPUP_SOUNDS;
    public static final ForgeConfigSpec.BooleanValue POPUP_WALLET;   // payments received
    public static final ForgeConfigSpec.BooleanValue HUD_WALLET;     // persistent coin readout

    public static final ForgeConfigSpec.BooleanValue POPUP_RESEARCH; // creature level-ups
    public static final ForgeConfigSpec.BooleanValue POPUP_QUESTS;   // quest started/ready/done
    public static final ForgeConfigSpec.BooleanValue POPUP_GOALS;    // server goal started/ended

    public static final ForgeConfigSpec.BooleanValue HUD_TRACKER;    // quest tracker panel
    /**
     * Default 0.30 puts the tracker's top edge 30% of the way down the screen.
     */
    public static final ForgeConfigSpec.DoubleValue  HUD_TRACKER_Y;  // its top edge, as a screen fraction

    public static final ForgeConfigSpec.BooleanValue HUD_WAYPOINTS;     // waypoint beams and pointer

    public static final ForgeConfigSpec.BooleanValue HUD_FEAR_DREAD;       // Fear and Dread indicator
    public static final ForgeConfigSpec.BooleanValue HUD_FEAR_DREAD_ALWAYS; // show at zero
    /**
     * Bounded to plus or minus 4000 pixels by the range given at its definition.
     */
    public static final ForgeConfigSpec.IntValue     HUD_FEAR_DREAD_X;     // layout nudge, GUI px
    public static final ForgeConfigSpec.IntValue     HUD_FEAR_DREAD_Y;

    public static final ForgeConfigSpec.EnumValue<HauntFlash> HAUNT_FLASH; // jump-scare screen flash

    /**
     * The config file stores these constant names, so renaming a constant changes which text the
     * file accepts.
     */
    public enum HauntFlash { FULL, SOFT, OFF }

    static {
        // Each comment call applies to the next define or push, and push and pop open and close a
        // section, so the order of calls sets both key paths and their comments.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Keys defined until the matching pop sit under this section, such as popups.enabled and
        // popups.durationScale.
        b.comment("Popups in the top right corner of the screen. The chat messages stay either way.")
         .push("popups");
        POPUPS = b.comment("Show popups at all")
                .define("enabled", true);
        POPUP_WORLD_BOSSES = b.comment("A world boss on its way (counting down to its arrival) and one that has landed (counting down to when it leaves)")
                .define("worldBosses", true);
        POPUP_MEMORIES = b.comment("A new Memory in your soul (or your Vault)")
                .define("memories", true);
        POPUP_ECHOES = b.comment("A new Echo")
                .define("echoes", true);
        // With the usual 8 s, the 0.25 to 4.0 range gives 2 s to 32 s; an arrival's 16 s gives 4 s
        // to 64 s.
        POPUP_SECONDS_SCALE = b.comment("How long Memory, Echo and arrival popups stay, as a multiple of the usual (8 s; 16 s for an arrival).",
                        "A countdown always stays until it ends.")
                .defineInRange("durationScale", 1.0, 0.25, 4.0);
        POPUP_SOUNDS = b.comment("A bell when a world boss is on its way")
                .define("sounds", true);
        POPUP_WALLET = b.comment("Another player paying into your wallet")
                .define("payments", true);
        POPUP_RESEARCH = b.comment("A creature researched to a new level (Glimpsed, Studied, Known, Mastered)")
                .define("research", true);
        POPUP_QUESTS = b.comment("A quest started, ready to hand in, or done")
                .define("quests", true);
        POPUP_GOALS = b.comment("A server goal started, reached or failed")
                .define("serverGoals", true);
        // Without this pop the "hud" section would nest inside "popups" and its keys would become
        // popups.hud.*.
        b.pop();

        b.comment("The HUD").push("hud");
        HUD_WALLET = b.comment("Show your wallet (Fate Weave Coins and Clan Marks) in the bottom right corner")
                .define("wallet", true);
        HUD_TRACKER = b.comment("Show the quests you track (and the server goal) on the right side of the screen")
                .define("questTracker", true);
        // A value in the file outside 0.0 to 1.0 fails the spec's range check.
        HUD_TRACKER_Y = b.comment("How far down the screen the quest tracker starts (0 = top, 1 = bottom)")
                .defineInRange("questTrackerY", 0.30, 0.0, 1.0);
        HUD_WAYPOINTS = b.comment("Show waypoints (the Nightmare Gateway, while you're an Aspirant): a beam of light over the spot, its name and",
                        "distance above it, and a line under the soul panel pointing the way")
                .define("waypoints", true);
        HUD_FEAR_DREAD = b.comment("Show the Fear and Dread indicator beside the hotbar")
                .define("fearDreadHud", true);
        HUD_FEAR_DREAD_ALWAYS = b.comment("Show it even when your Dread and Fear are both 0")
                .define("fearDreadHudAlwaysShow", false);
        // Zero keeps the indicator at its usual place; the same plus or minus 4000 px bound
        // applies to the Y nudge below.
        HUD_FEAR_DREAD_X = b.comment("Move the indicator this far right from its usual place, in GUI pixels (negative is left)")
                .defineInRange("fearDreadHudX", 0, -4000, 4000);
        HUD_FEAR_DREAD_Y = b.comment("Move the indicator this far down from its usual place, in GUI pixels (negative is up)")
                .defineInRange("fearDreadHudY", 0, -4000, 4000);
        // Defaults to FULL; only HauntFlash names are accepted.
        HAUNT_FLASH = b.comment("Haunting jump scares flash the screen: FULL, SOFT (fainter and shorter) or OFF. The sound and the rest of the scare stay.")
                .defineEnum("hauntScreenFlash", HauntFlash.FULL);
        b.pop();

        // build runs after the final pop, so both sections are closed when SPEC is made.
        SPEC = b.build();
    }

    /**
     * The class holds only statics, so it is never instantiated.
     */
    private ClientConfig() {}
}

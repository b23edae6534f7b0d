/*
 * Keeps a single tagged Weaver guide in the Gate Court and answers players who talk to him. A
 * server tick handler checks the Court around each player there, removes extra tagged guides and
 * spawns one when none is found. An interaction handler recognises the guide by TAG and sends the
 * player chat lines built from the season, the mythic front, front ranks and carried relics. TAG
 * is the only link between the two handlers.
 */
package com.talnolix.rift.dream.court;

import com.talnolix.dream.region.Regions;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.Seasons;
import com.talnolix.rift.dream.front.FrontRegion;
import com.talnolix.rift.dream.front.FrontRules;
import com.talnolix.rift.dream.haven.HavenNpc;
import com.talnolix.rift.dream.haven.Role;
import com.talnolix.rift.relic.MythicFront;
import com.talnolix.rift.relic.Relics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The Court's guide: a Weaver kept standing in the Gate Court who, when spoken to, reports the season, the current
 *  mythic front, how many fronts the player holds rank for, and how many of the seven relics they carry. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class CourtGuide {
    public static final String TAG = "ssr_court_guide";

    private CourtGuide() { }

    /** Every 100 ticks, spawns the guide if a player is in the Court and he is missing, and removes duplicates. */
    @SubscribeEvent
    public static void keep(TickEvent.ServerTickEvent event) {
        // Runs in the END phase once per 100 ticks, on ticks whose count is 7 modulo 100 (107, 207
        // and so on).
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 7) {
            return;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // Players outside the Court are skipped, so nothing happens while the Court is empty.
            if (!(Regions.of(player) instanceof GateCourtRegion)) {
                continue;
            }
            ServerLevel court = player.m_284548_();
            // The guide's spot is 11 blocks east of the centre at z 1, which is x 40107 with the
            // current centre.
            int sx = GateCourt.cx() + 11, sz = 1;
            // Skipped while the spot's chunk is not loaded, so no entity is placed into an
            // unloaded area.
            if (!court.m_46805_(new BlockPos(sx, 64, sz))) {
                continue;
            }
            // Searches 40 blocks either side of the centre on X and 20 on Z over the full build
            // height; a guide that wanders outside this box is not found and another is spawned.
            AABB area = new AABB(GateCourt.cx() - 40, -64, -20, GateCourt.cx() + 40, 320, 20);
            List<HavenNpc> present = court.m_6443_(HavenNpc.class, area,
                    npc -> npc.m_19880_().contains(TAG));
            if (!present.isEmpty()) {
                // Keeps the first guide in the list and discards every other one, starting at
                // index 1.
                for (int i = 1; i < present.size(); i++) {
                    present.get(i).m_146870_();
                }
                continue;
            }
            HavenNpc guide = RiftRegistry.HAVEN_NPCS.get(Role.WEAVER).get().m_20615_(court);
            if (guide == null) {
                continue;
            }
            // The guide is set on the top motion-blocking block of that column, so he stands on
            // whatever surface is there.
            BlockPos ground = court.m_5452_(Heightmap.Types.MOTION_BLOCKING, new BlockPos(sx, 0, sz));
            guide.m_7678_(sx + 0.5, ground.m_123342_(), sz + 0.5, 0, 0);
            guide.m_20049_(TAG);
            guide.m_6593_(Component.m_237115_("ssriftbound.guide.name")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            guide.m_20340_(true);
            // Initialised as a command spawn at the local difficulty before being added to the
            // level.
            guide.m_6518_(court, court.m_6436_(guide.m_20183_()),
                    MobSpawnType.COMMAND, null, null);
            court.m_7967_(guide);
        }
    }

    /** Speaking to him with the main hand shows the report; crouching also lists the fronts still closed. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void talk(PlayerInteractEvent.EntityInteract event) {
        // Only tagged guides and main-hand interactions are handled, so the offhand event for the
        // same click does not print the report twice.
        if (!(event.getTarget() instanceof HavenNpc npc) || !npc.m_19880_().contains(TAG)
                || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Cancelled on both sides before the player check, so lower-priority handlers and the
        // entity's normal interaction are skipped and the client sees a success result.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.f_8924_;
        Seasons seasons = Seasons.get(server);
        // The season name is looked up by index in Seasons.NAMES and sent with the days remaining.
        player.m_213846_(Component.m_237110_("ssriftbound.guide.hello", Seasons.NAMES[seasons.index()],
                seasons.daysLeft()).m_130940_(ChatFormatting.GOLD));

        FrontRegion mythic = MythicFront.current(server);
        // A null current front sends the gray no-front line instead.
        player.m_213846_(mythic == null ? Component.m_237115_("ssriftbound.guide.mythic_none")
                        .m_130940_(ChatFormatting.GRAY)
                : Component.m_237110_("ssriftbound.guide.mythic",
                        Component.m_237115_("region.ssriftbound." + mythic.key))
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));

        List<Component> closed = new ArrayList<>();
        int rights = 0;
        // Each front either adds to the rank count or joins the closed list, so rights plus
        // closed.size() always equals the number of fronts.
        for (FrontRegion front : FrontRegion.ALL) {
            if (FrontRules.hasRank(player, front)) {
                rights++;
            } else {
                closed.add(Component.m_237115_("region.ssriftbound." + front.key));
            }
        }
        player.m_213846_(Component.m_237110_("ssriftbound.guide.open", rights, FrontRegion.ALL.size())
                .m_130940_(ChatFormatting.GRAY));
        if (player.m_6144_() && !closed.isEmpty()) {
            Component list = Component.m_237119_();
            // Builds a comma-separated list: for closed fronts A, B and C it yields A, then A, B,
            // then A, B, C.
            for (int i = 0; i < closed.size(); i++) {
                list = Component.m_237119_().m_7220_(list).m_130946_(i == 0 ? "" : ", ").m_7220_(closed.get(i));
            }
            player.m_213846_(Component.m_237110_("ssriftbound.guide.closed", list)
                    .m_130940_(ChatFormatting.RED));
        }
        // relics carried in the main inventory or offhand, base or awakened
        int held = 0;
        // Counts relic indices, not stacks: a base and an awakened copy of the same relic, or
        // several stacks of it, add one, so the total never exceeds 7.
        for (int i = 0; i < 7; i++) {
            boolean has = false;
            for (NonNullList<ItemStack> stacks : List.of(player.m_150109_().f_35974_, player.m_150109_().f_35976_)) {
                for (ItemStack stack : stacks) {
                    if (stack.m_150930_(Relics.RELICS.get(i).get()) || stack.m_150930_(Relics.AWAKENED.get(i).get())) {
                        has = true;
                    }
                }
            }
            if (has) {
                held++;
            }
        }
        player.m_213846_(Component.m_237110_("ssriftbound.guide.relics", held + "/7")
                .m_130940_(ChatFormatting.GRAY));
    }
}

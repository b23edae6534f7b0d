/*
 * Keeps worlds and players saved under the older dead lights naming working under the Lantern Host
 * names, using three independent Forge event handlers that share only the string constants below.
 * Missing entity mappings in the shadowslave namespace that match the old id are remapped to the
 * Lantern Host type. At login, persisted keys starting with the old prefix are moved to the new
 * prefix. A typed old command is parsed again as the new one. The login handler runs at highest
 * priority so renamed keys are already in place for lower-priority login handlers, such as the
 * guide unlock check.
 */
package com.talnolix.worldboss;

import com.mojang.brigadier.ParseResults;
import com.talnolix.TalnoLix;
import com.talnolix.registry.ModEntities;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

/**
 * Carries old "dead lights" names forward to the Lantern Host:
 * <ul>
 *   <li>{@link #onMissingMappings} remaps the old entity id to the Lantern
 *       Host entity type;</li>
 *   <li>{@link #onLogin} moves each player's saved values from the old key
 *       prefix to the new one;</li>
 *   <li>{@link #onCommand} rewrites the old command to the new one.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LanternHostRename {

    /** The persisted-data name used before the rename. */
    static final String OLD_DATA = "shadowslave_dead_lights";

    private static final String OLD_ID = "dead_lights";
    /**
     * Old keys are the data name plus an underscore; for example shadowslave_dead_lights_offered
     * becomes shadowslave_lantern_host_offered, since only the text after the prefix is carried
     * over.
     */
    private static final String OLD_KEY = OLD_DATA + "_";
    private static final String NEW_KEY = "shadowslave_lantern_host_";

    private static final String OLD_COMMAND = "ss deadlights";
    private static final String NEW_COMMAND = "ss lanternhost";

    private LanternHostRename() {}

    @SubscribeEvent
    public static void onMissingMappings(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<EntityType<?>> m : event.getMappings(
                ForgeRegistries.Keys.ENTITY_TYPES, "shadowslave")) {
            // Mappings whose key does not match OLD_ID are skipped and left as they are.
            if (!OLD_ID.equals(m.getKey().m_135815_())) continue;
            m.remap(ModEntities.LANTERN_HOST.get());
            TalnoLix.LOGGER.info("Shadow Slave: entity id {} is now {}.",
                    m.getKey(), ModEntities.LANTERN_HOST.getId());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        CompoundTag tag = HauntDread.persisted(sp);
        int moved = 0;
        // The keys are copied into a list first because entries are removed from the tag inside
        // the loop.
        for (String key : List.copyOf(tag.m_128431_())) {
            if (!key.startsWith(OLD_KEY)) continue;
            String renamed = NEW_KEY + key.substring(OLD_KEY.length());
            Tag value = tag.m_128423_(key);
            // A value already stored under the new name wins: the old value is copied only when
            // the new key is absent. The old key is removed and counted as moved either way, so a
            // duplicate is discarded rather than overwriting newer data.
            if (value != null && !tag.m_128441_(renamed)) tag.m_128365_(renamed, value);
            tag.m_128473_(key);
            moved++;
        }
        if (moved > 0) {
            TalnoLix.LOGGER.info(
                    "Shadow Slave: moved {} saved Dread values on {} to their new names.",
                    moved, sp.m_36316_().getName());
        }
    }

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        ParseResults<CommandSourceStack> parse = event.getParseResults();
        String input = parse.getReader().getString();
        // Matches the exact old command or the old command followed by a space, so ss deadlights
        // spawn is rewritten but ss deadlightsX is not.
        if (!input.equals(OLD_COMMAND) && !input.startsWith(OLD_COMMAND + " ")) return;
        String command = NEW_COMMAND + input.substring(OLD_COMMAND.length());
        // The rewritten text is parsed again with the same dispatcher and source, replacing the
        // results the event carries forward.
        event.setParseResults(parse.getContext().getDispatcher()
                .parse(command, parse.getContext().getSource()));
    }
}

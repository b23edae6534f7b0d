package com.talnolix.rift.skill;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.talnolix.rift.net.RiftNet;
import com.talnolix.rift.net.SkillSyncPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends a player's skill state to their own client: XP totals and node levels per tree,
 * plus the tree definitions when {@code withTrees} is set.
 */
public final class SkillSync {

    private SkillSync() {}

    /**
     * Trees are sent only when asked for, since their JSON can be large; state is always sent.
     */
    public static void send(ServerPlayer p, boolean withTrees) {
        String trees = "";
        if (withTrees) {
            JsonArray arr = new JsonArray();
            for (SkillTree t : SkillData.all()) arr.add(JsonParser.parseString(t.json()));
            trees = arr.toString();
        }
        CompoundTag state = new CompoundTag();
        for (SkillTree t : SkillData.all()) {
            // Goes through SkillState.tree, so syncing also creates empty tree entries for trees
            // the player has never touched.
            CompoundTag src = SkillState.tree(p, t.id());
            CompoundTag one = new CompoundTag();
            one.m_128356_("xp", src.m_128454_("xp"));
            // Sends a copy, so the packet cannot share the player's live node compound.
            one.m_128365_("nodes", src.m_128469_("nodes").m_6426_());
            state.m_128365_(t.id(), one);
        }
        RiftNet.sendTo(p, new SkillSyncPacket(withTrees, trees, state));
    }
}

// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends TieredItem {
    private final TagKey<Block> blocks;
    protected final float f_40980_; // speed
    private final float attackDamage;
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    public DiggerItem(float damage, float speed, Tier tier, TagKey<Block> blocks, Properties p) {
        super(tier, p);
        this.blocks = blocks; this.f_40980_ = tier.m_6624_(); this.attackDamage = damage + tier.m_6631_();
        this.defaultModifiers = ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Tool modifier", attackDamage, AttributeModifier.Operation.ADDITION))
                .put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Tool modifier", speed, AttributeModifier.Operation.ADDITION))
                .build();
    }
    public float m_40998_() { return attackDamage; }
    @Override public float m_8102_(ItemStack stack, BlockState state) { return state.m_204336_(blocks) ? f_40980_ : 1.0F; }
    /**
     * Mining never wears the tool here; Minecraft's DiggerItem m_6813_ takes one point for each
     * block that is not instantly broken.
     */
    @Override public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        stack.m_41622_(2, attacker, e -> e.m_21166_(EquipmentSlot.MAINHAND));
        return true;
    }
    @Override public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? defaultModifiers : super.m_7167_(slot);
    }
    // Right tool and a tier level high enough for the block's needs-tool tag.
    @Override public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Forge checks the tier through TierSortingRegistry instead; Minecraft's DiggerItem also
        // answers m_8096_ by tag and level, which stays false here.
        int level = m_43314_().m_6604_();
        if (level < 3 && state.m_204336_(BlockTags.NEEDS_DIAMOND_TOOL)) return false;
        if (level < 2 && state.m_204336_(BlockTags.NEEDS_IRON_TOOL)) return false;
        if (level < 1 && state.m_204336_(BlockTags.NEEDS_STONE_TOOL)) return false;
        return state.m_204336_(blocks);
    }
}

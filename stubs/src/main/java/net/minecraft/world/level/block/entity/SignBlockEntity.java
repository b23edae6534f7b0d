// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

// A sign's front and back text and whether it is waxed.
public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText(), backText = new SignText();
    private boolean isWaxed;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58924_, pos, state); }

    public boolean m_276956_(SignText text, boolean front) { // setText
        if (front) frontText = text; else backText = text;
        m_6596_();
        return true;
    }
    public boolean m_277031_(boolean waxed) { if (isWaxed == waxed) return false; isWaxed = waxed; m_6596_(); return true; } // setWaxed
    public SignText m_277142_() { return frontText; } // getFrontText

}

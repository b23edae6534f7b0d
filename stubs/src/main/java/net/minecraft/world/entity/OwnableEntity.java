// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable UUID m_21805_();                                                   // getOwnerUUID
    @Nullable default UUID getOwnerUUID() { return m_21805_(); }
}

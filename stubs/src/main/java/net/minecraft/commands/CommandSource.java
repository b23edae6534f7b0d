// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where command feedback goes. */
public interface CommandSource {
    /**
     * Unlike Minecraft's, this NULL accepts all feedback.
     */
    CommandSource f_80164_ = message -> { };                                               // NULL

    void m_213846_(Component message);                                                    // sendSystemMessage
    default boolean m_6999_() { return true; }                                            // acceptsSuccess
    default boolean m_7028_() { return true; }                                            // acceptsFailure
    default boolean m_6102_() { return true; }                                            // shouldInformAdmins
}

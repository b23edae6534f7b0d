// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

/** The player at this client. */
public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
    public Input f_108618_ = new KeyboardInput(); // input

    private final java.util.List<net.minecraft.network.chat.Component> messages = new java.util.ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }
    /** Every chat line shown at this client (client commands, client-side messages), oldest first. */
    public java.util.List<net.minecraft.network.chat.Component> messages() { return java.util.Collections.unmodifiableList(messages); }
    @Override public void m_213846_(net.minecraft.network.chat.Component message) { messages.add(message); } // sendSystemMessage
    /**
     * Action-bar text joins the chat list here; Minecraft shows it above the hotbar instead.
     */
    @Override public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) { messages.add(message); } // displayClientMessage
    @Override public boolean m_6999_() { return true; } // acceptsSuccess
    @Override public boolean m_7028_() { return true; } // acceptsFailure
    /**
     * Fixed here; Minecraft reads these from the player list.
     */
    @Override public boolean m_5833_() { return false; } // isSpectator
    @Override public boolean m_7500_() { return false; } // isCreative
    @Override public boolean m_6109_() { return true; } // isControlledByLocalInstance: this client moves its player
    /** aiStep: the movement keys read, as the player's strafe, forward and jumping (slowed while crouching), then the step. */
    @Override public void m_8107_() {
        if (f_108618_ instanceof KeyboardInput keys) keys.tick(m_20089_() == net.minecraft.world.entity.Pose.CROUCHING);
        f_20900_ = f_108618_.leftImpulse;
        f_20902_ = f_108618_.forwardImpulse;
        f_20899_ = f_108618_.f_108572_;
        super.m_8107_();
    }
    /** closeContainer: the server is told (its player closes its menu), then this side closes. */
    @Override public void m_6915_() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91072_ != null) mc.f_91072_.sendContainerClose();
        clientSideCloseContainer();
    }
    /** clientSideCloseContainer: back on the inventory menu, the screen closed (also the server's close packet, handled here). */
    public void clientSideCloseContainer() {
        super.m_6915_();
        net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
    }
}

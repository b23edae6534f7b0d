// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final ResourceKey<DamageType> key;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    public DamageSource(ResourceKey<DamageType> key, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 position) {
        this.key = key;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(ResourceKey<DamageType> key, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(key, directEntity, causingEntity, null);
    }

    public DamageSource(ResourceKey<DamageType> key) { this(key, null, null, null); }

    public DamageType m_269150_() { return DamageTypes.type(key); }
    public String m_19385_() { return m_269150_().msgId(); }

    @Nullable public Entity m_7639_() { return causingEntity; }
    @Nullable public Entity getEntity() { return m_7639_(); }
    @Nullable public Entity m_7640_() { return directEntity; }
    @Nullable public Entity getDirectEntity() { return m_7640_(); }

    @Nullable public Vec3 m_7270_() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    public boolean m_269014_() { return causingEntity != directEntity; }
    public boolean m_19390_() { return causingEntity instanceof Player p && p.m_150110_().f_35937_; }

    public boolean m_276093_(ResourceKey<DamageType> type) { return key == type; }
    public boolean is(ResourceKey<DamageType> type) { return m_276093_(type); }
    public boolean m_269533_(TagKey<DamageType> tag) { return tag.containsId(key.m_135782_()); }
    public boolean is(TagKey<DamageType> tag) { return m_269533_(tag); }

    public Component m_6157_(LivingEntity victim) {
        String base = "death.attack." + m_19385_();
        Entity killer = causingEntity != null ? causingEntity : directEntity;
        if (killer == null) {
            LivingEntity credit = victim.m_21232_();
            return credit != null ? Component.m_237110_(base + ".player", victim.m_5446_(), credit.m_5446_()) : Component.m_237110_(base, victim.m_5446_());
        }
        // Unlike Minecraft, this stub never uses the ".item" death message, which also names a
        // custom-named item held by the causing entity.
        return Component.m_237110_(base, victim.m_5446_(), killer.m_5446_());
    }

    @Override public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}

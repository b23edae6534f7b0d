/*
 * Draws the quartermaster with a GeckoLib model whose texture is chosen for each entity from its
 * clan key. No glowing layer is added, so only the base texture is drawn.
 */
package com.talnolix.client.renderer;

import com.talnolix.TalnoLix;
import com.talnolix.entity.Quartermaster;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Picks the quartermaster's texture by clan. Clans listed in {@link #KNOWN} get their own
 * texture (cached per clan); any other clan uses the plain texture.
 */
public class QuartermasterRenderer extends GeoEntityRenderer<Quartermaster> {
    private static final ResourceLocation PLAIN = TalnoLix.id("textures/entity/quartermaster.png");
    /**
     * Lazily filled texture cache. Only KNOWN clans reach it, so it holds at most seven entries,
     * one per listed clan.
     */
    private static final Map<String, ResourceLocation> BY_CLAN = new HashMap<>();
    private static final Set<String> KNOWN = Set.of(
            "valor", "song", "night", "ashen_spear", "silent_tide", "iron_lantern", "woven_star");

    public QuartermasterRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel<>(TalnoLix.id("quartermaster"), true) {
            @Override
            public ResourceLocation getTextureResource(Quartermaster q) {
                String clan = q.clanKey();
                // A null or unlisted clan returns before the cache, so arbitrary clan strings
                // cannot grow it.
                if (clan == null || !KNOWN.contains(clan)) return PLAIN;
                // For example, clan "ashen_spear" yields
                // textures/entity/quartermaster_ashen_spear.png in the mod namespace, built once
                // and then reused.
                return BY_CLAN.computeIfAbsent(clan, c ->
                        TalnoLix.id("textures/entity/quartermaster_" + c + ".png"));
            }
        });
        this.f_114477_ = 0.5f;
    }
}

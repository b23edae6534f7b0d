/*
 * Creates one particle type per name in SHAPES, registered as fx_<shape> under the mod's ids and
 * kept in TYPES. On the client, the providers event then links each type to its sprite set, caches
 * that set in SPRITES for sprites(shape), and builds FxParticle instances with fixed defaults. The
 * registration event has to run first, since providers reads TYPES.
 */
package com.talnolix.client.fx;

import com.talnolix.TalnoLix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

/** One particle type per engine shape, all sharing one factory. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FxParticles {
  /** The shapes the engine ships. */
  public static final List<String> SHAPES = List.of("glow", "spark", "shard", "feather", "chain", "thread",
      "scale", "rune", "card", "ember", "wisp", "blade", "ring", "drop", "bolt", "crescent");

  private FxParticles() {}

  private static final Map<String, SimpleParticleType> TYPES = new HashMap<>();

  @SubscribeEvent
  public static void register(RegisterEvent event) {
    event.register(Registries.f_256890_, helper -> {
      for (String shape : SHAPES) {
        SimpleParticleType type = new SimpleParticleType(true); // overrides the particle limiter
        TYPES.put(shape, type);
        helper.register(TalnoLix.id("fx_" + shape), type);
      }
    });
  }

  /** Client half: sprite linking deferred to the providers event. */
  @Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
  public static final class Client {
    /**
     * Filled when each sprite-set callback runs; sprites returns null before that, or for a name
     * not in SHAPES.
     */
    private static final Map<String, SpriteSet> SPRITES = new HashMap<>();

    @SubscribeEvent
    public static void providers(RegisterParticleProvidersEvent event) {
      for (String shape : SHAPES) {
        event.registerSpriteSet(TYPES.get(shape), sprites -> {
          SPRITES.put(shape, sprites);
          // Particles spawned through the type itself are white, size 0.2 (starting at 0.13 after
          // FxParticle's 0.65 factor), live 20 ticks, with no gravity, drag 0.92 and no spin.
          return (type, level, x, y, z, vx, vy, vz) -> new FxParticle(level, x, y, z, vx, vy, vz,
              sprites, 0xFFFFFF, 0.2f, 20, 0f, 0.92f, 0f);
        });
      }
    }

    public static SpriteSet sprites(String shape) { return SPRITES.get(shape); }
    private Client() {}
  }
}

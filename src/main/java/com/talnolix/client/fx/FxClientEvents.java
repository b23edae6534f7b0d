/*
 * Wires the FX system into the client. On the mod bus, each player skin renderer whose model is
 * exactly the base PlayerModel gets an AnimatedPlayerModel baked from the matching layer, written
 * into the renderer's private model field by reflection. On the Forge bus, a client-side /ssclient
 * fx command either reports FxLibrary's loaded Aspects and problems or previews one entry through
 * FxPlayer.preview.
 */
package com.talnolix.client.fx;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.TalnoLix;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** All the client hookups in one place: the animated player model, preview commands. */
public final class FxClientEvents {
  private FxClientEvents() {}

  @Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
  public static final class ModBus {
    @SubscribeEvent public static void addLayers(EntityRenderersEvent.AddLayers event) {
      for (String skin : event.getSkins()) {
        PlayerRenderer renderer = event.getSkin(skin);
        if (renderer == null) continue;
        // The exact-class test also skips a renderer that already holds an AnimatedPlayerModel, so
        // this never wraps a model twice.
        if (renderer.m_7200_().getClass() != PlayerModel.class) continue; // someone else already swapped it
        // Only the skin name "slim" gets the slim layer and slim flag; every other skin gets the
        // wide layer.
        boolean slim = skin.equals("slim");
        AnimatedPlayerModel model = new AnimatedPlayerModel(
            event.getEntityModels().m_171103_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim);
        // Writes the new model into LivingEntityRenderer's field named f_115290_.
        ObfuscationReflectionHelper.setPrivateValue(LivingEntityRenderer.class, renderer, model, "f_115290_");
      }
    }

    private ModBus() {}
  }

  @Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
  public static final class ForgeBus {
    @SubscribeEvent public static void commands(RegisterClientCommandsEvent event) {
      event.getDispatcher().register(Commands.m_82127_("ssclient")
          .then(Commands.m_82127_("fx")
              .then(Commands.m_82127_("check").executes(ctx -> {
                var mc = Minecraft.m_91087_();
                // Both commands return 0 when there is no local player, since every reply is sent
                // to that player.
                if (mc.f_91074_ == null) return 0;
                mc.f_91074_.m_213846_(Component.m_237113_(
                    "Ability looks: " + FxLibrary.all().size() + " Aspects, " + FxLibrary.problems().size()
                        + " problems"));
                // Prints at most the first 12 problems; the full list stays in FxLibrary.problems
                // and the log.
                FxLibrary.problems().stream().limit(12).forEach(p -> mc.f_91074_
                    .m_213846_(Component.m_237113_(p)));
                return 1;
              }))
              .then(Commands.m_82129_("aspect", StringArgumentType.word())
                  .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                      FxLibrary.all().keySet().stream().map(ResourceLocation::m_135815_), b))
                  .then(Commands.m_82129_("entry", StringArgumentType.greedyString()).executes(ctx -> {
                    var mc = Minecraft.m_91087_();
                    if (mc.f_91074_ == null) return 0;
                    // Suggestions offer only the path of each loaded Aspect id, and the typed word
                    // is rebuilt into an id with TalnoLix.id before lookup.
                    ResourceLocation aspect = TalnoLix.id(StringArgumentType.getString(ctx, "aspect"));
                    // The entry is a greedy string, so it takes the rest of the line, spaces
                    // included.
                    String entry = StringArgumentType.getString(ctx, "entry");
                    boolean ok = FxPlayer.preview(mc.f_91074_, aspect, entry);
                    if (!ok) mc.f_91074_.m_213846_(
                        Component.m_237113_("Nothing called " + entry + " for " + aspect.m_135815_()));
                    // Reports 1 on a successful preview and 0 after the not-found message.
                    return ok ? 1 : 0;
                  })))));
    }

    private ForgeBus() {}
  }
}

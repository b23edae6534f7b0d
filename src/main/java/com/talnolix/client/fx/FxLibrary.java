/*
 * Reloads ability visuals from resource packs in two passes over the JSON files of ability_fx:
 * first every file whose path is _clips contributes named clips, then every other file not
 * starting with an underscore becomes one Aspect whose keys are entries, plus an optional palette.
 * Parse failures and dangling references are collected as text problems rather than stopping the
 * reload. When both passes finish, the three static tables are replaced together, and clip, entry,
 * all and problems read them.
 */
package com.talnolix.client.fx;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The resource-pack side of ability visuals: one JSON file per Aspect under ability_fx/.
 * A _clips.json inside the folder holds the animation clips; each Aspect file may declare a "palette"
 * of named colours for its entries.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FxLibrary extends SimpleJsonResourceReloadListener {
  private static final Logger LOG = LogUtils.getLogger();

  private static Map<String, FxClip> clips = Map.of();
  private static Map<ResourceLocation, Map<String, FxEntry>> aspects = Map.of();
  /**
   * Empty until the first reload, so lookups return null and the check command shows zero.
   */
  private static List<String> problems = List.of();

  public FxLibrary() { super(new Gson(), "ability_fx"); }

  @SubscribeEvent
  public static void register(RegisterClientReloadListenersEvent event) {
    event.registerReloadListener(new FxLibrary());
  }

  protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
    Map<String, FxClip> newClips = new HashMap<>();
    Map<ResourceLocation, Map<String, FxEntry>> newAspects = new HashMap<>();
    List<String> issues = new ArrayList<>();

    // Clips load before any Aspect so each entry's anim can be checked against the full set.
    files.forEach((id, json) -> {
      if (!id.m_135815_().equals("_clips")) return;
      for (var e : json.getAsJsonObject().entrySet()) {
        // Each clip is parsed on its own, so a bad one becomes a problem while the rest still
        // load; same-named clips from several _clips files overwrite, the last one visited
        // winning.
        try { newClips.put(e.getKey(), FxClip.parse(e.getValue().getAsJsonObject())); }
        catch (RuntimeException ex) { issues.add("clip " + e.getKey() + ": " + ex.getMessage()); }
      }
    });

    files.forEach((id, json) -> {
      if (id.m_135815_().startsWith("_")) return; // private files: _clips and anything underscored
      Map<String, FxEntry> entries = new HashMap<>();
      var root = json.getAsJsonObject();
      Map<String, Integer> palette = new HashMap<>();
      if (root.has("palette")) {
        root.getAsJsonObject("palette").entrySet().forEach(c -> {
          // Palette values are parsed against an empty palette, so a "$" reference inside the
          // palette itself resolves to white.
          try { palette.put(c.getKey(), FxEntry.color(c.getValue().getAsString(), Map.of())); }
          catch (RuntimeException ex) { issues.add(id.m_135815_() + "/palette/" + c.getKey() + ": " + ex.getMessage()); }
        });
      }

      for (var e : root.entrySet()) {
        if (e.getKey().equals("palette")) continue;
        try {
          FxEntry entry = FxEntry.parse(e.getValue().getAsJsonObject(), palette);
          entries.put(e.getKey(), entry);
          // Reference checks only add problems; the entry is still kept and usable.
          if (!entry.anim().isEmpty() && !newClips.containsKey(entry.anim())) {
            issues.add(id.m_135815_() + "/" + e.getKey() + ": no clip called " + entry.anim());
          }
          for (FxEntry.Emitter em : entry.fx()) {
            String p = em.p();
            // Particles named "fx:" must be one of FxParticles.SHAPES; any other name must be
            // "dust" or something FxPlayer.vanillaParticle accepts.
            if (p.startsWith("fx:") && !FxParticles.SHAPES.contains(p.substring(3))) {
              issues.add(id.m_135815_() + "/" + e.getKey() + ": no particle shape " + p);
            } else if (!p.startsWith("fx:") && !p.equals("dust") && FxPlayer.vanillaParticle(p) == null) {
              issues.add(id.m_135815_() + "/" + e.getKey() + ": can't use particle " + p);
            }
            if (!FxPlayer.SHAPES.contains(em.shape())) {
              issues.add(id.m_135815_() + "/" + e.getKey() + ": no emitter shape " + em.shape());
            }
          }
        } catch (RuntimeException ex) {
          issues.add(id.m_135815_() + "/" + e.getKey() + ": " + ex.getMessage());
        }
      }
      // An Aspect is kept even if every entry failed, giving it an empty map.
      newAspects.put(id, entries);
    });

    // The new maps are built aside and swapped in only here, so readers keep seeing the previous
    // tables until this point.
    clips = newClips;
    aspects = newAspects;
    problems = issues;
    issues.forEach(i -> LOG.warn("[ability_fx] {}", i));
    LOG.info("[ability_fx] {} clips, {} Aspects, {} problems", newClips.size(), newAspects.size(), issues.size());
  }

  @Nullable public static FxClip clip(String name) { return clips.get(name); }

  /** A cast's visuals, or null. Keys with a colon fall back to the part before it. */
  @Nullable
  public static FxEntry entry(ResourceLocation aspect, String key) {
    Map<String, FxEntry> entries = aspects.get(aspect);
    if (entries == null) return null;
    FxEntry exact = entries.get(key);
    if (exact != null) return exact;
    // A missing "strike:2" falls back to "strike"; a key with no colon, or one starting with a
    // colon, returns null.
    int colon = key.indexOf(':');
    return colon > 0 ? entries.get(key.substring(0, colon)) : null;
  }

  public static List<String> problems() { return problems; }

  public static Map<ResourceLocation, Map<String, FxEntry>> all() { return aspects; }

  @Override
  protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller filler) {
    // The parent's reload hook forwards to apply with the same arguments.
    apply(files, manager, filler);
  }
}

// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** One player's progress on every advancement, kept in the world's advancements/<uuid>.json. */
public class PlayerAdvancements {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    private final ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public AdvancementProgress m_135996_(Advancement advancement) {                       // getOrStartProgress
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress p = new AdvancementProgress();
            p.m_8198_(a.criteriaNames(), a.m_138329_());
            return p;
        });
    }
    /** award: a criterion granted; the advancement just completed announces itself to every player, when its display says so. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress progress = m_135996_(advancement);
        boolean wasDone = progress.m_8193_();
        if (!progress.m_8196_(criterion)) return false;
        // Minecraft also needs the announceAdvancements game rule on to announce, and hands out
        // the advancement's rewards on completion; this stub does neither.
        Component line = !wasDone && progress.m_8193_() ? advancement.announcement(player.m_5446_()) : null;
        if (line != null) player.f_8924_.m_6846_().m_240416_(line, false);
        return true;
    }
    public boolean m_135998_(Advancement advancement, String criterion) { return m_135996_(advancement).m_8209_(criterion); } // revoke

    /** Written with the player: each advancement it has progress on, by id, with the criteria it has (and when) and whether it is done. */
    public void save(Path file) throws IOException {
        SimpleDateFormat dates = new SimpleDateFormat(DATE_FORMAT);
        // Minecraft also writes a DataVersion entry into this file; this stub doesn't.
        JsonObject out = new JsonObject();
        progress.forEach((advancement, p) -> {
            if (!p.m_8206_()) return;
            JsonObject criteria = new JsonObject();
            for (String c : p.m_8220_()) criteria.addProperty(c, dates.format(p.obtained(c)));
            JsonObject entry = new JsonObject();
            entry.add("criteria", criteria);
            entry.addProperty("done", p.m_8193_());
            out.add(advancement.m_138327_().toString(), entry);
        });
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(out), StandardCharsets.UTF_8);
    }
    /** Read back when the player logs in: the criteria it had, on the advancements the server still has. */
    public void load(Path file, ServerAdvancementManager advancements) throws IOException {
        if (!Files.isRegularFile(file)) return;
        SimpleDateFormat dates = new SimpleDateFormat(DATE_FORMAT);
        JsonObject in = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            Advancement advancement = e.getValue().isJsonObject() ? advancements.m_136041_(new ResourceLocation(e.getKey())) : null;
            if (advancement == null || !e.getValue().getAsJsonObject().has("criteria")) continue;
            AdvancementProgress p = m_135996_(advancement);
            for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().getAsJsonObject("criteria").entrySet()) {
                try { p.grant(c.getKey(), dates.parse(c.getValue().getAsString())); }
                catch (ParseException ex) { throw new IOException("Bad date for " + e.getKey() + " " + c.getKey(), ex); }
            }
        }
    }
}

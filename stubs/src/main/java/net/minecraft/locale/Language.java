// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.util.FormattedCharSequence;
import org.slf4j.Logger;

/** Translations from every {@code assets/<namespace>/lang/en_us.json} on the classpath. */
public class Language {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile Language instance;
    private final Map<String, String> entries;

    public Language(Map<String, String> entries) { this.entries = entries; }

    public static Language m_128107_() {                                               // getInstance
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) { if ((l = instance) == null) instance = l = loadDefault(); }
        }
        return l;
    }
    public static void m_128114_(Language language) { instance = language; }          // inject

    private static Language loadDefault() {
        Map<String, String> entries = new HashMap<>();
        new ClasspathResourceManager("assets").m_214159_("lang", id -> id.m_135815_().equals("lang/en_us.json")).forEach((id, resource) -> {
            try (Reader reader = resource.m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) entries.putIfAbsent(e.getKey(), e.getValue().getAsString());
            } catch (Exception e) {
                LOGGER.error("Couldn't read language file {}", id, e);
            }
        });
        return new Language(entries);
    }

    public String m_6834_(String key) { return entries.getOrDefault(key, key); }                     // getOrDefault
    public String m_118919_(String key, String fallback) { return entries.getOrDefault(key, fallback); } // getOrDefault
    /**
     * The whole text becomes one plain string in the empty style, so the styles of its parts are
     * lost, unlike Minecraft, which keeps each part's style.
     */
    public FormattedCharSequence m_5536_(FormattedText text) { return FormattedCharSequence.m_13714_(text.getString(), Style.f_131099_); } // getVisualOrder
    public boolean m_6722_(String key) { return entries.containsKey(key); }                          // has
}

// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Text: contents, a style and sibling components appended after it. */
public interface Component extends Message, FormattedText {
    ComponentContents m_214077_();                                                        // getContents
    default ComponentContents getContents() { return m_214077_(); }
    Style m_7383_();                                                                      // getStyle
    List<Component> m_7360_();                                                            // getSiblings

    default MutableComponent m_6879_() { return MutableComponent.m_237204_(getContents()); }                         // plainCopy
    default MutableComponent m_6881_() { return new MutableComponent(getContents(), new ArrayList<>(m_7360_()), m_7383_()); } // copy
    default MutableComponent copy() { return m_6881_(); }
    /** The plain text in this component's own style. */
    default FormattedCharSequence m_7532_() { return FormattedCharSequence.m_13714_(getString(), m_7383_()); } // getVisualOrderText

    /** The plain text: contents resolved (translations through {@link Language}), then every sibling. */
    @Override default String getString() {
        StringBuilder sb = new StringBuilder(contentText(getContents()));
        for (Component sibling : m_7360_()) sb.append(sibling.getString());
        return sb.toString();
    }

    private static String contentText(ComponentContents contents) {
        if (contents instanceof LiteralContents l) return l.text();
        // A keybind always shows the translation of its name in this stub; on a game client the
        // text is instead the name of the key bound to that action, and the name is translated
        // only when no binding uses it.
        if (contents instanceof KeybindContents k) return Language.m_128107_().m_6834_(k.name());
        if (contents instanceof TranslatableContents t) return translate(t);
        return "";
    }

    /** Fills %s / %1$s (and %d) with the arguments; with no entry and no fallback, shows the key and its arguments. */
    private static String translate(TranslatableContents t) {
        Language language = Language.m_128107_();
        Object[] args = t.m_237523_();
        if (t.m_264577_() == null && !language.m_6722_(t.m_237508_())) {
            if (args.length == 0) return t.m_237508_();
            // With no entry and no fallback, the game shows the bare key, because the key itself
            // becomes the pattern. This stub appends the arguments instead: key "a.b" with
            // arguments 1 and "x" gives "a.b [1, x]".
            StringJoiner joined = new StringJoiner(", ", t.m_237508_() + " [", "]");
            for (Object arg : args) joined.add(argText(arg));
            return joined.toString();
        }
        String pattern = t.m_264577_() == null ? language.m_6834_(t.m_237508_()) : language.m_118919_(t.m_237508_(), t.m_264577_());
        Matcher m = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])").matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0, last = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            String conversion = m.group(2);
            if (conversion.equals("%") && m.group(1) == null) { out.append('%'); continue; }
            // This stub accepts %d as well as %s. The game supports only %s and shows the raw
            // pattern for any other conversion, %d included.
            if (!conversion.equals("s") && !conversion.equals("d")) return pattern;      // not a format this host knows
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return pattern;
            out.append(argText(args[index]));
        }
        return out.append(pattern.substring(last)).toString();
    }

    private static String argText(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    static MutableComponent m_237113_(String text) { return MutableComponent.m_237204_(new LiteralContents(text)); }              // literal
    static MutableComponent literal(String text) { return m_237113_(text); }
    static MutableComponent m_237115_(String key) { return MutableComponent.m_237204_(new TranslatableContents(key, null, null)); } // translatable
    static MutableComponent translatable(String key) { return m_237115_(key); }
    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.m_237204_(new TranslatableContents(key, null, args)); } // translatable
    static MutableComponent translatable(String key, Object... args) { return m_237110_(key, args); }
    static MutableComponent m_264568_(String key, String fallback) { return MutableComponent.m_237204_(new TranslatableContents(key, fallback, null)); } // translatableWithFallback
    static MutableComponent m_264642_(String key, String fallback, Object... args) { return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args)); } // translatableWithFallback
    static MutableComponent m_237117_(String name) { return MutableComponent.m_237204_(new KeybindContents(name)); }             // keybind
    static MutableComponent m_237119_() { return MutableComponent.m_237204_(ComponentContents.f_237124_); }                      // empty
    static MutableComponent empty() { return m_237119_(); }
    static Component m_130674_(String text) { return text == null ? m_237119_() : m_237113_(text); }                            // nullToEmpty

    /** Component <-> JSON text ({"text"|"translate"+"with"|"keybind", style keys, "extra"}). */
    class Serializer {
        public static String m_130703_(Component component) { return m_130716_(component).toString(); }          // toJson
        public static MutableComponent m_130701_(String json) {                                                    // fromJson
            return json == null ? null : m_130691_(JsonParser.parseString(json));
        }

        public static JsonElement m_130716_(Component component) {                                                  // toJsonTree
            JsonObject o = new JsonObject();
            ComponentContents c = component.getContents();
            if (c instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) o.addProperty("fallback", t.m_264577_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.m_237523_()) {
                        if (arg instanceof Component ac) with.add(m_130716_(ac));
                        else if (arg instanceof Number n) with.add(n);
                        else if (arg instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(arg));
                    }
                    o.add("with", with);
                }
            } else if (c instanceof KeybindContents k) o.addProperty("keybind", k.name());
            else o.addProperty("text", c instanceof LiteralContents l ? l.text() : "");
            Style s = component.m_7383_();
            if (s.color != null) o.addProperty("color", s.color.m_131274_());
            if (s.bold != null) o.addProperty("bold", s.bold);
            if (s.italic != null) o.addProperty("italic", s.italic);
            if (s.underlined != null) o.addProperty("underlined", s.underlined);
            if (s.strikethrough != null) o.addProperty("strikethrough", s.strikethrough);
            if (s.obfuscated != null) o.addProperty("obfuscated", s.obfuscated);
            if (s.insertion != null) o.addProperty("insertion", s.insertion);
            if (s.clickEvent != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.clickEvent.m_130622_().m_130648_());
                e.addProperty("value", s.clickEvent.m_130623_());
                o.add("clickEvent", e);
            }
            if (s.hoverEvent != null && s.hoverEvent.m_130823_(HoverEvent.Action.f_130831_) != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", HoverEvent.Action.f_130831_.m_130861_());
                e.add("contents", m_130716_(s.hoverEvent.m_130823_(HoverEvent.Action.f_130831_)));
                o.add("hoverEvent", e);
            }
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) extra.add(m_130716_(sibling));
                o.add("extra", extra);
            }
            return o;
        }

        public static MutableComponent m_130691_(JsonElement json) {                                                // fromJson
            if (json == null || json.isJsonNull()) return null;
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement e : json.getAsJsonArray()) { MutableComponent part = m_130691_(e); if (out == null) out = part; else out.m_7220_(part); }
                return out == null ? m_237119_() : out;
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent out;
            if (o.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (o.has("with")) for (JsonElement e : o.getAsJsonArray("with")) {
                    args.add(e.isJsonPrimitive() ? e.getAsString() : m_130691_(e));          // plain values come back as text
                }
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                out = MutableComponent.m_237204_(new TranslatableContents(o.get("translate").getAsString(), fallback, args.toArray()));
            } else if (o.has("keybind")) out = m_237117_(o.get("keybind").getAsString());
            else if (o.has("text")) out = m_237113_(o.get("text").getAsString());
            else out = m_237119_();
            Style s = Style.f_131099_;
            if (o.has("color")) s = s.m_131148_(TextColor.m_131268_(o.get("color").getAsString()));
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.m_131162_(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.m_178522_(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.m_178524_(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.m_131138_(o.get("insertion").getAsString());
            if (o.has("clickEvent")) {
                JsonObject e = o.getAsJsonObject("clickEvent");
                ClickEvent.Action action = ClickEvent.Action.m_130645_(e.get("action").getAsString());
                if (action != null) s = s.m_131142_(new ClickEvent(action, e.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject e = o.getAsJsonObject("hoverEvent");
                JsonElement value = e.has("contents") ? e.get("contents") : e.get("value");
                if (HoverEvent.Action.f_130831_.m_130861_().equals(e.get("action").getAsString()) && value != null)
                    s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, m_130691_(value)));
            }
            out.m_6270_(s);
            if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) out.m_7220_(m_130691_(e));
            return out;
        }
    }
}

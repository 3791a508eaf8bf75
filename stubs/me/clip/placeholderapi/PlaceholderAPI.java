/* Replacement for PlaceholderAPI: expansions register under their identifier and fill %identifier_params% placeholders. */
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private static final Pattern TOKEN = Pattern.compile("%([a-zA-Z0-9]+)_([^%]+)%");
    static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    /** Registers [e] under its identifier, in place of one a server that has stopped left behind. */
    public static boolean register(PlaceholderExpansion e) {
        EXPANSIONS.put(e.getIdentifier().toLowerCase(), e);
        return true;
    }
    public static boolean unregister(PlaceholderExpansion e) { return EXPANSIONS.remove(e.getIdentifier().toLowerCase(), e); }

    /** Replaces each %identifier_params% whose expansion answers; the others stay as they are. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = EXPANSIONS.get(m.group(1).toLowerCase());
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }
}

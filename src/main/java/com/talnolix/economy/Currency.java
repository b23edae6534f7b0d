/*
 * Names the two currencies. Each constant stores only its key, and the item and the translation
 * keys are derived from that key.
 */
package com.talnolix.economy;

import com.talnolix.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

/**
 * Die beiden Waehrungen der Wirtschaft, jeweils mit ihrem Gegenstand und
 * ihren Uebersetzungsschluesseln.
 */
public enum Currency {

    COINS("coins"),
    MARKS("marks");

    private final String key;

    Currency(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    public Item item() {
        // Any constant other than COINS yields the clan mark item.
        return this == COINS
                ? ModItems.FATE_WEAVE_COIN.get()
                : ModItems.CLAN_MARK.get();
    }

    public Component title() {
        return Component.m_237115_("currency.shadowslave." + key);
    }

    public Component amount(long n) {
        // The number is formatted with grouping separators for the default locale, so 12345
        // becomes 12,345, and is passed as the argument of the ".amount" key.
        return Component.m_237110_("currency.shadowslave." + key + ".amount",
                String.format("%,d", n));
    }
}

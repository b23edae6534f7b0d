// Stand-in for Tough As Nails: only the members this mod calls.
package toughasnails.api.temperature;

public enum TemperatureLevel {
    ICY, COLD, NEUTRAL, WARM, HOT;

    public TemperatureLevel increment(int amount) { return values()[Math.max(0, Math.min(values().length - 1, ordinal() + amount))]; }
    public TemperatureLevel decrement(int amount) { return increment(-amount); }
}

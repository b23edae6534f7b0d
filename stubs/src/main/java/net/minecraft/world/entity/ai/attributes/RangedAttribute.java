// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends net.minecraft.world.entity.ai.attributes.Attribute {
    private final double f_22307_;
    // Not final: the mod raises the ceiling by reflection on this SRG name.
    private double f_22308_;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        if (min > max) throw new IllegalArgumentException("Minimum value cannot be bigger than maximum value!");
        if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default value must be within the bounds");
        this.f_22307_ = min;
        this.f_22308_ = max;
    }

    public double m_147361_() { return f_22307_; }
    public double m_147362_() { return f_22308_; }

    @Override
    public double m_22083_(double value) {
        return Double.isNaN(value) ? f_22307_ : Math.max(f_22307_, Math.min(f_22308_, value));
    }
}

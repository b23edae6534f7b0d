// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Forge's own attributes, registered in the store under the "forge" namespace when this class loads. */
public class ForgeMod {
    public static final RegistryObject<Attribute> SWIM_SPEED = attribute("swim_speed", new RangedAttribute("forge.swim_speed", 1.0D, 0.0D, 1024.0D));
    public static final RegistryObject<Attribute> NAMETAG_DISTANCE = attribute("nametag_distance", new RangedAttribute("forge.name_tag_distance", 64.0D, 0.0D, 64.0D));
    public static final RegistryObject<Attribute> ENTITY_GRAVITY = attribute("entity_gravity", new RangedAttribute("forge.entity_gravity", 0.08D, -8.0D, 8.0D));
    public static final RegistryObject<Attribute> BLOCK_REACH = attribute("block_reach", new RangedAttribute("forge.block_reach", 4.5D, 0.0D, 1024.0D));
    public static final RegistryObject<Attribute> ENTITY_REACH = attribute("entity_reach", new RangedAttribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D));
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = attribute("step_height_addition", new RangedAttribute("forge.step_height", 0.0D, -512.0D, 512.0D));

    /**
     * None of these attributes is marked syncable here, while Forge calls setSyncable(true) on
     * each of them.
     */
    private static RegistryObject<Attribute> attribute(String name, Attribute value) {
        ResourceLocation id = new ResourceLocation("forge", name);
        Registry.register(BuiltInRegistries.ATTRIBUTE, id, value);
        return RegistryObject.create(id, ForgeRegistries.ATTRIBUTES);
    }
}

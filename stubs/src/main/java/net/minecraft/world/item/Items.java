// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;

// Vanilla items the mod names, registered under their vanilla ids when this class loads.
public class Items {
    public static final Item f_41852_ = reg("air", new Item(p()));
    public static final Item f_41999_ = reg("obsidian", new BlockItem(Blocks.f_50080_, p()));
    /**
     * Only the standing torch is placed here; the game's torch item also hangs a wall torch on the
     * side of a block.
     */
    public static final Item f_42000_ = reg("torch", new BlockItem(Blocks.f_50081_, p()));
    public static final Item f_42009_ = reg("chest", new BlockItem(Blocks.f_50087_, p()));
    /**
     * A plain item: unlike the game's soul torch, it places no block.
     */
    public static final Item f_42053_ = reg("soul_torch", new Item(p()));
    public static final Item f_42355_ = reg("scute", new Item(p()));
    public static final Item f_42383_ = reg("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, p()));
    public static final Item f_42386_ = reg("iron_axe", new AxeItem(Tiers.IRON, 6.0F, -3.1F, p()));
    public static final Item f_42393_ = reg("netherite_sword", new SwordItem(Tiers.NETHERITE, 3, -2.4F, p().m_41486_()));
    public static final Item f_42398_ = reg("stick", new Item(p()));
    public static final Item f_42401_ = reg("string", new Item(p()));
    public static final Item f_42406_ = reg("bread", new Item(p().m_41489_(new FoodProperties.Builder().m_38760_(5).m_38758_(0.6F).m_38767_())));
    public static final Item f_42407_ = reg("leather_helmet", new DyeableArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, p()));
    public static final Item f_42408_ = reg("leather_chestplate", new DyeableArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, p()));
    /**
     * A plain item with 64 durability: using it lights no fire, unlike the game's flint and steel.
     */
    public static final Item f_42409_ = reg("flint_and_steel", new Item(p().m_41503_(64)));
    public static final Item f_42410_ = reg("apple", new Item(p().m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(0.3F).m_38767_())));
    public static final Item f_42411_ = reg("bow", new BowItem(p().m_41503_(384)));
    public static final Item f_42412_ = reg("arrow", new Item(p()));
    public static final Item f_42415_ = reg("diamond", new Item(p()));
    public static final Item f_42416_ = reg("iron_ingot", new Item(p()));
    public static final Item f_42417_ = reg("gold_ingot", new Item(p()));
    public static final Item f_42418_ = reg("netherite_ingot", new Item(p().m_41486_()));
    public static final Item f_42419_ = reg("netherite_scrap", new Item(p().m_41486_()));
    public static final Item f_42425_ = reg("stone_sword", new SwordItem(Tiers.STONE, 3, -2.4F, p()));
    public static final Item f_42433_ = reg("golden_axe", new AxeItem(Tiers.GOLD, 6.0F, -3.0F, p()));
    public static final Item f_42436_ = reg("golden_apple", new Item(p().m_41497_(Rarity.RARE).m_41489_(new FoodProperties.Builder()
            .m_38760_(4).m_38758_(1.2F).m_38765_()
            .m_38762_(new MobEffectInstance(MobEffects.f_19605_, 100, 1), 1.0F)
            .m_38762_(new MobEffectInstance(MobEffects.f_19617_, 2400, 0), 1.0F).m_38767_())));
    public static final Item f_42437_ = reg("enchanted_golden_apple", new Item(p().m_41497_(Rarity.EPIC).m_41489_(new FoodProperties.Builder()
            .m_38760_(4).m_38758_(1.2F).m_38765_()
            .m_38762_(new MobEffectInstance(MobEffects.f_19605_, 400, 1), 1.0F)
            .m_38762_(new MobEffectInstance(MobEffects.f_19606_, 6000, 0), 1.0F)
            .m_38762_(new MobEffectInstance(MobEffects.f_19607_, 6000, 0), 1.0F)
            .m_38762_(new MobEffectInstance(MobEffects.f_19617_, 2400, 3), 1.0F).m_38767_())) {
        @Override public boolean m_5812_(ItemStack stack) { return true; }
    });
    public static final Item f_42452_ = reg("snowball", new SnowballItem(p().m_41487_(16)));
    public static final Item f_42454_ = reg("leather", new Item(p()));
    public static final Item f_42462_ = reg("leather_leggings", new DyeableArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS, p()));
    public static final Item f_42463_ = reg("leather_boots", new DyeableArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, p()));
    public static final Item f_42468_ = reg("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, p()));
    public static final Item f_42469_ = reg("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, p()));
    public static final Item f_42480_ = reg("netherite_helmet", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, p().m_41486_()));
    public static final Item f_42500_ = reg("bone", new Item(p()));
    public static final Item f_42516_ = reg("paper", new Item(p()));
    public static final Item f_42517_ = reg("book", new Item(p()));
    public static final Item f_42522_ = reg("compass", new Item(p()));
    public static final Item f_42524_ = reg("clock", new Item(p()));
    public static final Item f_42532_ = reg("ink_sac", new Item(p()));
    public static final Item f_42545_ = reg("ender_eye", new Item(p()));
    public static final Item f_42579_ = reg("beef", new Item(p().m_41489_(new FoodProperties.Builder().m_38760_(3).m_38758_(0.3F).m_38757_().m_38767_())));
    public static final Item f_42584_ = reg("ender_pearl", new EnderpearlItem(p().m_41487_(16)));
    /**
     * A plain item: unlike the game's nether wart, it plants nothing.
     */
    public static final Item f_42588_ = reg("nether_wart", new Item(p()));
    public static final Item f_42589_ = reg("potion", new PotionItem(p().m_41487_(1)));
    /**
     * A plain item: unlike the game's glass bottle, it never fills from water.
     */
    public static final Item f_42590_ = reg("glass_bottle", new Item(p()));
    public static final Item f_42591_ = reg("spider_eye", new Item(p().m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.8F)
            .m_38762_(new MobEffectInstance(MobEffects.f_19614_, 100, 0), 1.0F).m_38767_())));
    public static final Item f_42614_ = reg("writable_book", new Item(p().m_41487_(1)));
    public static final Item f_42615_ = reg("written_book", new Item(p().m_41487_(16)) {
        @Override public boolean m_5812_(ItemStack stack) { return true; }
        // A written book is named by its title tag, when it has one.
        @Override public net.minecraft.network.chat.Component m_7626_(ItemStack stack) {
            String title = stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_("title");
            return title.isEmpty() ? super.m_7626_(stack) : net.minecraft.network.chat.Component.m_237113_(title);
        }
    });
    public static final Item f_42616_ = reg("emerald", new Item(p()));
    /**
     * A plain item: unlike the game's player head, it places no head block.
     */
    public static final Item f_42680_ = reg("player_head", new Item(p().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42690_ = reg("enchanted_book", new EnchantedBookItem(p().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42695_ = reg("prismarine_shard", new Item(p()));
    public static final Item f_42713_ = reg("trident", new TridentItem(p().m_41503_(250)));
    public static final Item f_42740_ = reg("shield", new ShieldItem(p().m_41503_(336)));
    public static final Item f_42747_ = reg("totem_of_undying", new Item(p().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42778_ = reg("lantern", new BlockItem(Blocks.f_50681_, p()));
    public static final Item f_42779_ = reg("soul_lantern", new BlockItem(Blocks.f_50682_, p()));
    public static final Item f_151049_ = reg("amethyst_shard", new Item(p()));
    // The drinks and throwables a player uses (the Provisions bind them), with what is left once one is drunk.
    public static final Item f_42446_ = reg("bucket", new Item(p().m_41487_(16)));
    static {
        reg("milk_bucket", new MilkBucketItem(p().m_41495_(f_42446_).m_41487_(1)));
        reg("honey_bottle", new HoneyBottleItem(p().m_41495_(f_42590_).m_41489_(new FoodProperties.Builder().m_38760_(6).m_38758_(0.1F).m_38767_()).m_41487_(16)));
        reg("egg", new EggItem(p().m_41487_(16)));
    }

    // The sign hangs on a block's side as its wall form.
    static { reg("oak_sign", new SignItem(p().m_41487_(16), Blocks.f_50095_, BuiltInRegistries.BLOCK.m_7745_(new ResourceLocation("oak_wall_sign")))); }
    // Every other base-game block has its block item under the block's id, as the game registers them; blocks the
    // game gives no item of that id (liquids, fire, crops, wall-hung and potted forms, filled cauldrons) get none.
    static {
        // Each item made here is a plain BlockItem, where the game uses other item kinds for some
        // blocks, such as doors and beds.
        for (var e : BuiltInRegistries.BLOCK.m_6579_()) {
            ResourceLocation id = e.getKey().m_135782_();
            if (id.m_135827_().equals("minecraft") && !BuiltInRegistries.ITEM.m_7804_(id)
                    && !id.m_135815_().matches("water|lava|(soul_)?fire|wheat|potatoes|sweet_berry_bush|frosted_ice|powder_snow|.+_cauldron|.+_wall_(sign|banner|torch)|potted_.+"))
                reg(id.m_135815_(), new BlockItem(e.getValue(), p()));
        }
    }
    // Vanilla items the mod's data names (its loot tables) but its code does not: held by id only.
    static {
        // Plain items with no use: unlike the game, the baked potato, cooked fish and mutton,
        // dried kelp and rotten flesh can't be eaten, and the crossbow, bone meal and spyglass do
        // nothing.
        for (String id : new String[] {"baked_potato", "blaze_powder", "blaze_rod", "bone_meal", "chain", "coal", "cooked_cod", "cooked_mutton",
                "crossbow", "dried_kelp", "echo_shard", "feather", "glowstone_dust", "gold_nugget", "iron_nugget", "rotten_flesh", "spyglass"})
            if (!BuiltInRegistries.ITEM.m_7804_(new ResourceLocation(id))) reg(id, new Item(p()));
    }

    private static Item.Properties p() { return new Item.Properties(); }
    private static <T extends Item> T reg(String id, T item) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", id), item);
    }
}

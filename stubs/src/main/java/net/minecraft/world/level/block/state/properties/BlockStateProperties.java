// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final BooleanProperty f_61435_ = BooleanProperty.m_61465_("hanging"); // HANGING
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit"); // LIT
    public static final BooleanProperty f_61447_ = BooleanProperty.m_61465_("persistent"); // PERSISTENT
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged"); // WATERLOGGED
    public static final BooleanProperty f_61439_ = BooleanProperty.m_61465_("signal_fire"); // SIGNAL_FIRE
    public static final EnumProperty<Direction.Axis> f_61365_ = EnumProperty.m_61587_("axis", Direction.Axis.class); // AXIS
    public static final DirectionProperty f_61374_ = DirectionProperty.m_61549_("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST); // HORIZONTAL_FACING
    public static final EnumProperty<AttachFace> f_61376_ = EnumProperty.m_61587_("face", AttachFace.class); // ATTACH_FACE
    public static final EnumProperty<BellAttachType> f_61377_ = EnumProperty.m_61587_("attachment", BellAttachType.class); // BELL_ATTACHMENT
    public static final EnumProperty<BedPart> f_61391_ = EnumProperty.m_61587_("part", BedPart.class); // BED_PART
    public static final EnumProperty<ChestType> f_61392_ = EnumProperty.m_61587_("type", ChestType.class); // CHEST_TYPE
    public static final EnumProperty<DoorHingeSide> f_61394_ = EnumProperty.m_61587_("hinge", DoorHingeSide.class); // DOOR_HINGE
    public static final EnumProperty<SlabType> f_61397_ = EnumProperty.m_61587_("type", SlabType.class); // SLAB_TYPE
    public static final EnumProperty<StairsShape> f_61398_ = EnumProperty.m_61587_("shape", StairsShape.class); // STAIRS_SHAPE
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class); // DOUBLE_BLOCK_HALF
    public static final EnumProperty<Half> f_61402_ = EnumProperty.m_61587_("half", Half.class); // HALF
    public static final IntegerProperty f_61418_ = IntegerProperty.m_61631_("level", 1, 3); // LEVEL_CAULDRON
    public static final IntegerProperty f_61423_ = IntegerProperty.m_61631_("moisture", 0, 7); // MOISTURE
    public static final IntegerProperty f_61415_ = IntegerProperty.m_61631_("level", 0, 15); // LEVEL (light block)
    public static final IntegerProperty f_61417_ = IntegerProperty.m_61631_("pickles", 1, 4); // PICKLES
    public static final IntegerProperty f_155994_ = IntegerProperty.m_61631_("candles", 1, 4); // CANDLES
}

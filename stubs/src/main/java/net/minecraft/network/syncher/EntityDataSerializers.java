// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Unlike Minecraft's class, these serializers get no registered network ids, and nothing here maps
 * an id back to a serializer.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> f_135027_ = EntityDataSerializer.m_238095_((buf, v) -> buf.writeByte(v), FriendlyByteBuf::readByte); // BYTE
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.m_238095_(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_); // INT
    public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.m_238095_(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat); // FLOAT
    public static final EntityDataSerializer<String> f_135030_ = EntityDataSerializer.m_238095_(FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130277_); // STRING
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.m_238095_(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean); // BOOLEAN
}

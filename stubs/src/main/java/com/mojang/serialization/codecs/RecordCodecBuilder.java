// Stand-in for Mojang's DataFixerUpper (serialization): only the members this mod calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder<O, F> {
}

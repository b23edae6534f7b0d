// Stand-in for Mojang's logging: only the members this mod calls.
package com.mojang.logging;

public class LogUtils {
}

// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api;

public class CuriosApi {
}

// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.type.capability;

public interface ICurio {
    /** What happens to a curio when its wearer dies. */
    public enum DropRule {
        DEFAULT, ALWAYS_DROP, ALWAYS_KEEP, DESTROY;
    }
}

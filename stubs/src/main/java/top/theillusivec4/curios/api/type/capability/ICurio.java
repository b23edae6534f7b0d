// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.type.capability;

public interface ICurio {

    public enum DropRule {
        DESTROY;
    }
}

// Stand-in for Tough As Nails: only the members this mod calls.
package toughasnails.api.thirst;

/** A player's thirst: 0 (parched) to 20 (quenched). */
public interface IThirst {
    int getThirst();
    void setThirst(int thirst);
    void addThirst(int thirst);
}

// Stand-in for GeckoLib: only the members this mod calls.
package software.bernie.geckolib.constant;

public class DataTickets {
}

// Stand-in for Tough As Nails: only the members this mod calls.
package toughasnails.api.temperature;

public class TemperatureHelper {
}

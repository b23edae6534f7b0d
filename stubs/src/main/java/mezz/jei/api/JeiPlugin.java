// Stand-in for JEI: only the members this mod calls.
package mezz.jei.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface JeiPlugin {
}

// Stand-in for JEI: only the members this mod calls.
package mezz.jei.api.registration;

public interface IRecipeCategoryRegistration {
}

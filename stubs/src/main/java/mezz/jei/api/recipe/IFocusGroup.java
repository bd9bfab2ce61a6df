// Stand-in for the focuses (looked-up ingredients) a recipe is shown with.
package mezz.jei.api.recipe;

public interface IFocusGroup {
    IFocusGroup EMPTY = () -> true;

    boolean isEmpty();
}

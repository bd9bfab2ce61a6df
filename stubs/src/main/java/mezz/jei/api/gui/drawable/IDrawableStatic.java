// Stand-in for a JEI drawable that never animates.
package mezz.jei.api.gui.drawable;

public interface IDrawableStatic extends IDrawable {
}

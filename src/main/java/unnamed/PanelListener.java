/*
 * Two callbacks that receive the calling BaseScreen, one of them also taking an integer action
 * type.
 */
package unnamed;

public interface PanelListener {
	public abstract void onPanelClosed(BaseScreen caller);

	public abstract void onPanelAction(BaseScreen caller, int actionType);
}

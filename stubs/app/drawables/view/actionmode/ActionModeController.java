// Stand-in for the MIUI appcompat library's action mode controller (named app.drawables.view.actionmode.ActionModeController in the code): the edit mode's button texts and its enter/exit animation.
package app.drawables.view.actionmode;

import miuix.view.ActionModeAnimationListener;

public interface ActionModeController {
    void setButtonText(int id, int textResId);

    void setAnimationListener(ActionModeAnimationListener listener);
}

// Stand-in for miuix.view.ActionModeAnimationListener (MIUI appcompat library): follows an action mode coming in or going out.
package miuix.view;

public interface ActionModeAnimationListener {
    void onStart(boolean entering);

    void onUpdate(boolean entering, float progress);

    void onStop(boolean entering);
}

// Stand-in for miuix.view.EditActionMode (MIUI appcompat library): the selection mode with a cancel and a select-all button.
package miuix.view;

public interface EditActionMode {
    /** Sets the text and background of button1 (start) or button2 (end); a click comes as that item id. */
    void setButton(int id, int textResId, int backgroundResId);
}

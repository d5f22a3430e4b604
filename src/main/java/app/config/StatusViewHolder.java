/*
 * Holds display views as plain Objects. resetView casts the three lines to TextView and panel to
 * LinearLayout, so those fields must hold those types, then blanks the text, clears visible and
 * hides the panel.
 */
package app.config;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StatusViewHolder {
    public Object lineOne;
    public Object lineTwo;
    public Object lineThree;
    public Object labelF;
    public boolean visible;
    public Object labelG;
    public Object panel;

    public final void resetView() {
        ((TextView) this.lineOne).setText("");
        ((TextView) this.lineTwo).setText("");
        ((TextView) this.lineThree).setText("");
        this.visible = false;
        ((LinearLayout) this.panel).setVisibility(View.GONE);
    }
}

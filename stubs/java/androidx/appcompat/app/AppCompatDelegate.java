// Stand-in for AppCompat's AppCompatDelegate: it finds views in the dialog it belongs to.
package androidx.appcompat.app;

import android.app.Dialog;
import android.view.View;

public class AppCompatDelegate {
    private final Dialog dialog;

    public AppCompatDelegate(Dialog dialog) {
        this.dialog = dialog;
    }

    public <T extends View> T findViewById(int id) {
        return dialog.findViewById(id);
    }
}

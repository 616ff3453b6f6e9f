/*
 * A list preference whose dialog can take a separate theme and a light or dark background. The
 * theme is applied by wrapping the context that getContext returns, and the background is applied
 * after the dialog is shown.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.zaldetra.joiplayer.util.DialogUtils;

public class StyleableListPreference extends ListPreference {

    /**
     * Holds a theme resource id despite its name; -1 means no wrapping.
     */
    private int selectedIndex = -1;

    private boolean dialogDark;

    public StyleableListPreference(Context context) {
        super(context);
    }

    public StyleableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDialogTheme(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setDialogDark(boolean dialogDark) {
        this.dialogDark = dialogDark;
    }

    @Override
    public Context getContext() {
        // Each call builds a new themed wrapper, so views inflated through it get that theme.
        return selectedIndex==-1 ? super.getContext() : new ContextThemeWrapper(super.getContext(), selectedIndex);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // Runs after super.showDialog so that getDialog returns the dialog that was just created.
        DialogUtils.applyDialogBackground(getDialog(),dialogDark);
    }
}

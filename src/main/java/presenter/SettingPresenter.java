package presenter;

import android.content.Context;

/**
 * The settings lists' presenter. The screens make one with the application context while they set
 * up their list; the rows themselves come from the screens.
 */
public class SettingPresenter {
    private final Context context;

    public SettingPresenter(Context context) {
        this.context = context;
    }
}

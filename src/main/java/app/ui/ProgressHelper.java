/*
 * Keeps one process-wide progress spinner, reached through a lazily created singleton. show
 * dismisses any dialog still showing, remembers the activity and builds and shows a new
 * ProgressDialog. dismiss closes a showing dialog and clears the remembered activity.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.co.meldavo.pos.R;

public class ProgressHelper {
    private Activity activity;
    /**
     * Created on first getInstance call and then reused for the life of the process.
     */
    private static ProgressHelper instance;
    private ProgressDialog dialog;

    private ProgressHelper(){
    }

    public static ProgressHelper getInstance(){
        if(instance == null)
            instance = new ProgressHelper();
        return instance;
    }

    /**
     * The activity is cleared only when the dialog is still showing; after the user cancels it,
     * the reference stays until the next show or dismiss.
     */
    public void dismiss(){
        if(dialog!=null && dialog.isShowing()){
            activity = null;
            dialog.dismiss();
        }
    }

    /**
     * Holds the activity of the last shown dialog, or null once dismiss has closed a showing
     * dialog.
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * Each call replaces the held dialog, dismissing the previous one if it is still showing. The cancelable flag
     * also drives setIndeterminate.
     */
    public void show(Activity a,String message,boolean cancelable){
        dismiss();
        activity = a;
        dialog = new ProgressDialog(activity, R.style.ProgreesDialogStyle);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        TextView tv = new TextView(activity);
        tv.setText(message);
        tv.setTextColor(activity.getResources().getColor(R.color.colorAccent));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = android.view.Gravity.CENTER;
        tv.setLayoutParams(params);
        dialog.setIndeterminate(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        dialog.setInverseBackgroundForced(true);
        dialog.show();

    }
}

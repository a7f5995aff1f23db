package logviews;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import holders.BaseViewHolder;
import ir.co.meldavo.pos.R;
import listener.ItemClickListener;
import logfiles.LogFileItem;
import model.ItemModel;

/**
 * A row of the log file list: the file's name. Tapping the row tells the listener which file.
 */
public class LogViewHolder extends BaseViewHolder {

    private final TextView fileNameView;
    private final ItemClickListener listener;

    /**
     * layoutMode is the list's layout mode; the log list has one row layout.
     */
    public LogViewHolder(Activity activity, ViewGroup parent, ItemClickListener listener, int layoutMode) {
        super(activity, parent, R.layout.list_log_file_item);
        this.listener = listener;
        fileNameView = rootView.findViewById(R.id.tv_file_name);
    }

    @Override
    public void bind(ItemModel item) {
        setItem(item);
        final LogFileItem fileItem = (LogFileItem) item;
        fileNameView.setText(fileItem.getFileName());
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(fileItem);
            }
        });
    }
}

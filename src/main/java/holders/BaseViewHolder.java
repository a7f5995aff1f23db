package holders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import model.ItemModel;

/**
 * A list row's views. Each holder shows one kind of {@link ItemModel} in {@link #bind}, and keeps
 * the item it shows now.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    /** The row's view, the same as itemView. */
    protected final View rootView;
    private ItemModel item;

    public BaseViewHolder(View view) {
        super(view);
        rootView = view;
    }

    /**
     * Inflates the row from layoutRes; the parent only gives the layout parameters, the list
     * attaches the row.
     */
    public BaseViewHolder(Activity activity, ViewGroup parent, int layoutRes) {
        this(LayoutInflater.from(activity).inflate(layoutRes, parent, false));
    }

    /**
     * Shows the item. Holders override it to fill their views; this keeps only the item.
     */
    public void bind(ItemModel item) {
        setItem(item);
    }

    public void setItem(ItemModel item) {
        this.item = item;
    }

    public ItemModel getItem() {
        return item;
    }
}

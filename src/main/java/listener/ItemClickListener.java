package listener;

import model.ItemModel;

/**
 * Told which row of a list was tapped.
 */
public interface ItemClickListener {

    void onItemClick(ItemModel item);
}

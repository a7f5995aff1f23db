package model;

/**
 * One row of a list screen. The id tells the rows apart (menus compare it to pick an action) and
 * the type picks the view holder that shows the row.
 */
public class ItemModel {
    protected int id;
    protected int type;

    public ItemModel() {
    }

    public ItemModel(int id, int type) {
        this.id = id;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

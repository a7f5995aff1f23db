package tashimitems;

import model.ItemModel;

/**
 * A settlement account in the account choice list: its row number (the item's id), its title and
 * its sheba (IBAN). The screen keeps the accounts themselves, so the account id is not kept here.
 */
public class AccountItem extends ItemModel {
    private final String title;
    private final String sheba;

    public AccountItem(int index, String accountId, String title, String sheba, int viewType) {
        super(index, viewType);
        this.title = title;
        this.sheba = sheba;
    }

    public String getTitle() {
        return title;
    }

    public String getSheba() {
        return sheba;
    }
}

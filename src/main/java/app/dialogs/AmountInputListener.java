package app.dialogs;

/**
 * The amount typed into the amount dialog, as its text (empty when nothing was typed).
 */
public interface AmountInputListener {

    void onAmountEntered(String amount);
}

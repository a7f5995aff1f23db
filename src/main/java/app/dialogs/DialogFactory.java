package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.encoding.PersianUtils;
import app.pos.transaction.ItemCatalog;
import app.settings.AppPreferences;
import catalog.Product;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import navigation.ActivityNavigator;
import pos.message.PaymentMessage;

/**
 * Builds the app's dialogs. Each method returns the dialog unshown: the caller shows it (or hands
 * it to {@link DialogHost}). A button whose listener the caller gives only runs that listener; the
 * caller dismisses the dialog there. Views that tests reach: dialog_tv_message, confirm (first button),
 * dialog_btn_cancel, dialog_et_password (and _old_password, _repeat), dialog_et_input,
 * dialog_lv_items.
 */
public class DialogFactory {

    /** Shop password: opens the shop menu (ShopSettingActivity 4001). */
    public static final int PASS_SHOP = 5001;
    /** Support password: opens the support menu (ShopSettingActivity 4002). */
    public static final int PASS_SUPPORT = 5002;
    /** Shop password asked on the home screen's back key: leaves the app. */
    public static final int PASS_EXIT = 5003;

    /** Wrong shop passwords in one dialog before the shop password is blocked. */
    static final int MAX_SHOP_PASS_TRIES = 3;

    /**
     * Told what the add-product dialog ended with: the product, or null when it was cancelled.
     */
    public interface ProductListener {
        void onProduct(Product product);
    }

    private DialogFactory() {
    }

    // ---- message dialogs

    /**
     * A message with an optional icon (-1 for none) and one button with the given text.
     */
    public static Dialog showMessageWithPageIconDialog(Context context, String message, int iconRes, String buttonText,
                                                       View.OnClickListener listener, boolean cancelable) {
        Dialog dialog = messageDialog(context, message, iconRes, cancelable);
        Button confirm = dialog.findViewById(R.id.confirm);
        if (buttonText != null)
            confirm.setText(buttonText);
        confirm.setOnClickListener(listener != null ? listener : dismissing(dialog));
        return dialog;
    }

    /**
     * A message with an optional icon and one confirm button.
     */
    public static Dialog showMessageWithConfirmDialog(Context context, String message, int iconRes,
                                                      View.OnClickListener listener, boolean cancelable) {
        return showMessageWithPageIconDialog(context, message, iconRes, context.getString(R.string.confirm), listener, cancelable);
    }

    /**
     * A message with an icon and a confirm button that closes it.
     */
    public static Dialog showMessageWithIconDialog(Context context, String message, int iconRes) {
        return showMessageWithPageIconDialog(context, message, iconRes, context.getString(R.string.confirm), null, true);
    }

    /**
     * A plain message with a confirm button that closes it.
     */
    public static Dialog showMessageDialog(Context context, String message) {
        return showMessageWithPageIconDialog(context, message, -1, context.getString(R.string.confirm), null, true);
    }

    /**
     * A message with a confirm and a cancel button.
     */
    public static Dialog showMessageWithCloseDialog(Context context, String message, int iconRes,
                                                    View.OnClickListener confirmListener,
                                                    View.OnClickListener closeListener, boolean cancelable) {
        return showTwoButtonMessageDialog(context, message, context.getString(R.string.confirm),
                context.getString(R.string.cancel1), iconRes, confirmListener, closeListener, cancelable);
    }

    /**
     * A message with two buttons of the given texts.
     */
    public static Dialog showTwoButtonMessageDialog(Context context, String message, String confirmText, String cancelText,
                                                    int iconRes, View.OnClickListener confirmListener,
                                                    View.OnClickListener cancelListener, boolean cancelable) {
        Dialog dialog = showMessageWithPageIconDialog(context, message, iconRes, confirmText, confirmListener, cancelable);
        Button cancel = dialog.findViewById(R.id.dialog_btn_cancel);
        cancel.setVisibility(View.VISIBLE);
        if (cancelText != null)
            cancel.setText(cancelText);
        cancel.setOnClickListener(cancelListener != null ? cancelListener : dismissing(dialog));
        return dialog;
    }

    /**
     * The two-button question asked after a transaction, with the transaction's amount, masked
     * card number, purchase id (when there is one), trace and reference numbers under it.
     */
    public static Dialog showDetailsConfirmDialog(Context context, String message, String yesText, String noText, int iconRes,
                                                  View.OnClickListener yesListener, View.OnClickListener noListener,
                                                  boolean cancelable, PaymentMessage response, String purchaseId,
                                                  String track2) {
        Dialog dialog = showTwoButtonMessageDialog(context, message, yesText, noText, iconRes, yesListener, noListener, cancelable);
        StringBuilder details = new StringBuilder();
        if (response != null && response.getRequestId() != null && response.getRequestId().matches("\\d+"))
            appendLine(details, context.getString(R.string.ui_details_amount,
                    PersianUtils.toPersianDigits(PersianUtils.formatNumber(response.getRequestId()))));
        String pan = track2 == null ? "" : track2.split("=")[0];
        if (pan.length() > 10)
            appendLine(details, context.getString(R.string.ui_details_card,
                    PersianUtils.toPersianDigits(pan.substring(0, 6) + "..." + pan.substring(pan.length() - 4))));
        if (purchaseId != null && !purchaseId.isEmpty())
            appendLine(details, context.getString(R.string.ui_details_purchase_id, PersianUtils.toPersianDigits(purchaseId)));
        if (response != null && response.getStan() != null)
            appendLine(details, context.getString(R.string.ui_details_trace, PersianUtils.toPersianDigits(response.getStan())));
        if (response != null && response.getCurrency() != null)
            appendLine(details, context.getString(R.string.ui_details_reference, PersianUtils.toPersianDigits(response.getCurrency())));
        if (details.length() > 0) {
            TextView detailsView = dialog.findViewById(R.id.dialog_tv_details);
            detailsView.setText(details.toString());
            detailsView.setVisibility(View.VISIBLE);
        }
        return dialog;
    }

    // ---- passwords

    /**
     * Asks for the shop password (5001, 5003) or the support password (5002). The right one opens
     * the shop or support menu, or leaves the app (5003); a wrong one is reported in the dialog, and
     * after {@link #MAX_SHOP_PASS_TRIES} wrong shop passwords the shop password is blocked.
     */
    public static Dialog showCheckPassDialog(final Activity activity, final int passCode) {
        final Dialog dialog = inflate(activity, R.layout.dialog_password, true);
        ((TextView) dialog.findViewById(R.id.dialog_tv_title)).setText(passCode == PASS_SUPPORT
                ? R.string.setting_support_pass : R.string.please_enter_shop_password);
        final EditText input = dialog.findViewById(R.id.dialog_et_password);
        final TextView error = dialog.findViewById(R.id.dialog_tv_error);
        final int[] wrongTries = {0};
        dialog.findViewById(R.id.confirm).setOnClickListener(v -> {
            String typed = PersianUtils.toLatinDigits(input.getText().toString());
            if (typed.isEmpty()) {
                showError(error, activity.getString(R.string.ui_password_empty));
                return;
            }
            if (passCode != PASS_SUPPORT && AppPreferences.getInstance().isShopPassBlock()) {
                // Blocked until support resets the shop password: no password is checked.
                dialog.dismiss();
                showMessageDialog(activity, activity.getString(R.string.shop_pass_is_blocked)).show();
                return;
            }
            if (typed.equals(storedPassword(passCode))) {
                dialog.dismiss();
                onPasswordAccepted(activity, passCode);
                return;
            }
            input.setText("");
            if (passCode != PASS_SUPPORT && ++wrongTries[0] >= MAX_SHOP_PASS_TRIES) {
                AppPreferences.getInstance().setShopPassBlock(true);
                dialog.dismiss();
                showMessageDialog(activity, activity.getString(R.string.shop_pass_is_blocked)).show();
                return;
            }
            showError(error, activity.getString(R.string.ui_wrong_password));
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(dismissing(dialog));
        return dialog;
    }

    /**
     * Changes the shop password (5001) or the support password (5002): the current one, the new
     * one and its repeat. A changed shop password ends the first-visit prompt.
     */
    public static Dialog showChangePassDialog(final Activity activity, final int passCode) {
        final Dialog dialog = inflate(activity, R.layout.dialog_password, true);
        ((TextView) dialog.findViewById(R.id.dialog_tv_title)).setText(R.string.change_pass_label);
        final EditText oldInput = dialog.findViewById(R.id.dialog_et_old_password);
        final EditText newInput = dialog.findViewById(R.id.dialog_et_password);
        final EditText repeatInput = dialog.findViewById(R.id.dialog_et_password_repeat);
        final TextView error = dialog.findViewById(R.id.dialog_tv_error);
        oldInput.setVisibility(View.VISIBLE);
        repeatInput.setVisibility(View.VISIBLE);
        newInput.setHint(R.string.ui_new_password);
        dialog.findViewById(R.id.confirm).setOnClickListener(v -> {
            String oldPass = PersianUtils.toLatinDigits(oldInput.getText().toString());
            String newPass = PersianUtils.toLatinDigits(newInput.getText().toString());
            String repeat = PersianUtils.toLatinDigits(repeatInput.getText().toString());
            if (!oldPass.equals(storedPassword(passCode))) {
                showError(error, activity.getString(R.string.ui_wrong_password));
            } else if (newPass.isEmpty()) {
                showError(error, activity.getString(R.string.ui_password_empty));
            } else if (!newPass.equals(repeat)) {
                showError(error, activity.getString(R.string.ui_passwords_differ));
            } else {
                if (passCode == PASS_SUPPORT) {
                    AppPreferences.getInstance().setFixedKeySecret(newPass);
                } else {
                    AppPreferences.getInstance().setIconKeySecret(newPass);
                    AppPreferences.getInstance().setFirstTimeMerchantPass(false);
                }
                dialog.dismiss();
                showMessageDialog(activity, activity.getString(R.string.ui_password_changed)).show();
            }
        });
        // The forced first-visit change (made not cancelable by the caller) can't be skipped.
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(v -> {
            if (((PosDialog) dialog).isCancelable())
                dialog.dismiss();
        });
        return dialog;
    }

    /** The shop password is kept with the device's icon key, the support password with the fixed key. */
    static String storedPassword(int passCode) {
        return passCode == PASS_SUPPORT ? AppPreferences.getInstance().getFixedKeySecret()
                : AppPreferences.getInstance().getIconKeySecret();
    }

    private static void onPasswordAccepted(Activity activity, int passCode) {
        if (passCode == PASS_EXIT) {
            activity.finishAffinity();
            return;
        }
        if (passCode == PASS_SUPPORT) {
            ActivityNavigator.openSupportPage(activity, null);
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(activity, "ir.co.meldavo.pos.view.setting.ShopSettingActivity");
        intent.putExtra("KEY_SETING_TYPE", 4001);
        activity.startActivity(intent);
    }

    // ---- choice lists

    /**
     * Reprint of the last receipt: the chosen transaction type (purchase, goods voucher, charge,
     * bill, in the order of the given names) opens its last transaction.
     */
    public static Dialog showShopPageListDialog(final Activity activity, ArrayList<String> items) {
        return lastTransactionDialog(activity, activity.getString(R.string.re_print_last_invoice), items,
                new int[]{2112, 2117, 2113, 2114});
    }

    /**
     * The same with the filter list: all transactions, purchase, charge, bill.
     */
    public static Dialog showShopPageDialog(final Activity activity, ArrayList<String> items) {
        return lastTransactionDialog(activity, activity.getString(R.string.re_print_last_invoice), items,
                new int[]{2141, 2112, 2113, 2114});
    }

    private static Dialog lastTransactionDialog(final Activity activity, String title, ArrayList<String> items, final int[] types) {
        return listDialog(activity, title, items, (dialog, position) -> {
            if (position >= types.length)
                return;
            dialog.dismiss();
            Bundle bundle = new Bundle();
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 2001);
            bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, types[position]);
            ActivityNavigator.openTransaction(activity, bundle);
        });
    }

    /**
     * Bill payment: by barcode (first item) or by typed ids (second item).
     */
    public static Dialog showReceiptTypeDialog(final Activity activity, ArrayList<String> items, final String track2) {
        return listDialog(activity, activity.getString(R.string.main_menu_qabz), items, (dialog, position) -> {
            dialog.dismiss();
            Bundle bundle = new Bundle();
            bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1004);
            if (position == 0) {
                bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.REQUEST_CODE_3001);
                ActivityNavigator.openScanner(activity, bundle);
            } else {
                bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.REQUEST_CODE_3002);
                ActivityNavigator.startBill(activity, bundle);
            }
        });
    }

    /**
     * Purchase with a purchase ID: scanned (first item) or typed (second item).
     */
    public static Dialog showPurchaseIdDialog(final Activity activity, ArrayList<String> items, final String track2) {
        return listDialog(activity, activity.getString(R.string.please_insert_purchase_id), items, (dialog, position) -> {
            dialog.dismiss();
            Bundle bundle = new Bundle();
            bundle.putString(TypeFaceActivity.KEY_TRACK2, track2);
            bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, 1001);
            if (position == 0) {
                bundle.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.REQUEST_CODE_3003);
                ActivityNavigator.openScanner(activity, bundle);
            } else {
                bundle.putBoolean(TypeFaceActivity.KEY_PURCHASE_WITH_ID, true);
                bundle.putInt(TypeFaceActivity.KEY_PURCHASE_WITH_ID_TYPE, TypeFaceActivity.REQUEST_CODE_3004);
                ActivityNavigator.startPurchase(activity, bundle);
            }
        });
    }

    /**
     * The charge types. This version has no charge screen, so a choice only closes the list.
     */
    public static Dialog showChargeTypeDialog(final Activity activity, ArrayList<String> items, final String track2) {
        return listDialog(activity, activity.getString(R.string.main_menu_charge), items, (dialog, position) -> dialog.dismiss());
    }

    // ---- inputs

    /**
     * Asks for an amount. Confirm closes the dialog and hands the typed digits (Latin, possibly
     * empty) to the listener; cancel just closes it.
     */
    public static Dialog showAmountDialog(final Activity activity, final AmountInputListener listener) {
        final Dialog dialog = inflate(activity, R.layout.dialog_input, true);
        ((TextView) dialog.findViewById(R.id.dialog_tv_title)).setText(R.string.amount);
        final EditText input = dialog.findViewById(R.id.dialog_et_input);
        dialog.findViewById(R.id.confirm).setOnClickListener(v -> {
            String amount = PersianUtils.toLatinDigits(input.getText().toString().trim()).replace(",", "");
            dialog.dismiss();
            if (listener != null)
                listener.onAmountEntered(amount);
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(dismissing(dialog));
        return dialog;
    }

    /**
     * A scanned product with its name and code and a count (1 unless changed), under its catalog id
     * when the catalog knows the code. Confirm returns the
     * product to the screen that opened the scanner (result OK, extra "data") and closes the
     * scanner; cancel tells the listener null, so the scanner goes on.
     */
    public static Dialog showAddProductDialog(final Activity activity, final String name, final String code, final String price,
                                              int scanMode, final ProductListener listener) {
        final Dialog dialog = inflate(activity, R.layout.dialog_input, false);
        ((TextView) dialog.findViewById(R.id.dialog_tv_title)).setText(
                name != null ? name : activity.getString(R.string.ui_product_unknown));
        TextView codeView = dialog.findViewById(R.id.dialog_tv_message);
        codeView.setText(activity.getString(R.string.ui_product_code, code));
        codeView.setVisibility(View.VISIBLE);
        final EditText countInput = dialog.findViewById(R.id.dialog_et_input);
        countInput.setHint(R.string.count);
        countInput.setText("1");
        dialog.findViewById(R.id.confirm).setOnClickListener(v -> {
            String count = PersianUtils.toLatinDigits(countInput.getText().toString().trim());
            try {
                if (count.isEmpty() || !count.matches("\\d+") || Integer.parseInt(count) < 1)
                    count = "1";
            } catch (NumberFormatException e) {
                count = "1";
            }
            String id = code;
            for (Product known : ItemCatalog.getDefaultItems())
                if (known.getCode().equals(code))
                    id = known.getId();
            Product product = new Product(id, name, code, count, price);
            dialog.dismiss();
            if (listener != null)
                listener.onProduct(product);
            Intent data = new Intent();
            data.putExtra("data", product);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null)
                listener.onProduct(null);
        });
        return dialog;
    }

    // ---- building blocks

    private interface ItemChoice {
        void onChoice(Dialog dialog, int position);
    }

    private static Dialog listDialog(Activity activity, String title, ArrayList<String> items, final ItemChoice choice) {
        final Dialog dialog = inflate(activity, R.layout.dialog_list, true);
        ((TextView) dialog.findViewById(R.id.dialog_tv_title)).setText(title);
        ListView list = dialog.findViewById(R.id.dialog_lv_items);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                items != null ? items : new ArrayList<String>()));
        list.setOnItemClickListener((parent, view, position, id) -> choice.onChoice(dialog, position));
        return dialog;
    }

    private static Dialog messageDialog(Context context, String message, int iconRes, boolean cancelable) {
        Dialog dialog = inflate(context, R.layout.dialog_message, cancelable);
        ((TextView) dialog.findViewById(R.id.dialog_tv_message)).setText(message);
        if (iconRes != -1) {
            ImageView icon = dialog.findViewById(R.id.dialog_iv_icon);
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        }
        return dialog;
    }

    private static Dialog inflate(Context context, int layoutRes, boolean cancelable) {
        PosDialog dialog = new PosDialog(context);
        dialog.setContentView(layoutRes);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    private static View.OnClickListener dismissing(final Dialog dialog) {
        return v -> dialog.dismiss();
    }

    private static void showError(TextView errorView, String text) {
        errorView.setText(text);
        errorView.setVisibility(View.VISIBLE);
    }

    private static void appendLine(StringBuilder builder, String line) {
        if (builder.length() > 0)
            builder.append('\n');
        builder.append(line);
    }
}

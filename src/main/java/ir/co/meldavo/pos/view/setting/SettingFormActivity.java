/*
 * Runs one settings form with five input boxes whose labels, visibility, prefilled values and
 * confirm behaviour depend on a mode code taken from the intent extras. onCreate reads the mode,
 * and for 2001 an extra transaction value, then calls bindViews, which finds the views, hides or
 * fills boxes from AppPreferences and finally sets up the toolbar. OnConfirm runs on a click or on
 * an Enter key release routed through dispatchKeyEvent. Modes 2001 to 2003 pass their input on
 * through ActivityNavigator in a Bundle, while 2006 and 2013 validate an address, port and NII,
 * store them in AppPreferences and close the screen. Bad input shows a message dialog kept in
 * alertDialog, and any earlier dialog is dismissed first.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.dialogs.DialogFactory;
import app.encoding.PersianDigitWatcher;
import app.encoding.PersianUtils;
import navigation.ActivityNavigator;
import logging.AppLogger;
import app.settings.AppPreferences;
import app.settings.ServerHost;
import app.util.Validator;
import pos.message.HexUtil;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

/**
 * form setting Activity
 */
public class SettingFormActivity extends ASettingActivity {

	/**
	 * The names fit modes 2006 and 2013. In 2002 and 2003, ipInput holds the reference or peygiri
	 * number instead.
	 */
	private EditText ipInput, portInput, niiInput, configIpInput, configPortInput;
	private TextView labelView1, labelView2, labelView3, labelView4, labelView5;
	private ImageView iconView1, iconView2, iconView3, iconView4, iconView5;
	private RelativeLayout layoutBox1, layoutBox2, layoutBox3, layoutBox4, layoutBox5;
	private Button confirmButton;
	private Dialog alertDialog;
	/**
	 * Starts at 1003, which no branch in bindViews or OnConfirm handles. Without KEY_ACTIVITY_TYPE in
	 * the intent, bindViews changes no box and confirm returns at once.
	 */
	private int formMode = 1003;
	private int initialMode = 2001;
	/**
	 * Read only in mode 2001, from KEY_TRANSACTION_TYPE. getInt gives 0 when the key is absent. It is
	 * passed on unchanged when the form is confirmed.
	 */
	private int pendingExtra;

	private int fontStyle = TypeFaceActivity.DEFAULT_FONT_CODE;

	/**
	 * set alert dialog to dismiss state
	 */
	private void dismissDialog() {
		// Covers both cases: no dialog has been shown yet, or the last one is already closed.
		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();
	}

	/**
	 * View to setup toolbar
	 * 
	 */
	private void setupToolbar() {
		setupToolbarIcon(toolbar, R.drawable.ic_shop_page);

		// Only modes 2002 and 2003 set a title here. Other modes leave the title as it is.
		switch (formMode) {
		case 2002:
		case 2003:
			setToolbarTitle(getString(R.string.setting_shop));
			break;
		}
		setupBackButton(toolbar);
	}

	/**
	 * bind views and initialize
	 */
	private void bindViews() {
		// et_3 and et_4 hold the configuration address and port, and et_5 holds the NII.
		ipInput = findViewById(R.id.et_1);
		portInput = findViewById(R.id.et_2);
		configIpInput = findViewById(R.id.et_3);
		configPortInput = findViewById(R.id.et_4);
		niiInput = findViewById(R.id.et_5);
		labelView1 = findViewById(R.id.label1);
		labelView2 = findViewById(R.id.label2);
		labelView3 = findViewById(R.id.label3);
		labelView4 = findViewById(R.id.label4);
		labelView5 = findViewById(R.id.label5);
		iconView1 = findViewById(R.id.icon1);
		iconView2 = findViewById(R.id.icon2);
		iconView3 = findViewById(R.id.icon3);
		iconView4 = findViewById(R.id.icon4);
		iconView5 = findViewById(R.id.icon5);
		layoutBox1 = findViewById(R.id.box1);
		layoutBox2 = findViewById(R.id.box2);
		layoutBox3 = findViewById(R.id.box3);
		layoutBox4 = findViewById(R.id.box4);
		layoutBox5 = findViewById(R.id.box5);
		confirmButton = findViewById(R.id.confirm_btn);

		// Boxes 1 to 4 and their labels are hidden, so this mode takes no typed input. Confirm
		// then forwards the mode and pendingExtra.
		if (formMode == 2001) {
			portInput.addTextChangedListener(new PersianDigitWatcher(portInput));
			ipInput.addTextChangedListener(new PersianDigitWatcher(ipInput));

			layoutBox2.setVisibility(View.GONE);
			labelView2.setVisibility(View.GONE);
			layoutBox1.setVisibility(View.GONE);
			labelView1.setVisibility(View.GONE);

			layoutBox3.setVisibility(View.GONE);
			labelView3.setVisibility(View.GONE);
			layoutBox4.setVisibility(View.GONE);
			labelView4.setVisibility(View.GONE);

			labelView2.setText(R.string.please_enter_shop_password);
			confirmButton.setText(getString(R.string.print_resid));

			confirmButton.setText(getString(R.string.preview));

		} else if (formMode == 2002) {
			portInput.addTextChangedListener(new PersianDigitWatcher(portInput));
			ipInput.addTextChangedListener(new PersianDigitWatcher(ipInput));

			// Only box 1 stays among the first four, for the reference number. Focus is put on it
			// at the end so typing and Enter go to it.
			layoutBox2.setVisibility(View.GONE);
			labelView2.setVisibility(View.GONE);

			labelView1.setText(R.string.please_enter_ref_num);
			labelView2.setText(R.string.please_enter_shop_password);

			layoutBox3.setVisibility(View.GONE);
			labelView3.setVisibility(View.GONE);
			layoutBox4.setVisibility(View.GONE);
			labelView4.setVisibility(View.GONE);

			confirmButton.setText(getString(R.string.print_resid));

			confirmButton.setText(getString(R.string.preview));
			ipInput.requestFocus();

		} else if (formMode == 2003) {
			portInput.addTextChangedListener(new PersianDigitWatcher(portInput));
			ipInput.addTextChangedListener(new PersianDigitWatcher(ipInput));

			// Same layout as 2002, but box 1 takes the peygiri number, which confirm pads to 6
			// characters instead of 12.
			layoutBox2.setVisibility(View.GONE);
			labelView2.setVisibility(View.GONE);

			layoutBox3.setVisibility(View.GONE);
			labelView3.setVisibility(View.GONE);
			layoutBox4.setVisibility(View.GONE);
			labelView4.setVisibility(View.GONE);

			labelView2.setText(R.string.please_enter_shop_password);
			labelView1.setText(R.string.please_enter_peygiri_num);

			confirmButton.setText(getString(R.string.preview));
			ipInput.requestFocus();
		} else if (formMode == 2006) {

			// Shows the switch address, its port and the NII, prefilled from AppPreferences or
			// from defaults that depend on the switch type. Configuration address and port boxes
			// are filled only for switch type 0.
			labelView1.setText(R.string.please_enter_ip_address);
			labelView2.setText(R.string.please_enter_port_number);

			// switch 0 and switch 1 have different default addresses
			if (AppPreferences.getInstance().getSwitchType() == 0) {
				// The getIpAddress and getIpPort calls here take -1. A null IP or a port of -1 means
				// nothing is stored, so the default for this switch type is shown.
				ipInput.setText(AppPreferences.getInstance().getIpAddress(-1) != null ? AppPreferences.getInstance().getIpAddress(-1)
						: ServerHost.of("203.0.113.17"));
				portInput.setText(AppPreferences.getInstance().getIpPort(-1) == -1 ? "8886"
						: (AppPreferences
								.getInstance().getIpPort(-1)) + "");
			} else {
				ipInput.setText(AppPreferences.getInstance().getIpAddress(-1) != null ? AppPreferences.getInstance().getIpAddress(-1)
						: ServerHost.of("203.0.113.204"));
				portInput.setText(AppPreferences.getInstance().getIpPort(-1) == -1 ? "9601"
						: (AppPreferences
								.getInstance().getIpPort(-1)) + "");
			}

			// The numeric input type gives a number keyboard. The digits-and-dot key listener then
			// limits typing to the characters of a dotted address.
			ipInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			ipInput.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

			confirmButton.setText(R.string.confirm);


			if (AppPreferences.getInstance().getSwitchType() == 0) {

				labelView3.setText(R.string.please_enter_configuration_ip);
				labelView4.setText(R.string.please_enter_configuration_port);

				configIpInput.setText(
						AppPreferences.getInstance().getConfigurationIpAddress() != null
								? AppPreferences.getInstance().getConfigurationIpAddress()
								: ServerHost.of("203.0.113.17")
				);

				// -1 marks a configuration port that was never stored, so the default is shown in
				// its place.
				configPortInput.setText(
						AppPreferences.getInstance().getConfigurationIpPort() != -1
								? ("" + AppPreferences.getInstance().getConfigurationIpPort())
								: "8887"
				);

				configIpInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				configIpInput.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
			} else if (AppPreferences.getInstance().getSwitchType() == 1) {
				layoutBox3.setVisibility(View.GONE);
				labelView3.setVisibility(View.GONE);
				layoutBox4.setVisibility(View.GONE);
				labelView4.setVisibility(View.GONE);
			}

			// Box 5 is forced visible here, whatever the layout sets, because the NII is required
			// on confirm.
			labelView5.setVisibility(View.VISIBLE);
			layoutBox5.setVisibility(View.VISIBLE);
			labelView5.setText(R.string.nii);
			// A missing NII leaves the box empty, and the four-digit check on confirm then rejects
			// it until one is typed.
			niiInput.setText(
					AppPreferences.getInstance().getNii() != null
							? AppPreferences.getInstance().getNii() + ""
							: ""
			);
		} else if (formMode == 2013) {

			// TMS settings form. Unlike 2006, it has no built-in defaults, so with nothing stored
			// the address and port boxes start empty.
			labelView1.setText(R.string.please_enter_ip_address);
			labelView2.setText(R.string.please_enter_port_number);

			confirmButton.setText(R.string.print_resid);

			ipInput.setText(AppPreferences.getInstance().getTmsIpAddress() != null
					? AppPreferences.getInstance().getTmsIpAddress()
					: "");
			portInput.setText(AppPreferences.getInstance().getTmsIpPort() != -1
					? "" + AppPreferences.getInstance().getTmsIpPort()
					: "");

			ipInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			ipInput.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

			confirmButton.setText(R.string.change);

			layoutBox3.setVisibility(View.GONE);
			labelView3.setVisibility(View.GONE);
			layoutBox4.setVisibility(View.GONE);
			labelView4.setVisibility(View.GONE);

			labelView5.setVisibility(View.VISIBLE);
			layoutBox5.setVisibility(View.VISIBLE);
			labelView5.setText(R.string.nii);
			// The TMS NII, the one this form saves.
			niiInput.setText(
					AppPreferences.getInstance().getNiiTms() != null
							? AppPreferences.getInstance().getNiiTms() + ""
							: ""
			);
		}

		// Runs last because the title depends on formMode, which onCreate has already read. The
		// toolbar field is also assigned in onCreate before this call.
		setupToolbar();
	}

	/**
	 * View to set special action for setting type
	 * 
	 * @param view
	 */
	public void OnConfirm(View view) {
		// Carries the mode under KEY_ACTIVITY_TYPE plus any per-mode values. Only the 2001, 2002
		// and 2003 cases break out of the switch to navigate; the others return.
		Bundle bd = new Bundle();
		String msg;
		String btn;
		View.OnClickListener onClickListener = null;

		bd.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, formMode);

		switch (formMode) {

		// No field is read; the mode and the value read in onCreate go straight to navigation.
		case 2001:
			bd.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, 2112);
			bd.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, pendingExtra);
			break;
		case 2002:
			// Persian digits are turned into Latin ones before checking. The check runs on the
			// value left-padded to 12 characters, the same form that is sent on, so what passes is
			// exactly what is forwarded.
			String refNumStr = PersianUtils.toLatinDigits(ipInput.getText().toString());
			boolean isValidMerchant = Validator.isNotDefaultAccount(HexUtil.padLeft(refNumStr, 12));

			if (!isValidMerchant) {

				dismissDialog();

				msg = getString(R.string.please_inter_refnum_correctly);
				btn = getString(R.string.confirm);
				// Closing the dialog returns focus to the reference box so the number can be typed
				// again.
				onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						ipInput.requestFocus();
					}

				};

				alertDialog = DialogFactory.showMessageWithPageIconDialog(this, msg, -1, btn, onClickListener, true);
				alertDialog.show();
				// Returning here skips navigation, so the user stays on the form.
				return;
			}

			refNumStr = HexUtil.padLeft(refNumStr, 12);
			bd.putString("KEY_REFRENCE_NUM", refNumStr);
			break;

		case 2003:

			String terminalNumStr = PersianUtils.toLatinDigits(ipInput.getText().toString());
			String merchantNumStr = PersianUtils.toLatinDigits(portInput.getText().toString());
			// The terminal number is checked and sent left-padded to 6 characters.
			boolean isValidTerminal = Validator.isNotDefaultCode(HexUtil.padLeft(terminalNumStr, 6));

			if (!isValidTerminal) {

				dismissDialog();

				msg = getString(R.string.please_enter_peygiri_number_correctly);
				btn = getString(R.string.confirm);
				onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						ipInput.requestFocus();
					}

				};

				alertDialog = DialogFactory.showMessageWithPageIconDialog(this, msg, -1, btn, onClickListener, true);
				alertDialog.show();
				return;
			}

			terminalNumStr = HexUtil.padLeft(terminalNumStr, 6);

			bd.putString("KEY_PEYGIRI_NUM", terminalNumStr);
			break;

		case 2006:

			// Checks run in order: address, port, NII, then, for switch type 0, the configuration
			// address and port. An address, port or NII failure falls through to the shared dialog
			// below, while a configuration failure shows its own dialog and returns.
			String ipStr = PersianUtils.toLatinDigits(ipInput.getText().toString());
			String portStr = PersianUtils.toLatinDigits(portInput.getText().toString());
			// NII is trimmed and its Persian digits converted, as in the TMS form.
			String nii = PersianUtils.toLatinDigits(niiInput.getText().toString().trim());


			if (!Validator.isIpAddress(ipStr)) {

				dismissDialog();

				msg = getString(R.string.please_enter_ip_num_correctly);
				btn = getString(R.string.confirm);
				onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}

				};

			} else if (!Validator.isDigitsNonEmpty(portStr)) {

				dismissDialog();

				msg = getString(R.string.please_enter_port_number_correctly);
				btn = getString(R.string.confirm);
				onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}

				};

			} else {

				if (!Validator.isFourDigits(nii)) {
					dismissDialog();

					msg = getString(R.string.please_enter_nii_correctly);
					btn = getString(R.string.confirm);
					onClickListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}

					};

				} else {


					String configIpStr;
					String configPortStr;

					// Every check has passed before the first setter runs, so a rejected form
					// stores nothing.
					if (AppPreferences.getInstance().getSwitchType() == 0) {

						configIpStr = PersianUtils.toLatinDigits(configIpInput.getText().toString());
						configPortStr = PersianUtils.toLatinDigits(configPortInput.getText().toString());

						if (!Validator.isIpAddress(configIpStr)) {

							dismissDialog();

							msg = getString(R.string.please_enter_config_ip_correctly);
							btn = getString(R.string.confirm);
							onClickListener = new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									alertDialog.dismiss();
								}

							};

							alertDialog = DialogFactory.showMessageWithPageIconDialog(this, msg, -1, btn,
									onClickListener, true);
							alertDialog.show();
							return;

						} else if (!Validator.isDigitsNonEmpty(configPortStr)) {

							dismissDialog();

							msg = getString(R.string.please_enter_config_port_correctly);
							btn = getString(R.string.confirm);
							onClickListener = new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									alertDialog.dismiss();
								}

							};

							alertDialog = DialogFactory.showMessageWithPageIconDialog(this, msg, -1, btn,
									onClickListener, true);
							alertDialog.show();
							return;
						}

						AppPreferences.getInstance().setConfigurationIpAddress(configIpStr);
						AppPreferences.getInstance().setConfigurationIpPort(Integer.parseInt(configPortStr));

					}

					// The switch address, port and NII are stored for every switch type. The
					// configuration pair is stored only for type 0.
					AppPreferences.getInstance().setIpAddress(ipStr);
					AppPreferences.getInstance().setIpPort(Integer.parseInt(portStr));
					AppPreferences.getInstance().setNii(nii);

					Bundle bundle = new Bundle();
					bundle.putInt("KEY_SETING_TYPE", 4002);
					// A valid form closes the screen instead of navigating anywhere.
					finish();

					return;
				}
			}

			// Every path that reaches this line has set msg, btn and the listener in one of the
			// three failure branches above, as Java's definite-assignment rule requires before msg
			// and btn can be used.
			alertDialog = DialogFactory.showMessageWithPageIconDialog(this, msg, -1, btn, onClickListener, true);
			alertDialog.show();
			return;

		case 2013:

			// ipStr, portStr and nii are the variables declared in case 2006, since all cases of a
			// switch share one scope. Validation matches 2006 without the configuration pair, and
			// the values go to the TMS settings.
			ipStr = PersianUtils.toLatinDigits(ipInput.getText().toString());
			portStr = PersianUtils.toLatinDigits(portInput.getText().toString());
			nii = PersianUtils.toLatinDigits(niiInput.getText().toString().trim());

			if (!Validator.isIpAddress(ipStr)) {

				dismissDialog();

				msg = getString(R.string.please_enter_ip_num_correctly);
				btn = getString(R.string.confirm);
				onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}

				};

			} else if (!Validator.isDigitsNonEmpty(portStr)) {

				dismissDialog();

				msg = getString(R.string.please_enter_port_number_correctly);
				btn = getString(R.string.confirm);
				onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}

				};

			} else {

				if (Validator.isFourDigits(nii)) {

					AppPreferences.getInstance().setTmsIpAddress(ipStr);
					AppPreferences.getInstance().setTmsIpPort(Integer.parseInt(portStr));
					AppPreferences.getInstance().setNiiTms(nii);

					Bundle bundle = new Bundle();
					bundle.putInt("KEY_SETING_TYPE", 4002);
					finish();

					return;

				} else {
					dismissDialog();
					msg = getString(R.string.please_enter_nii_correctly);
					btn = getString(R.string.confirm);
					onClickListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}

					};
				}

			}

			alertDialog = DialogFactory.showMessageWithPageIconDialog(this, msg, -1, btn, onClickListener, true);
			alertDialog.show();
			return;

		// Unknown modes, including the starting value 1003 when no mode was passed, do nothing.
		default:
			return;
		}

		// Reached only from modes 2001, 2002 and 2003.
		ActivityNavigator.navigate(this, bd);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		AppLogger.debug(this, "dispatchKeyEvent");

		// Only the key release counts, so one Enter press confirms once, and only while the button
		// is shown. The event still goes on to super, so the focused view receives it too.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
				&& confirmButton != null && confirmButton.getVisibility() == View.VISIBLE) {
			OnConfirm(null);
		}

		return super.dispatchKeyEvent(event);
	}

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form_setting);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Bundle bd = null;
		// Without extras, formMode keeps its starting value and the form stays inert.
		if (getIntent() != null && getIntent().getExtras() != null) {
			bd = getIntent().getExtras();
			if (bd.containsKey(TypeFaceActivity.KEY_ACTIVITY_TYPE)) {
				formMode = bd.getInt(TypeFaceActivity.KEY_ACTIVITY_TYPE);
			}

			// Runs after the mode is read, so pendingExtra is filled only when the intent asked
			// for mode 2001.
			if (formMode == 2001) {
				pendingExtra = bd.getInt(TypeFaceActivity.KEY_TRANSACTION_TYPE);
			}
		}

		// Needs the content view set and the mode known, because bindViews looks up views and
		// branches on formMode.
		bindViews();
	}

}

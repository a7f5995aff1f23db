/*
 * Collects a report date range and opens a report screen with it. The range is a start and end
 * date plus, for some form types, a time of day and a transaction filter. onCreate reads the form
 * type from the intent extras, builds the views through initViews, then seeds startCalendar and
 * endCalendar with the whole current day. The date and time picker dialogs write the chosen values
 * back into those two shared Calendar fields and their text views. OnConfirm, called with a view
 * or from an Enter key-up, validates the range and packs it into a Bundle for ActivityNavigator;
 * the integer form type decides spinner entries, hidden rows, toolbar title and target screen.
 */
package ir.co.meldavo.pos.view.form;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.dialogs.DialogFactory;
import app.encoding.PersianUtils;

import logging.AppLogger;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import listeners.TimePickListener;

import dates.DateTextProvider;

import calendar.CalendarConverter;
import calendar.CalendarDate;
import calendar.DateInput;
import calendar.InvalidDateException;

import navigation.ActivityNavigator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements TimePickListener so the time dialog can report back to this same instance through
 * onTimeSet.
 */
public class DateFormActivity extends ASettingActivity implements TimePickListener {

    /**
     * Start of the range, set in onCreate to today at 00:00:00.000. The pickers then change it
     * field by field, so any field a picker does not touch keeps its earlier value.
     */
    private Calendar startCalendar;
    /**
     * End of the range, defaulting to today at 23:59:59.999; OnConfirm rejects it only when it is
     * strictly before the start.
     */
    private Calendar endCalendar;
    /**
     * Overwritten from the KEY_CHARGE_TYPE extra in onCreate, and only when the form type is 1003.
     */
    private int startYear = 2001;
    Spinner typeSpinner;
    private TextView startTimeView, endTimeView;
    /**
     * Stays REQUEST_CODE_3001 unless form type 1004 carries a KEY_QABZ_GET_DATA_TYPE extra; only
     * in the 3001 mode is the barcode extra split into refPrefix and refTimestamp.
     */
    private int requestMode = TypeFaceActivity.REQUEST_CODE_3001;

    /**
     * Read from KEY_ACTIVITY_TYPE and left at 0 when that extra is absent; with 0 no spinner
     * entries, title text or navigation branch apply.
     */
    private int formType;

    private TextView startDateView, endDateView, extraView;
    private RelativeLayout startBox, endBox;
    private TextView startLabel, endLabel;
    private View startTimeBox, endTimeBox;
    private String refCode, refPrefix;
    private long refTimestamp;

    private ImageView startIcon, endIcon;

    /**
     * Message dialog most recently shown by validation or a date error. Its own confirm handlers
     * close it through this field, so it is assigned before the dialog is shown.
     */
    private Dialog currentDialog;


    private Button confirmButton;

    /**
     * Must run after formType is read, because the spinner entries, hidden rows and title depend
     * on it. It does not read the calendars, which only the click handlers use later.
     */
    private void initViews() {
        startBox = findViewById(R.id.box1);
        endBox = findViewById(R.id.box2);
        startLabel = findViewById(R.id.label1);
        endLabel = findViewById(R.id.label2);

        startDateView = findViewById(R.id.et_1);
        startDateView.setText("");
        startDateView.setFocusable(false);

        // Each row's text field and icon open the same dialog: index 0 edits the start, 1 the end.
        startDateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker(0, DateFormActivity.this);
            }
        });
        endDateView = findViewById(R.id.et_2);
        endDateView.setText("");

        DateTextProvider dateTextProvider = new DateTextProvider();

        // Both date fields start with the same text from DateTextProvider, shown with Persian
        // digits; the time fields get no initial text.
        startDateView.setText(PersianUtils.toPersianDigits(dateTextProvider.getDateText()));
        endDateView.setFocusable(false);

        endDateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker(1, DateFormActivity.this);
            }
        });

        endDateView.setText(PersianUtils.toPersianDigits(dateTextProvider.getDateText()));


        // Spinner positions matter downstream. For 2004 the position itself is sent as the
        // transaction state, and for 2016 mapSpinnerToType turns it into a type code, so
        // reordering these entries changes what is requested.
        List<String> list = new ArrayList<String>();
        if (formType == 2004) {
            list.add(getString(R.string.successfull_transactions));
            list.add(getString(R.string.unsuccessfull_transactions));
            list.add(getString(R.string.all_transactions));
        } else if (formType == 2016) {
            list.add(getString(R.string.all));
            list.add(getString(R.string.purchase));
            list.add(getString(R.string.charge));
            list.add(getString(R.string.bill_payment));
            list.add(getString(R.string.kala_barg));
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
                (this, R.layout.custom_spinner_layout, list);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_layout);
        typeSpinner = findViewById(R.id.type_spinner);
        typeSpinner.setAdapter(spinnerArrayAdapter);
        extraView = findViewById(R.id.et_3);
        startIcon = findViewById(R.id.icon1);
        startIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker(0, DateFormActivity.this);
            }
        });
        endIcon = findViewById(R.id.icon2);
        endIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker(1, DateFormActivity.this);
            }
        });

        startTimeView = findViewById(R.id.et_1_time);
        endTimeView = findViewById(R.id.et_2_time);

        confirmButton = findViewById(R.id.confirm_btn);
        confirmButton.setText(R.string.preview);

        // Form 2015 has no filter: the list above stays empty and the whole spinner section is
        // hidden.
        if (formType == 2015) {
            typeSpinner.setVisibility(View.GONE);
            findViewById(R.id.type_title).setVisibility(View.GONE);
            findViewById(R.id.spinner_lay).setVisibility(View.GONE);
        }

        startTimeBox = findViewById(R.id.box1_time);
        startTimeBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePicker(0, DateFormActivity.this, DateFormActivity.this);

            }
        });
        endTimeBox = findViewById(R.id.box2_time);

        endTimeBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePicker(1, DateFormActivity.this, DateFormActivity.this);
            }
        });

        // The daily report (2016) asks for a single date, so the end row and both time rows are
        // hidden and the start label reads as a plain date.
        if (formType == 2016) {
            endBox.setVisibility(View.GONE);
            startTimeBox.setVisibility(View.GONE);
            endTimeBox.setVisibility(View.GONE);
            startLabel.setText(R.string.date);
            endLabel.setVisibility(View.GONE);
        }

        setupTitle();


    }


    /**
     * Reuses the expiry picker layout: exp_year holds the hour (0–23) and exp_month holds a
     * five-minute slot (0–11). The preset rounds down, e.g. minute 37 gives 37/5 = 7, which is the
     * slot for 35. Only the dismis button reports back, passing the hour and slot*5 to the
     * listener; closing the dialog any other way changes nothing.
     */
    private void showTimePicker(final int which, Activity activity, final TimePickListener timePickListener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exp_picker);

        // These labels replace the raw values 0..23, so the array length must equal
        // setMaxValue(23) + 1.
        final String[] year = {"۰۰", "۰۱", "۰۲", "۰۳", "۰۴", "۰۵", "۰۶", "۰۷", "۰۸", "۰۹",
                "۱۰", "۱۱", "۱۲", "۱۳", "۱۴", "۱۵", "۱۶", "۱۷", "۱۸", "۱۹",
                "۲۰", "۲۱", "۲۲", "۲۳"};
        final NumberPicker startDatePicker = dialog.findViewById(R.id.exp_year);

        startDatePicker.setDisplayedValues(year);
        startDatePicker.setMaxValue(23);
        startDatePicker.setMinValue(0);

        // Index i stands for minute i*5, so twelve labels cover 0–55 and must match
        // setMaxValue(11) + 1.
        final String[] month = {"۰۰", "۰۵", "۱۰", "۱۵", "۲۰", "۲۵", "۳۰", "۳۵", "۴۰", "۴۵", "۵۰", "۵۵"};
        final NumberPicker endDatePicker = dialog.findViewById(R.id.exp_month);

        endDatePicker.setDisplayedValues(month);
        endDatePicker.setMaxValue(11);
        endDatePicker.setMinValue(0);


        // Any other value of which leaves both pickers at their minimum.
        if (which == 0) {
            startDatePicker.setValue(startCalendar.get(Calendar.HOUR_OF_DAY));
            endDatePicker.setValue(startCalendar.get(Calendar.MINUTE) / 5);
        } else if (which == 1) {
            startDatePicker.setValue(endCalendar.get(Calendar.HOUR_OF_DAY));
            endDatePicker.setValue(endCalendar.get(Calendar.MINUTE) / 5);
        }
        Button dismiss = dialog.findViewById(R.id.dismis);

        dismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                timePickListener.onTimeSet(which, startDatePicker.getValue(), endDatePicker.getValue() * 5);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Closes the tracked message dialog if it is still visible, so a new validation message does
     * not stack on an old one.
     */
    private void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();
    }

    /**
     * Shows a year/month/day picker preset from the chosen calendar after CalendarConverter
     * converts it; a null calendar falls back to now, for display only. On the dismis button it
     * builds a DateInput from the pickers and converts it back with CalendarConverter. It then
     * writes year, month and day into startCalendar or endCalendar, leaving the time of day
     * untouched.
     */
    private void showDatePicker(final int which, final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_date_picker);

        final NumberPicker yearPicker = dialog.findViewById(R.id.year_picker);

        Calendar cal;
        if (which == 0) {
            cal = startCalendar != null ? startCalendar : Calendar.getInstance();
        } else {
            cal = endCalendar != null ? endCalendar : Calendar.getInstance();
        }

        DateInput dateInput = CalendarConverter.convert(activity, cal);

        // The year picker spans 1350–1450 in the numbering of the converted calendar.
        yearPicker.setMaxValue(1450);
        yearPicker.setMinValue(1350);
        yearPicker.setValue(dateInput.getYear());

        final NumberPicker monthPicker = dialog.findViewById(R.id.month_picker);

        // The month picker is zero-based to index the persianMonths array, hence the -1 here and
        // the +1 when it is read back.
        monthPicker.setMaxValue(11);
        monthPicker.setMinValue(0);
        monthPicker.setDisplayedValues(getResources().getStringArray(R.array.persianMonths));
        monthPicker.setValue(dateInput.getMonth() - 1);

        final NumberPicker dayPicker = dialog.findViewById(R.id.day_picker);

        // Days run 1–31 whatever the month; checking the day against the month is left to
        // DateInput, whose InvalidDateException is handled below.
        dayPicker.setMaxValue(31);
        dayPicker.setMinValue(1);
        dayPicker.setValue(dateInput.getDay());


        Button dismiss = dialog.findViewById(R.id.dismis);

        dismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DateInput dt = null;
                if (which == 0) {
                    try {
                        // On InvalidDateException a fixed message dialog is shown, the picker
                        // closes and the calendar and text keep their old values.
                        dt = new DateInput(activity, yearPicker.getValue(), monthPicker.getValue() + 1, dayPicker.getValue());
                    } catch (InvalidDateException e) {
                        currentDialog = DialogFactory.showMessageWithPageIconDialog(DateFormActivity.this, "لطفا تاریخ را به صورت صحیح انتخاب نمایید", -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                currentDialog.dismiss();
                            }
                        }, true);
                        currentDialog.show();
                        dialog.dismiss();
                        return;
                    }

                    CalendarDate calendarDate = CalendarConverter.convert(activity, dt);

                    // Calendar.MONTH is zero-based, so the converted 1-based month is reduced by
                    // one, e.g. month 3 becomes 2.
                    startCalendar.set(Calendar.YEAR, calendarDate.getYear());
                    startCalendar.set(Calendar.MONTH, (calendarDate.getMonth() - 1));
                    startCalendar.set(Calendar.DAY_OF_MONTH, calendarDate.getDay());

                    // The shown text comes from the DateInput, not from startCalendar.
                    startDateView.setText(PersianUtils.toPersianDigits(dt.getDateString()));
                    dialog.dismiss();
                } else {

                    try {
                        dt = new DateInput(activity, yearPicker.getValue(), monthPicker.getValue() + 1, dayPicker.getValue());
                    } catch (InvalidDateException e) {
                        currentDialog = DialogFactory.showMessageWithPageIconDialog(DateFormActivity.this, "لطفا تاریخ را به صورت صحیح انتخاب نمایید", -1, getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                currentDialog.dismiss();
                            }
                        }, true);
                        currentDialog.show();
                        dialog.dismiss();
                        return;
                    }

                    CalendarDate calendarDate = CalendarConverter.convert(activity, dt);

                    endCalendar.set(Calendar.YEAR, calendarDate.getYear());
                    endCalendar.set(Calendar.MONTH, (calendarDate.getMonth() - 1));
                    endCalendar.set(Calendar.DAY_OF_MONTH, calendarDate.getDay());

                    endDateView.setText(PersianUtils.toPersianDigits(dt.getDateString()));
                    dialog.dismiss();
                }
            }
        });

        dialog.show();


    }

    // Maps the spinner position to the transaction type code of the daily report.
    private int mapSpinnerToType(int position) {
        if (position == 0)
            return 2141;
        else if (position == 1)
            return 2112;
        else if (position == 2)
            return 2113;
        else if (position == 3)
            return 2114;
        else if (position == 4)
            return 2117;

        // Any other position falls back to the same code as position 0, including the -1 a spinner
        // reports with no selection.
        return 2141;
    }

    /**
     * Uses the toolbar field assigned in onCreate before initViews runs. For a form type other
     * than 2004, 2015 or 2016 no title is set, but the icon and back button still are.
     */
    private void setupTitle() {
        // Transaction Report
        if (formType == 2004) {
            setToolbarTitle(getString(R.string.sub_transaction_report));
        } else if (formType == 2015) {
            // Sum Transaction Report
            setToolbarTitle(getString(R.string.sum_transaction_report));
        } else if (formType == 2016) {
            setToolbarTitle(getString(R.string.daily_report));
        }
        setupToolbarIcon(toolbar, R.drawable.ic_calendar);
        setupBackButton(toolbar);

    }

    /**
     * Checks, in order, that the start is set, that the end is set and that the end is not before
     * the start. Each failure shows one message dialog, tracks it in currentDialog and returns.
     * Only when all pass is a Bundle built, with keys that depend on formType.
     */
    public void OnConfirm(View v) {
        String validationMessage = "";
        Dialog dialog = null;

        // Start Calendar Null
        if (startCalendar == null) {
            dismissDialog();

            validationMessage = getString(R.string.please_select_begin_date);
            dialog = DialogFactory.showMessageWithPageIconDialog(this, validationMessage, -1, getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentDialog.dismiss();
                }
            }, true);

            currentDialog = dialog;
            dialog.show();
            return;
        }

        // End Calendar Null
        if (endCalendar == null) {
            dismissDialog();

            validationMessage = getString(R.string.please_select_end_time);
            dialog = DialogFactory.showMessageWithPageIconDialog(this, validationMessage, -1, getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentDialog.dismiss();
                }
            }, true);

            currentDialog = dialog;
            dialog.show();
            return;
        }


        // before is strict, so identical start and end pass; e.g. start today 10:00 with end today
        // 09:55 is rejected.
        if (startCalendar != null && endCalendar != null && endCalendar.before(startCalendar)) {
            validationMessage = getString(R.string.date_error_1);
            dialog = DialogFactory.showMessageWithPageIconDialog(this, validationMessage, -1, getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentDialog.dismiss();
                }
            }, true);

            currentDialog = dialog;
            dialog.show();
            return;
        } else {
            if (formType == 2016) {
                Bundle bundle = new Bundle();
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, formType);
                // 2016 uses only the start date: begin 00:00:00.000 and end 23:59:59.999 of that
                // day. Both are taken from startCalendar, which is left holding 23:59:59.999.
                startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                startCalendar.set(Calendar.MINUTE, 0);
                startCalendar.set(Calendar.SECOND, 0);
                startCalendar.set(Calendar.MILLISECOND, 0);
                bundle.putLong(TypeFaceActivity.KEY_BEGIN_DATE, startCalendar.getTimeInMillis());
                startCalendar.set(Calendar.HOUR_OF_DAY, 23);
                startCalendar.set(Calendar.MINUTE, 59);
                startCalendar.set(Calendar.SECOND, 59);
                startCalendar.set(Calendar.MILLISECOND, 999);
                bundle.putLong(TypeFaceActivity.KEY_END_DATE, startCalendar.getTimeInMillis());
                // The selected position becomes a type code here, e.g. position 2 gives 2113.
                bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_TYPE, mapSpinnerToType(typeSpinner.getSelectedItemPosition()));
                ActivityNavigator.openReport(getActivity(), bundle);
            } else if (formType == 2004) {
                Bundle bundle = new Bundle();
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, formType);
                bundle.putLong(TypeFaceActivity.KEY_BEGIN_DATE, startCalendar.getTimeInMillis());
                bundle.putLong(TypeFaceActivity.KEY_END_DATE, endCalendar.getTimeInMillis());
                // The raw spinner position is sent as the state: 0, 1 or 2 in the order of the
                // 2004 entries.
                bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_STATE, typeSpinner.getSelectedItemPosition());
                ActivityNavigator.openSubReport(this,bundle);
            } else if (formType == 2015) {
                Bundle bundle = new Bundle();
                bundle.putInt(TypeFaceActivity.KEY_ACTIVITY_TYPE, formType);
                bundle.putLong(TypeFaceActivity.KEY_BEGIN_DATE, startCalendar.getTimeInMillis());
                bundle.putLong(TypeFaceActivity.KEY_END_DATE, endCalendar.getTimeInMillis());
                // The spinner has no items for 2015, so the position sent is what an empty spinner
                // reports, AdapterView.INVALID_POSITION.
                bundle.putInt(TypeFaceActivity.KEY_TRANSACTION_STATE, typeSpinner.getSelectedItemPosition());
                ActivityNavigator.openReport(getActivity(), bundle);
            }
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AppLogger.log(this, "dispatchKeyEvent");
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            if (confirmButton != null && confirmButton.getVisibility() == View.VISIBLE)
                OnConfirm(null);
            return false;
        } else {

            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * The calendars are created after initViews, which works because the views read them only from
     * click handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form_date);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(TypeFaceActivity.KEY_ACTIVITY_TYPE))
                formType = getIntent().getExtras().getInt(TypeFaceActivity.KEY_ACTIVITY_TYPE);
            if (formType == 1004 && getIntent().getExtras().containsKey(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE)) {
                requestMode = getIntent().getExtras().getInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE);
                if (requestMode == TypeFaceActivity.REQUEST_CODE_3001) {
                    refCode = getIntent().getExtras().getString(TypeFaceActivity.KEY_BARCODE_DATA);
                    // A 26-character barcode splits into a 13-character prefix (indexes 0–12) and
                    // a 13-character number (13–25); any other length leaves both unset.
                    // Long.parseLong throws NumberFormatException if that tail is not numeric.
                    if (refCode != null && refCode.length() == 26) {
                        refPrefix = refCode.substring(0, 13);
                        String refTimestampStr = refCode.substring(13, 26);
                        refTimestamp = Long.parseLong(refTimestampStr);
                    }

                }
            }
            if (formType == 1003 && getIntent().getExtras().containsKey(TypeFaceActivity.KEY_CHARGE_TYPE))
                startYear = getIntent().getExtras().getInt(TypeFaceActivity.KEY_CHARGE_TYPE);
        }

        initViews();

        // MILLISECOND is cleared too, so the start sent in the Bundle is exactly midnight.
        startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.MILLISECOND, 0);
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        // The end defaults to today at 23:59:59.999, so the default range covers the whole current
        // day.
        endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.MILLISECOND, 999);
        endCalendar.set(Calendar.SECOND, 59);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
    }

    @Override
    public void onTimeSet(int which, int hour, int min) {
        if (which == 0) {
            // Seconds are left untouched: the start keeps 0 and the end keeps 59.999, so an end of
            // 10:05 means the whole minute 10:05.
            startCalendar.set(Calendar.MINUTE, min);
            startCalendar.set(Calendar.HOUR_OF_DAY, hour);
            startTimeView.setText(PersianUtils.formatTwoDigits(hour) + ":" + PersianUtils.formatTwoDigits(min));
        } else if (which == 1) {
            endCalendar.set(Calendar.MINUTE, min);
            endCalendar.set(Calendar.HOUR_OF_DAY, hour);
            endTimeView.setText(PersianUtils.formatTwoDigits(hour) + ":" + PersianUtils.formatTwoDigits(min));
        }
    }
}

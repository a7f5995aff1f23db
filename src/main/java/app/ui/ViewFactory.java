/*
 * Builds form views in code: digit and text inputs, labels, dividers, icons and the layouts that
 * hold them, all sharing one typeface loaded from assets. createIconInputRow and createCardLayout
 * put the pieces together into rows. The input from createTextInput places itself left of the view
 * with id 2005, which only createIcon sets, so both must share one RelativeLayout. The typeface is
 * loaded when the class is first used, through Application.getContext(), so that context must
 * exist by then.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;

import app.encoding.PersianDigitWatcher;
import app.encoding.PersianUtils;

public class ViewFactory {

    /**
     * Loaded once, from the asset path named by R.string.app_font, and given to every text view
     * made here.
     */
    private  static  Typeface typeface=Typeface.createFromAsset(Application.getContext().getAssets(),Application.getContext().getString(R.string.app_font));


    /**
     * Returns a single-line input that takes only the digits 0 to 9 and at most 3 characters,
     * filling its parent in both directions.
     */
    public static EditText createDigitInput(Context context,int inputType,boolean isLeft){
        EditText et1 = new EditText(context);
        et1.setTextColor(Color.parseColor("#000000"));

        RelativeLayout.LayoutParams et1Params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        et1Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        et1Params.addRule(RelativeLayout.CENTER_VERTICAL);
        et1.setLayoutParams(et1Params);
        // Every input gets R.id.et_1, so two inputs in one parent share an id. Their text is
        // therefore not saved under it; each screen fills them again from what is stored.
        et1.setId(R.id.et_1);
        et1.setSaveEnabled(false);
        et1.setBackgroundColor(Color.parseColor("#00ffffff"));
        et1.setPaddingRelative(
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium)
        );
        et1.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium)
        );
        // setRawInputType only changes the keyboard type and keeps this key listener, so
        // characters other than 0 to 9 are still refused.
        et1.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        et1.setRawInputType(inputType);
        et1.addTextChangedListener(new PersianDigitWatcher(et1));
        et1.setSingleLine(true);
        // setFilters replaces any filters already on the view; with LengthFilter(3), a fourth
        // digit typed after "123" is dropped.
        InputFilter[] inputFilters=new InputFilter[]{new InputFilter.LengthFilter(3)};
        et1.setFilters(inputFilters);
        et1.setTypeface(typeface);
        return et1;
    }

    /**
     * Like createDigitInput but with no digit listener and no length cap, and wrapped to its
     * content height.
     */
    public static EditText createTextInput(Context context,int inputType,boolean isLeft){
        EditText et1 = new EditText(context);
        et1.setTextColor(Color.parseColor("#000000"));

        RelativeLayout.LayoutParams et1Params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        et1Params.width= RelativeLayout.LayoutParams.MATCH_PARENT;
        et1Params.height= RelativeLayout.LayoutParams.WRAP_CONTENT;
        // Sits at the left edge and left of the icon. The icon with id 2005 must be in the same
        // RelativeLayout, as createIconInputRow arranges.
        et1Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // 2005 is the id given to the icon in createIcon
        et1Params.addRule(RelativeLayout.LEFT_OF,2005);
        et1.setLayoutParams(et1Params);
        et1.setId(R.id.et_1);
        et1.setSaveEnabled(false);
        et1.setBackgroundResource(android.R.color.transparent);
        et1.setPaddingRelative(
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium)
        );
        et1.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium)
        );
        et1.setRawInputType(inputType);
        et1.addTextChangedListener(new PersianDigitWatcher(et1));
        et1.setSingleLine(true);
        et1.setTypeface(typeface);
        return et1;
    }

    /**
     * The icon is added first and right-aligned; the input then fills the space to its left
     * through its LEFT_OF rule on id 2005.
     */
    public static RelativeLayout createIconInputRow(Context context,int res,  EditText editText){
        RelativeLayout inputRow0 = createRowLayout(context);
        inputRow0.addView(createIcon(context,res));
        inputRow0.addView(editText);
        return inputRow0;
    }

    /**
     * Lays three weighted columns side by side, with weights 3, 16 and 4 out of 23 in the order
     * added: et1, then tv0 over a divider over tv2, then two fixed captions. With width 0 each
     * column takes its share, e.g. a 230-pixel row gives 30, 160 and 40 pixels before padding and
     * strokes.
     */
    public static RelativeLayout createCardLayout(Context context, TextView tv0, EditText et1, TextView tv2) {
        RelativeLayout rl0 = createRowLayout(context);

        LinearLayout ll0 = createHorizontalLayout(context);
        LinearLayout ll1 = createWeightedColumn(context, 4, Gravity.CENTER);
        LinearLayout ll2 = createWeightedColumn(context, 16, Gravity.RIGHT);
        LinearLayout ll3 = createWeightedColumn(context, 3, Gravity.CENTER);

        // The caption column pairs two fixed Persian labels, split by a 3-pixel divider, against
        // tv0 and tv2 in the middle column.
        TextView tv110 = createValueLabel(context,"عنوان");
        TextView tv111 = createDivider(context, 3);
        TextView tv112 = createValueLabel(context,"شبا");
        ll1.addView(tv110);
        ll1.addView(tv111);
        ll1.addView(tv112);

        TextView tv121 = createDivider(context, 3);
        ll2.addView(tv0);
        ll2.addView(tv121);
        ll2.addView(tv2);

        ll3.addView(et1);

        ll0.addView(ll3);
        ll0.addView(ll2);
        ll0.addView(ll1);

        rl0.addView(ll0);
        return rl0;
    }

    /**
     * Id 2005 is the anchor for the LEFT_OF rule in createTextInput. The icon is tinted with
     * textBlack and sized to a 50 dp square, converted to pixels by PersianUtils.dpToPx; its
     * MATCH_PARENT width is replaced before use.
     */
    public static ImageView createIcon (Context context, int res){
        ImageView icon = new ImageView(context);
        icon.setId(2005);
        icon.setColorFilter(context.getResources().getColor(R.color.textBlack));
        icon.setImageResource(res);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconParams.width= (int) PersianUtils.dpToPx(context,50.0F);
        iconParams.height=(int)PersianUtils.dpToPx(context,50.0F);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        iconParams.leftMargin=context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium);
        icon.setLayoutParams(iconParams);
        return icon;
    }

    /**
     * Uses LinearLayout params, so it fits a LinearLayout parent; its id label1 is the anchor of
     * the BELOW rule in createValueLabel.
     */
    public static TextView createTitleLabel(Context context,String title){
        TextView tv = new TextView(context);
        tv.setId(R.id.label1);
        tv.setPaddingRelative(
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low)
        );
        tv.setText(title);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvParams.width= RelativeLayout.LayoutParams.MATCH_PARENT;
        tvParams.height= RelativeLayout.LayoutParams.WRAP_CONTENT;
        tvParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_high);
        tvParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_high);

        tv.setTextColor(Color.parseColor("#000000"));
        tv.setLayoutParams(tvParams);
        tv.setTypeface(typeface);
        return tv;
    }

    /**
     * Right-aligned, centred text placed below the view with id label1 when its parent is a
     * RelativeLayout.
     */
    public static TextView createValueLabel(Context context,String text){
        TextView tv = new TextView(context);
        tv.setId(R.id.label2);
        tv.setPaddingRelative(
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low)
        );
        tv.setText(text);
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvParams.width= RelativeLayout.LayoutParams.WRAP_CONTENT;
        tvParams.height= RelativeLayout.LayoutParams.WRAP_CONTENT;
        tvParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium);
        tvParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium);

        tvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tvParams.addRule(RelativeLayout.BELOW,R.id.label1);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.parseColor("#000000"));
        tv.setLayoutParams(tvParams);
        tv.setTypeface(typeface);
        return tv;
    }

    /**
     * Also takes id label1; the later #000000 text color replaces the #444444 set just before it.
     */
    public static TextView createLabel(Context context,String label){
        TextView tv = new TextView(context);
        tv.setId(R.id.label1);
        tv.setPaddingRelative(
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low)
        );
        tv.setText(label);
        tv.setTextColor(Color.parseColor("#444444"));
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvParams.width= RelativeLayout.LayoutParams.WRAP_CONTENT;
        tvParams.height= RelativeLayout.LayoutParams.WRAP_CONTENT;
        tvParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium);
        tvParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium);
        tvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tv.setTextColor(Color.parseColor("#000000"));
        tv.setLayoutParams(tvParams);
        tv.setTypeface(typeface);
        return tv;
    }

    /**
     * The height is in raw pixels, not dp, so a height of 3 gives a 3-pixel purple bar across the
     * full width.
     */
    public static TextView createDivider(Context context,int height){
        TextView tv = new TextView(context);
        tv.setId(R.id.label2);
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvParams.width= RelativeLayout.LayoutParams.MATCH_PARENT;
        tvParams.height= height;
        tv.setBackgroundColor(Color.parseColor("#521b93"));
        tv.setLayoutParams(tvParams);
        tv.setTypeface(typeface);
        return tv;
    }

    /**
     * Full-width, stroked row that lays its children out left to right, as createCardLayout uses
     * it for its columns.
     */
    public static LinearLayout createHorizontalLayout(Context context) {
        LinearLayout ll0 = new LinearLayout(context);
        LinearLayout.LayoutParams ll0Params = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        ll0Params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        ll0Params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        ll0.setLayoutParams(ll0Params);
        ll0.setBackgroundResource(R.drawable.white_with_black_stroke);
        ll0.setOrientation(LinearLayout.HORIZONTAL);
        context.getResources().getDimensionPixelSize(R.dimen.base_margin_low);
        return ll0;
    }

    /**
     * Width 0 with a weight lets the parent LinearLayout share its width between columns in
     * proportion to their weights; children are stacked vertically.
     */
    public static   LinearLayout createWeightedColumn(Context context,int weight,int gravity){
        LinearLayout ll1 = new LinearLayout(context);
        LinearLayout.LayoutParams ll1Params = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        ll1Params.width = 0;
        ll1Params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        ll1Params.weight = weight;
        ll1.setLayoutParams(ll1Params);
        ll1.setOrientation(LinearLayout.VERTICAL);
        ll1.setGravity(gravity);
        ll1.setBackgroundResource(R.drawable.white_with_black_stroke);
        context.getResources().getDimensionPixelSize(R.dimen.base_margin_low);
        return ll1;

    }

    /**
     * Uses LinearLayout params, so the row is meant for a LinearLayout parent; the bottom margin
     * spaces rows apart and the same base_margin_low padding goes on all four sides.
     */
    public static RelativeLayout createRowLayout(Context context){
        RelativeLayout rl1 = new RelativeLayout(context);
        LinearLayout.LayoutParams rl1Params = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl1Params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        rl1Params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        rl1Params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium);
        rl1.setLayoutParams(rl1Params);
        rl1.setBackgroundResource(R.drawable.input_text_bg);
        int padding=context.getResources().getDimensionPixelSize(R.dimen.base_margin_low);
        rl1.setPadding(padding,padding,padding,padding);
        return rl1;
    }
}

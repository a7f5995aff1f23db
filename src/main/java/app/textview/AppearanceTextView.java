package app.textview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;

import com.google.android.material.R;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

/**
 * Applies the line height from the text appearance, unless the theme flag is off or the view's own
 * attributes or style already set a line height.
 */
public class AppearanceTextView extends AppCompatTextView {

    public AppearanceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AppearanceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);

        applyTextAppearance(attrs, defStyleAttr, 0);
    }

    /**
     * The primary attribute wins over the secondary. When neither is set, the current line height
     * is kept.
     */
    private void applyLineHeight(Resources.Theme theme, int textAppearanceResId) {
        TypedArray a = theme.obtainStyledAttributes(textAppearanceResId, R.styleable.MaterialTextAppearance);

        int lineHeight = readFirstDimension(getContext(), a, R.styleable.MaterialTextAppearance_android_lineHeight,
                R.styleable.MaterialTextAppearance_lineHeight);
        // The size is already read, so the array can be recycled before setLineHeight.
        a.recycle();
        if (lineHeight >= 0) setLineHeight(lineHeight);
    }

    private static boolean isStyleEnabled(Context context) {
        // Counts as enabled when the theme does not define the flag.
        return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    private static int getTextAppearanceResId(
            Resources.Theme theme,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        // -1 means there is no text appearance, and applyTextAppearance checks for exactly that
        // value.
        int textAppearanceResId = a.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        a.recycle();
        return textAppearanceResId;
    }

    private void applyTextAppearance(
            AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (!isStyleEnabled(context)) return;

        Resources.Theme theme = context.getTheme();
        // A line height set on the view itself wins over the one from its text appearance.
        if (hasTextAppearanceAttrs(context, theme, attrs, defStyleAttr, defStyleRes)) return;

        int textAppearanceResId = getTextAppearanceResId(theme, attrs, defStyleAttr, defStyleRes);
        if (textAppearanceResId == -1) return;

        applyLineHeight(theme, textAppearanceResId);
    }

    /**
     * Select and return the first valid (i.e. not negative) dimension from a list of attrs, or a
     * default value if none is set.
     *
     * @param context A Context for accessing dimensions.
     * @param a       The {@link TypedArray} from which to get the dimensions
     * @param indices The indices to check, in order of preference.
     * @return The first valid dimension or -1 if none are set.
     */
    private static int readFirstDimension(
            Context context, TypedArray a, int... indices) {
        int value = -1;

        // Stops at the first index that gives a non-negative size, so later indices are not read.
        for (int i = 0; i < indices.length && value < 0; i++) {
            value = MaterialResources.getDimensionPixelSize(context, a, indices[i], -1);
        }

        return value;
    }

    private static boolean hasTextAppearanceAttrs(
            Context context,
            Resources.Theme theme,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        int textAppearanceAttr = readFirstDimension(context, a, R.styleable.MaterialTextView_android_lineHeight,
                R.styleable.MaterialTextView_lineHeight);
        a.recycle();

        // Any non-negative size counts as set, including zero.
        return textAppearanceAttr != -1;
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        // The flag is read from the context passed in. Unlike construction, a line height set on
        // the view does not block this.
        if (!isStyleEnabled(context)) return;

        applyLineHeight(context.getTheme(), resId);
    }

}

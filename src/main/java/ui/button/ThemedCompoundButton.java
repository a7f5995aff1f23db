/*
 * A radio button that can tint its button from theme colours. The constructor wraps the context in
 * a Material theme overlay, reads buttonTint and useMaterialThemeColors from the
 * MaterialRadioButton attributes, and applies an explicit tint at once. The theme-derived tint
 * list is built lazily and cached per instance. It is applied on attach only when no tint list is
 * set, so an explicit buttonTint takes precedence.
 */
package ui.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.color.MaterialColors;
import ir.co.meldavo.pos.R;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class ThemedCompoundButton extends AppCompatRadioButton {
    /**
     * Order matters: ColorStateList uses the first matching state set, and each row pairs with the
     * same index in the colors array. A negated attribute means that state must be absent.
     */
    private static final int[][] COLOR_STATES =
            new int[][] {
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };

    private static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

    private ColorStateList materialThemeColorsTintList;
    private boolean useMaterialThemeColors;

    public ThemedCompoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.radioButtonStyle);
    }

    public ThemedCompoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);

        // Reads back the wrapped context so the attributes below resolve against the overlay
        // theme.
        context = getContext();

        TypedArray attributes =
                ThemeEnforcement.obtainStyledAttributes(
                        context, attrs, R.styleable.MaterialRadioButton, defStyleAttr, DEF_STYLE_RES);
        if (attributes.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, attributes, R.styleable.MaterialRadioButton_buttonTint));
        }
        useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);

        // The TypedArray must be recycled once reading is done, and no reads may follow.
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once per instance, so later theme changes are not picked up.
        if (materialThemeColorsTintList == null) {
            int[][] states = COLOR_STATES;
            int[] colors = new int[states.length];
            // Colours come from this view's theme, and layer blends each over surfaceColor at the
            // given alpha. For example, enabled unchecked is onSurface at 0.54 over surface.
            int controlActivatedColor = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int onSurfaceColor = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int surfaceColor = MaterialColors.getColor(this, R.attr.colorSurface);

            // Enabled, checked
            colors[0] = MaterialColors.layer(surfaceColor, controlActivatedColor, 1f);
            // Enabled, unchecked
            colors[1] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.54f);
            // Disabled, checked
            colors[2] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.38f);
            // Disabled, unchecked
            colors[3] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.38f);
            materialThemeColorsTintList = new ColorStateList(states, colors);
        }
        return materialThemeColorsTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Fills in the theme tint only when nothing has set a tint list, such as buttonTint in the
        // constructor.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Applies the theme-derived button tint, or clears the tint when disabled.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        // Passing false sets the tint to null, which also removes a tint that came from
        // buttonTint.
        CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}

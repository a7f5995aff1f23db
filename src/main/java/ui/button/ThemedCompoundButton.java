package ui.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.u_2;
import androidx.core.widget.d_2;

import com.google.android.material.internal.m_2;

import color.ThemeColors;
import ir.co.meldavo.pos.R;
import resources.StyledResources;
import theme.ThemeOverlay;

public class ThemedCompoundButton extends u_2 {
    /**
     * Keep the rows in the same order as the colors filled in below. A ColorStateList uses the
     * first row that matches the view state.
     */
    private static final int[][] COLOR_STATES =
            new int[][] {
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };

    /**
     * The same style resource is used both to wrap the context and to read attributes, so the two
     * agree.
     */
    private static final int DEF_STYLE_RES = R.style.Widget_CompoundButton;

    private ColorStateList materialThemeColorsTintList;
    private boolean useMaterialThemeColors;

    public ThemedCompoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.compoundButtonStyle);
    }

    public ThemedCompoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);

        // Read attributes through the view's own context, which is the wrapped one handed to
        // super, not the caller's.
        context = getContext();

        TypedArray attributes =
                m_2.i(
                        context, attrs, R.styleable.CompoundButton, defStyleAttr, DEF_STYLE_RES);
        if (attributes.hasValue(R.styleable.CompoundButton_buttonTint)) {
            d_2.d(this, StyledResources.getColorStateList(context, attributes, R.styleable.CompoundButton_buttonTint));
        }
        // The value is only stored here. The theme tint is applied later, when the view is
        // attached.
        useMaterialThemeColors = attributes.getBoolean(R.styleable.CompoundButton_useMaterialThemeColors, false);

        // Recycle only after the last read, because the TypedArray must not be used afterwards.
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // The list is built once and cached, so its colors come from the theme in effect at the
        // first call.
        if (materialThemeColorsTintList == null) {
            int[][] states = COLOR_STATES;
            int[] colors = new int[states.length];
            int controlActivatedColor = ThemeColors.getColor(this, R.attr.colorControlActivated);
            int onSurfaceColor = ThemeColors.getColor(this, R.attr.colorOnSurface);
            int surfaceColor = ThemeColors.getColor(this, R.attr.colorSurface);

            // Enabled, checked
            colors[0] = ThemeColors.layer(surfaceColor, controlActivatedColor, 1f);
            // Enabled, unchecked
            colors[1] = ThemeColors.layer(surfaceColor, onSurfaceColor, 0.54f);
            // Disabled, checked
            colors[2] = ThemeColors.layer(surfaceColor, onSurfaceColor, 0.38f);
            // Disabled, unchecked
            colors[3] = ThemeColors.layer(surfaceColor, onSurfaceColor, 0.38f);
            materialThemeColorsTintList = new ColorStateList(states, colors);
        }
        return materialThemeColorsTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (useMaterialThemeColors && d_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Applies the theme-derived button tint, or clears the tint when disabled.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        d_2.d(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}

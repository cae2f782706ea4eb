/*
 * Holds optional overrides for the colors, the status bar text mode and the header logo of a
 * themed UI, and resolves each one against a packaged resource default when asked. Setters store
 * nullable values and return the same instance so calls can be chained, and a null value means no
 * override. Getters take a Context and fall back to that context's resources whenever a field is
 * null, so defaults are looked up at call time and never stored. Button, tab and carousel getters
 * combine several fields into ColorStateList objects, and the two button background getters wrap a
 * fill list and a border list into a rounded, stroked GradientDrawable.
 */
package com.pelmelin.core.configuration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import com.pelmelin.core.R;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * Implements Serializable, and every field is a boxed value or a byte array; the logo is kept as
 * PNG bytes instead of a Bitmap because Bitmap does not implement Serializable.
 */
public class ResourcesConfiguration implements Serializable {
    /**
     * Upper bound in bytes for the PNG-encoded logo, checked in setHeaderLogo against the
     * compressed length rather than the pixel size; for example an image that encodes to 600000
     * bytes is rejected while one of 480000 bytes is stored.
     */
    private static final int HEADER_LOGO_MAX_SIZE = 500000;

    /**
     * Each boxed color field holds an ARGB int override, or null to use the matching resource
     * color; null is the starting value since nothing here assigns the fields except the setters.
     */
    private Integer backgroundColor;
    private Integer carouselProgressColor;
    private Integer carouselProgressDisabledColor;
    private Integer errorColor;
    private Integer h2TextColor;
    private Integer headerColor;
    /**
     * PNG bytes produced by setHeaderLogo, at most HEADER_LOGO_MAX_SIZE long, or null when no
     * custom logo is set.
     */
    private byte[] headerLogo;
    private Integer iconButtonColor;
    private Integer iconButtonDisabledColor;
    private Integer iconButtonPressedColor;
    private Integer primaryButtonBorderColor;
    private Integer primaryButtonColor;
    private Integer primaryButtonDisabledBorderColor;
    private Integer primaryButtonDisabledColor;
    private Integer primaryButtonDisabledTextColor;
    private Integer primaryButtonPressedBorderColor;
    private Integer primaryButtonPressedColor;
    private Integer primaryButtonPressedTextColor;
    private Integer primaryButtonTextColor;
    private Integer progressBarColor;
    private Integer secondaryButtonBorderColor;
    private Integer secondaryButtonColor;
    private Integer secondaryButtonDisabledBorderColor;
    private Integer secondaryButtonDisabledColor;
    private Integer secondaryButtonDisabledTextColor;
    private Integer secondaryButtonPressedBorderColor;
    private Integer secondaryButtonPressedColor;
    private Integer secondaryButtonPressedTextColor;
    private Integer secondaryButtonTextColor;
    private Integer statusBarColor;
    /**
     * Boxed so that null can mean no override, in which case the value comes from a boolean
     * resource.
     */
    private Boolean statusBarDarkTextEnabled;
    private Integer tabIndicatorColor;
    private Integer tabSelectedTextColor;
    private Integer tabTextColor;
    private Integer textColor;
    private Integer warningColor;

    /**
     * Two-state list for selectable views. A ColorStateList returns the color of the first state
     * set that matches the view's current state, and the empty set matches every state, so it must
     * stay last as the catch-all; a selected view gets selectedColor, any other view gets
     * defaultColor.
     */
    private static ColorStateList getColorStateList(final int defaultColor, final int selectedColor) {
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        final int[] colors = new int[]{
                selectedColor,
                defaultColor
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Three-state list for buttons, checked in order: pressed first, then not enabled (the
     * negative attribute means the state must be absent), then the empty catch-all. Since pressed
     * is tested first, a view that is both pressed and disabled gets pressedColor; swapping the
     * rows changes which color wins, and colors must stay in the same order as states.
     */
    private static ColorStateList getColorStateList(final int defaultColor, final int pressedColor, final int disabledColor) {
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };
        final int[] colors = new int[]{
                pressedColor,
                disabledColor,
                defaultColor
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Builds a rectangle whose fill and border both follow the view state through the two lists.
     * Both dimension lookups return pixel values already scaled for the display density.
     */
    private Drawable getButtonBackground(final Context context, final ColorStateList backgroundColor, final ColorStateList strokeColor) {
        final float radius = context.getResources().getDimension(R.dimen.readid_button_corner_radius);
        final GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // setCornerRadii takes eight values, an x and a y radius for each of the four corners, so
        // repeating one radius gives the same circular rounding on every corner.
        background.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        background.setColor(backgroundColor);
        // The stroke width parameter is an int in pixels, so the float dimension is rounded; a
        // width of 1.5 px becomes 2 and 2.4 px becomes 2.
        background.setStroke(Math.round(context.getResources().getDimension(R.dimen.readid_button_stroke_width)), strokeColor);
        return background;
    }

    /**
     * Resolves each state color on its own: a non-null override wins, otherwise the resource color
     * is read from the given context, so a caller may override one state and keep the default for
     * the other.
     */
    private ColorStateList getColorStateList(final Context context, final Integer defaultColor, final int defaultColorRes, final Integer selectedColor, final int selectedColorRes) {
        final int color = (defaultColor != null) ? defaultColor : ContextCompat.getColor(context, defaultColorRes);
        final int colorSelected = (selectedColor != null) ? selectedColor : ContextCompat.getColor(context, selectedColorRes);
        return ResourcesConfiguration.getColorStateList(color, colorSelected);
    }

    /**
     * Same per-state fallback with three states; for example setting only
     * primaryButtonPressedColor changes the pressed fill while the default and disabled fills keep
     * their resource colors.
     */
    private ColorStateList getColorStateList(final Context context, final Integer defaultColor, final int defaultColorRes, final Integer pressedColor, final int pressedColorRes, final Integer disabledColor, final int disabledColorRes) {
        final int color = (defaultColor != null) ? defaultColor : ContextCompat.getColor(context, defaultColorRes);
        final int colorPressed = (pressedColor != null) ? pressedColor : ContextCompat.getColor(context, pressedColorRes);
        final int colorDisabled = (disabledColor != null) ? disabledColor : ContextCompat.getColor(context, disabledColorRes);
        return ResourcesConfiguration.getColorStateList(color, colorPressed, colorDisabled);
    }

    /**
     * Border colors of the primary button per state, passed as the stroke list by
     * getPrimaryButtonBackground.
     */
    private ColorStateList getPrimaryButtonBorderState(final Context context) {
        return this.getColorStateList(context, this.primaryButtonBorderColor, R.color.readid_button_primary_border_color,
                this.primaryButtonPressedBorderColor, R.color.readid_button_primary_pressed_border_color,
                this.primaryButtonDisabledBorderColor, R.color.readid_button_primary_disabled_border_color);
    }

    /**
     * Fill colors of the primary button per state, passed as the background list by
     * getPrimaryButtonBackground.
     */
    private ColorStateList getPrimaryButtonState(final Context context) {
        return this.getColorStateList(context, this.primaryButtonColor, R.color.readid_button_primary_color,
                this.primaryButtonPressedColor, R.color.readid_button_primary_pressed_color,
                this.primaryButtonDisabledColor, R.color.readid_button_primary_disabled_color);
    }

    /**
     * Border colors of the secondary button per state, passed as the stroke list by
     * getSecondaryButtonBackground.
     */
    private ColorStateList getSecondaryButtonBorderState(final Context context) {
        return this.getColorStateList(context, this.secondaryButtonBorderColor, R.color.readid_button_secondary_border_color,
                this.secondaryButtonPressedBorderColor, R.color.readid_button_secondary_pressed_border_color,
                this.secondaryButtonDisabledBorderColor, R.color.readid_button_secondary_disabled_border_color);
    }

    /**
     * Fill colors of the secondary button per state, passed as the background list by
     * getSecondaryButtonBackground.
     */
    private ColorStateList getSecondaryButtonState(final Context context) {
        return this.getColorStateList(context, this.secondaryButtonColor, R.color.readid_button_secondary_color,
                this.secondaryButtonPressedColor, R.color.readid_button_secondary_pressed_color,
                this.secondaryButtonDisabledColor, R.color.readid_button_secondary_disabled_color);
    }

    /**
     * Like the other single-color getters, returns the override when set and otherwise resolves
     * the resource color through ContextCompat for the supplied context.
     */
    public int getBackgroundColor(final Context context) {
        return (this.backgroundColor != null) ? this.backgroundColor : ContextCompat.getColor(context, R.color.readid_background_color);
    }

    /**
     * Uses the two-state selected list with carouselProgressDisabledColor as the unselected value
     * and carouselProgressColor as the selected value, so these two fields pair as unselected and
     * selected rather than enabled and disabled.
     */
    public ColorStateList getCarouselProgressColorState(final Context context) {
        return this.getColorStateList(context, this.carouselProgressDisabledColor, R.color.readid_carousel_progress_disabled_color,
                this.carouselProgressColor, R.color.readid_carousel_progress_color);
    }

    public int getErrorColor(final Context context) {
        return (this.errorColor != null) ? this.errorColor : ContextCompat.getColor(context, R.color.readid_error_color);
    }

    public int getH2TextColor(final Context context) {
        return (this.h2TextColor != null) ? this.h2TextColor : ContextCompat.getColor(context, R.color.readid_h2_text_color);
    }

    public int getHeaderColor(final Context context) {
        return (this.headerColor != null) ? this.headerColor : ContextCompat.getColor(context, R.color.readid_header_color);
    }

    /**
     * Decodes the stored PNG bytes on every call, returning a new Bitmap each time.
     * decodeByteArray returns null when the bytes cannot be decoded, and that case falls through
     * to the packaged drawable exactly as a null field does.
     */
    public Bitmap getHeaderLogo(final Context context) {
        Bitmap logo = null;
        if (this.headerLogo != null) {
            logo = BitmapFactory.decodeByteArray(this.headerLogo, 0, this.headerLogo.length);
        }
        return (logo != null ? logo : BitmapFactory.decodeResource(context.getResources(), R.drawable.readid_header_logo));
    }

    /**
     * Icon button tint per state, resolved with the three-state pressed and disabled list; only a
     * color list is built here, no background drawable.
     */
    public ColorStateList getIconButtonState(final Context context) {
        return this.getColorStateList(context, this.iconButtonColor, R.color.readid_button_icon_color,
                this.iconButtonPressedColor, R.color.readid_button_icon_pressed_color,
                this.iconButtonDisabledColor, R.color.readid_button_icon_disabled_color);
    }

    /**
     * Each call builds a new drawable from freshly resolved lists, so overrides set later show up
     * on the next call, while a drawable already returned keeps the colors it was built with.
     */
    public Drawable getPrimaryButtonBackground(final Context context) {
        return this.getButtonBackground(context, this.getPrimaryButtonState(context), this.getPrimaryButtonBorderState(context));
    }

    /**
     * Primary button label colors per state, matching the pressed and disabled states of the fill
     * and border lists.
     */
    public ColorStateList getPrimaryButtonTextState(final Context context) {
        return this.getColorStateList(context, this.primaryButtonTextColor, R.color.readid_button_primary_text_color,
                this.primaryButtonPressedTextColor, R.color.readid_button_primary_pressed_text_color,
                this.primaryButtonDisabledTextColor, R.color.readid_button_primary_disabled_text_color);
    }

    public int getProgressBarColor(final Context context) {
        return (this.progressBarColor != null) ? this.progressBarColor : ContextCompat.getColor(context, R.color.readid_progress_bar_color);
    }

    /**
     * Same construction as the primary background but fed from the secondary fields and the
     * secondary resource defaults.
     */
    public Drawable getSecondaryButtonBackground(final Context context) {
        return this.getButtonBackground(context, this.getSecondaryButtonState(context), this.getSecondaryButtonBorderState(context));
    }

    /**
     * Secondary button label colors per state, with the same three-state order as the other button
     * lists.
     */
    public ColorStateList getSecondaryButtonTextState(final Context context) {
        return this.getColorStateList(context, this.secondaryButtonTextColor, R.color.readid_button_secondary_text_color,
                this.secondaryButtonPressedTextColor, R.color.readid_button_secondary_pressed_text_color,
                this.secondaryButtonDisabledTextColor, R.color.readid_button_secondary_disabled_text_color);
    }

    public int getStatusBarColor(final Context context) {
        return (this.statusBarColor != null) ? this.statusBarColor : ContextCompat.getColor(context, R.color.readid_status_bar_color);
    }

    public int getTabIndicatorColor(final Context context) {
        return (this.tabIndicatorColor != null) ? this.tabIndicatorColor : ContextCompat.getColor(context, R.color.readid_tab_indicator_color);
    }

    /**
     * Tab labels use the selected-state list: tabSelectedTextColor applies to the selected tab and
     * tabTextColor to every other tab.
     */
    public ColorStateList getTabTextState(final Context context) {
        return this.getColorStateList(context, this.tabTextColor, R.color.readid_tab_text_color,
                this.tabSelectedTextColor, R.color.readid_tab_selected_text_color);
    }

    public int getTextColor(final Context context) {
        return (this.textColor != null) ? this.textColor : ContextCompat.getColor(context, R.color.readid_text_color);
    }

    public int getWarningColor(Context context) {
        return (this.warningColor != null) ? this.warningColor : ContextCompat.getColor(context, R.color.readid_warning_color);
    }

    /**
     * A non-null override is unboxed and returned; otherwise the boolean resource is read, so the
     * result can follow resource qualifiers of the context's configuration.
     */
    public boolean isStatusBarDarkTextEnabled(final Context context) {
        return (this.statusBarDarkTextEnabled != null) ? this.statusBarDarkTextEnabled : context.getResources().getBoolean(R.bool.readid_status_bar_dark_text);
    }

    /**
     * Setters store the value as given, including null, which clears the override and restores the
     * resource default; each returns this so calls can be chained.
     */
    public ResourcesConfiguration setBackgroundColor(final Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /**
     * Used as the selected color in getCarouselProgressColorState.
     */
    public ResourcesConfiguration setCarouselProgressColor(final Integer carouselProgressColor) {
        this.carouselProgressColor = carouselProgressColor;
        return this;
    }

    /**
     * Used as the unselected color in getCarouselProgressColorState.
     */
    public ResourcesConfiguration setCarouselProgressDisabledColor(final Integer carouselProgressDisabledColor) {
        this.carouselProgressDisabledColor = carouselProgressDisabledColor;
        return this;
    }

    public ResourcesConfiguration setErrorColor(Integer errorColor) {
        this.errorColor = errorColor;
        return this;
    }

    public ResourcesConfiguration setH2TextColor(final Integer textColor) {
        this.h2TextColor = textColor;
        return this;
    }

    public ResourcesConfiguration setHeaderColor(final Integer headerColor) {
        this.headerColor = headerColor;
        return this;
    }

    /**
     * Encodes the bitmap to PNG at once, so later changes to the passed Bitmap do not affect the
     * stored logo; PNG is lossless and the quality value of 100 has no effect for it. Passing null
     * clears the logo and restores the packaged drawable.
     */
    public ResourcesConfiguration setHeaderLogo(final Bitmap headerLogo) {
        if (headerLogo == null) {
            this.headerLogo = null;
        } else {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            headerLogo.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            final byte[] compressedBitmap = byteArrayOutputStream.toByteArray();
            // A logo above the size limit is ignored and the current one is kept.
            if (compressedBitmap.length <= ResourcesConfiguration.HEADER_LOGO_MAX_SIZE) {
                this.headerLogo = compressedBitmap;
            }
        }
        return this;
    }

    public ResourcesConfiguration setIconButtonColor(final Integer iconButtonColor) {
        this.iconButtonColor = iconButtonColor;
        return this;
    }

    public ResourcesConfiguration setIconButtonDisabledColor(final Integer iconButtonDisabledColor) {
        this.iconButtonDisabledColor = iconButtonDisabledColor;
        return this;
    }

    public ResourcesConfiguration setIconButtonPressedColor(final Integer iconButtonPressedColor) {
        this.iconButtonPressedColor = iconButtonPressedColor;
        return this;
    }

    public ResourcesConfiguration setPrimaryButtonBorderColor(final Integer primaryButtonBorderColor) {
        this.primaryButtonBorderColor = primaryButtonBorderColor;
        return this;
    }

    public ResourcesConfiguration setPrimaryButtonColor(final Integer primaryButtonColor) {
        this.primaryButtonColor = primaryButtonColor;
        return this;
    }

    public ResourcesConfiguration setPrimaryButtonDisabledBorderColor(final Integer primaryButtonDisabledBorderColor) {
        this.primaryButtonDisabledBorderColor = primaryButtonDisabledBorderColor;
        return this;
    }

    public ResourcesConfiguration setPrimaryButtonDisabledColor(final Integer primaryButtonDisabledColor) {
        this.primaryButtonDisabledColor = primaryButtonDisabledColor;
        return this;
    }

    public ResourcesConfiguration setPrimaryButtonDisabledTextColor(final Integer primaryButtonDisabledTextColor) {
        this.primaryButtonDisabledTextColor = primaryButtonDisabledTextColor;
        return this;
    }

    public ResourcesConfiguration setPrimaryButtonPressedBorderColor(final Integer primaryButtonPressedBorderColor) {
        this.primaryButtonPressedBorderColor = primaryButtonPressedBorderColor;
        return this;
    }

    public ResourcesConfiguration setPrimaryButtonPressedColor(final Integer primaryButtonPressedColor) {
        this.primaryButtonPressedColor = primaryButtonPressedColor;
        return this;
    }

    public ResourcesConfiguration setPrimaryButtonPressedTextColor(final Integer primaryButtonPressedTextColor) {
        this.primaryButtonPressedTextColor = primaryButtonPressedTextColor;
        return this;
    }

    public ResourcesConfiguration setPrimaryButtonTextColor(final Integer primaryButtonTextColor) {
        this.primaryButtonTextColor = primaryButtonTextColor;
        return this;
    }

    public ResourcesConfiguration setProgressBarColor(Integer progressBarColor) {
        this.progressBarColor = progressBarColor;
        return this;
    }

    public ResourcesConfiguration setSecondaryButtonBorderColor(final Integer secondaryButtonBorderColor) {
        this.secondaryButtonBorderColor = secondaryButtonBorderColor;
        return this;
    }

    public ResourcesConfiguration setSecondaryButtonColor(final Integer secondaryButtonColor) {
        this.secondaryButtonColor = secondaryButtonColor;
        return this;
    }

    public ResourcesConfiguration setSecondaryButtonDisabledBorderColor(final Integer secondaryButtonDisabledBorderColor) {
        this.secondaryButtonDisabledBorderColor = secondaryButtonDisabledBorderColor;
        return this;
    }

    public ResourcesConfiguration setSecondaryButtonDisabledColor(final Integer secondaryButtonDisabledColor) {
        this.secondaryButtonDisabledColor = secondaryButtonDisabledColor;
        return this;
    }

    public ResourcesConfiguration setSecondaryButtonDisabledTextColor(final Integer secondaryButtonDisabledTextColor) {
        this.secondaryButtonDisabledTextColor = secondaryButtonDisabledTextColor;
        return this;
    }

    public ResourcesConfiguration setSecondaryButtonPressedBorderColor(final Integer secondaryButtonPressedBorderColor) {
        this.secondaryButtonPressedBorderColor = secondaryButtonPressedBorderColor;
        return this;
    }

    public ResourcesConfiguration setSecondaryButtonPressedColor(final Integer secondaryButtonPressedColor) {
        this.secondaryButtonPressedColor = secondaryButtonPressedColor;
        return this;
    }

    public ResourcesConfiguration setSecondaryButtonPressedTextColor(final Integer secondaryButtonPressedTextColor) {
        this.secondaryButtonPressedTextColor = secondaryButtonPressedTextColor;
        return this;
    }

    public ResourcesConfiguration setSecondaryButtonTextColor(final Integer secondaryButtonTextColor) {
        this.secondaryButtonTextColor = secondaryButtonTextColor;
        return this;
    }

    public ResourcesConfiguration setStatusBarColor(final Integer statusBarColor) {
        this.statusBarColor = statusBarColor;
        return this;
    }

    /**
     * Null restores the boolean resource default used by isStatusBarDarkTextEnabled.
     */
    public ResourcesConfiguration setStatusBarDarkTextEnabled(final Boolean statusBarDarkTextEnabled) {
        this.statusBarDarkTextEnabled = statusBarDarkTextEnabled;
        return this;
    }

    public ResourcesConfiguration setTabIndicatorColor(final Integer tabIndicatorColor) {
        this.tabIndicatorColor = tabIndicatorColor;
        return this;
    }

    /**
     * Selected-state half of the list returned by getTabTextState.
     */
    public ResourcesConfiguration setTabSelectedTextColor(final Integer tabSelectedTextColor) {
        this.tabSelectedTextColor = tabSelectedTextColor;
        return this;
    }

    /**
     * Unselected-state half of the list returned by getTabTextState.
     */
    public ResourcesConfiguration setTabTextColor(final Integer tabTextColor) {
        this.tabTextColor = tabTextColor;
        return this;
    }

    public ResourcesConfiguration setTextColor(Integer textColor) {
        this.textColor = textColor;
        return this;
    }

    /**
     * Null restores the resource color returned by getWarningColor.
     */
    public ResourcesConfiguration setWarningColor(final Integer warningColor) {
        this.warningColor = warningColor;
        return this;
    }
}

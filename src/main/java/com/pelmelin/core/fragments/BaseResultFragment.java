/*
 * Builds a result screen as rows in the tlContent table: subclasses call initViews, which finds
 * and empties tlContent, then create H2 heading sections, fill them with plain text rows,
 * label/value rows and images, and attach the sections to tlContent. Each row helper inflates a
 * layout, colours it from resourcesConfiguration and returns null without adding anything when the
 * fragment has no context or the inputs it needs are null or empty. When configuration enables
 * masking of personal data, every character of a value is replaced with an asterisk. Because
 * tlContent is nulled in onDestroyView, helpers that need it do nothing after that.
 */
package com.pelmelin.core.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.pelmelin.core.R;
import com.pelmelin.core.configuration.MRZConfiguration;

public abstract class BaseResultFragment extends BaseFragment {
    /**
     * Root table that sections are attached to; it is set in initViews and cleared in
     * onDestroyView, so it is null outside the view's lifetime.
     */
    protected TableLayout tlContent;

    @CallSuper
    @Override
    protected void initViews(View v, int formattedExtractTextRes) {
        super.initViews(v, formattedExtractTextRes);

        tlContent = v.findViewById(R.id.tlContent);
        // Starts from an empty table so rows are not duplicated and the child count checked in
        // addNoDocumentInformationSectionIfEmpty reflects only rows the subclass adds.
        tlContent.removeAllViews();
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the reference to the destroyed view hierarchy; addH2Section,
        // addSectionIfHasContent and addNoDocumentInformationSectionIfEmpty then return early.
        tlContent = null;
    }

    protected <T> String join(@Nullable Iterable<T> list) {
        // Returns null rather than an empty string for a null or empty list, so the addText
        // overloads, which skip empty text, drop the row; the list is iterated twice, e.g. [A, B]
        // gives "A, B".
        return list != null && list.iterator().hasNext() ? TextUtils.join(", ", list) : null;
    }

    protected TableLayout addH2Section(@StringRes int labelRes) {
        if (tlContent == null) return null;

        // The section is attached at once even if nothing is added to it later; use getH2Section
        // with addSectionIfHasContent to attach only sections that gained rows.
        TableLayout section = getH2Section(labelRes);
        if (section != null) {
            tlContent.addView(section);
        }

        return section;
    }

    protected TableLayout getH2Section(@StringRes int labelRes) {
        Context context = getContext();
        if (context == null || resourcesConfiguration == null) return null;

        // tlContent serves only as the parent for layout parameters (attach is false), so the
        // caller decides where and whether the section is added.
        TableLayout section = (TableLayout)
                LayoutInflater.from(context).inflate(R.layout.readid_view_result_h2, tlContent, false);
        TextView tvLabel = section.findViewById(R.id.tvTitle);
        tvLabel.setTextColor(resourcesConfiguration.getH2TextColor(context));
        tvLabel.setText(labelRes);

        return section;
    }

    protected void addSectionIfHasContent(TableLayout section) {
        if (tlContent == null || section == null) return;

        // A section with a single child is treated as holding only its heading, so it is not
        // attached.
        if (section.getChildCount() > 1) {
            tlContent.addView(section);
        }
    }

    /**
     * Called by addText before the row is added, so the divider sits above that row.
     */
    private void addDivider(TableLayout section) {
        Context context = getContext();
        if (context == null || section == null) return;

        View vLine = LayoutInflater.from(context).inflate(R.layout.readid_view_result_divider, section, false);
        section.addView(vLine);
    }

    /**
     * Defaults bold to true, meaning a single line in the OCR-B font sized to fit the width.
     */
    protected TextView addText(TableLayout table, String text, boolean addTopMargin) {
        return addText(table, text, addTopMargin, true);
    }

    protected TextView addText(TableLayout table, String text, boolean addTopMargin, boolean bold) {
        Context context = getContext();
        if (context == null || configuration == null || resourcesConfiguration == null || table == null || TextUtils.isEmpty(text))
            return null;

        // Masks whenever masking is enabled, unlike label/value rows, which also need
        // maskIfNeeded; e.g. "P<NLD" becomes "*****".
        if (text != null && configuration.isMaskPersonalDataEnabled()) {
            text = text.replaceAll(".", "*");
        }

        TextView textView = (TextView)
                LayoutInflater.from(context).inflate(R.layout.readid_view_result_text, table, false);

        textView.setText(text);
        if (bold) {
            textView.setLines(1);
            textView.setTypeface(ResourcesCompat.getFont(context, R.font.readid_ocr_b));
            // The available width is the display width minus readid_margin on each side; e.g. 1080
            // px with a 16 px margin gives 1048 px.
            setFittingTextSize(textView, getResources().getDisplayMetrics().widthPixels -
                    (getResources().getDimension(R.dimen.readid_margin) * 2));
        }
        textView.setTextColor(resourcesConfiguration.getTextColor(context));

        // Inflating with the table as root yields TableLayout params, which are margin params, so
        // the cast holds; a zero top margin packs the row tightly.
        if (!addTopMargin) {
            ((ViewGroup.MarginLayoutParams) textView.getLayoutParams()).topMargin = 0;
        }

        table.addView(textView);

        return textView;
    }

    /**
     * Defaults to no masking and a divider above the row.
     */
    protected ViewGroup addText(TableLayout table, @StringRes int labelRes, String text) {
        return addText(table, labelRes, text, false, true);
    }

    /**
     * One flag drives both masking and the divider, so masked rows always get a divider and
     * unmasked ones never do.
     */
    protected ViewGroup addText(TableLayout table, @StringRes int labelRes, String text, boolean maskIfNeeded) {
        return addText(table, labelRes, text, maskIfNeeded, maskIfNeeded);
    }

    protected ViewGroup addText(TableLayout table, @StringRes int labelRes, String text,
                                boolean maskIfNeeded, boolean addDivider) {
        // getString needs an attached fragment and throws otherwise, hence the context check
        // first.
        return getContext() == null ? null :
                addText(table, getString(labelRes), null, text, null, maskIfNeeded, false, null, addDivider);
    }

    protected ViewGroup addText(TableLayout table, @StringRes int labelRes, String text, String text2) {
        return getContext() == null ? null :
                addText(table, getString(labelRes), null, text, text2, false, false, null, true);
    }

    protected ViewGroup addText(TableLayout table, String label, String text, boolean addDivider) {
        return addText(table, label, null, text, null, false, false, null, addDivider);
    }

    /**
     * text2 fills a second value view when not empty; label2 and bitmapImage are shown only
     * together, as the MRZ field image.
     */
    protected ViewGroup addText(TableLayout table, String label, String label2, String text, String text2,
                                boolean maskIfNeeded, boolean useBoldFont, Bitmap bitmapImage, boolean addDivider) {
        Context context = getContext();
        if (context == null || configuration == null || resourcesConfiguration == null || table == null || TextUtils.isEmpty(text))
            return null;

        // Masks only when the caller allows it and masking is enabled.
        if (text != null && maskIfNeeded && configuration.isMaskPersonalDataEnabled()) {
            text = text.replaceAll(".", "*");
        }

        ViewGroup rowView = (ViewGroup)
                LayoutInflater.from(context).inflate(R.layout.readid_view_result_label_text, table, false);

        TextView labelView = rowView.findViewById(R.id.tvLabel);
        TextView valueView = rowView.findViewById(R.id.tvValue);

        labelView.setText(label);
        labelView.setTextColor(resourcesConfiguration.getTextColor(context));

        valueView.setText(text);
        if (useBoldFont) {
            valueView.setTypeface(ResourcesCompat.getFont(context, R.font.readid_ocr_b));
        }
        valueView.setTextColor(resourcesConfiguration.getTextColor(context));

        TextView secondValueView = rowView.findViewById(R.id.tvValue2);
        if (!TextUtils.isEmpty(text2)) {
            secondValueView.setText(text2);
            secondValueView.setTextColor(resourcesConfiguration.getTextColor(context));
            secondValueView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a missing second value takes no space.
            secondValueView.setVisibility(View.GONE);
        }

        TextView secondLabelView = rowView.findViewById(R.id.tvLabel2);
        ImageView iv = rowView.findViewById(R.id.ivImage);
        MRZConfiguration mrzConfiguration = this.mrzConfiguration;
        // The image appears only when MRZ field images are enabled, a bitmap is given and the
        // value was not masked, so the image cannot show what masking hid.
        if (mrzConfiguration != null && mrzConfiguration.isShowMRZFieldImagesEnabled() &&
                !(maskIfNeeded && configuration.isMaskPersonalDataEnabled()) && bitmapImage != null) {
            secondLabelView.setText(label2);
            secondLabelView.setTextColor(resourcesConfiguration.getH2TextColor(context));
            secondLabelView.setVisibility(View.VISIBLE);
            iv.setImageBitmap(bitmapImage);
            iv.setVisibility(View.VISIBLE);
        } else {
            secondLabelView.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
        }

        // The divider is added before the row, so it appears above it.
        if (addDivider) {
            addDivider(table);
        }
        table.addView(rowView);

        return rowView;
    }

    protected void addNoDocumentInformationSectionIfEmpty(@StringRes int labelRes, @StringRes int textRes) {
        // Acts only when tlContent has no children yet, so it works as a fallback called after all
        // other sections.
        if (tlContent == null || tlContent.getChildCount() != 0) return;

        TableLayout section = getH2Section(labelRes);
        // A null section from getH2Section makes addText return null and addSectionIfHasContent do
        // nothing; bold is false, so normal font and wrapping apply.
        TextView textView = addText(section, getString(textRes), true, false);
        if (textView != null) {
            // Resetting the text from the resource undoes any asterisk masking addText applied,
            // keeping this notice readable.
            textView.setText(textRes);
        }
        addSectionIfHasContent(section);
    }

    protected ImageView addImage(TableLayout table, Bitmap bitmap,
                                 String transitionName, String screen, Class<? extends Fragment> backFragmentClass) {
        // Zero width and height keep the size the inflated layout gives.
        return addImage(table, bitmap, 0F, 0F, transitionName, screen, backFragmentClass);
    }

    protected ImageView addImage(TableLayout table, Bitmap bitmap,
                                 float width, float height,String transitionName, String screen,
                                 Class<? extends Fragment> backFragmentClass) {
        Context context = getContext();
        if (context == null || table == null || bitmap == null) return null;

        final ImageView imageView = (ImageView)
                LayoutInflater.from(context).inflate(R.layout.readid_view_result_image, table, false);
        imageView.setImageBitmap(bitmap);
        final int widthPixels = Math.round(width);
        final int heightPixels = Math.round(height);
        // A zero dimension becomes WRAP_CONTENT while the other is set in pixels; e.g. width
        // 200.4F and height 0F give 200 px wide and wrap-content height, and both zero leave the
        // params untouched.
        if (widthPixels != 0 || heightPixels != 0) {
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            lp.width = widthPixels == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : widthPixels;
            lp.height = heightPixels == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : heightPixels;
            imageView.setLayoutParams(lp);
        }
        // Only images with a transition name are clickable; a tap opens ImageFragment with this
        // bitmap and view.
        if (transitionName != null) {
            imageView.setTransitionName(transitionName);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageFragment.show(getActivity(), bitmap,
                            imageView, screen, backFragmentClass);
                }
            });
        }
        table.addView(imageView);

        return imageView;
    }

    protected boolean setWarning(View view, boolean warning) {
        Context context = getContext();
        // Returns warning unchanged when it is false or nothing can be coloured, otherwise returns
        // true after colouring.
        if (!warning || context == null || view == null || resourcesConfiguration == null)
            return warning;

        View label = null;
        View text = null;
        View text2 = null;

        // A plain TextView is coloured itself; any other view is searched for its title and value
        // views.
        if (view instanceof TextView) {
            label = view;
        } else {
            label = view.findViewById(R.id.tvTitle);
            text = view.findViewById(R.id.tvValue);
            text2 = view.findViewById(R.id.tvValue2);
        }

        // When a title is found only it turns red; values are coloured only without a title, e.g.
        // a label/value row from addText, which has tvLabel rather than tvTitle.
        if (label instanceof TextView) {
            ((TextView) label).setTextColor(resourcesConfiguration.getErrorColor(context));
        } else {
            if (text instanceof TextView) {
                ((TextView) text).setTextColor(resourcesConfiguration.getErrorColor(context));
            }

            if (text2 instanceof TextView) {
                ((TextView) text2).setTextColor(resourcesConfiguration.getErrorColor(context));
            }
        }

        return true;
    }
}

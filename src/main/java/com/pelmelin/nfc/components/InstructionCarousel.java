/*
 * A swipeable, wrapping carousel of instruction pages, chosen by the current document type and,
 * for passports, by where the document's NFC chip sits. The constructor builds the pages, the
 * arrow buttons, one progress dot per page and a ViewPager whose adapter hands out the page views
 * themselves. Arrow clicks, swipes and outside callers all go through setPosition, which keeps the
 * pager, page show/hide state and dot selection matching the single shared position field.
 */
package com.pelmelin.nfc.components;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.ResourcesConfiguration;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.instruction.DocumentTouchPointPage;
import com.pelmelin.nfc.instruction.InstructionPage;
import com.pelmelin.nfc.instruction.PassportCoverPage;
import com.pelmelin.nfc.instruction.PassportPhonePage;
import com.pelmelin.nfc.instruction.PhoneAndPassportPage;
import com.pelmelin.nfc.instruction.PhoneTapInstruction;
import com.pelmelin.nfc.instruction.VerticalSlideInstruction;
import com.pelmelin.nfc.location.DeviceLocator;

import java.util.ArrayList;
import java.util.List;

import nl.galtatia.nfclocation.DocNFCLocation;

public class InstructionCarousel extends RelativeLayout implements View.OnClickListener, ViewPager.OnPageChangeListener {
    protected ViewPager viewPager;

    protected final List<InstructionPage> pages = new ArrayList<>();
    /**
     * Index of the current page; it is kept within 0..getSize()-1 whenever the list is non-empty.
     */
    protected int position = 0;

    private LinearLayout progressContainer;

    private ImageButton backButton;
    private ImageButton nextButton;

    public InstructionCarousel(Context context) {
        super(context);
        setupViews();
    }

    public InstructionCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public InstructionCarousel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    private void setupViews() {
        Context context = getContext();
        // Without a context nothing can be inflated, so the carousel stays empty and getSize()
        // returns 0.
        if (context == null) {
            return;
        }

        ResourcesConfiguration resConfig = ReadIDData.getResourcesConfiguration();

        inflate(context, R.layout.readid_view_instruction_carousel, this);

        pages.clear();
        pages.addAll(createPages(context));

        backButton = findViewById(R.id.ibBack);
        backButton.setOnClickListener(this);

        nextButton = findViewById(R.id.ibNext);
        nextButton.setOnClickListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backButton.setImageTintList(resConfig.getIconButtonState(context));
            nextButton.setImageTintList(resConfig.getIconButtonState(context));
        }

        // The arrows are only useful for paging, so they are hidden when there are fewer than two
        // pages.
        if ( getSize() >= 2 ) {
            backButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);

        } else {
            backButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }

        progressContainer = findViewById(R.id.llCarouselProgress);
        progressContainer.removeAllViews();


        // With one page no dots are drawn, because a single dot would carry no position
        // information.
        if (getSize() > 1) {
            int indicatorSize = Math.round(getResources().getDimension(R.dimen.readid_carousel_progress_indicator_size));
            int margin = Math.round(getResources().getDimension(R.dimen.readid_margin));

            for(int i = 0; i < getSize(); i++) {
                View view = new View(context);
                view.setBackgroundResource(R.drawable.readid_instruction_carousel_progress);
                view.setBackgroundTintList(resConfig.getCarouselProgressColorState(context));
                view.setLayoutParams(new ViewGroup.MarginLayoutParams(indicatorSize, indicatorSize));
                progressContainer.addView(view);

                // These are the same params object the view already holds, so setting the start
                // margin here still takes effect; only dots after the first get it, which spaces
                // them without leading space.
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                if (i > 0) {
                    margins.setMarginStart(margin);
                }
            }
        }

        viewPager = findViewById(R.id.vpCarousel);
        // Keeps every page attached at once, e.g. 6 pages gives a limit of 5. Each InstructionPage
        // is one view instance, and this stops it being destroyed and re-added while scrolling.
        viewPager.setOffscreenPageLimit(getSize() - 1);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Identity comparison works because instantiateItem returns the page view itself
                // as the key object.
                return view == object;
            }

            @Override
            public int getCount() {
                return getSize();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                InstructionPage page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(this);
        // Position starts at 0, so this selects the first page and dot and hides all other pages.
        setPosition(position);
    }

    public int getSize() {
        return pages.size();
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            // Stepping past either end wraps around: with 3 pages, back from 0 goes to 2 and next
            // from 2 goes to 0.
            setPosition(position - 1);
        } else if (view == nextButton) {
            setPosition(position + 1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (viewPager != null) {
            // Removing the listener and adapter releases the pages from the pager. The list is
            // then emptied, so getSize() returns 0 afterwards, and the pages are rebuilt only by
            // setupViews in a constructor.
            viewPager.clearOnPageChangeListeners();
            viewPager.setAdapter(null);
        }

        pages.clear();
    }

    private List<InstructionPage> createPages(Context context) {
        List<InstructionPage> pages = new ArrayList<>();

        // A missing document type is treated as a passport.
        InternalDocumentType internalDocumentType = ReadIDData.getInternalDocumentType() != null ? ReadIDData.getInternalDocumentType() : InternalDocumentType.PASSPORT;
        DocNFCLocation docLocation = DeviceLocator.getDocNFCLocation(context);

        switch (internalDocumentType) {
            // The default branch covers passports and any type not listed below. It gives six
            // pages, or five when the chip location is PASSPORT_INNER_BACK_MIDDLE. Driver's
            // licences get two pages and ID cards three.
            default:
                pages.add(new PhoneTapInstruction(context));
                pages.add(new VerticalSlideInstruction(context));
                pages.add(new PassportCoverPage(context));
                pages.add(new DocumentTouchPointPage(context));
                pages.add(new PhoneAndPassportPage(context));
                if (!(docLocation == DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE)) {
                    pages.add(new PassportPhonePage(context));
                }
                break;
            case DRIVERS_LICENSE:
                pages.add(new PhoneTapInstruction(context));
                pages.add(new VerticalSlideInstruction(context));
                break;
            case ID_CARD:
                pages.add(new PhoneTapInstruction(context));
                pages.add(new VerticalSlideInstruction(context));
                pages.add(new DocumentTouchPointPage(context));
                break;
        }

        return pages;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Ignored, we use onPageSelected
    }

    @Override
    public void onPageSelected(int position) {
        // setCurrentItem inside setPosition also fires this callback. By then this.position
        // already equals the new index, so the guard stops it from re-entering setPosition. Only
        // real swipes get through to update page states and dots.
        if (this.position != position) {
            this.position = position;
            setPosition(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Ignored, we use onPageSelected
    }

    /**
     * Order matters: the index is clamped first, so the pager, pages and dots all read the same
     * valid value.
     */
    public void setPosition(int position) {
        wrapPosition(position);
        syncPagerPosition();

        updatePageStates();
        updateProgressIndicators();
    }

    /**
     * Out-of-range values wrap to the opposite end rather than being clamped, e.g. -1 becomes the
     * last index. With an empty list, any value ends up as 0 or -1.
     */
    private void wrapPosition(int position) {
        if (position < 0) {
            this.position = getSize() - 1;
        } else if (position >= getSize()) {
            this.position = 0;
        } else {
            this.position = position;
        }
    }

    private void syncPagerPosition() {
        // The size check skips setCurrentItem when the list is empty or the index has no page.
        if (viewPager != null && getSize() > position) {
            viewPager.setCurrentItem(position);
        }
    }

    private void updatePageStates() {
        for(int i = 0; i < getSize(); i++) {
            InstructionPage instructionPage = pages.get(i);

            // Exactly one page, the current one, is shown; the others are hidden.
            if (i != position) {
                instructionPage.hide();
            } else {
                instructionPage.show();
            }
        }
    }

    private void updateProgressIndicators() {
        if (progressContainer != null) {
            for(int i = 0; i < progressContainer.getChildCount(); i++) {
                View view = progressContainer.getChildAt(i);
                if (view != null) {
                    // The selected state switches the dot's drawable and tint state list between
                    // current and other.
                    view.setSelected(i == position);
                }
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // The current page follows the carousel's visibility. The bound check covers an emptied
        // list after detaching.
        if (position < getSize()) {
            InstructionPage page = pages.get(position);
            if (page != null) {
                if(visibility == View.VISIBLE) {
                    page.show();
                } else {
                    page.hide();
                }
            }
        }
    }
}

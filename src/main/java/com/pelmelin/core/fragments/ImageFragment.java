/*
 * Shows one bitmap full screen in a zoomable TouchImageView. show stores the screen name, bitmap
 * and back target in static fields and then navigates through BaseActivity; initViews reads them,
 * so show must run before the fragment's view is created. Tapping the image returns to the stored
 * fragment class, and if no bitmap is stored the fragment pops itself off the back stack.
 * onDestroy clears all three fields.
 */
package com.pelmelin.core.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelmelin.core.R;
import com.pelmelin.core.activities.BaseActivity;
import com.pelmelin.core.components.TouchImageView;
import com.pelmelin.core.utils.LogUtils;

public class ImageFragment extends BaseFragment {
    public static final String TRANSITION_NAME_IMAGE = "transition_name_image";

    /**
     * Static, so the values are shared by every instance and last until onDestroy or the next show
     * call.
     */
    private static String SCREEN;
    private static Bitmap BITMAP;
    private static Class<? extends Fragment> BACK_FRAGMENT_CLASS;

    public static void show(Activity activity, Bitmap bitmap,
                            View imageView, String screen, Class<? extends Fragment> backFragmentClass) {
        // Ignored, with nothing stored, unless the activity is a BaseActivity and both the bitmap
        // and the view are present.
        if (!(activity instanceof BaseActivity) || bitmap == null || imageView == null) return;

        SCREEN = screen;
        BITMAP = bitmap;
        BACK_FRAGMENT_CLASS = backFragmentClass;

        ((BaseActivity) activity).nextTo(ImageFragment.class, null, imageView);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.readid_fragment_image, container, false);
        initViews(v, 0);

        return v;
    }

    @Override
    protected String getScreenName() {
        return SCREEN;
    }

    @Override
    protected void initViews(@NonNull View v, int formattedExtractTextRes) {
        super.initViews(v, formattedExtractTextRes);

        TouchImageView tivImage = v.findViewById(R.id.tivImage);
        if (BITMAP != null) {
            tivImage.setTransitionName(TRANSITION_NAME_IMAGE);
            // Allows zooming up to four times the fitted size.
            tivImage.setMaxZoom(4F);
            tivImage.setImageBitmap(BITMAP);
            tivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backTo(getBackFragmentClass());
                }
            });
            tivImage.setVisibility(View.VISIBLE);
        } else {
            tivImage.setVisibility(View.GONE);
            LogUtils.d(getScreenName(), "initViews: BITMAP == null");
            // With no bitmap there is nothing to show, so the fragment removes itself.
            close();
        }
    }

    private void close() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) return;

        fm.popBackStack();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SCREEN = null;
        BITMAP = null;
        BACK_FRAGMENT_CLASS = null;
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        // This screen has no forward navigation.
        return null;
    }

    @Nullable
    @Override
    public Bundle getNextFragmentArguments() {
        return null;
    }

    @Nullable
    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        // Clears BITMAP as a side effect, so asking for the back target releases the image; with
        // no back class it also pops the back stack and returns null.
        BITMAP = null;

        if (BACK_FRAGMENT_CLASS != null) return BACK_FRAGMENT_CLASS;

        close();
        return null;
    }
}

/*
 * Checks the NFC result screen without a chip. setUp starts the reading activity, puts a
 * hand-built session in ReadIDData and ResultStore together with a known bitmap, and navigates
 * straight to NFCResultFragment. The tests then read the pager's tabs, open the face image and
 * press the primary button, comparing what appears against the stored session and bitmap. Helpers
 * walk the view tree to collect texts and to find the face ImageView by its transition name.
 */
package com.pelmelin.nfc.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.pelmelin.core.ReadID;
import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.activities.ReadIDActivity;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.configuration.NFCResultMode;
import com.pelmelin.core.fragments.ImageFragment;
import com.pelmelin.core.results.ICAONFCAccessKey;
import com.pelmelin.nfc.R;
import com.pelmelin.nfc.results.NFCResult;
import com.pelmelin.nfc.results.ResultStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nl.galtatia.mrtd.model.ICAODocumentContentBuilder;
import nl.galtatia.mrtd.model.ReadIDSession;

@RunWith(RobolectricTestRunner.class)
public class NFCResultFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Compared by identity with assertSame, so the screens must show this exact object.
     */
    private final Bitmap face = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
    private ReadIDActivity activity;

    @Before
    public void setUp() {
        ReadIDData.clearAllData(true);
        // Security results are turned on, and the first test expects two pager tabs, data and
        // security.
        NFCConfiguration nfcConfiguration = new NFCConfiguration()
                .setNFCResultMode(NFCResultMode.ALL)
                .setShowSecurityResultEnabled(true)
                .setNFCAccessKey(new ICAONFCAccessKey("NL1234567", "900101", "300101", DocumentType.PASSPORT));
        activity = Robolectric.buildActivity(ReadIDActivity.class,
                ReadID.createIntent(context, new Configuration(), null, nfcConfiguration)).setup().get();

        ReadIDSession session = new ReadIDSession();
        // The holder name and LDS version are the values the tests look for on the data and
        // security tabs.
        session.setDocumentContent(new ICAODocumentContentBuilder()
                .withNameOfHolder("DOE JOHN")
                .withLDSVersion("1.7")
                .build());
        ReadIDData.setReadIDSession(session);
        ResultStore.store(session, face, null);

        // The idle before nextTo gets past the activity's navigation debounce; the idle after lets
        // the result fragment and its first page be created.
        idle();
        activity.nextTo(NFCResultFragment.class, null, false);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(com.pelmelin.core.R.id.fragmentContainer);
    }

    private View page(Class<? extends Fragment> pageClass) {
        for (Fragment fragment : current().getChildFragmentManager().getFragments()) {
            if (pageClass.isInstance(fragment)) return fragment.requireView();
        }
        // Null when the pager has not yet created that page, as with the second tab before it is
        // selected.
        return null;
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static List<String> texts(View view) {
        List<View> views = new ArrayList<>();
        collect(view, views);
        List<String> texts = new ArrayList<>();
        for (View v : views) {
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /**
     * Returns null when no ImageView carries that transition name, and callers dereference the
     * result directly.
     */
    private ImageView faceView(View page) {
        List<View> views = new ArrayList<>();
        collect(page, views);
        for (View v : views) {
            if (v instanceof ImageView && "transition_name_face_image".equals(v.getTransitionName())) return (ImageView) v;
        }
        return null;
    }

    @Test
    public void showsTheStoredResultOnTheDataAndSecurityTabs() {
        ViewPager pager = current().requireView().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(context.getString(R.string.readid_data), pager.getAdapter().getPageTitle(0));

        View data = page(NfcResultFragment.class);
        assertTrue(texts(data).contains("DOE JOHN"));
        assertSame(face, ((BitmapDrawable) faceView(data).getDrawable()).getBitmap());

        // After switching tabs, an idle is needed before page() can find the security fragment.
        pager.setCurrentItem(1);
        idle();
        View security = page(NfcSecurityResultFragment.class);
        assertTrue(texts(security).contains("1.7"));
    }

    @Test
    public void faceImageOpensInImageFragment() {
        View data = page(NfcResultFragment.class);

        // Clicking the face replaces the current fragment with ImageFragment, which must show the
        // same stored bitmap.
        faceView(data).performClick();
        idle();

        ImageFragment imageFragment = (ImageFragment) current();
        ImageView image = imageFragment.requireView().findViewById(com.pelmelin.core.R.id.tivImage);
        assertSame(face, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void nextFinishesWithResultOk() {
        // The primary button finishes the activity with RESULT_OK, and ReadID's result then
        // carries the session placed in setUp.
        current().requireView().findViewById(R.id.btnPrimary).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("DOE JOHN", ReadID.getResult(NFCResult.class, null).getReadIDSession().getDocumentContent().getNameOfHolder());
    }
}

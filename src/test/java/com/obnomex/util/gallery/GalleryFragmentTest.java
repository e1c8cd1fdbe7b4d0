package com.obnomex.util.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.baseapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryFragmentTest {

    private static String picture(FragmentActivity activity, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getAbsolutePath();
    }

    @Test
    public void pagesShowEachPictureWithItsTexts() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GalleryFragment gallery = new GalleryFragment();
        gallery.setArguments(GalleryFragment.newArgBundleBuilder()
                .addPicture(picture(activity, "a.png", 0xFFCC0000), "1/2", "<b>Foto: dpa</b>", "Der <i>Hafen</i>")
                .addPicture(picture(activity, "b.png", 0xFF0000CC))
                .build());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gallery).commitNow();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        ViewPager pager = gallery.getView().findViewById(R.id.galleryViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Foto: dpa", ((TextView) gallery.getView().findViewById(R.id.galleryInfoCredit)).getText().toString());
        assertEquals("Der Hafen", ((TextView) gallery.getView().findViewById(R.id.galleryInfoDescription)).getText().toString());
        assertNotNull(((ImageView) gallery.getView().findViewById(R.id.galleryPagePictureView)).getDrawable());

        pager.setCurrentItem(1, false);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
    }
}

package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.obnomex.p4p.TestP4PApp;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfOverlayControllerTest {

    private ActivityController<PdfReaderActivity> controller;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new PdfReader.Initializer(app, PdfReaderActivity.class).setPdfIndexActivityClass(PdfIndexActivity.class).init();
        PdfMediaManager.init(new File(app.getFilesDir(), ".zips"));
        File pdf = TestIssue.create(new File(app.getFilesDir(), ".zips/1004"));
        controller = TestIssue.openReader(PdfReader.opener(app, pdf).getIntent());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void thumbsShowThePagesAndATapJumpsToOne() throws Exception {
        PdfReaderActivity reader = controller.get();
        View overlay = reader.getOverlayView();
        TextView label = overlay.findViewById(R.id.pdfOverlayPageLabel);
        assertEquals("Seite 1 von 5", label.getText().toString());
        View thumbs = overlay.findViewById(R.id.pdfOverlayThumbLayout);
        assertEquals(View.INVISIBLE, thumbs.getVisibility());

        overlay.findViewById(R.id.pdfOverlayBottomBarLayout).performClick();
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        final GridView grid = overlay.findViewById(R.id.pdfOverlayThumbsList);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        assertEquals(4, grid.getAdapter().getCount());
        View spreadThumb = grid.getChildAt(3);
        assertEquals("4-5", ((TextView) spreadThumb.findViewById(R.id.pdfThumbPageNo)).getText().toString());
        assertEquals(View.VISIBLE, spreadThumb.findViewById(R.id.pdfThumbDoubleImage).getVisibility());
        assertEquals(View.GONE, spreadThumb.findViewById(R.id.pdfThumbSingleImage).getVisibility());

        grid.performItemClick(spreadThumb, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, reader.mPager.getCurrentItem());
        assertEquals(View.INVISIBLE, thumbs.getVisibility());
        assertEquals("Seite 4-5 von 5", label.getText().toString());

        // the thumbs arrive rendered
        TestIssue.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                grid.getAdapter().getView(0, grid.getChildAt(0), grid);
                android.widget.ImageView img = grid.getChildAt(0).findViewById(R.id.pdfThumbSingleImage);
                return img.getDrawable() != null;
            }
        });

    }

    @Test
    public void contentsButtonListsTheArticlesAndATapShowsTheirPage() throws Exception {
        PdfReaderActivity reader = controller.get();
        reader.getOverlayView().findViewById(R.id.pdfTableOfContentButton).performClick();
        android.content.Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(PdfIndexActivity.class.getName(), started.getComponent().getClassName());

        PdfIndexActivity index = Robolectric.buildActivity(PdfIndexActivity.class, started).setup().get();
        android.widget.ListView list = index.findViewById(R.id.pdfIndexList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Das Wetter", ((TextView) row.findViewById(R.id.pdfIndexItemTitle)).getText().toString());
        assertEquals("S. 2", ((TextView) row.findViewById(R.id.pdfIndexItemPage)).getText().toString());

        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reader.mPager.getCurrentItem());
        assertTrue(index.isFinishing());
    }
}

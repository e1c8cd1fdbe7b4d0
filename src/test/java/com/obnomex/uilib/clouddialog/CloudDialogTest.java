package com.obnomex.uilib.clouddialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obnomex.p4p.TestP4PApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A cloud dialog's pages, back to the root and on to a new page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class CloudDialogTest {

    /** A page that shows its name. */
    static class Page extends ViewContainter {
        private final String name;

        Page(Context context, String name) {
            super(context);
            this.name = name;
        }

        @Override
        protected View createMainView(LayoutInflater inflater) {
            TextView text = new TextView(getContext());
            text.setText(name);
            return text;
        }
    }

    @Test
    public void backReturnsToTheRootAndTheNextPageIsShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Page root = new Page(activity, "root");
        CloudDialog dialog = new CloudDialog(activity, root, Gravity.TOP);
        NavigationViewContainer pages = root.getNavigationController();
        for (String name : new String[]{"one", "two", "three"}) {
            pages.pushViewController(new Page(activity, name), false);
        }

        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Page next = new Page(activity, "next");
        pages.pushViewController(next, false);

        assertEquals(2, pages.getChildCount());
        assertSame(root.getMainView(), pages.getChildAt(0));
        assertSame(next.getMainView(), pages.getCurrentView());
    }
}

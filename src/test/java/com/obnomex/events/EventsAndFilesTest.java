package com.obnomex.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.TestP4PApp;
import com.obnomex.util.FileOp;
import com.obnomex.util.dateorder.DateOrderTree;
import com.obnomex.util.dateorder.DateOrdered;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class EventsAndFilesTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsReachTheirReceiversOnTheUiThreadUntilOneDeclines() {
        EvQueue.setFactory(new EvQueueFactory()); // a queue of this test's application
        List<Object> got = new ArrayList<>();
        EvReceiver keeps = (event, data) -> got.add(data);
        EvReceiver once = (event, data) -> {
            got.add("once:" + data);
            return false;
        };
        EV.register("evTest", keeps);
        EV.register("evTest", keeps); // registered once only
        EV.register("evTest", once);
        EV.post("evTest", "a");
        assertTrue(got.isEmpty()); // delivered through the main looper
        idle();
        EV.post("evTest", "b", 2);
        idle();
        assertEquals(Arrays.asList("a", "once:a"), got.subList(0, 2));
        assertEquals(3, got.size());
        assertArrayEquals(new Object[]{"b", 2}, (Object[]) got.get(2));

        EV.postMultiProcess("evTest", "c");
        idle();
        assertEquals("c", got.get(3));
    }

    static class Issue implements DateOrdered {
        final Calendar date = Calendar.getInstance();
        final int id;

        Issue(int id, int year, int month, int day) {
            this.id = id;
            date.set(year, month, day);
        }

        public int getYear() { return date.get(Calendar.YEAR); }
        public int getMonth() { return date.get(Calendar.MONTH); }
        public long getTime() { return date.getTimeInMillis(); }
        public int getOrderIdx() { return id; }
    }

    @Test
    public void monthTreeListsYearsAndMonthsNewestFirst() {
        Issue jan = new Issue(1, 2024, Calendar.JANUARY, 3);
        Issue mar1 = new Issue(2, 2025, Calendar.MARCH, 1);
        Issue mar20 = new Issue(3, 2025, Calendar.MARCH, 20);
        Issue dec = new Issue(4, 2024, Calendar.DECEMBER, 24);
        DateOrderTree<Issue> tree = new DateOrderTree<>(Arrays.asList(jan, mar1, mar20, dec));
        assertEquals(Arrays.asList(2025, 2024), tree.getYears());
        assertEquals(3, tree.getMonthYears().size());
        assertEquals(Calendar.DECEMBER, tree.getMonthYears().get(1).month);
        assertEquals(Arrays.asList(mar20, mar1), tree.getNode(2025, Calendar.MARCH).getItems());
        assertNull(tree.getNode(2025, Calendar.APRIL));
    }

    private static File tree(File root) throws Exception {
        new File(root, "sub").mkdirs();
        for (String name : new String[]{"a.bin", "sub/b.bin"}) {
            try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
                out.write(new byte[1000]);
            }
        }
        return root;
    }

    @Test
    public void copyAndMoveWalkTheTreeAndReportProgress() throws Exception {
        File base = App.get().getFilesDir();
        File src = tree(new File(base, "src"));
        List<FileOp.EventData> progress = new ArrayList<>();
        EvReceiver receiver = (event, data) -> progress.add(new FileOp.EventData((Object[]) data));
        EV.register(FileOp.EV_FILE_COPY_STATUS_UPDATE, receiver);

        FileOp copy = FileOp.createCopy(src, new File(base, "copy"));
        assertTrue(copy.runStat());
        assertEquals(2000 + 2 * FileOp.EMPTY_DIR_SIZE, copy.getTotalSrcSize());
        assertTrue(copy.runOp());
        assertEquals(1000, new File(base, "copy/sub/b.bin").length());
        assertTrue(src.exists());

        FileOp move = FileOp.createMove(src, new File(base, "moved"));
        assertTrue(move.runStat() && move.runOp());
        assertFalse(src.exists());
        assertTrue(new File(base, "moved/a.bin").exists());
        assertNull(FileOp.createCopy(src, new File(base, "again")));

        idle();
        assertEquals(FileOp.STATE.CALCULATING, progress.get(0).state);
        assertEquals(FileOp.STATE.DELETE, progress.get(progress.size() - 1).state);
    }
}

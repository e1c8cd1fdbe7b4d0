package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

/** The library's access rules: access by free group, by a reported abo status and by an external abo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class DocAccessTest {

    @After
    public void resetServer() {
        TestP4PApp.servers.content.reset();
    }

    /** An external abo whose check answers what the test set. */
    public static class CheckedAbo extends ExternalAbo {
        EXT_ABO_STATUS answer = EXT_ABO_STATUS.VALID;
        String account = "";

        public CheckedAbo() {
            super(1, false);
        }

        CheckedAbo(String account) {
            super(1, true);
            this.account = account;
        }

        @Override
        protected EXT_ABO_STATUS performCheck() {
            return answer;
        }

        @Override
        protected boolean serialize(DataOutput out) throws IOException {
            out.writeUTF(account);
            return true;
        }

        @Override
        protected boolean deserialize(DataInput in) throws IOException {
            account = in.readUTF();
            return true;
        }

        @Override
        public long getCheckIntervalMillis() {
            return 60_000;
        }

        @Override
        public int getFailedToCheckRetryIntervalMillis() {
            return 1000;
        }

        @Override
        public long getMaxFailedCheckIntervalMillis() {
            return 3_600_000;
        }

        @Override
        protected String getExternalAboUid() {
            return account;
        }

        @Override
        protected Date getExpireDate() {
            return null;
        }

        @Override
        public String[] getDocAccessProducts(PdfDocument doc) {
            return new String[]{"checked"};
        }

        @Override
        public boolean hasDocAccess(PdfDocument doc) {
            return doc.getGroupId() == 20;
        }
    }

    private static PdfDocument doc(int id) {
        PdfPlaces places = App.get().getState().getPdfPlaces();
        return places.findDocumentById(id);
    }

    @Test
    public void freeGroupsAreOpenOthersNeedAnAbo() {
        P4PTests.awaitInit();
        AboModel abo = App.get().abo();
        assertTrue(abo.hasDocAccess(doc(3001)));
        assertTrue(abo.hasDocAccess(doc(4001)));
        assertFalse(abo.hasDocAccess(doc(1001)));
        assertFalse(abo.hasDocAccess(doc(2001)));
        assertFalse(abo.hasDocAccess(null));
    }

    @Test
    public void reportedAboStatusGrantsItsGroupsAndTellsTheServer() {
        P4PTests.awaitInit();
        AboModel abo = App.get().abo();
        P4PTests.Recorder access = new P4PTests.Recorder(AboModel.EV_DOC_ACCESS_UPDATED);
        Settings.get().setP4PSsoId("user-7");

        ExternalAbo.reportAboStatusToP4P(new int[]{10}, "dailynews.abo.monthly", true);
        assertTrue(abo.hasDocAccess(doc(1002)));
        assertFalse(abo.hasDocAccess(doc(2001)));
        P4PTests.await("evDocAccessUpdated", () -> access.count(AboModel.EV_DOC_ACCESS_UPDATED) == 1);
        P4PTests.await("report reaches the server", () -> TestP4PApp.servers.content.aboReports.size() == 1);
        Map<String, String> report = TestP4PApp.servers.content.aboReports.get(0);
        assertEquals(Settings.get().getUDID(), report.get("udid"));
        assertEquals("user-7", report.get("ssoid"));
        assertEquals("10", report.get("groups"));
        assertEquals("true", report.get("valid"));

        // the same report again changes nothing; a withdrawn one closes the group again
        ExternalAbo.reportAboStatusToP4P(new int[]{10}, "dailynews.abo.monthly", true);
        ExternalAbo.reportAboStatusToP4P(new int[]{10}, "dailynews.abo.monthly", false);
        assertFalse(abo.hasDocAccess(doc(1002)));
        P4PTests.await("second evDocAccessUpdated", () -> access.count(AboModel.EV_DOC_ACCESS_UPDATED) == 2);
    }

    @Test
    public void externalAboGrantsAccessWhileItsCheckHolds() {
        P4PTests.awaitInit();
        AboModel abo = App.get().abo();
        CheckedAbo checked = new CheckedAbo("reader@dailynews.example");
        assertEquals(ExternalAbo.EXT_ABO_STATUS.VALID, checked.check());
        assertTrue(abo.hasDocAccess(doc(2001)));
        assertFalse(abo.hasDocAccess(doc(1001)));

        // it is stored: a model read back from the store has it
        AboModel reread = new AboModel(new File(new File(App.get().getFilesDir(), "p4p"), "abo.store"));
        assertEquals(1, reread.getExternalAbos().size());
        assertEquals("reader@dailynews.example", ((CheckedAbo) reread.getExternalAbos().get(0)).account);

        // a failed check keeps a once valid abo; an invalid one is removed
        checked.answer = ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
        checked.check();
        assertTrue(abo.hasDocAccess(doc(2001)));
        checked.answer = ExternalAbo.EXT_ABO_STATUS.INVALID;
        checked.check();
        assertFalse(abo.hasDocAccess(doc(2001)));
        assertTrue(abo.getExternalAbos().isEmpty());

        // a new abo whose first check fails is not kept
        CheckedAbo failing = new CheckedAbo("other@dailynews.example");
        failing.answer = ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
        failing.check();
        assertTrue(abo.getExternalAbos().isEmpty());
    }
}

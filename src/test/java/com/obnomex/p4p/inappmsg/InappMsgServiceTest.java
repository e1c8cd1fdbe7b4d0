package com.obnomex.p4p.inappmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PTests;
import com.obnomex.p4p.TestP4PApp;
import com.obnomex.p4p.Settings;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.InAppMessageDialogFragment;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** In-app messages of the content server in the message dialog: a shown one is confirmed and not offered again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class InappMsgServiceTest {

	@Test
	public void confirmedMessageIsNotShownAgain() throws Exception {
		started();
		Settings.get().setP4PSsoId(null);
		InappMsgService service = InappMsgService.get();
		List<InappMessage> pending = service.loadPendingMessages();
		assertEquals(2, pending.size());
		assertEquals("TEXT", pending.get(0).getType());
		InappMessage html = pending.get(1);
		assertEquals("HTML", html.getType());
		String page = html.getDownloadedHtmlMsgFileUrl();
		assertNotNull("the HTML page was downloaded", page);
		assertTrue(new String(Files.readAllBytes(Paths.get(new URI(page))), "UTF-8").contains("Merkliste"));

		// the dialog shows the first message, which confirms it
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		InAppMessageDialogFragment dialog = new InAppMessageDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialogLayoutResId", R.layout.in_app_message_dialog2);
		args.putParcelableArrayList("pendingMessages", new ArrayList<>(pending));
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), "inappmsg");
		P4PTests.await("dialog", () -> dialog.getView() != null);
		TextView text = dialog.getView().findViewById(R.id.inAppMsgTxt);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertTrue(text.getText().toString().startsWith("Willkommen"));
		P4PTests.await("confirmation", () -> service.loadPendingMessages().size() == 1);
		assertEquals(html.getId(), service.loadPendingMessages().get(0).getId());

		// paging on shows (and confirms) the HTML message
		dialog.getView().findViewById(R.id.InAppMsgToolbarBtnRight).performClick();
		assertEquals("2 / 2", ((TextView) dialog.getView().findViewById(R.id.InAppMsgToolbarCountTxt)).getText().toString());
		P4PTests.await("second confirmation", () -> service.loadPendingMessages().isEmpty());

		// a signed-in user has not confirmed them
		Settings.get().setP4PSsoId("leser-" + System.nanoTime());
		assertEquals(2, service.loadPendingMessages().size());
		Settings.get().setP4PSsoId(null);
	}

	private static App started() {
		assertTrue("app init", P4PTests.awaitInit().isOk());
		return App.get();
	}
}

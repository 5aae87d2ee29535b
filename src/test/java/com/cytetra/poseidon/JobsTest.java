package com.cytetra.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job, through the app as a user runs it. */
public class JobsTest extends OnPhone {

	/** J1 */
	@Test
	public void firstStartShowsTheIntroAndStoresRainAsHome() throws Exception {
		launch();
		TextView intro = app.findViewById(R.id.txtIntro);
		assertEquals(View.VISIBLE, intro.getVisibility());
		assertEquals(Html.fromHtml(app.getString(R.string.str_intro)).toString(), intro.getText().toString());
		assertEquals(app.getString(R.string.app_name), app.getActionBar().getTitle());
		assertEquals("rain", preferences().getString(globals.HOMEPAGE, null));
		assertEquals(6f, preferences().getFloat(globals.ZOOM, 0), 0);
		assertEquals(38.430126f, preferences().getFloat(globals.CENTERLAT, 0), 0);

		app.findViewById(R.id.btnRules).performClick();
		AlertDialog rules = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rules.isShowing());
		assertEquals(app.getString(R.string.Terms), org.robolectric.Shadows.shadowOf(rules).getMessage().toString());
	}
}

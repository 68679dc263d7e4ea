/*
 * Robolectric tests that drive a real MainActivity through its overflow menu and its Settings and
 * About screens. openMenu taps the overflow button and reaches the popup through the presenter,
 * choose clicks a menu row by its position, and field fetches an EditText of the current screen.
 * JUnit builds a new test instance, and so a new activity, for each test, and Robolectric resets
 * shared preferences between tests, so each test starts from the defaults.
 */
package net.dighole.vault;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.ListMenuPopup;

// Navigation, the Settings and About screens, the host activity's listeners.
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * setup runs create, start and resume, so the views exist before any test touches them.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    ListMenuPopup openMenu() {
        activity.findViewById(R.id.btnOverflow).performClick();
        // The click opens an OverflowMenuHelper stored in presenter.subMenuPopup, and its popup
        // field holds the ListMenuPopup that is shown.
        return (ListMenuPopup) activity.presenter.subMenuPopup.popup;
    }

    /**
     * Position 0 is Settings and position 1 is About, as the first test checks.
     */
    void choose(int position) {
        ListView list = openMenu().getListView();
        list.performItemClick(null, position, position);
    }

    EditText field(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void overflowMenuShowsScreensAndBackReturns() {
        ListMenuPopup popup = openMenu();
        assertTrue(popup.isShowing());
        ListView list = popup.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Settings", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("About", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        // Picking a row must close the popup and clear the presenter's reference before the About
        // screen shows.
        list.performItemClick(null, 1, 1);
        assertFalse(popup.isShowing());
        assertNull(activity.presenter.subMenuPopup);
        assertEquals("About", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertNotNull(activity.findViewById(R.id.btnOpenProject));
        // Back from About returns to the status screen: its toggle button is there again and
        // About's button is gone.
        activity.onBackPressed();
        assertNotNull(activity.findViewById(R.id.btnToggleVpn));
        assertNull(activity.findViewById(R.id.btnOpenProject));
        choose(0);
        assertNotNull(activity.findViewById(R.id.etHost));
        activity.onBackPressed();
        assertNotNull(activity.findViewById(R.id.btnToggleVpn));
    }

    @Test
    public void dismissingThePopupRunsItsOnDismiss() {
        ListMenuPopup popup = openMenu();
        // A dismiss without a row click must still clear both the presenter's reference and the
        // helper's reference.
        popup.dismiss();
        assertNull(activity.presenter.subMenuPopup);
        assertNull(popup.helper.popup);
    }

    @Test
    public void settingsLoadDefaultsAndSave() {
        choose(0);
        assertEquals("", field(R.id.etHost).getText().toString());
        assertEquals("9527", field(R.id.etPort).getText().toString());
        assertEquals("1.1.1.1,8.8.8.8", field(R.id.etDns).getText().toString());
        field(R.id.etHost).setText("vpn.example");
        field(R.id.etPort).setText("4000");
        field(R.id.etPassword).setText("pw");
        field(R.id.etDns).setText("9.9.9.9");
        activity.findViewById(R.id.btnSave).performClick();
        SharedPreferences prefs = activity.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE);
        assertEquals("vpn.example", prefs.getString("host", null));
        assertEquals(4000, prefs.getInt("port", 0));
        assertEquals("pw", prefs.getString("password", null));
        assertEquals("9.9.9.9", prefs.getString("dns", null));
        // Leaving and reopening Settings reloads the fields from the preferences, so the host
        // value proves that the save persisted.
        activity.onBackPressed();
        choose(0);
        assertEquals("vpn.example", field(R.id.etHost).getText().toString());
    }

    @Test
    public void settingsRefuseAPortThatIsNotANumber() {
        choose(0);
        field(R.id.etHost).setText("vpn.example");
        // "9527x" fails Integer.parseInt, so the field shows the error and no key is stored, not
        // even the valid host.
        field(R.id.etPort).setText("9527x");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(activity.getString(R.string.invalid_port), field(R.id.etPort).getError().toString());
        assertFalse(activity.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE).contains("host"));
    }

    @Test
    public void clearIconEmptiesTheHost() {
        choose(0);
        field(R.id.etHost).setText("vpn.example");
        activity.findViewById(R.id.btnClearHost).performClick();
        assertEquals("", field(R.id.etHost).getText().toString());
        // Clearing also moves the focus to the host field for the new text.
        assertTrue(field(R.id.etHost).hasFocus());
    }

    @Test
    public void eyeIconShowsAndHidesThePasswordKeepingTheCursor() {
        choose(0);
        EditText password = field(R.id.etPassword);
        password.setText("secret");
        // The cursor at 3 must survive both toggles; the first tap removes the transformation and
        // shows the password as plain text.
        password.setSelection(3);
        activity.findViewById(R.id.btnTogglePassword).performClick();
        assertNull(password.getTransformationMethod());
        assertEquals(3, password.getSelectionEnd());
        activity.findViewById(R.id.btnTogglePassword).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(3, password.getSelectionEnd());
    }

    @Test
    public void aboutOpensTheProjectPageOrSaysNoBrowser() {
        choose(1);
        activity.findViewById(R.id.btnOpenProject).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://source.example/project", view.getDataString());
        // With this set, Robolectric throws ActivityNotFoundException for an intent that no known
        // activity resolves, so the second tap meets the no-browser case and must show a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnOpenProject).performClick();
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configurationChangeAndNewIntentReachTheController() {
        // Saving the state sets stateSaved on the activity's controller; a configuration change or
        // a new intent must clear it again.
        controller.saveInstanceState(new Bundle());
        assertTrue(activity.controller.stateSaved);
        activity.onConfigurationChanged(new Configuration());
        assertFalse(activity.controller.stateSaved);
        controller.saveInstanceState(new Bundle());
        controller.newIntent(new Intent());
        assertFalse(activity.controller.stateSaved);
    }
}

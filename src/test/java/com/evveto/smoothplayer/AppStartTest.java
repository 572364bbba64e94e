/*
 * Robolectric tests of the app's start-up: the first launch's tab captions, each answer to the
 * storage permission request made with request code 2, the rationale and overlay-permission
 * dialogs, and the font path the Application registers. Each test uses a Phone to start
 * MainActivity and then works the dialogs through the latest one shown. It clicks their buttons
 * with press, which also idles the main looper so that work posted by the click runs before the
 * asserts.
 */
package com.evveto.smoothplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.evveto.smoothplayer.e.PlaylistDatabase;
import com.evveto.smoothplayer.tint.TintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The storage permission that the tests grant and answer with.
     */
    private static final String[] READ = {Manifest.permission.READ_EXTERNAL_STORAGE};

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        // Reads the title from the AlertDialog's own alertTitle view.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The start creates the tables and opens the main screen with its three tabs. */
    @Test
    public void launchShowsThreeTabs() throws Exception {
        Phone phone = new Phone().grant();
        MainActivity main = phone.start();

        // The play mode starts empty, because no mode has been saved on a first launch.
        assertEquals("", PlaylistDatabase.getOptionValue(main, "SYS_PLAY_MODE"));
        android.support.design.widget.TabLayout tabs = main.findViewById(R.id.tabs_main);
        String[] captions = {"TRACKS", "LISTS", "NOW PLAYING"};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            TextView caption = tabs.getTabAt(i).getCustomView().findViewById(R.id.txtCaption);
            assertEquals(captions[i], caption.getText().toString());
            // Each caption is the text of the tab's custom view, drawn in opaque white.
            assertEquals(0xFFFFFFFF, caption.getCurrentTextColor());
        }
    }

    /** Storage read asked for; refused: a toast and close; granted: the Restart dialog. */
    @Test
    public void storageRequestAnswers() throws Exception {
        Phone phone = new Phone();
        MainActivity main = phone.start();
        // Without a grant, start asks for storage at once, with request code 2.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        main.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.toast_permissions_not_granted), ShadowToast.getTextOfLatestToast());
        // A refusal shows the not-granted toast and closes the activity.
        assertTrue(main.isFinishing());

        MainActivity again = phone.start();
        // A second start, with the request answered yes, shows Restart, whose positive button
        // closes the activity.
        again.onRequestPermissionsResult(2, READ, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Restart", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
    }

    /** With a rationale, Continue asks the system and Cancel closes. */
    @Test
    public void storageRationaleDialog() throws Exception {
        Phone phone = new Phone();
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(READ[0], true);
        MainActivity main = phone.start();
        assertEquals(main.getString(R.string.permissions_title), title(dialog()));
        // When a rationale is due, the dialog comes first and nothing is requested until its
        // positive button is pressed.
        assertEquals(null, shadowOf(main).getLastRequestedPermission());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);

        MainActivity cancelled = phone.start();
        // On a fresh start, the same dialog's negative button closes the activity.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
    }

    /** Overlay missing: its dialog opens the settings; back without it closes, with it asks to restart. */
    @Test
    public void overlayPermissionDialog() throws Exception {
        Phone phone = new Phone();
        // Storage is granted, so only the overlay permission is missing.
        shadowOf(phone.app).grantPermissions(READ);
        MainActivity main = phone.start();
        assertEquals(main.getString(R.string.permissions_title), title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        AlertDialog asked = dialog();
        // Coming back from the settings while overlays are still denied finishes the activity and
        // shows no new dialog.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        assertEquals(asked, dialog());

        MainActivity granted = phone.start();
        press(DialogInterface.BUTTON_POSITIVE);
        // Overlays are allowed before the result arrives, so the return is read as a grant and the
        // Restart dialog follows.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(granted).receiveResult(shadowOf(granted).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(granted.isFinishing());
        assertEquals("Restart", title(dialog()));
    }

    /** The Application sets the shared TintManager with a font path that is in the assets. */
    @Test
    public void appFontIsInTheAssets() throws Exception {
        Phone phone = new Phone().grant();
        phone.start();
        // instance is a static field, read with null as the target, and fontPath is then read from
        // that instance.
        Field instance = TintManager.class.getDeclaredField("instance");
        Field fontPath = TintManager.class.getDeclaredField("fontPath");
        instance.setAccessible(true);
        fontPath.setAccessible(true);
        String path = (String) fontPath.get(instance.get(null));
        assertEquals("fonts/Josefin_Sans/JosefinSans-Regular.ttf", path);
        try (InputStream font = phone.app.getAssets().open(path)) {
            // Reading four bytes shows that the path names a real asset with content.
            assertTrue(font.read(new byte[4]) == 4);
        }
    }
}

/*
 * Builds each screen alone with Robolectric and checks its views and the intents or results it
 * produces, with no network involved. launchedAfterSplash returns the class of the activity the
 * splash screen starts once its delay has passed, which lets the first test see how the welcome
 * checkbox changes what follows the splash. InfoActivity screens are built from intents carrying
 * one text extra per service type.
 */
package com.telnetia.telnetia_discovery.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telnetia.telnetia_discovery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

/**
 * The screens that need no network: splash, welcome, the details screen and the about dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static String launchedAfterSplash() {
        // The version line expects the build's version name.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        // Advancing the looper 3 s lets the splash's delayed start run; the assertion below checks
        // that the splash also finishes, leaving the back stack.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensWelcomeUntilItIsTurnedOffThenScan() {
        // On a first run the welcome screen follows the splash.
        assertEquals(WelcomeScreen.class.getName(), launchedAfterSplash());

        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        ((CheckBox) welcome.findViewById(R.id.checkBox)).performClick();
        // Ticking the box stores the choice at once, before the button is pressed.
        assertFalse(WelcomeScreen.shouldShowWelcome(welcome));
        welcome.findViewById(R.id.button).performClick();
        assertEquals(ScanActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // With the stored choice, the splash now goes straight to the scan screen.
        assertEquals(ScanActivity.class.getName(), launchedAfterSplash());
    }

    @Test
    public void linksOpenTheBrowser() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.findViewById(R.id.docs_link).performClick();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(splash.getString(R.string.website_docs_link), intent.getDataString());
    }

    /**
     * Empty extras stand for service types the device lacks; only non-empty ones get a group.
     */
    private static InfoActivity infoWith(String http, String tcp) {
        Intent intent = new Intent().putExtra("NAME", "dev").putExtra("HTTP", http)
                .putExtra("TCP", tcp).putExtra("UDP", "").putExtra("TELNET", "");
        return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
    }

    @Test
    public void infoShowsOneExpandedGroupPerServiceAndTheWebButtonOnlyWithHttp() {
        InfoActivity info = infoWith("Service Name: dev\n", "Service Name: dev\nPort: 23\n");
        ExpandableListView list = (ExpandableListView) info.findViewById(R.id.infoListView);
        // Groups come in HTTP then TCP order, and each is expanded when the screen opens.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("HTTP", list.getExpandableListAdapter().getGroup(0));
        assertEquals("TCP", list.getExpandableListAdapter().getGroup(1));
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
        View button = info.findViewById(R.id.webPageButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The button opens no browser itself: it finishes with RESULT_OK and the flag, leaving the
        // scan screen to open the page.
        button.performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertTrue(shadowOf(info).getResultIntent().getBooleanExtra(ScanActivity.OPEN_WEBPAGE_TAG, false));

        InfoActivity tcpOnly = infoWith("", "Service Name: dev\n");
        // Without HTTP text the button is gone, taking no space, rather than only invisible.
        assertEquals(View.GONE, tcpOnly.findViewById(R.id.webPageButton).getVisibility());
    }

    @Test
    public void aboutItemShowsTheAboutDialog() {
        InfoActivity info = infoWith("", "Service Name: dev\n");
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(info).clickMenuItem(R.id.action_about));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(info.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
    }
}

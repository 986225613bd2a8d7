/*
 * Robolectric tests that start YinSiActivity the way the launcher does and check its
 * privacy-consent flow through the preferences it writes and the intents it starts. On a first
 * launch it must store a generated uid and show a privacy dialog that back does not dismiss.
 * Agreeing stores a flag, opens AppActivity and finishes; disagreeing only finishes. A launch
 * after agreeing skips the dialog. Tests find the dialog's buttons by searching its view tree for
 * their label text.
 */
package com.lanbetix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanbetix.dothief.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class YinSiActivityTest {
    /**
     * Robolectric gives each test a fresh application, so its preferences start empty and every
     * test begins as a first launch.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file and key names must match the ones the activity uses, or
        // every preference assertion fails.
        return app.getSharedPreferences("BXZ_Thief_PrefsFile", 0);
    }

    /** Starts the app as the launcher does: through the manifest's MAIN/LAUNCHER entry. */
    private YinSiActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Guards the manifest: if the launcher entry stops pointing at YinSiActivity, the tests
        // fail here.
        assertEquals(YinSiActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the activity's launch logic has already run
        // when this returns.
        return Robolectric.buildActivity(YinSiActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search that returns the first button whose text matches exactly, or null if none
     * does.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = button(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Button dialogButton(YinSiActivity activity, String text) {
        // Throws if privacyDialog is null, which is the case after a launch that skipped the
        // dialog.
        return button(activity.privacyDialog.getWindow().getDecorView(), text);
    }

    @Test
    public void firstLaunchStoresUidAndShowsPrivacyDialog() {
        long before = System.currentTimeMillis();
        YinSiActivity activity = launch();

        String uid = prefs().getString("BXZ_Uid", null);
        assertTrue(uid, uid.matches("[A-Z0-9]{5}\\d+"));
        // The part after the five-character prefix must parse as a millisecond clock reading taken
        // during launch, so it lies between the readings before and after.
        long time = Long.parseLong(uid.substring(5));
        assertTrue(time >= before && time <= System.currentTimeMillis());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(activity.privacyDialog, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("隐私政策", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        String content = ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
        assertTrue(content.contains("1. 适用范围"));
        assertTrue(content.endsWith("或者行政或司法机构的要求\n"));

        // The dialog must stay open and the activity must keep running, so the dialog has to be
        // non-cancelable.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Multiplying before dividing keeps the integer result exact: a 480-pixel-wide screen
        // gives 480 * 3 / 5 = 288.
        assertEquals(metrics.widthPixels * 3 / 5, params.width);
        assertEquals(metrics.heightPixels * 4 / 5, params.height);
    }

    @Test
    public void agreeStoresFlagAndOpensAppActivity() {
        YinSiActivity activity = launch();
        Dialog dialog = activity.privacyDialog;

        dialogButton(activity, "同意").performClick();

        assertTrue(prefs().getBoolean("BXZ_AGREE_PRIVACY_KEY", false));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void disagreeFinishesWithoutStoringAndAsksAgainNextLaunch() {
        YinSiActivity activity = launch();

        dialogButton(activity, "不同意").performClick();

        assertTrue(activity.isFinishing());
        // Disagreeing must not write the key at all, not even false.
        assertFalse(prefs().contains("BXZ_AGREE_PRIVACY_KEY"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Same test, so the preferences persist; with no agree flag stored, the dialog appears
        // again.
        YinSiActivity again = launch();
        assertTrue(again.privacyDialog.isShowing());
        assertFalse(again.isFinishing());
    }

    @Test
    public void launchAfterAgreeingOpensAppActivityAtOnceAndKeepsUid() {
        YinSiActivity first = launch();
        String uid = prefs().getString("BXZ_Uid", null);
        dialogButton(first, "同意").performClick();
        Dialog firstDialog = ShadowDialog.getLatestDialog();

        YinSiActivity again = launch();

        assertNull(again.privacyDialog);
        // The latest dialog is still the one from the first launch, which shows that the second
        // launch created none.
        assertSame(firstDialog, ShadowDialog.getLatestDialog());
        Intent started = shadowOf(again).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(again.isFinishing());
        // The uid from the first launch is kept, not replaced.
        assertEquals(uid, prefs().getString("BXZ_Uid", null));
    }
}

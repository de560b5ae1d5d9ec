/*
 * Runs as a single Robolectric test that opens PremiumActivity and prints what each text view of
 * the premium screen shows, then whether the premium flag is set. The premium.title and
 * premium.message system properties supply the extras and are empty when unset.
 */
package com.belrorio.bluetoothcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belrorio.bluetoothcontroller.util.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in Robolectric, its host here, and prints what the premium screen shows (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartPremium {

    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class)
                .putExtra("PREMIUM_TITLE", System.getProperty("premium.title", ""))
                .putExtra("PREMIUM_MESSAGE", System.getProperty("premium.message", ""));
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        // Runs the tasks still queued on the main looper, so any posted view updates are in place
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        print("Title", activity.tPremiumTitle);
        print("Detail", activity.tPremiumDetail);
        print("Message", activity.tPremiumMessage);
        print("Button message", activity.tPremiumControlMessage);
        print("Button detail", activity.tPremiumControlDetail);
        print("Price", activity.tPremiumControlAction);
        System.out.println("Premium: " + Globals.isPremiumUser(activity));
    }

    private static void print(String label, TextView view) {
        // A view that is not VISIBLE, whether INVISIBLE or GONE, prints as (hidden) instead of its
        // text.
        System.out.println(label + ": " + (view.getVisibility() == View.VISIBLE ? view.getText() : "(hidden)"));
    }
}

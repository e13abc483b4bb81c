// The person holding the phone, for the start and the tests: drives MainActivity in Robolectric by
// tapping, typing and answering the unlock, and waits for the app's io thread.
package net.jaltalia.secure.stubs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import net.jaltalia.secure.MainActivity;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

public final class Phone {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public Phone() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** TAP TO ENTER while the splash shows, then the biometric prompt answered by the owner. */
    public Phone unlock() {
        biometrics(true);
        View enter = find(activity.getWindow().getDecorView(), "TAP TO ENTER");
        if (enter != null) enter.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        settle();
        return this;
    }

    /** AUTHORIZE THIS PHONE on SETTINGS. */
    public Phone authorize() {
        tap("Settings");
        tap("AUTHORIZE THIS PHONE");
        return this;
    }

    public void biometrics(boolean usable) {
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(usable);
    }

    /** Answers the screen that the app opened for a result: credential screen, document dialogs. */
    public Intent answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no screen was opened for a result", started);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        settle();
        return started.intent;
    }

    public void tap(String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        assertNotNull("no visible view showing " + label, view);
        view.performClick();
        settle();
    }

    public void type(String field, String value) { ((TextView) field(field)).setText(value); }

    public String text(String field) { return ((TextView) field(field)).getText().toString(); }

    public String status() { return text("statusView"); }

    /** The wallet address, the second line of WALLET's text. */
    public String address() { return text("walletView").split("\n")[1]; }

    public Object field(String name) {
        try {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and the io thread until both are quiet. */
    public void settle() {
        ExecutorService io = (ExecutorService) field("io");
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                io.submit(() -> {}).get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    public static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(label)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}

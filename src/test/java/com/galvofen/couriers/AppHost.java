/*
 * Drives the whole app in one Robolectric run. Host.start prepares the service and backend,
 * SplashActivity is launched, and each activity it starts is opened through Host.open. The login
 * form is filled from system properties. A non-empty tvAuthInfo ends the run after that screen is
 * shown; otherwise MainScreen is opened and each of its three order tabs is shown. show prints the
 * visible texts and writes a numbered PNG of each screen.
 */
package com.galvofen.couriers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app in its host from the launcher SplashActivity,
 * logs in with -Dlogin / -Dpassword (or -Ddemo=true), prints each screen it reaches with its texts
 * and saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * Numbers the PNG files in order, for example screen-1-FirstScreen.png and then
     * screen-2-FirstScreen.png.
     */
    int screens = 0;

    @Test
    public void run() throws Exception {
        Host.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
        FirstScreen first = Host.open(FirstScreen.class);
        show(first);

        ((EditText) first.findViewById(R.id.inputLogin)).setText(System.getProperty("login", ""));
        ((EditText) first.findViewById(R.id.inputPassword)).setText(System.getProperty("password", ""));
        // With -Ddemo=true the demo button is pressed and the typed login is not used by this
        // click.
        Button enter = first.findViewById(Boolean.getBoolean("demo") ? R.id.btnEnterDemo : R.id.btnEnter);
        enter.performClick();
        TextView info = first.findViewById(R.id.tvAuthInfo);
        // peekNextStartedActivity leaves the intent queued, so Host.open below can still take it.
        Host.waitFor(() -> info.length() > 0 || shadowOf(first.getApplication()).peekNextStartedActivity() != null);
        if (info.length() > 0) {
            show(first);
            return;
        }
        MainScreen main = Host.open(MainScreen.class);
        // If the backend returns no orders in any list, this fails after Host.waitFor's 20 s
        // deadline.
        Host.waitFor(() -> !MainScreen.ORDERS_FREE.isEmpty() || !MainScreen.ORDERS_ACTIVE.isEmpty()
                || !MainScreen.ORDERS_COMPLETED.isEmpty());
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        for (int tab : new int[] {R.id.menu_orders_free, R.id.menu_orders_active, R.id.menu_orders_completed}) {
            nav.setSelectedItemId(tab);
            // The condition is already true, so this only idles the main looper once to apply the
            // tab switch.
            Host.waitFor(() -> true);
            show(main);
        }
    }

    void show(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===\n" + Host.texts(decor));
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        File file = new File("target/screen-" + (++screens) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}

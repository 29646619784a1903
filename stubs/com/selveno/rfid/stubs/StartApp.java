/*
 * The README's start command, not a test: starts the app in Robolectric, which stands in for
 * Android on the handheld, with the stand-ins of this folder. Android's part is played as on the
 * handheld: the Application (LogApplication) is created, RfidService is created and bound, and
 * the launcher activity (MainActivity) is started. It prints the texts the screen shows and saves a
 * screenshot.
 * System properties: model (Build.MODEL of the handheld, default NAUTIZ_X6) and screenshot (the PNG
 * file, default target/screen.png).
 */
package com.selveno.rfid.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dortarix.rfid.MainActivity;
import com.dortarix.rfid.services.RfidService;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Creates RfidService as Android does for the first bindService call and hands its binder
     * (from onBind) to every bindService of the app.
     */
    public static RfidService bindRfidService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, RfidService.class);
        RfidService service = Robolectric.buildService(RfidService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RfidService.class), service.onBind(intent));
        return service;
    }

    @Test
    public void start() throws IOException {
        Handheld.setUp(System.getProperty("model", "NAUTIZ_X6"));
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        bindRfidService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getName() + ":");
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

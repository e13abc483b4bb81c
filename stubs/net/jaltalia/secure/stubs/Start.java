// The start: runs Security's MainActivity in Robolectric as a person would, against the API
// stand-in on loopback, prints what the screen says and writes target/screen.png. Not part of
// the test run; README gives the command.
package net.jaltalia.secure.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStub.install();
        ApiServerStub server = ApiServerStub.start();
        Phone phone = new Phone().unlock();
        System.out.println("Status: " + phone.status());
        System.out.println("WALLET:\n" + phone.text("walletView"));
        phone.authorize();
        System.out.println("Status: " + phone.status());
        System.out.println("SETTINGS: " + phone.text("planView"));
        View screen = phone.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen: target/screen.png");
        server.stop();
    }
}

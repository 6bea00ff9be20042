/*
 * Starts the app as its host does: the stub server on 127.0.0.1 behind the system proxy, then
 * MenuActivity from the manifest's launcher intent, the network reported up, and, once the
 * first screen's requests have answered, the screen saved as target/first-screen.png and its
 * visible texts printed. Run it with the README's start command.
 */
package si.calvovan.stub;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = Host.startServer();
        Intent launch = Host.context().getPackageManager().getLaunchIntentForPackage(Host.context().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        Host.network(true);
        // the first page is shown once its logo has come from the logo server and been drawn
        Host.waitFor(() -> server.requests("/scripts/mobile/logo-").size() > 0 && activity.getFilesDir().list((d, n) -> n.matches("00000000-[lp]\\.png")).length > 0);
        Host.idle(1000);
        File png = new File("target/first-screen.png");
        Host.screenshot(activity, png);
        List<String> texts = new ArrayList<>();
        Host.visibleTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("First screen saved as " + png.getAbsolutePath());
        System.out.println("Requests answered by the stub server:");
        for (String r : server.requests) System.out.println("  " + r);
        System.out.println("Visible texts:");
        for (String t : texts) System.out.println("  " + t);
        server.stop();
    }
}

package si.calvovan;

import static org.junit.Assert.*;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("si.calvovan");
        assertNotNull(i);
        ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class, i).setup();
        MenuActivity a = c.get();
        assertNotNull(a.getSupportActionBar());
        assertEquals(2, a.srv.size());
    }
}

package com.selletix.oposcalesoft;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs opoMainActivity through its whole start as Android would, creates the service
 * that it starts, and keeps the app serving (HTTP on 8800, the file servers) for -Dopo.seconds.
 * Its name keeps it out of the test run: mvn -q test -Dtest=OpoAppStart -Dopo.seconds=600
 */
@RunWith(RobolectricTestRunner.class)
public class OpoAppStart {
    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("opo.seconds", 60);
        // setup() takes the activity through create, start and resume, so the service it starts is
        // recorded before the next line reads it.
        ActivityController<opoMainActivity> app = Robolectric.buildActivity(opoMainActivity.class).setup();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records a started service, so it is created and started by hand here; 1
        // is the first start id.
        Robolectric.buildService(opoScaleService.class, service).create().startCommand(0, 1);
        System.out.println("opoScale is serving on http://127.0.0.1:8800 for " + seconds + " s");
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // Work posted to the main thread runs only when its looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        app.pause().stop().destroy();
        System.out.println("opoScale stopped");
    }
}

package com.mivorio.dev483435.app943993;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users do, with Robolectric as the host: launches Audio504075 (or the screen
 * that -Dscreen names: Audio504082, Audio504085) from the launcher, plays the first track and prints
 * what the screen shows.
 * Run: mvn -q -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Audio504082]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws ClassNotFoundException
    {
        ScreenHost host = new ScreenHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String name = AppStart.class.getPackage().getName() + "." + System.getProperty("screen", "Audio504075");
        Activity screen = host.launch(Class.forName(name).asSubclass(Activity.class), launcher).get();
        System.out.println("Started:\n" + ScreenHost.describe(screen));
        ScreenHost.row(screen, 0).performClick();
        host.settle();
        host.waitFor(1000);
        System.out.println("After a tap on the first track and a second:\n" + ScreenHost.describe(screen));
    }
}

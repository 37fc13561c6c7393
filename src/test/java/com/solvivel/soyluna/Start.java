package com.solvivel.soyluna;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app here, with Robolectric as the host: the stand-in media server, the services, and
 * the screen named by -Dscreen (or the first argument) opened as the launcher opens it; -Dplay=N
 * taps row N. Prints what the screen shows and writes it to target/&lt;screen&gt;.png.
 * mvn -B -q test -Dtest=Start -Dscreen=Audio423433
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    /**
     * A first argument replaces -Dscreen; the exit code is 0 only if show() passed.
     */
    public static void main(String[] args)
    {
        if (args.length > 0)
            System.setProperty("screen", args[0]);

        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception
    {
        // The value must be a class name in com.solvivel.soyluna that extends Activity, or the
        // lookup below fails the test.
        String screen = System.getProperty("screen", "Audio423433");
        MediaServer server = new MediaServer(new File(MediaServer.FOLDER), MediaServer.PORT);

        try
        {
            server.start();
        }
        catch (java.net.BindException e)
        {
            // start() throws before it assigns a server, so the stop() in finally does nothing and
            // the other server keeps running.
            System.out.println("a media server already listens on port " + MediaServer.PORT + "; it is used");
        }

        try
        {
            ScreenDriver<? extends Activity> driver = new ScreenDriver<>(Class.forName("com.solvivel.soyluna." + screen).asSubclass(Activity.class));

            if (System.getProperty("play") != null)
            {
                driver.tapRow(Integer.parseInt(System.getProperty("play")));
                // Lets a second of screen time pass after the tap, before the picture is taken.
                driver.elapse(1000);
            }

            // Relative to the working directory, so run from the project root.
            File png = new File("target", screen + ".png");
            driver.png(png);
            System.out.println(driver.describe() + "picture: " + png.getAbsolutePath());
        }
        finally
        {
            server.stop();
        }
    }
}

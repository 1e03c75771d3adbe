package com.welvorix.stubs;

import android.app.Activity;
import android.widget.TextView;

import com.welvorix.stubs.web.WebStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: brings up the stand-ins, launches the app's launcher activity under
 * Robolectric (its host here), lets the start-up run, then prints the screen it reaches and writes
 * a PNG of it to target/screen.png. Arguments are taps a user makes after that, each the name of
 * a view id (for example firstuse_btn_start), "name=text" to type into a field, "name#row" to
 * pick a row of a list (in a dialog too), "back", or
 * "relaunch" (the launcher icon again, in the same install); the screen is printed after each.
 * Run: mvn -q test-compile exec:java -Dexec.args="firstuse_btn_start firstuse_btn_start"
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The run happens in Robolectric's own class loader: the steps reach it as a property.
        System.setProperty("appstart.steps", String.join("\n", args));
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        WebStub.start();
        AppHost.reset();
        Activity screen = AppHost.launch(6000);
        print(screen);
        String steps = System.getProperty("appstart.steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\n")) {
            if (step.equals("back")) {
                screen = AppHost.back(3000);
            } else if (step.equals("relaunch")) {
                screen = AppHost.launch(6000);
            } else if (step.contains("=")) {
                ((TextView) AppHost.find(id(step.substring(0, step.indexOf('='))))).setText(step.substring(step.indexOf('=') + 1));
            } else if (step.contains("#")) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) AppHost.find(id(step.substring(0, step.indexOf('#'))));
                int row = Integer.parseInt(step.substring(step.indexOf('#') + 1));
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                screen = AppHost.settle(3000);
            } else {
                screen = AppHost.click(id(step), 3000);
            }
            print(screen);
        }
        if (screen != null) {
            File png = new File("target/screen.png");
            AppHost.saveScreen(png);
            System.out.println("PNG of the screen: " + png.getPath());
        }
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void print(Activity screen) {
        if (screen == null) {
            System.out.println("Screen: none (the app has closed)");
            return;
        }
        StringBuilder text = new StringBuilder();
        for (android.view.View window : AppHost.windows()) collect(window, text);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + text);
    }

    private static void collect(android.view.View v, StringBuilder text) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            text.append(" | ").append(((TextView) v).getText());
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), text);
        }
    }
}

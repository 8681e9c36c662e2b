package com.jaldavel.examples;

import android.os.Looper;

import com.jaldavel.sdk.SDK;
import com.jaldavel.tkwsdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part: starts MainActivity, joins SDK to it with a listener that prints every message,
 * then makes the calls listed in the file named by -Dcalls, one a line ("name argument"), printing
 * what each returns or throws and letting callbacks arrive between calls.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SDK.setup(activity, (type, json) -> System.out.println("<< " + type + " " + json));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] call = line.trim().split(" ", 2);
            System.out.println(">> " + line);
            try {
                System.out.println("== " + invoke(call[0], call.length > 1 ? call[1] : ""));
            } catch (InvocationTargetException e) {
                System.out.println("!! " + e.getCause());
            }
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        }
    }

    private static Object invoke(String name, String argument) throws Exception {
        for (Method method : SDK.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 0) {
                return method.invoke(null);
            }
            if (method.getName().equals(name) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == String.class) {
                return method.invoke(null, argument);
            }
        }
        return "no call " + name + "(String) in SDK";
    }
}

/*
 * Reads a file path from the command line and runs itself as a JUnit test under Robolectric. For
 * each line of that file that is not blank and does not start with #, it calls the static
 * LoginPayPlugin method of that name by reflection. Arguments are built from the parameter types:
 * each Context parameter gets the single activity, each boolean or String parameter takes the next
 * word of the line in order, and each other parameter gets a proxy listener that prints and
 * records its callbacks. After a call that had a listener, the main looper is run until the first
 * callback arrives, and then for a while longer.
 */
package com.valnedor.draw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game engine's part under Robolectric: reads one LoginPayPlugin call a line from the
 * file named on the command line ("GetProducts org.robolectric.default"), makes it with the host's own
 * activity and with listeners that print each callback, and prints what the method returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        // The path goes through a system property because JUnitCore creates the test class itself
        // and hands it no arguments.
        System.setProperty("example.calls", args[0]);
        Result result = new JUnitCore().run(ExampleHost.class);
        // Each failure's trace is printed before the exit code is set, which is 0 only when the
        // run had no failures.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard out, so the plugin's log lines appear among
        // the printed results.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.calls")))) {
            // A blank line trims to "", which splits into one empty word, so the check below skips
            // it.
            String[] words = line.trim().split(" +");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            Method method = null;
            // When several public methods share the name, the one getMethods lists last is used.
            for (Method candidate : LoginPayPlugin.class.getMethods()) {
                if (candidate.getName().equals(words[0])) {
                    method = candidate;
                }
            }
            List<String> heard = new ArrayList<>();
            Class<?>[] types = method.getParameterTypes();
            Object[] arguments = new Object[types.length];
            int word = 1;
            boolean waits = false;
            // Words are taken in parameter order; for example "PayByProductId open-1 101 subject
            // true" fills the three String parameters after the activity with words 1 to 3 and the
            // boolean with word 4.
            for (int i = 0; i < types.length; i++) {
                if (Context.class.isAssignableFrom(types[i])) {
                    arguments[i] = activity;
                } else if (types[i] == boolean.class) {
                    arguments[i] = Boolean.parseBoolean(words[word++]);
                } else if (types[i] == String.class) {
                    arguments[i] = words[word++];
                } else {
                    arguments[i] = listener(types[i], words[0], heard);
                    waits = true;
                }
            }
            System.out.println("> " + line.trim());
            // The null target means only static methods can be called this way.
            Object returned = method.invoke(null, arguments);
            if (method.getReturnType() != void.class) {
                System.out.println(words[0] + " returns " + returned);
            }
            if (waits) {
                // The first wait ends at the first callback or after 5 s; the second has a
                // condition that never holds, so it always runs the looper 500 ms more and lets
                // later callbacks print before the next line starts.
                loop(() -> !heard.isEmpty(), 5000);
                loop(() -> false, 500);
            }
        }
    }

    /** A listener of the given interface that prints each callback and its argument on one line, and records it. */
    public static <T> T listener(Class<T> type, String call, List<String> heard) {
        // Every interface method ends up here; only the first argument is printed, and a callback
        // with no arguments (args is null) prints just its name. Returning null suits void
        // callbacks.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String callback = call + " " + method.getName() + (args == null ? "" : " " + args[0]);
            System.out.println(callback);
            heard.add(callback);
            return null;
        }));
    }

    /** Runs the main looper until done holds or the time is up. */
    public static void loop(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper so far; the sleep gives background threads
            // time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle, so that a task posted just as the condition became true or the time ran
        // out still runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Runs ExampleHost through JUnitCore and prints each failure's header and trace. It exits with 0
 * only when at least one test ran and all passed, otherwise with 1, so an empty run does not count
 * as success.
 */
package ru.pelraro.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the example app once under Robolectric, which plays the Android host:
 * mvn -q -B -DskipTests test-compile exec:exec
 */
public final class ExampleLauncher {

    private ExampleLauncher() {
    }

    public static void main(String[] args) {
        // JUnitCore honours the RobolectricTestRunner named on ExampleHost, so the Android host is
        // simulated inside this plain main.
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTestHeader());
            System.out.println(failure.getTrace());
        }
        // The SDK's sending thread does not end by itself.
        System.exit(result.wasSuccessful() && result.getRunCount() > 0 ? 0 : 1);
    }
}

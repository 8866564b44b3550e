package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: boots the game's Activity under Robolectric (the Android host here) and
 * plays the steps given as arguments (see StartRun). Not a test.
 */
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StringBuilder steps = new StringBuilder();
        for (String arg : args) {
            steps.append(arg).append(' ');
        }
        System.setProperty("start.steps", steps.toString().trim());
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

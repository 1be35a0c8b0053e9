/*
 * methodInvoker swaps JUnit's plain call for a Statement that starts the emulator and takes its
 * current MIDlet. It then reloads the test class by name through that MIDlet's loader, builds it
 * with its public no-argument constructor, and sets its public midlet field before the body runs.
 * The instance JUnit built is not the one called.
 */
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs each test in a GameMIDlet that MicroEmulator has just started (with no window), as a
// class of the MIDlet's own class loader: the test sees that MIDlet's game and nothing of another.
public class Phone extends BlockJUnit4ClassRunner {

    public Phone(Class<?> type) throws InitializationError {
        super(type);
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                Headless.main(new String[] { "GameMIDlet" });
                Object midlet = MIDletBridge.getCurrentMIDlet();
                Class<?> type = midlet.getClass().getClassLoader().loadClass(getTestClass().getName());
                Object copy = type.getConstructor().newInstance();
                type.getField("midlet").set(copy, midlet);
                try {
                    // The test method must be public and take no arguments, or getMethod throws.
                    type.getMethod(method.getName()).invoke(copy);
                } catch (InvocationTargetException e) {
                    // Unwrapping lets JUnit report the test's own assertion failure rather than
                    // the reflection wrapper.
                    throw e.getCause();
                }
            }
        };
    }
}

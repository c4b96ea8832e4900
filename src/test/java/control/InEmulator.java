package control;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: starts the real GameMIDlet in the headless runner, with
 * fresh in-memory record stores, then loads the test class through the MIDlet's class loader, so
 * the test sees the game's own statics. JUnit and the emulator's bridge stay with the runner.
 */
public final class InEmulator extends BlockJUnit4ClassRunner {
    private static final String[] SHARED = {"org.junit.Test", "org.junit.Assert", "org.junit.Before",
        "org.junit.runner.RunWith", "control.InEmulator", "org.microemu.MIDletBridge"};

    public InEmulator(Class testClass) throws InitializationError {
        super(load(testClass));
    }

    private static Class load(Class testClass) throws InitializationError {
        // Each test class builds a runner, so each starts the game afresh on a 240 x 320 device.
        Headless.main(new String[]{"--resizableDevice", "240", "320", "control.GameMIDlet"});
        // The loader comes from the running MIDlet, so the game must be started before it is read.
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        for (int i = 0; i < SHARED.length; i++) {
            loader.disableClassPreporcessing(SHARED[i]);
        }
        try {
            // A second copy of the test class, bound to the game's statics; the class JUnit passed
            // in is not run.
            return loader.loadClass(testClass.getName());
        } catch (ClassNotFoundException e) {
            throw new InitializationError(e);
        }
    }
}

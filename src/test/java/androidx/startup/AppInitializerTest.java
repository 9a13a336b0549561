/*
 * Robolectric tests of AppInitializer against the test application context. Every test component
 * extends Recorder, which appends its simple class name to the shared static created list when it
 * is built, so the list shows which components were created and in what order. The tests cover
 * on-demand creation with a dependency, caching of the result, refusal of a dependency cycle, and
 * eager discovery from the metadata of a registered provider.
 */
package androidx.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    /**
     * Shared by every Recorder and never emptied by it; tests that assert on it clear it first,
     * because earlier tests in the class may already have added names.
     */
    static final List<String> created = new ArrayList<>();

    // Records its creation; depends on the classes dependencies() names
    public abstract static class Recorder implements Initializer<Object> {
        @Override
        public Object create(Context context) {
            // getClass() gives the concrete subclass, so Top records "Top" even though this method
            // is inherited from Recorder.
            created.add(getClass().getSimpleName());
            return new Object();
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }

    public static class Base extends Recorder {}

    public static class Top extends Recorder {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Base.class);
        }
    }

    public static class CycleA extends Recorder {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(CycleB.class);
        }
    }

    public static class CycleB extends Recorder {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(CycleA.class);
        }
    }

    public static class Listed extends Recorder {}

    public static class Unlisted extends Recorder {}

    @Test
    public void createsComponentAfterItsDependencyOnceAndCachesIt() {
        created.clear();
        AppInitializer startup = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
        // Top names Base as its dependency, so Base must be built first; the two later calls must
        // then find both already cached, which leaves created as exactly [Base, Top].
        Object top = startup.initializeComponent(Top.class);
        assertSame(top, startup.initializeComponent(Top.class));
        startup.initializeComponent(Base.class);
        assertEquals(List.of("Base", "Top"), created);
        // A component built through initializeComponent is not reported as eager, unlike Listed,
        // which the last test brings in through discoverAndInitialize.
        assertFalse(startup.isEagerlyInitialized(Top.class));
    }

    @Test
    public void dependencyCycleIsRefused() {
        // CycleA needs CycleB, which needs CycleA again; the initializer must throw rather than
        // recurse forever, and the message is handed to assertTrue so a failing run prints it.
        StartupException error = assertThrows(StartupException.class, () -> AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(CycleA.class));
        assertTrue(error.getMessage(), error.getMessage().contains("Cycle detected"));
    }

    @Test
    public void providerMetadataListsTheDiscoveredComponents() {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = context.getPackageName();
        provider.name = InitializationProvider.class.getName();
        provider.metaData = new Bundle();
        // Metadata keys are class names; only an entry whose value equals the androidx_startup
        // string resource counts as a component to start, so Unlisted, carrying another value,
        // must be skipped.
        provider.metaData.putString(Listed.class.getName(), context.getString(R.string.androidx_startup));
        provider.metaData.putString(Unlisted.class.getName(), "other");
        // Registering the provider with Robolectric's package manager is what lets
        // discoverAndInitialize find this metadata.
        shadowOf(context.getPackageManager()).addOrUpdateProvider(provider);
        created.clear();

        // a registry of its own: the process-wide one keeps the first test's context
        AppInitializer startup = new AppInitializer(context);
        startup.discoverAndInitialize(InitializationProvider.class);
        assertTrue(startup.isEagerlyInitialized(Listed.class));
        assertFalse(startup.isEagerlyInitialized(Unlisted.class));
        assertEquals(List.of("Listed"), created);
    }
}

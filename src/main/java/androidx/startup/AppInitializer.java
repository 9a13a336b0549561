package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.tracing.Trace;

/**
 * Process-wide registry that creates each listed component once and caches its result in initialized,
 * keyed by class; discovered holds the classes found in metadata.
 */
public final class AppInitializer {

    private static final Object lock = new Object();
    private static volatile AppInitializer instance;

    final Context context;
    final Set discovered;
    final Map initialized;

    AppInitializer(Context context) {
        // The application context is kept so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    // Creates a component after its dependencies; the set holds the components still being created, to detect cycles
    private Object doInitialize(Class component, Set initializing) {
        boolean tracing = Trace.isEnabled();
        Object result;
        try {
            if(tracing) {
                Trace.beginSection(component.getSimpleName());
            }

            // A class still in the set means a dependency chain leads back to it, e.g. A needs B
            // and B needs A.
            if(initializing.contains(component)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", component.getName()));
            }

            if(!this.initialized.containsKey(component)) {
                initializing.add(component);

                Object instance;
                try {
                    // Needs a no-argument constructor. Any throwable from here on, including a
                    // cycle found in a dependency, is rethrown wrapped in StartupException.
                    Initializer initializer = (Initializer)component.getDeclaredConstructor().newInstance();
                    List dependencies = initializer.dependencies();
                    if(!dependencies.isEmpty()) {
                        Iterator<Class> iterator = dependencies.iterator();

                        while(iterator.hasNext()) {
                            Class dependency = iterator.next();
                            // Dependencies are created depth-first before this component and share
                            // the same in-progress set.
                            if(!this.initialized.containsKey(dependency)) {
                                this.doInitialize(dependency, initializing);
                            }
                        }
                    }

                    instance = initializer.create(this.context);
                    // Removed only after success, so the in-progress set stays accurate for the
                    // remaining dependencies.
                    initializing.remove(component);
                    this.initialized.put(component, instance);
                } catch (Throwable e) {
                    throw new StartupException(e);
                }

                return instance;
            }

            result = this.initialized.get(component);
        } finally {
            Trace.endSection();
        }

        return result;
    }

    /**
     * Double-checked locking; the volatile field makes the finished instance visible to other
     * threads. Only the first context passed is used.
     */
    public static AppInitializer getInstance(Context context) {
        if(instance == null) {
            synchronized(lock) {
                if(instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }

        return instance;
    }

    // Creates every component that the provider's metadata lists
    void discoverAndInitialize(Bundle metadata) {
        // Only metadata entries whose value equals this string resource count as components; other
        // entries are ignored.
        String startupValue = this.context.getString(R.string.androidx_startup);

        try {
            // Null metadata creates nothing.
            if(metadata != null) {
                Set initializing = new HashSet();
                Iterator keys = metadata.keySet().iterator();

                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    if(startupValue.equals(metadata.getString(key, null))) {
                        // A listed name that is not a class fails the whole call. Classes not
                        // assignable to Initializer are skipped silently.
                        Class component = Class.forName(key);
                        if(Initializer.class.isAssignableFrom(component)) {
                            this.discovered.add(component);
                        }
                    }
                }

                // discovered accumulates across calls; classes already created come back from the
                // cache in doInitialize.
                Iterator discoveredComponents = this.discovered.iterator();

                while(discoveredComponents.hasNext()) {
                    Class component = (Class)discoveredComponents.next();
                    this.doInitialize(component, initializing);
                }
            }

        } catch (ClassNotFoundException e) {
            throw new StartupException(e);
        }
    }

    void discoverAndInitialize(Class provider) {
        try {
            Trace.beginSection("Startup");
            ComponentName name = new ComponentName(this.context, provider);
            // Without GET_META_DATA, metaData would be null.
            ProviderInfo info = this.context.getPackageManager().getProviderInfo(name, PackageManager.GET_META_DATA);
            this.discoverAndInitialize(info.metaData);
        } catch (PackageManager.NameNotFoundException e) {
            throw new StartupException(e);
        } finally {
            Trace.endSection();
        }

    }

    Object doInitialize(Class component) {
        Object result;
        synchronized(lock) {
            Object existing = this.initialized.get(component);
            // A stored null also reaches doInitialize, which finds the key and returns null without
            // creating again.
            if(existing == null) {
                result = this.doInitialize(component, new HashSet());
            } else {
                result = existing;
            }
        }

        return result;
    }

    public Object initializeComponent(Class component) {
        return this.doInitialize(component);
    }

    /**
     * True only for classes found through metadata, not for ones created on demand through
     * initializeComponent.
     */
    public boolean isEagerlyInitialized(Class component) {
        return this.discovered.contains(component);
    }
}

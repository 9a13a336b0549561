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
 * Process-wide registry that creates each listed component once and caches its result in a, keyed
 * by class; b holds the classes found in metadata.
 */
public final class a_2 {

    private static final Object e = new Object();
    private static volatile a_2 d;

    final Context c;
    final Set b;
    final Map a;

    a_2(Context context) {
        // The application context is kept so the singleton never holds on to an activity.
        this.c = context.getApplicationContext();
        this.b = new HashSet();
        this.a = new HashMap();
    }

    // Creates a component after its dependencies; the set holds the components still being created, to detect cycles
    private Object d(Class component, Set initializing) {
        boolean tracing = Trace.isEnabled();
        Object result;
        try {
            if(tracing) {
                Trace.beginSection(component.getSimpleName());
            }

            // A class still in the set means a dependency chain leads back to it, e.g. A needs B
            // and B needs A.
            if(initializing.contains(component)) {
                result = String.format("Cannot initialize %s. Cycle detected.", new Object[]{component.getName()});
                throw new IllegalStateException((String)result);
            }

            if(!this.a.containsKey(component)) {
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
                            Class dependency = (Class)iterator.next();
                            // Dependencies are created depth-first before this component and share
                            // the same in-progress set.
                            if(!this.a.containsKey(dependency)) {
                                this.d(dependency, initializing);
                            }
                        }
                    }

                    instance = initializer.create(this.c);
                    // Removed only after success, so the in-progress set stays accurate for the
                    // remaining dependencies.
                    initializing.remove(component);
                    this.a.put(component, instance);
                } catch (Throwable e) {
                    throw new StartupException(e);
                }

                result = instance;
                return result;
            }

            result = this.a.get(component);
        } finally {
            Trace.endSection();
        }

        return result;
    }

    /**
     * Double-checked locking; the volatile field makes the finished instance visible to other
     * threads. Only the first context passed is used.
     */
    public static a_2 e(Context context) {
        if(d == null) {
            synchronized(e) {
                if(d == null) {
                    d = new a_2(context);
                }
            }
        }

        return d;
    }

    // Creates every component that the provider's metadata lists
    void a(Bundle metadata) {
        // Only metadata entries whose value equals this string resource count as components; other
        // entries are ignored.
        String startupValue = this.c.getString(R.string.androidx_startup);

        try {
            // Null metadata creates nothing.
            if(metadata != null) {
                Set initializing = new HashSet();
                Iterator keys = metadata.keySet().iterator();

                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    if(startupValue.equals(metadata.getString(key, (String)null))) {
                        // A listed name that is not a class fails the whole call. Classes not
                        // assignable to Initializer are skipped silently.
                        Class component = Class.forName(key);
                        if(Initializer.class.isAssignableFrom(component)) {
                            this.b.add(component);
                        }
                    }
                }

                // b accumulates across calls; classes already created come back from the cache in
                // d.
                Iterator discovered = this.b.iterator();

                while(discovered.hasNext()) {
                    Class component = (Class)discovered.next();
                    this.d(component, initializing);
                }
            }

        } catch (ClassNotFoundException e) {
            throw new StartupException(e);
        }
    }

    void b(Class provider) {
        try {
            Trace.beginSection("Startup");
            ComponentName name = new ComponentName(this.c, provider);
            // 128 is PackageManager.GET_META_DATA; without it metaData would be null.
            ProviderInfo info = this.c.getPackageManager().getProviderInfo(name, 128);
            this.a(info.metaData);
        } catch (PackageManager.NameNotFoundException e) {
            throw new StartupException(e);
        } finally {
            Trace.endSection();
        }

    }

    Object c(Class component) {
        Object result;
        synchronized(e) {
            Object existing = this.a.get(component);
            // A stored null also reaches d, which finds the key and returns null without creating
            // again.
            if(existing == null) {
                result = this.d(component, new HashSet());
            } else {
                result = existing;
            }
        }

        return result;
    }

    public Object f(Class component) {
        return this.c(component);
    }

    /**
     * True only for classes found through metadata, not for ones created on demand through f.
     */
    public boolean g(Class component) {
        return this.b.contains(component);
    }
}

// Stand-in for AndroidX Fragment's registerForActivityResult pre-attach listener: registers with the host's registry.
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class LauncherRegistration {
    public BaseFragment fragment;
    public MultiCallback registryProvider;
    public AtomicReference launcherRef;
    public ResultContract contract;
    public ResultCallback callback;
    public HostActivity registry;

    public void register() {
        registry = (HostActivity) registryProvider.apply(null);
        registry.launchers.add(this);
        launcherRef.set(this);
    }
}

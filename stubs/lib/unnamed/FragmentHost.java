// Stand-in for AndroidX's FragmentHostCallback: the activity a fragment is attached to.
package unnamed;

public final class FragmentHost {
    public final HostActivity context;

    public FragmentHost(HostActivity context) {
        this.context = context;
    }
}

// Stand-in for the Material animation target that refers to its ViewHost.
package unnamed;

public final class ViewHostRef {
    public final ViewHost host;

    public ViewHostRef(ViewHost host) {
        this.host = host;
    }
}

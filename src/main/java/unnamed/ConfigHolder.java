/*
 * Mutable holder of a single SessionConfig reference, which is null until assigned.
 */
package unnamed;

public final class ConfigHolder {
    public SessionConfig config;
}

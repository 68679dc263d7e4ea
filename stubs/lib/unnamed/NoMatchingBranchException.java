// Stand-in for the Kotlin stdlib's NoWhenBranchMatchedException.
package unnamed;

public final class NoMatchingBranchException extends RuntimeException {
}

/*
 * Abstract subclass of PresenterBase that adds no members of its own.
 */
package unnamed;

public abstract class AbstractMenuPresenter extends PresenterBase {
}

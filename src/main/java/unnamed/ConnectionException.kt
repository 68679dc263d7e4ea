/*
 * An Exception subclass that carries only its message text.
 */
package unnamed

class ConnectionException(message: String) : Exception(message)

/*
 * An Exception subclass that carries only a message and is distinct by type from
 * ConnectionException.
 */
package unnamed

class HandshakeException(message: String) : Exception(message)

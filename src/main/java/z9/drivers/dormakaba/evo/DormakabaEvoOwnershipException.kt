/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package z9.drivers.dormakaba.evo

class DormakabaEvoOwnershipException(message: String) : RuntimeException(message)

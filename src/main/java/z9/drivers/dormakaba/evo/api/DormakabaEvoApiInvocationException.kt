/*
 * Wraps a failure from calling the API, always with a cause and sometimes with a message.
 */
package z9.drivers.dormakaba.evo.api

class DormakabaEvoApiInvocationException : Exception {
    constructor(cause: Throwable) : super(cause)
    constructor(message: String, cause: Throwable) : super(message, cause)
}

// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.webserver

/** An HTTP answer other than the expected one: its status, reason and body. */
open class HttpStatusCodeException(
    val statusCode: Int,
    val errorMsg: String?,
    additionalContent: String?,
) : Exception("HTTP $statusCode $errorMsg") {
    val content: String? = additionalContent
}

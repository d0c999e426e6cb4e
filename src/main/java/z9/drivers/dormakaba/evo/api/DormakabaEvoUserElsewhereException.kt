/*
 * Reports a user outside the tenant as HTTP 403, carrying the raw response content.
 */
package z9.drivers.dormakaba.evo.api

import z9.webserver.HttpStatusCodeException

class DormakabaEvoUserElsewhereException(content: String?) : HttpStatusCodeException(
    statusCode = 403,
    errorMsg = "user outside the tenant",
    additionalContent = content,
)

/*
 * Represents an "already existing" conflict as HTTP 403, keeping the response content and, when
 * known, the id of the existing entry.
 */
package z9.drivers.dormakaba.evo.api

import z9.webserver.HttpStatusCodeException

class DormakabaEvoAlreadyExistsException(
    val existingId: String?,
    content: String?,
    ) : HttpStatusCodeException(
    statusCode = 403,
    errorMsg = "already existing",
    additionalContent = content,
)

/*
 * An IOException carrying a user-facing default message about connection failure.
 */
package `in`.ralrovex.member.data.api

import java.io.IOException

class NonJsonApiResponseException(
    message: String = "Unable to connect to the activation service. Please try again later."
) : IOException(message)

package tech.pritafen.eitri.android.service.model

import com.google.gson.annotations.Expose

/**
 * Throwable; request defaults to empty and is var, so callers can replace it later.
 */
class EitriAppHttpError(
    @Expose
    val response: EitriAppHttpErrorResponse,
    @Expose
    var request: EitriAppHttpErrorRequest = EitriAppHttpErrorRequest()
) : Exception()

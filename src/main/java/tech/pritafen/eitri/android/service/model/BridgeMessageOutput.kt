/*
 * Reply sent back across the bridge, carrying the call's method name, promise id and result.
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.annotations.Expose

data class BridgeMessageOutput(
    @Expose
    val methodName: String,
    @Expose
    val promiseId: String,
    @Expose
    val res: Any?
)

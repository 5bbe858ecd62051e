/*
 * Wraps an error message as a response whose content is that message.
 */
package com.mivario.eda.base

class ErrorResponse() : BaseResponse<String>() {
    constructor(error: String) : this() {
        this.error = error
    }

    override fun getContent(): String {
        return error
    }
}

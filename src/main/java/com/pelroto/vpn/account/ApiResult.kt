/*
 * Generic success-or-failure wrapper, where Failure fits any T by extending ApiResult<Nothing>.
 */
package com.pelroto.vpn.account

sealed class ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>()
    data class Failure(val kind: FailureKind) : ApiResult<Nothing>()
}

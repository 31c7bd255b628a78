package com.meldevio

/**
 * Receives a WeChat login answer: "1" with the auth code, or "-3", "-4", "-5" with a reason.
 */
interface OnLogInResultListener {
    fun onLogInResult(result: String, data: String)
}

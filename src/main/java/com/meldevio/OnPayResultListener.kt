package com.meldevio

/**
 * Receives WeChat's raw pay result code (0 success, -2 cancel, anything else a failure).
 */
interface OnPayResultListener {
    fun onPayResult(resultCode: Int)
}

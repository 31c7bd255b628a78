package com.meldevio.paymediation

/**
 * Receives a pay result as PayManager.PAY_SUCCESS, PAY_FAILED or PAY_CANCEL.
 */
interface OnPayResult {
    fun onPayResultListener(result: Int)
}

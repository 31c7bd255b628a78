package com.meldevio.paymediation

enum class PayType {
    WECHAT,
    ALIPAY,
    /** Lets the user choose WeChat or Alipay in PayActivity. */
    CHOOSE
}

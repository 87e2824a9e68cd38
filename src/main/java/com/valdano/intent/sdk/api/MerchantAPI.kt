package com.valdano.intent.sdk.api

/** Marks the methods that a merchant's app calls. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class MerchantAPI

package com.valdano.intent.sdk.api

/** Thrown when the SDK is used before SdkManager.init has been called. */
class PhonePeInitException(message: String) : Exception(message)

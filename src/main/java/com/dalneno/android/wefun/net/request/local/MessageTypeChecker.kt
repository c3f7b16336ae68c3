package com.dalneno.android.wefun.net.request.local

/** The message-type tests of the message rows: MessageApi's flag helpers. */
typealias MessageTypeChecker = MessageApi.Companion

package com.dalneno.android.wefun.net.request.local

/** The message-type tests of the message rows: UserInfoRequest's flag helpers. */
typealias MessageTypeChecker = UserInfoRequest.Companion

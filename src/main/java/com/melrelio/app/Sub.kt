package com.melrelio.app

/** Detail screens the app can navigate to. */
sealed class Sub {

    data object Plan : Sub()

    data object Settings : Sub()

    /**
     * Thread is a data class, so two Thread screens are equal when their friend values are equal.
     */
    data class Thread(val friend: Friend) : Sub()

    data object BaddeThread : Sub()
}

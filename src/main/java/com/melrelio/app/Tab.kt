/*
 * Lists five tabs, each pairing a display label with a drawable icon.
 */
package com.melrelio.app

import androidx.annotation.DrawableRes

enum class Tab(val label: String, @DrawableRes val icon: Int) {
    Home("Home", R.drawable.ic_home),
    Events("Events", R.drawable.ic_event),
    /**
     * Label differs from the constant name.
     */
    Talk("Badde", R.drawable.ic_talk),
    Inbox("Inbox", R.drawable.ic_inbox),
    Friends("Friends", R.drawable.ic_people);
}

/*
 * Binds one friend to onMessage, giving a no-argument callback that forwards it.
 */
package com.melrelio.app

class MessageFriendAction(
    private val onMessage: (Friend) -> Unit,
    private val f: Friend
) : () -> Unit {
    override fun invoke() {
        onMessage(f)
    }
}

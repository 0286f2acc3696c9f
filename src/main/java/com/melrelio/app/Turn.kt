package com.melrelio.app

/** One line of a conversation with Badde. */
data class Turn(val fromUser: Boolean, val text: String)

package com.melrelio.app

/**
 * As a data class, its equality covers all four fields, including unread.
 */
private data class Conversation(val friend: Friend, val last: String, val at: String, val unread: Int)

package com.melrelio.app

/** What the server's /auth/config allows: Google sign-in, passwords and the legal version. */
data class AuthConfig(
    val googleClientId: String?,
    val passwordLogin: Boolean,
    val legalVersion: String?,
)

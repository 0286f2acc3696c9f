package com.melrelio.app

/** Wake-word presets. */
enum class Sensitivity { Low, Normal, High }

package com.dratanix.jodmenupos.printing

/** A print failure carrying a Thai user-facing message. */
class PrintException(message: String) : Exception(message)

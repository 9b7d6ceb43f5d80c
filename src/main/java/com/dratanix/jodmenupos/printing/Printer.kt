package com.dratanix.jodmenupos.printing

/** The chosen printer. */
data class Printer(
    val address: String,
    val name: String,
    val dots: Int,
    val cuts: Boolean,
)

package com.velvefen.passbase_sdk.ui.base.ui_commander

/**
 * Runs UI commands while its screen is active and keeps them for the next activate() otherwise.
 */
interface IBaseUICommander {
    fun activate()
    fun deactivate()
    fun reset()
}

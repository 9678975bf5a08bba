package com.velvefen.passbase_sdk.router

import com.velvefen.passbase_sdk.data.LocalDB

/**
 * Removes a stored log by id.
 */
class RemoveLogCallback(private val db: LocalDB) : (String) -> Unit {
    override fun invoke(id: String) {
        db.removeLog(id)
    }
}

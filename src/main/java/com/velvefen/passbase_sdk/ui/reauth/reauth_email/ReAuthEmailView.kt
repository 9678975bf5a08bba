/*
 * View contract for the email re-auth screen, which takes the email it shows.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_email

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface ReAuthEmailView : PassbaseDefaultView {
    fun setEmail(email: String)
}

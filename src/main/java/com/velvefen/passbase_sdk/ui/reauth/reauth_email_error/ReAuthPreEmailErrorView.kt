/*
 * Marker view contract that adds nothing to PassbaseDefaultView's members.
 */
package com.velvefen.passbase_sdk.ui.reauth.reauth_email_error

import com.velvefen.passbase_sdk.ui.PassbaseDefaultView

interface ReAuthPreEmailErrorView : PassbaseDefaultView

package com.caldatro.orp

import android.content.Context

/** The account as the sign-in service (not part of this app) leaves it in "orb_account"; none: private preview. */
internal object OrbAccount {
    private fun session(context: Context) = context.getSharedPreferences("orb_account", Context.MODE_PRIVATE)

    /**
     * A missing or blank access_token means no cloud session.
     */
    fun publicSession(context: Context): Boolean = !session(context).getString("access_token", null).isNullOrBlank()

    /**
     * The session token when there is one, else the saved access code; empty when neither is
     * stored.
     */
    fun bearer(context: Context): String =
        if (publicSession(context)) session(context).getString("access_token", null).orEmpty()
        else context.getSharedPreferences("ilo_orp_settings", Context.MODE_PRIVATE).getString("token", null).orEmpty()

    fun signedOut(context: Context): Boolean = session(context).getBoolean("signed_out", false)

    fun recoveryPending(context: Context): Boolean = session(context).getBoolean("recovery_pending", false)
}

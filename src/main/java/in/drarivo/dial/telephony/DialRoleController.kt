package `in`.drarivo.dial.telephony

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent

/**
 * Whether Dial holds Android's dialer and SMS roles, and the intents that ask the user for them.
 */
object DialRoleController {
  fun isDefaultDialer(context: Context): Boolean = roles(context).isRoleHeld(RoleManager.ROLE_DIALER)

  fun isDefaultSmsApp(context: Context): Boolean = roles(context).isRoleHeld(RoleManager.ROLE_SMS)

  fun dialerRequestIntent(context: Context): Intent = roles(context).createRequestRoleIntent(RoleManager.ROLE_DIALER)

  fun smsRequestIntent(context: Context): Intent = roles(context).createRequestRoleIntent(RoleManager.ROLE_SMS)

  private fun roles(context: Context): RoleManager = context.getSystemService(RoleManager::class.java)
}

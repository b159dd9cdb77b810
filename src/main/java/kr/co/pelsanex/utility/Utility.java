/*
 * Asks the launcher for a home-screen shortcut to MainActivity at most once per install. A boolean
 * under S.PREF_KEY_CREATE_SHORTCUT, in the private preferences file named S.TAG, gates the
 * broadcast and is set right after it is sent.
 */
package kr.co.pelsanex.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kr.co.pelsanex.farmingwholesale.MainActivity;
import kr.co.pelsanex.farmingwholesale.S;

public class Utility {
    /**
     * MainScreenTest counts broadcasts with this action to check that two starts send only one.
     */
    public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Asks the launcher, once per install, for a home-screen shortcut that starts MainActivity.
     * The S.PREF_KEY_CREATE_SHORTCUT preference remembers that it was asked.
     */
    public static void createShortcut(Context context, String name, int iconResId) {
        SharedPreferences preferences = context.getSharedPreferences(S.TAG, Context.MODE_PRIVATE);
        if (preferences.getBoolean(S.PREF_KEY_CREATE_SHORTCUT, false)) {
            return;
        }

        // MAIN plus LAUNCHER makes the shortcut start MainActivity the way the launcher icon does.
        Intent launchIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent shortcutIntent = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconResId));
        // Asks the launcher not to add a second shortcut with the same name.
        shortcutIntent.putExtra("duplicate", false);
        context.sendBroadcast(shortcutIntent);

        // The flag is set whether or not the launcher acted on the broadcast, so every later call
        // returns at the check above.
        preferences.edit().putBoolean(S.PREF_KEY_CREATE_SHORTCUT, true).apply();
    }
}

/*
 * Application subclass that starts Firebase once at process start on top of multidex support.
 */
package kr.co.pelsanex.farmingwholesale;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

public class FarmingWholesaleApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(getApplicationContext());
    }
}

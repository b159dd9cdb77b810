package kr.co.pelsanex.farmingwholesale;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start, not a test (Surefire leaves it out unless -Dtest=AppLauncher names it). It
 * does the device's part: Robolectric creates FarmingWholesaleApplication from the manifest, the
 * launcher's intent starts MainActivity against the stand-in server, and each tab and the drawer
 * are shown as a person would open them, printing the texts on screen and writing a PNG of it to
 * target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppLauncher extends AppTest {
    @Test
    public void start() throws Exception {
        Intent launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup().get();
        System.out.println("Server: " + serverUrl() + ", application: " + activity.getApplication().getClass().getName());

        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        for (int tab = 0; tab < tabLayout.getTabCount(); tab++) {
            tabLayout.getTabAt(tab).select();
            settle();
            show(activity, activity.getWindow().getDecorView(), "tab " + tab + " " + viewPager.getAdapter().getPageTitle(tab), "main-tab" + tab);
        }

        activity.findViewById(R.id.buttonMenu).performClick();
        settle();
        // The open drawer covers the screen behind it, so only its own texts are read.
        show(activity, activity.findViewById(R.id.navMain), "drawer", "main-drawer");
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void show(MainActivity activity, View shown, String title, String fileName) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Drawing first lets the ViewPager and the drawer finish their scroll (computeScroll runs
        // during a draw), so the texts read next are those the PNG shows.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        System.out.println("=== " + title + " ===");
        printTexts(shown);

        File file = new File("target/screens/" + fileName + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen written to " + file.getPath() + ")");
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Base activity that every screen extends for shared setup. On creation it sets the recent-apps
 * label, icon and colour, and on each resume it logs an analytics view event named after the
 * screen title. Each setContentView variant wires up the toolbar. It also runs ad processing for
 * subclasses whose isAdActivity returns true. Main screens, flagged by isMainActivity, get a
 * custom bar with a title and a menu button, while other screens get an Up arrow that finishes
 * them. Static helpers show toasts, and they turn a server error JSON object into either a toast
 * or a blocking update-required dialog.
 */
package kr.co.pelsanex.farmingwholesale;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.velrotor.android.utility.ViewUtil;
import net.velrotor.java.JSONUtil;

import org.json.simple.JSONObject;

public class SuperActivity extends AppCompatActivity {
	protected AppCompatActivity mActivity = this;
    /**
     * Created eagerly, so onResume and onPause forward to it even when isAdActivity is false;
     * processAdUtility recreates it only if a subclass has set it to null.
     */
    protected AdUtility adUtility = new AdUtility("ad_items");
	protected FirebaseAnalytics firebaseAnalytics;
	/**
	 * Read by processToolbar during setContentView, so a subclass must set this before calling
	 * setContentView or the Up-arrow bar is built instead.
	 */
	protected boolean isMainActivity;
	protected ImageButton buttonMainMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// The TaskDescription constructor that takes a bitmap and a colour needs API 21, so older
		// devices keep the default recents entry.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
			setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), icon, ContextCompat.getColor(mActivity, R.color.action_bar_background)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getTitle().toString());
		firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

        if (adUtility != null) {
            adUtility.onActivityResume(this);
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
        if (adUtility != null) {
            adUtility.onActivityPause();
        }
    }

	/**
	 * Subclasses override this to return true when the layout should get ad processing after it is
	 * set.
	 */
	protected boolean isAdActivity() {
		return false;
	}

    protected void processAdUtility() {
        if (isAdActivity()) {
            if (adUtility == null) {
                adUtility = new AdUtility("ad_items");
            }
            adUtility.processAd(this);
        }
    }

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The toolbar and ad views exist only once the layout is inflated, so both steps must run
		// after super.setContentView.
		processToolbar();
		processAdUtility();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		processToolbar();
		processAdUtility();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		processToolbar();
		processAdUtility();
	}

	protected void processToolbar() {
		// When the layout has no toolbar with this id, the theme's own action bar, if there is
		// one, is configured instead.
		Toolbar toolbar = findViewById(R.id.toolBar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			if (isMainActivity) {
				setActionBarCustomMenuAndTitle(actionBar);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }
	}

	private void setActionBarCustomMenuAndTitle(ActionBar actionBar) {
		// This call replaces every display flag with custom-view only, so on the main screen the
		// home and logo flags set in processToolbar no longer apply.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);

		// Inflated with no parent; the action bar lays out the custom view when setCustomView
		// attaches it.
		View customBar = getLayoutInflater().inflate(R.layout.view_left_menu_button, null);
        TextView customBarTitle = customBar.findViewById(R.id.textViewTitle);
		buttonMainMenu = customBar.findViewById(R.id.buttonMenu);

		int attr[] = new int[1];
        attr[0] = android.R.attr.textSize;

        // Take the title text size of the standard action bar style
        TypedArray typedarray = getTheme().obtainStyledAttributes(android.R.style.TextAppearance_Material_Widget_ActionBar_Title, attr);
        final int px = typedarray.getDimensionPixelSize(0, -1);
        typedarray.recycle();

        // The menu button is wired only when the subclass implements OnClickListener; otherwise
        // tapping it does nothing.
        if (this instanceof View.OnClickListener) {
			buttonMainMenu.setOnClickListener((View.OnClickListener) this);
		}
        // The size read from the theme is in pixels, but setTextSize(float) takes sp, so it is
        // converted first.
        customBarTitle.setTextSize(ViewUtil.pixelsToSp(mActivity, px));
        actionBar.setCustomView(customBar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow finishes the activity rather than navigating to a parent screen, and the
		// superclass handler still runs afterwards.
		switch (item.getItemId()) {
			case android.R.id.home://toolbar 의 back key
				finish();
		}
		return super.onOptionsItemSelected(item);
	}

    protected void toast(@StringRes int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	protected void toast(CharSequence text) {
        toast(this, text);
	}

	/**
	 * A null context shows nothing. A null response shows the default message. A "message" value
	 * is used only when it is a String, and an update-required error code shows the dialog instead
	 * of a toast.
	 */
	public static void toastErrorMessage(@Nullable Context context, @Nullable JSONObject response) {
		if (context == null) {
			return;
		}
		String message = context.getString(R.string.default_error_message);
		if (response != null) {
			int errorCode = JSONUtil.getInt(response, "error_code");

			Object o = response.get("message");
			// For example, {"message": 42} keeps the default text, because the number fails the
			// String check.
			if (o != null && o instanceof String) {
				message = (String) o;
			}

			// Client version is outdated: ask for an update instead of showing a toast
			if (errorCode == Error.ERROR_CODE_UPDATE_REQUIRED) {
                String updateUrl = (String) response.get("update_url");
                showUpdateRequiredAlert(context, message, updateUrl);
				return;
			}
		} else {
			message = context.getString(R.string.default_error_message);
		}
        toast(context, message);
    }

	protected void toastErrorMessage(@Nullable JSONObject response) {
		toastErrorMessage(this, response);
	}

	/**
	 * The dialog cannot be dismissed with Back because it is not cancelable. Either button
	 * finishes an Activity context, and the positive button first opens the given URL with a VIEW
	 * intent.
	 */
	public static void showUpdateRequiredAlert(final Context context, String message, final String updateUrl) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
						context.startActivity(intent);
						// The outdated screen is closed right after launching the URL, so the user
						// does not return to it.
						if (context instanceof Activity) {
							((Activity)context).finish();
						}
						break;

					default:
						if (context instanceof Activity) {
							((Activity)context).finish();
						}
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.update, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setCancelable(false);
		builder.show();
	}

    private void showUpdateRequiredAlert(String message, String updateUrl) {
        showUpdateRequiredAlert(this, message, updateUrl);
    }
}

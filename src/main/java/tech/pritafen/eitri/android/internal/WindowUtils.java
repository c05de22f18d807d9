/*
 * Static helpers for status bar icon appearance, dark mode detection, hex color parsing and system
 * bar heights. Both bar heights are read from the platform's "status_bar_height" and
 * "navigation_bar_height" dimension resources. The navigation value is returned only when the
 * window appears to have a navigation bar, and 0 otherwise.
 */
package tech.pritafen.eitri.android.internal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowInsets.Type;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.text.StringsKt;

public abstract class WindowUtils {
    public static void setStatusBarDark( Activity activity, boolean value) {
        // A null activity, or an activity without a window, makes the call do nothing.
        Window window = activity != null ? activity.getWindow() : null;

        if (window == null) {
            return;
        } else {
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
            // Passing true turns off the light-bar appearance, so the system draws light icons
            // that suit a dark bar. Passing false gives dark icons.
            insetsController.setAppearanceLightStatusBars(!value);
        }
    }

    public static boolean isDarkMode( Context context) {
        // Gives true only when the uiMode bits under mask 48 equal exactly 32.
        return (context.getResources().getConfiguration().uiMode & 48) == 32;
    }

    public static int parseHexColor( String hex) {
        // Leading '#' characters are stripped. A three-digit form is expanded by doubling each
        // digit, so "#f80" becomes rgb(255,136,0). Any other length goes to Color.parseColor with
        // the original string. Non-hex digits in the short form make parseInt throw
        // NumberFormatException.
        String digits = StringsKt.trimStart(hex, new char[]{'#'});
        if (digits.length() == 3) {
            int red = Integer.parseInt(String.valueOf(digits.charAt(0)) + digits.charAt(0), 16);
            int green = Integer.parseInt(String.valueOf(digits.charAt(1)) + digits.charAt(1), 16);
            return Color.rgb(red, green, Integer.parseInt(String.valueOf(digits.charAt(2)) + digits.charAt(2), 16));
        } else {
            return Color.parseColor(hex);
        }
    }

    public static int getStatusBarHeight( Resources resources) {
        int statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier gives 0 when the resource is missing, and then the height is reported as
        // 0.
        return statusBarHeightId > 0 ? resources.getDimensionPixelSize(statusBarHeightId) : 0;
    }

    public static int getNavigationBarHeight( Context context) {
        // From API 30, the navigation bar insets are read ignoring visibility. A positive bottom,
        // left or right inset means a bar is present.
        if (VERSION.SDK_INT >= VERSION_CODES.R) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(Type.navigationBars());
            if (insets.bottom <= 0 && insets.left <= 0 && insets.right <= 0) {
                return 0;
            }
        } else {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = wm.getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            defaultDisplay.getRealMetrics(realDisplayMetrics);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            defaultDisplay.getMetrics(displayMetrics);
            // Before API 30, the real display size is compared with the usable size. No width gap
            // and a height gap no larger than the status bar height count as no navigation bar.
            // For example, real 2400, usable 2337 and a status bar of 63 give a gap of 63, so the
            // result is 0.
            int widthDiff = realDisplayMetrics.widthPixels - displayMetrics.widthPixels;
            int heightDiff = realDisplayMetrics.heightPixels - displayMetrics.heightPixels;
            if (widthDiff <= 0 && heightDiff <= getStatusBarHeight(context.getResources())) {
                return 0;
            }
        }
        // The resource height is returned whichever edge the bar sits on, and it is 0 if the
        // resource is missing.
        int navigationBarHeightId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return navigationBarHeightId > 0 ? context.getResources().getDimensionPixelSize(navigationBarHeightId) : 0;
    }
}

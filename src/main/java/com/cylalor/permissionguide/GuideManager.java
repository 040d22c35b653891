/*
 * Builds and shows a dialog that guides the user to vendor settings screens for auto start, app
 * protection and overlay popups. isSupported gates on locale, and the three get...Intent methods
 * keep a vendor intent only when something can resolve it. setupGuideItem hides each row whose
 * intent is null and attaches an ItemClickListener to the others. A click either starts the
 * settings intent directly or, when that intent carries a layout_id extra, starts
 * OuterPermissionActivity with it as the "intent" extra. The singleton holds the optional listener
 * and a showing flag. showGuideInfo stores the icon and app name that OuterPermissionActivity
 * later reads from AppPrefs, so they must be stored before a vendor guide page can display them.
 */
package com.cylalor.permissionguide;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GuideManager {
    /**
     * Shared instance, created on the first getInstance call and then reused.
     */
    private static GuideManager instance;
    /**
     * Optional; receives "show" when the dialog opens and a row's event name when that row is
     * clicked.
     */
    private OnGuideActionListener listener;
    /**
     * True from the moment the dialog is shown until its dismiss listener runs; exposed through
     * getShowing.
     */
    private boolean showing = false;

    public interface OnGuideActionListener {
        void onAction(String event);
    }

    public static GuideManager getInstance() {
        if (instance == null) {
            instance = new GuideManager();
        }
        return instance;
    }

    /**
     * Shows nothing itself: it only saves the icon resource and app name in AppPrefs, where the
     * Huawei and Xiaomi guide layouts in OuterPermissionActivity read them.
     */
    public void showGuideInfo(Context context, int iconResId, String appName) {
        AppPrefs appPrefs = new AppPrefs(context);
        appPrefs.setIcon(iconResId);
        appPrefs.setAppName(appName);
    }

    public void setListener(OnGuideActionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false for a null context. Returns true only when the locale is English or zh-TW and
     * at least one guide row would have something to open.
     */
    public boolean isSupported(Context context) {
        if (context != null) {
            String language = context.getResources().getConfiguration().locale.getLanguage();
            String country = context.getResources().getConfiguration().locale.getCountry();
            // Example: with an English locale, no resolvable auto-start or protect intent, and a
            // resolvable popup intent while overlay permission is already held, the popup intent
            // is dropped and the method returns false.
            if (TextUtils.equals(language, "en") || (TextUtils.equals(language, "zh") && TextUtils.equals(country, "TW"))) {
                boolean autoStartSupported = getAutoStartIntent(context) != null;
                boolean protectAppSupported = getProtectAppIntent(context) != null;
                Intent popupIntent = getPopupIntent(context);
                // Applies the same overlay rule as showPermissionGuide, so both methods agree on
                // whether a popup row would appear.
                if (popupIntent != null && hasOverlayPermission(context)) {
                    popupIntent = null;
                }
                return autoStartSupported || protectAppSupported || popupIntent != null;
            }
            return false;
        }
        return false;
    }

    public boolean getShowing() {
        return this.showing;
    }

    /**
     * Each flag requests one row. A requested row is still hidden when its intent cannot be
     * resolved, and no dialog is built when no row remains.
     */
    public void showPermissionGuide(Context context, boolean shouldShowAutoStart, boolean shouldShowProtectApp, boolean shouldShowPopup) {
        // This also returns for a null context, so the inflater and dialog builder below always
        // get a context.
        if (!isSupported(context)) {
            return;
        }
        Intent autoStartIntent = null;
        Intent protectAppIntent = null;
        Intent popupIntent = null;
        if (shouldShowAutoStart) {
            autoStartIntent = getAutoStartIntent(context);
        }
        if (shouldShowProtectApp) {
            protectAppIntent = getProtectAppIntent(context);
        }
        if (shouldShowPopup) {
            popupIntent = getPopupIntent(context);
            // No need to guide to the overlay setting when it is already granted
            if (popupIntent != null && hasOverlayPermission(context)) {
                popupIntent = null;
            }
        }
        // None of the requested rows can open anything, so no dialog is created and the listener
        // is not called.
        if (autoStartIntent == null && protectAppIntent == null && popupIntent == null) {
            return;
        }
        View mainView = LayoutInflater.from(context).inflate(R.layout.pg_dialog_permission_guide, null);
        // The layout is inflated with no parent and then handed to the AlertDialog as its whole
        // content view.
        final Dialog mainDialog = new AlertDialog.Builder(context).setView(mainView).create();
        View layoutAutoStart = mainView.findViewById(R.id.ly_auto_start);
        ImageView ivAutoStart = (ImageView) mainView.findViewById(R.id.iv_auto_start);
        ImageView ivAutoStartIcon = (ImageView) mainView.findViewById(R.id.iv_auto_icon);
        View layoutProtectApp = mainView.findViewById(R.id.ly_protect_app);
        ImageView ivProtectApp = (ImageView) mainView.findViewById(R.id.iv_protect_app);
        ImageView ivProtectAppIcon = (ImageView) mainView.findViewById(R.id.iv_protect_icon);
        View layoutPopup = mainView.findViewById(R.id.ly_popup);
        ImageView ivPopup = (ImageView) mainView.findViewById(R.id.iv_popup);
        ImageView ivPopupIcon = (ImageView) mainView.findViewById(R.id.iv_popup_icon);
        Button btnClose = (Button) mainView.findViewById(R.id.btn_close);
        // Each call either hides its row or wires it to its settings intent; the last argument is
        // the event name reported to the listener on click.
        setupGuideItem(context, mainDialog, layoutAutoStart, ivAutoStart, ivAutoStartIcon, R.drawable.pg_ic_permission_auto_on, autoStartIntent, "PM_GUIDE_AUTO_START_CLICK");
        setupGuideItem(context, mainDialog, layoutProtectApp, ivProtectApp, ivProtectAppIcon, R.drawable.pg_ic_permission_protect_on, protectAppIntent, "PM_GUIDE_PROTECT_CLICK");
        setupGuideItem(context, mainDialog, layoutPopup, ivPopup, ivPopupIcon, R.drawable.pg_ic_permission_pop_on, popupIntent, "PM_GUIDE_OVERLAY_CLICK");
        // Cancelling, for example with back or a touch outside, also dismisses the dialog, so the
        // dismiss listener below still clears the flag.
        mainDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        mainDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the flag here covers the close button and cancellation alike.
                GuideManager.this.showing = false;
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from isShowing or dismiss is printed and swallowed, so a close
                // click cannot throw.
                try {
                    if (mainDialog.isShowing()) {
                        mainDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (autoStartIntent == null && protectAppIntent == null && popupIntent == null) {
            return;
        }
        try {
            // The flag is set before show(). The listener hears "show" only when this call
            // actually opens the dialog.
            if (!mainDialog.isShowing()) {
                this.showing = true;
                mainDialog.show();
                if (this.listener != null) {
                    this.listener.onAction("show");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the device-specific VendorIntents for its auto-start settings intent. The intent is
     * returned only when it resolves, and null otherwise, which callers treat as "row not
     * available".
     */
    public Intent getAutoStartIntent(Context context) {
        Intent intent = VendorIntents.forDevice().getAutoStartSettingsIntent(context);
        if (VendorIntents.isIntentResolvable(context, intent)) {
            return intent;
        }
        return null;
    }

    /**
     * Same resolve-or-null rule as getAutoStartIntent, applied to the vendor's permission (overlay
     * popup) settings intent.
     */
    public Intent getPopupIntent(Context context) {
        Intent intent = VendorIntents.forDevice().getPermissionSettingsIntent(context);
        if (VendorIntents.isIntentResolvable(context, intent)) {
            return intent;
        }
        return null;
    }

    /**
     * Same resolve-or-null rule, applied to the vendor's background (protected app) settings
     * intent.
     */
    public Intent getProtectAppIntent(Context context) {
        Intent intent = VendorIntents.forDevice().getBackgroundSettingsIntent(context);
        if (VendorIntents.isIntentResolvable(context, intent)) {
            return intent;
        }
        return null;
    }

    /**
     * Click handler for one visible guide row. It opens the row's settings screen, reports the
     * event, and after 300 ms marks the row as checked. The dialog stays open.
     */
    class ItemClickListener implements View.OnClickListener {
        private Context context;
        private Dialog dialog;
        private String eventName;
        private ImageView iconView;
        private Intent intent;
        private View itemView;
        private int layoutId;
        private int onIconRes;
        private ImageView statusView;

        public ItemClickListener(Context context, int layoutId, View itemView, Intent intent, Dialog dialog, ImageView statusView, ImageView iconView, int onIconRes, String eventName) {
            this.dialog = dialog;
            this.intent = intent;
            this.layoutId = layoutId;
            this.eventName = eventName;
            this.statusView = statusView;
            this.itemView = itemView;
            this.iconView = iconView;
            this.onIconRes = onIconRes;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            // -1 means the intent had no layout_id extra, so the settings screen is opened
            // directly; a failure is printed and ignored.
            if (this.layoutId == -1) {
                try {
                    this.itemView.getContext().startActivity(this.intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Show the vendor guide layout first, which then opens the settings intent
                Intent outerIntent = new Intent(this.itemView.getContext(), OuterPermissionActivity.class);
                // NEW_TASK is needed because the item's context may not be an activity.
                outerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The settings intent travels unchanged; OuterPermissionActivity reads its
                // layout_id and starts it from its setup button.
                outerIntent.putExtra("intent", this.intent);
                try {
                    this.itemView.getContext().startActivity(outerIntent);
                } catch (Exception e) {
                }
            }
            // The event is reported whether or not the start above succeeded, because both
            // branches swallow their exceptions.
            if (GuideManager.this.listener != null) {
                GuideManager.this.listener.onAction(this.eventName);
            }
            // After 300 ms the status image switches to the checked drawable and the row icon to
            // its "on" drawable.
            this.statusView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ItemClickListener.this.statusView.setImageResource(R.drawable.pg_ic_permission_checked);
                    ItemClickListener.this.iconView.setImageResource(ItemClickListener.this.onIconRes);
                }
            }, 300L);
        }
    }

    /**
     * A null intent removes the row with GONE. Otherwise layout_id is read once (default -1), the
     * status image is disabled, and a listener carrying all the row's views and resources is
     * attached.
     */
    private void setupGuideItem(Context context, Dialog dialog, View item, ImageView statusView, ImageView iconView, int onIconRes, Intent intent, String eventName) {
        if (intent != null) {
            int layoutId = intent.getIntExtra("layout_id", -1);
            statusView.setEnabled(false);
            item.setOnClickListener(new ItemClickListener(context, layoutId, item, intent, dialog, statusView, iconView, onIconRes, eventName));
            return;
        }
        item.setVisibility(View.GONE);
    }

    /**
     * On API 23 and later this asks Settings.canDrawOverlays. On API 19 to 22 it uses the app-ops
     * check, where only MODE_ALLOWED counts as granted. Below 19, or after a caught
     * reflection error, it returns true.
     */
    private static boolean hasOverlayPermission(Context context) {
        boolean result = true;
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = Settings.canDrawOverlays(appContext);
            }
        } else {
            AppOpsManager manager = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Method method = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Only the API 19 to 22 range reaches this branch, so this condition always
                    // holds here. checkOpNoThrow returns a mode instead of throwing, and
                    // Binder.getCallingUid gives the app's own uid outside an incoming binder
                    // call.
                    method = AppOpsManager.class.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                }
                method.setAccessible(true);
                // Op 24 is the system alert window op
                result = (Integer) method.invoke(manager, 24, Binder.getCallingUid(), appContext.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}

/*
 * Cordova plugin that maps JavaScript action names to native work. It records and changes the
 * window's navigation bar color, opens a URI with a view intent, and falls back to a dialog
 * offering a download link when that fails. It also echoes back a non-empty string. Navigation bar
 * calls are posted to the UI thread. Whichever of init, setNavigationBarColor or
 * resetNavigationBarColor runs first captures the current color into a shared field, so a later
 * reset can restore it.
 */
package com.quanotra.cordova.mix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Navigation bar color control, scheme launching and a string echo for JavaScript.
 */
public class QuanotraMobileCampusMix extends CordovaPlugin {
    /**
     * Holds the bar color as it was before this plugin first touched it. It stays null until the
     * first navigation bar call runs and is never overwritten afterwards.
     */
    private Integer originalNavigationBarColor = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each matched action returns true at once, even when its work finishes later on the UI
        // thread; the outcome reaches JavaScript only through the callback context.
        if (action.equals("init")) {
            init(callbackContext);
            return true;
        } else if (action.equals("setNavigationBarColor")) {
            // getString throws JSONException when the argument is missing, and that exception
            // propagates out of execute.
            setNavigationBarColor(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("resetNavigationBarColor")) {
            resetNavigationBarColor(callbackContext);
            return true;
        } else if (action.equals("coolMethod")) {
            coolMethod(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("schemeLaunch")) {
            // Takes three positional arguments: the URI to open, the download link, and the dialog
            // message.
            String schema = args.getString(0);
            final String downloadUrl = args.getString(1);
            final String alertMsg = args.getString(2);
            try {
                // startActivity throws when no installed app handles the URI, and that exception
                // is what reaches the catch block below.
                Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(schema));
                cordova.getActivity().startActivity(launchIntent);
            } catch (Exception e) {
                // Target app not installed: offer to open the download link instead. execute runs
                // on the bridge thread, and a dialog must be made on the UI thread.
                final Context context = cordova.getActivity();
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context).setMessage(alertMsg)
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // With an empty or null link, the install button only
                                        // closes the dialog.
                                        if (downloadUrl != null && downloadUrl.length() > 0) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                                            cordova.getActivity().startActivity(intent);
                                        }
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                });
            }
            // Returns true whether or not the launch succeeded.
            return true;
        }
        // Returning false tells Cordova that this plugin does not handle the action.
        return false;
    }

    /**
     * Reads the window only on the first call, so later calls keep the pre-change color. Callers
     * run it on the UI thread.
     */
    private void rememberOriginalNavigationBarColor() {
        if (originalNavigationBarColor == null) {
            originalNavigationBarColor = cordova.getActivity().getWindow().getNavigationBarColor();
        }
    }

    private void init(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rememberOriginalNavigationBarColor();
                callbackContext.success();
            }
        });
    }

    private void setNavigationBarColor(final String color, final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    rememberOriginalNavigationBarColor();
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; for
                    // example, "#FF0000" gives 0xFFFF0000. Unparseable input throws
                    // IllegalArgumentException, whose message is passed to the error callback.
                    cordova.getActivity().getWindow().setNavigationBarColor(Color.parseColor(color));
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    private void resetNavigationBarColor(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If reset comes before any set, this captures the current color and reapplies
                    // it, leaving the bar unchanged.
                    rememberOriginalNavigationBarColor();
                    // The Integer is unboxed here; the call on the line above guarantees it is
                    // non-null.
                    cordova.getActivity().getWindow().setNavigationBarColor(originalNavigationBarColor);
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Runs on the bridge thread with no UI work. A null or empty string gets the error callback.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
}

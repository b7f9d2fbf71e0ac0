package com.quanotra.MobileCampus.cufenew;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does and reaches its plugins as cordova.exec does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Set by a test that expects System.exit, which then throws and leaves its status here. */
    static volatile Integer exitStatus;
    static volatile boolean trapExit;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected CordovaWebView appView;
    protected final List<PluginResult> results = new ArrayList<>();

    /** Refuses every connection off this machine (the Umeng SDK names its hosts) and traps System.exit. */
    @BeforeClass
    public static void guard() {
        if (System.getSecurityManager() != null) {
            return;
        }
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkConnect(String host, int port) { checkHost(host); }
            @Override public void checkConnect(String host, int port, Object context) { checkHost(host); }
            @Override public void checkExit(int status) {
                if (trapExit) {
                    exitStatus = status;
                    throw new SecurityException("exit " + status);
                }
            }
            private void checkHost(String host) {
                if (!host.equals("localhost") && !host.startsWith("127.") && !host.equals("::1") && !host.equals("0:0:0:0:0:0:0:1")) {
                    throw new SecurityException("network blocked by test: " + host);
                }
            }
        });
    }

    /** Starts MainActivity with FIRST_START set as given, or as stored when null. */
    protected MainActivity launch(Boolean firstStart) throws Exception {
        if (firstStart != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("SP_IS_FIRST_ENTER_APP", 0).edit()
                    .putBoolean("FIRST_START", firstStart).commit();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        readAppView();
        return activity;
    }

    /** CordovaActivity creates its WebView only when the start page loads. */
    protected CordovaWebView readAppView() throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        return appView;
    }

    @After
    public void close() {
        trapExit = false;
        if (controller != null) {
            controller.close();
        }
    }

    protected CordovaPlugin plugin(String service) {
        return appView.getPluginManager().getPlugin(service);
    }

    protected CallbackContext callback() {
        return new CallbackContext("cb" + results.size(), appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
    }

    /** Runs an action on a bridge thread as cordova.exec does and returns the last result sent back. */
    protected PluginResult exec(String service, String action, String args) throws Exception {
        try {
            Executors.newSingleThreadExecutor().submit(() -> plugin(service).execute(action, new JSONArray(args), callback())).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
        idle();
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected WebView cordovaWebView() {
        return (WebView) appView.getView();
    }

    /** The last script that a plugin sent to the page. */
    protected String lastJs() {
        return shadowOf(cordovaWebView()).getLastLoadedUrl();
    }
}

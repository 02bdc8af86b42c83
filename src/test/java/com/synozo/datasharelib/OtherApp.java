package com.synozo.datasharelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.synozo.datasharelib.service.StoreService;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// The host's part for another installed app with a store: Android would bind that app's own StoreService
public final class OtherApp {
    public static final String PACKAGE = "com.other.app";

    // Declares the other app's store service and hands its binder to Storage; returns the other app's context
    public static Context install(Application app) throws PackageManager.NameNotFoundException {
        ComponentName component = new ComponentName(PACKAGE, StoreService.class.getName());
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(component);
        // This action must match the Intent registered below, or the binding is not found.
        packageManager.addIntentFilterForService(component, new IntentFilter("bini.STORE_SERVICE"));
        // Both apps signed with one maker's key, as Android holds it for every installed app
        Signature[] signatures = {new Signature("5ca1ab1e")};
        // Storage binds no store of an app signed with another key: see
        // storeOfAnAppSignedWithAnotherKeyIsNotBound.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        packageManager.getInternalMutablePackageInfo(PACKAGE).signatures = signatures;

        Context context = new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                // Both apps share one Robolectric process, so the prefix keeps the other store's
                // file apart: "x" becomes "com.other.app.x".
                return super.getSharedPreferences(PACKAGE + "." + name, mode);
            }
        };
        StoreService service = new StoreService();
        // attachBaseContext is protected; the service gets the prefixed context before onBind. Its
        // onCreate is never called.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                ClassParameter.from(Context.class, context));
        Intent intent = new Intent("bini.STORE_SERVICE").setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        return context;
    }
}

// Stand-in for the Unity engine's interface through which it calls AssetPackManagerWrapper.
package com.unity3d.player;

import android.app.Activity;

public interface IAssetPackManagerWrapper {
    Object registerCallback(IAssetPackManagerDownloadStatusCallback callback);

    void unregisterCallback(Object listener);

    String getPackPath(String packName);

    void showMobileDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback);

    void cancelPacks(String[] packNames);

    void queryPackStates(String[] packNames, IAssetPackManagerStatusQueryCallback callback);

    void requestPackStates(String[] packNames, IAssetPackManagerDownloadStatusCallback callback);

    void removePack(String packName);
}

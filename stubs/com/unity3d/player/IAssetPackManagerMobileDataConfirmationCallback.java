// Stand-in for the Unity engine's callback for the mobile data confirmation dialog.
package com.unity3d.player;

public interface IAssetPackManagerMobileDataConfirmationCallback {
    void onMobileDataConfirmationResult(boolean confirmed);
}

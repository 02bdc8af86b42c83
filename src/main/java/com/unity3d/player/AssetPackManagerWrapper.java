/*
 * Adapts Play asset pack delivery to the IAssetPackManagerWrapper interface through one
 * process-wide instance. Each request captures the Looper of the calling thread, and Play task
 * results or state updates are posted back to it by small Runnable notifiers. queryPackStates
 * answers once with arrays for all the named packs. requestPackStates checks each pack separately
 * and fetches any still in progress, sharing one StateUpdateListener and a set of pending names. A
 * pack that reaches COMPLETED, FAILED or UNKNOWN leaves that set, and once it is empty the shared
 * listener is unregistered and cleared.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class AssetPackManagerWrapper implements IAssetPackManagerWrapper
{


  /**
   * Obtained once from the factory with the first Context.
   */
  private AssetPackManager packManager;
  private static AssetPackManagerWrapper instance;

  /**
   * Names fetched through requestPack that have not yet reached a terminal state; changed only
   * while the instance is locked.
   */
  private HashSet<String> pendingPacks;
  /**
   * Shared listener for fetched packs; null when nothing is pending, so the next requestPack
   * registers a fresh one.
   */
  private StateUpdateListener stateListener;




  /**
   * Throws if an instance already exists, so only getInstance creates one.
   */
  private AssetPackManagerWrapper(Context context){
    if(instance != null)
      throw new RuntimeException("AssetPackManagerWrapper should be created only once." +
              " Use getInstance() instead.");

    this.packManager = AssetPackManagerFactory.getInstance(context);
    pendingPacks = new HashSet<>();

  }

  /**
   * Lazily creates the single instance; the Context of later calls is ignored.
   */
  public static IAssetPackManagerWrapper getInstance(Context context){
    if(instance == null){
      instance = new AssetPackManagerWrapper(context);
    }
    return instance;
  }

  @Override
  public final Object registerCallback(IAssetPackManagerDownloadStatusCallback callback){
    StateUpdateListener newListener = new StateUpdateListener(callback);
    this.packManager.registerListener(newListener);
    return newListener;
  }




  @Override
  public final String getPackPath(String packName){
    AssetPackLocation packLocation = packManager.getPackLocation(packName);
    // A null location is returned to the caller as an empty string rather than null.
    if(packLocation == null)
      return "";
    return packLocation.assetsPath();
  }

  @Override
  public final  void showMobileDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback){
    // Only success is handled: if the dialog task fails, the callback is never called.
    packManager.showCellularDataConfirmation(activity).addOnSuccessListener(new MobileDataConfirmListener(callback));
  }

  @Override
  public final  void unregisterCallback(Object listener){
    // Handles other than those made by registerCallback are ignored.
    if(!(listener instanceof StateUpdateListener))
      return;
    packManager.unregisterListener((StateUpdateListener) listener);
  }

  @Override
  public final  void cancelPacks(String[] packNames){
    packManager.cancel(Arrays.asList(packNames));
  }

  @Override
  public final void queryPackStates(String[] packNames, IAssetPackManagerStatusQueryCallback callback){
    // The listener captures this thread's Looper, so the answer is delivered here. The thread
    // needs a Looper for the Handler to be built on.
    packManager.getPackStates(Arrays.asList(packNames)).addOnCompleteListener(new StatusQueryListener(callback, packNames));
  }

  @Override
  public final  void requestPackStates(String[] packNames, IAssetPackManagerDownloadStatusCallback callback){
    // Each pack is queried on its own, so a failure or empty answer for one does not affect the
    // reports for the others.
    for(String packName : packNames)
      packManager.getPackStates(Collections.singletonList(packName)).addOnCompleteListener(new PackCompleteListener(callback, packName));
  }

  @Override
  public final  void removePack(String packName){
    packManager.removePack(packName);
  }

  /**
   * Turns one multi-pack state query into a single onStatusResult call with parallel arrays of
   * names, statuses and error codes.
   */
  private static final class StatusQueryListener implements  OnCompleteListener<AssetPackStates> {
    private IAssetPackManagerStatusQueryCallback callback;
    private Looper looper;
    private String[] packNames;

    private static final class StatusResultNotifier implements Runnable{
      private IAssetPackManagerStatusQueryCallback callback;
      private  String[] packNames;
      private int[] statuses;
      private int[] errorCodes;

      private  long total;
      StatusResultNotifier(IAssetPackManagerStatusQueryCallback callback, long total, String[] packNames, int[] statuses, int[] errorCodes)
      {
        this.callback = callback;
        this.total = total;
        this.packNames = packNames;
        this.statuses = statuses;
        this.errorCodes = errorCodes;
      }

      @Override
      public final void run(){
        callback.onStatusResult(this.total, this.packNames, this.statuses, this.errorCodes);
      }
    }

    public StatusQueryListener(IAssetPackManagerStatusQueryCallback callback, String[] packNames) {
      this.callback = callback;
      this.looper = Looper.myLooper();
      this.packNames = packNames;
    }

    public final void onComplete(Task<AssetPackStates> task){
      int i = 0;
      // Without a callback the result is dropped.
      if (this.callback == null)
        return;
      String[] packNames;
      int[] statuses;
      int[] errorCodes;
      long totalBytesToDownload = 0;
      AssetPackStates assetPackStates;
      try{
        assetPackStates = task.getResult();
      }
      catch (RuntimeExecutionException e){
        String excMessage = e.getMessage();

        // Report only the pack named in the error, if any; otherwise report the error for all packs
        for (String packName: this.packNames)
        {
          // Example: for packs {maps, audio} and a message naming audio, the callback gets
          // one-element arrays for audio only, with status UNKNOWN and total 0. The first matching
          // name wins.
          if (excMessage.contains(packName))
          {
            packNames = new String[]{ packName };
            statuses = new int[1];
            statuses[0] = AssetPackStatus.UNKNOWN;
            errorCodes = new int[1];
            errorCodes[0] = e.getErrorCode();
            (new Handler(this.looper)).post(new StatusResultNotifier(this.callback, totalBytesToDownload, packNames, statuses, errorCodes));
            return;
          }
        }
        // No name matched, so every requested pack gets UNKNOWN and the same error code, in
        // request order.
        packNames = this.packNames;
        statuses = new int[packNames.length];
        errorCodes = new int[packNames.length];

        for(i = 0; i < this.packNames.length; ++i)
        {
          statuses[i] = AssetPackStatus.UNKNOWN;
          errorCodes[i] = e.getErrorCode();
        }
        Handler handler = new Handler(this.looper);
        handler.post(new StatusResultNotifier(this.callback, totalBytesToDownload, this.packNames, statuses, errorCodes));
        return;
      }

      String[] names;
      Map<String, AssetPackState> packStates = assetPackStates.packStates();
      // Arrays are sized from the map rather than the request and filled in map iteration order.
      // The names may therefore be fewer than requested, or in another order.
      i = packStates.size();
      names = new String[i];
      statuses = new int[i];
      errorCodes = new int[i];
      i = 0;

      for(AssetPackState state : packStates.values())
      {
        names[i] = state.name();
        statuses[i] = state.status();
        errorCodes[i] = state.errorCode();
        i++;
      }

      // The aggregate byte total is reported once for the whole query.
      totalBytesToDownload = assetPackStates.totalBytes();
      Handler handler = new Handler(this.looper);
      handler.post(new StatusResultNotifier(this.callback, totalBytesToDownload, names, statuses, errorCodes));
    }
  }

  /**
   * Starts a download for one pack while holding the instance lock. The first caller creates and
   * registers the shared listener with its own callback and Looper. Later callers are only added
   * to that listener, so their updates arrive on the first caller's Looper. The name is marked
   * pending so the listener can unregister once every fetched pack has ended.
   */
  private void requestPack(String packName, IAssetPackManagerDownloadStatusCallback callback, Looper looper){
    synchronized (instance){
      if (this.stateListener == null)
      {
        StateUpdateListener listener = new StateUpdateListener(callback, looper);
        this.packManager.registerListener(listener);
        this.stateListener = listener;
      }
      else
      {
        this.stateListener.addCallback(callback);
      }
      this.pendingPacks.add(packName);
      this.packManager.fetch(Collections.singletonList(packName));
    }
  }

  /**
   * Handles a single-pack query from requestPackStates by reporting finished or failed packs
   * directly and handing packs still in progress to requestPack.
   */
  private static final class PackCompleteListener implements OnCompleteListener<AssetPackStates>{
    private IAssetPackManagerDownloadStatusCallback callback;
    private Looper looper;
    private String packName;

    public PackCompleteListener(IAssetPackManagerDownloadStatusCallback callback, String packName){
      this.callback = callback;
      this.looper =  Looper.myLooper();
      this.packName = packName;
    }

    private void dispatchStatus(String packName, int status, int errorCode, long totalBytesToDownload) {
      // Progress is all-or-nothing here. A COMPLETED pack with total 5000 reports 5000 of 5000
      // bytes, any other status reports 0, and the percentage is always 0.
      long bytesDownloaded = (status == AssetPackStatus.COMPLETED ? totalBytesToDownload : 0);
      Handler handler = new Handler(this.looper);
      handler.post(new DownloadStatusNotifier(Collections.singleton(this.callback), packName, status, totalBytesToDownload, bytesDownloaded, 0, errorCode));
    }

    public final void onComplete(Task<AssetPackStates> task){
      AssetPackStates assetPackStates;
      try{
        assetPackStates = task.getResult();
      }
      catch(RuntimeExecutionException exc){
        // A failed query is reported as UNKNOWN with the task's error code and no byte total.
        dispatchStatus(this.packName, AssetPackStatus.UNKNOWN, exc.getErrorCode(), 0);
        return;
      }
      Map<String, AssetPackState> packStates = assetPackStates.packStates();
      // An empty answer sends nothing to the callback.
      if (packStates.size() == 0)
        return;
      // Packs that are still in progress get fetched; finished or failed ones are reported directly
      for(AssetPackState state : packStates.values()){
        if ((state.errorCode() == AssetPackErrorCode.NO_ERROR) && ((state.status() != AssetPackStatus.COMPLETED) && (state.status() != AssetPackStatus.FAILED) && (state.status() != AssetPackStatus.UNKNOWN))) {
          AssetPackManagerWrapper.instance.requestPack(state.name(), this.callback, this.looper);
        }
        else{
          // The total comes from the whole query, which covers only this pack.
          dispatchStatus(state.name(), state.status(), state.errorCode(), assetPackStates.totalBytes());
        }
      }
    }
  }


  /**
   * Forwards the cellular-data dialog outcome to the Looper of the thread that asked for it.
   */
  private static final class MobileDataConfirmListener implements OnSuccessListener<Integer>{

    private static final class ConfirmResultRunnable implements Runnable{
      private IAssetPackManagerMobileDataConfirmationCallback callback;
      private boolean confirmed;

      ConfirmResultRunnable(IAssetPackManagerMobileDataConfirmationCallback callback, boolean confirmed)
      {
        this.callback = callback;
        this.confirmed = confirmed;
      }

      @Override
      public final void run(){
        callback.onMobileDataConfirmationResult(confirmed);
      }
    }

    private IAssetPackManagerMobileDataConfirmationCallback callback;
    private Looper looper;

    public MobileDataConfirmListener(IAssetPackManagerMobileDataConfirmationCallback callback){
      this.callback = callback;
      this.looper = Looper.myLooper();
    }

    private void dispatchResult(Integer code){
      if (this.callback == null)
        return;
      Handler handler = new Handler(this.looper);
      // Only Activity.RESULT_OK counts as confirmed; any other result code is reported as false.
      handler.post(new ConfirmResultRunnable(this.callback, (code == Activity.RESULT_OK)));
    }

    @Override
    public final void onSuccess(Integer code)
    {
      dispatchResult(code);
    }



  }

  /**
   * Inner listener that reads the wrapper's pendingPacks and stateListener. It fans each update
   * out to a set of callbacks that addCallback can grow.
   */
  private final class StateUpdateListener implements AssetPackStateUpdateListener{

    private HashSet<IAssetPackManagerDownloadStatusCallback> callbacks;
    private Looper looper;
    @SuppressWarnings("unchecked")
    private static Set<IAssetPackManagerDownloadStatusCallback> copySet(HashSet<IAssetPackManagerDownloadStatusCallback> callbacks)
    {
      return (Set<IAssetPackManagerDownloadStatusCallback>) callbacks.clone();
    }

    public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback)
    {
      this(callback, Looper.myLooper());
    }

    public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback, Looper looper)
    {
      this.callbacks = new HashSet<>();
      callbacks.add(callback);
      this.looper = looper;
    }

    /**
     * Synchronized with addCallback so the set is not changed while it is copied. Every listener,
     * including those from registerCallback, runs the pending bookkeeping. The update that empties
     * the set unregisters the shared listener, yet that same update is still posted to this
     * listener's callbacks.
     */
    private synchronized void onPackStateChanged(AssetPackState state) {
      if(state.status() == AssetPackStatus.COMPLETED || state.status() == AssetPackStatus.FAILED || state.status() == AssetPackStatus.UNKNOWN)
        synchronized (AssetPackManagerWrapper.instance){
          pendingPacks.remove(state.name());
          if(pendingPacks.isEmpty()){
            unregisterCallback(stateListener);
            stateListener = null;
          }
        }
      // Nothing is posted when no callback is registered.
      if(callbacks.size() == 0)
        return;

      Handler handler = new Handler(this.looper);
      handler.post(new DownloadStatusNotifier(StateUpdateListener.copySet(callbacks), state.name(), state.status(),
              state.totalBytesToDownload(), state.bytesDownloaded(), state.transferProgressPercentage(), state.errorCode()));
    }

    public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback){
      this.callbacks.add(callback);
    }

    @Override
    public void onStateUpdate(AssetPackState state){
      this.onPackStateChanged(state);
    }

  }

  /**
   * Runs on the target Looper and passes the same values to every callback in its set.
   */
  private static final class DownloadStatusNotifier implements Runnable{
    private String packName;
    private int status;
    private long totalBytes;
    private long bytesDownloaded;
    private int progress;
    private int errorCode;

    DownloadStatusNotifier(Set<IAssetPackManagerDownloadStatusCallback> callbacks, String packName, int status, long totalBytes, long bytesDownloaded, int progress, int errorCode ){
      this.callbacks = callbacks;
      this.packName = packName;
      this.status = status;
      this.totalBytes = totalBytes;
      this.bytesDownloaded = bytesDownloaded;
      this.progress = progress;
      this.errorCode = errorCode;
    }
    private final Set<IAssetPackManagerDownloadStatusCallback> callbacks;

    public final void run(){
      Iterator<IAssetPackManagerDownloadStatusCallback> iter = this.callbacks.iterator();
      while(iter.hasNext()){
        iter.next().onStatusUpdate(this.packName, this.status, this.totalBytes, this.bytesDownloaded, this.progress, this.errorCode);
            }
    }


  }
}

package com.calvezo.oneshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class provides one time executed operations using specified application
 * {@code Context}. You'll be able to add any operation that will be marked as shot
 * after it finishes successfully. In case when it fails, flag will be left intact.
 */
public class OneShotExecutor {

  private static final String TAG = OneShotExecutor.class.getName();

  public static final String DEFAULT_PREFS_FILE_NAME = "OneShotExecutor";

  private final Context mContext;
  /**
   * Remembers flags already read or written, keyed by prefs file name followed directly by the
   * key. A cached entry is returned without reading the prefs file again.
   */
  private final HashMap<String, Boolean> mHasShotCache;

  public OneShotExecutor(Context context) {
    Preconditions.checkNotNull(context, "Specified context may not be null!");

    mContext = context;
    mHasShotCache = Maps.newHashMap();
  }

  /**
   * Invokes execute method passing to it specified callable, default prefs file name and key.
   *
   * @param callable the callable to execute
   * @param key      the key name
   *
   * @param <T> the callable result type
   *
   * @return {@code true} if the action has already shot before, {@code false} otherwise
   */
  public <T>  boolean execute(Callable<T> callable, String key) {
    return execute(callable, (String) null, key);
  }

  /**
   * Same as {@link #execute(Callable, String)}, but uses specified shared preference file.
   *
   * @see #execute(Callable, String)
   */
  public <T>  boolean execute(Callable<T> callable, String sharedPrefName, String key) {
    return execute(callable, null, sharedPrefName, key);
  }

  /**
   * Invokes execute method passing to it specified callable, callback, default prefs file name and key.
   *
   * @param callable the callable to execute
   * @param callback the result callback, if {@code null} then callable will be executed in current thread
   * @param key      the key name
   *
   * @param <T> the callable result type
   *
   * @return {@code true} if the action has already shot before, {@code false} otherwise
   */
  public <T>  boolean execute(Callable<T> callable, FutureCallback<T> callback, String key) {
    return execute(callable, callback, null, key);
  }

  /**
   * This method will start executing specified callable only if it hasn't shot before, otherwise
   * callable wont be executed and method will return {@code true}.
   *
   * @param callable          the callable to execute
   * @param callback          the result callback
   * @param sharedPrefName    the shared preference file name, if {@code null} - default will be used
   * @param key               the key name
   *
   * @param <T> the callable result type
   *
   * @return {@code true} if the action has already shot before, {@code false} otherwise
   */
  public <T> boolean execute(Callable<T> callable, FutureCallback<T> callback, String sharedPrefName, String key) {
    Preconditions.checkNotNull(callable, "Specified callable may not be null!");
    Preconditions.checkNotNull(key, "Specidied key may not be null!");

    // checkNotNull only rejects null, so an empty key is rejected separately here.
    if (TextUtils.isEmpty(key))
      throw new IllegalArgumentException("Specified key may not be empty!");

    // The flag is read before anything runs, so the return value shows the state before this call.
    // A first call returns false even if the callable later fails. Until a run succeeds, later
    // calls with the same key still see false and run the callable again.
    boolean shot = hasShot(sharedPrefName, key);
    if (!shot) {
      // With no callback, the callable runs on the calling thread. The flag is set only after
      // call() returns normally. An exception is logged and swallowed, and the flag stays unset,
      // so a later execute retries.
      if (callback == null) {
        try {
          callable.call();
          setHasShot(sharedPrefName, key, true);
        } catch (Exception e) {
          Log.i(TAG, "Failed to execute one shot action, one won't be marked as shot.");
          e.printStackTrace();
        }
      } else {
        ListenableFutureTask<T> task = ListenableFutureTask.create(callable);
        FutureCallback<T> taskCallback = new FutureCallback<T>() {
          @Override
          public void onSuccess(T result) {
            // The flag is set before the caller's onSuccess runs, so hasShot already reports true
            // inside it.
            setHasShot(sharedPrefName, key, true);
            callback.onSuccess(result);
          }

          @Override
          public void onFailure(Throwable t) {
            // A failure leaves the flag untouched, so a later execute runs the callable again.
            Log.i(TAG, "Failed to execute one shot action, one won't be marked as shot.");
            callback.onFailure(t);
          }
        };
        // With a callback, the task runs on a new single-thread executor, which ends once the task
        // has run, and the callback is dispatched on that executor's thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        Futures.addCallback(task, taskCallback, MoreExecutors.directExecutor());
        service.execute(task);
        service.shutdown();
      }
    }
    return shot;
  }

  /**
   * Will set specified boolean flag for specified key in specified {@code SharedPreferences} file.
   *
   * @param prefsFileName the file name
   * @param key           the key name
   * @param value         the boolean flag
   */
  public synchronized void setHasShot(String prefsFileName, String key, boolean value) {
    // A null file name maps to DEFAULT_PREFS_FILE_NAME, the same as in hasShot, so both address
    // the same entry.
    String fileName = prefsFileName != null ? prefsFileName : DEFAULT_PREFS_FILE_NAME;

    SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    // apply() exists from Gingerbread on and writes to disk asynchronously. Older versions only
    // have the synchronous commit().
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      prefs.edit().putBoolean(key, value).apply();
    } else {
      prefs.edit().putBoolean(key, value).commit();
    }
    // keep the cached flag in sync with the stored one
    mHasShotCache.put(fileName + key, value);
  }

  /**
   * Will get boolean flag value for specified key in specified {@code SharedPreferences} file.
   *
   * @param prefsFileName the file name
   * @param key           the key name
   *
   * @return requested value or false if not present
   */
  public synchronized boolean hasShot(String prefsFileName, String key) {
    String fileName = prefsFileName != null ? prefsFileName : DEFAULT_PREFS_FILE_NAME;

    String cacheKey = fileName + key;
    // A non-null cache hit always takes precedence over the stored value.
    Boolean hasShot = mHasShotCache.get(cacheKey);
    if (hasShot != null) {
      return hasShot;
    }

    // A missing key reads as false, and that false is cached too.
    hasShot = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(key, false);
    mHasShotCache.put(cacheKey, hasShot);
    return hasShot;
  }
}

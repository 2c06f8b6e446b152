// Stand-in for Google Play services' Task: Play services can't be had here. It completes once,
// with a result or an exception, and runs every listener on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
  private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
  private boolean complete;
  private TResult result;
  private Exception exception;

  Task() {}

  synchronized void complete(TResult value, Exception failure) {
    if (complete) throw new IllegalStateException("Task is already complete");
    complete = true;
    result = value;
    exception = failure;
    for (OnCompleteListener<TResult> listener : listeners) dispatch(listener);
    listeners.clear();
  }

  private void dispatch(OnCompleteListener<TResult> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
  }

  public synchronized boolean isSuccessful() {
    return complete && exception == null;
  }

  public synchronized Exception getException() {
    return exception;
  }

  public synchronized TResult getResult() {
    if (!complete) throw new IllegalStateException("Task is not yet complete");
    // Play services throws RuntimeExecutionException for a failed task, but this stub throws
    // IllegalStateException.
    if (exception != null) throw new IllegalStateException(exception);
    return result;
  }

  public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    if (complete) dispatch(listener);
    else listeners.add(listener);
    return this;
  }

  public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
    return addOnCompleteListener(task -> {
      // Play services removes an activity-scoped listener when the activity stops, but this stub
      // still calls it unless the activity is destroyed.
      if (!activity.isDestroyed()) listener.onComplete(task);
    });
  }

  public Task<TResult> addOnSuccessListener(
      Activity activity, OnSuccessListener<? super TResult> listener) {
    return addOnCompleteListener(activity, task -> {
      if (task.isSuccessful()) listener.onSuccess(task.getResult());
    });
  }

  public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
    return addOnCompleteListener(activity, task -> {
      if (!task.isSuccessful()) listener.onFailure(task.getException());
    });
  }
}

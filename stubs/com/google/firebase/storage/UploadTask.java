// Stand-in for com.google.firebase.storage.UploadTask (firebase-storage is not served here).
// Written from the app's callers: a Task<UploadTask.TaskSnapshot> on which they call
// continueWithTask. Every Task method is handed to a real Task from a TaskCompletionSource.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * The upload started by StorageReference.putFile. It behaves as the real Task it wraps, so
 * listeners and continuations run on the main thread unless given an Executor.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /** The result of a finished upload. */
    public static class TaskSnapshot {

        /**
         * The snapshot carries nothing in this stub, unlike Firebase's UploadTask.TaskSnapshot,
         * which reports byte counts, metadata and the reference.
         */
        TaskSnapshot() {
        }
    }

    private final Task<TaskSnapshot> delegate;

    UploadTask(Task<TaskSnapshot> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isComplete() {
        // A task built by putFile in these stubs is already complete when returned, because the
        // copy finishes first; in Firebase the upload runs in the background and completes later.
        return delegate.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return delegate.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        // This stub offers no cancel, pause or resume, which Firebase's UploadTask has through
        // StorageTask.
        return delegate.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return delegate.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return delegate.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return delegate.getException();
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        delegate.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor,
            OnSuccessListener<? super TaskSnapshot> listener) {
        delegate.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity,
            OnSuccessListener<? super TaskSnapshot> listener) {
        delegate.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        delegate.addOnFailureListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        delegate.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        delegate.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnCompleteListener(OnCompleteListener<TaskSnapshot> listener) {
        delegate.addOnCompleteListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnCompleteListener(Executor executor,
            OnCompleteListener<TaskSnapshot> listener) {
        delegate.addOnCompleteListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnCompleteListener(Activity activity,
            OnCompleteListener<TaskSnapshot> listener) {
        delegate.addOnCompleteListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnCanceledListener(OnCanceledListener listener) {
        delegate.addOnCanceledListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        delegate.addOnCanceledListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnCanceledListener(Activity activity, OnCanceledListener listener) {
        delegate.addOnCanceledListener(activity, listener);
        return this;
    }

    @Override
    public <R> Task<R> continueWith(Continuation<TaskSnapshot, R> continuation) {
        return delegate.continueWith(continuation);
    }

    @Override
    public <R> Task<R> continueWith(Executor executor, Continuation<TaskSnapshot, R> continuation) {
        return delegate.continueWith(executor, continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> continuation) {
        return delegate.continueWithTask(continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Executor executor,
            Continuation<TaskSnapshot, Task<R>> continuation) {
        return delegate.continueWithTask(executor, continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(SuccessContinuation<TaskSnapshot, R> continuation) {
        return delegate.onSuccessTask(continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(Executor executor, SuccessContinuation<TaskSnapshot, R> continuation) {
        return delegate.onSuccessTask(executor, continuation);
    }
}

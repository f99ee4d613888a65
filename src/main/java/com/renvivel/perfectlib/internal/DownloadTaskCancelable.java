package com.renvivel.perfectlib.internal;

import com.renvivel.common.network.DownloadHandle;
import com.renvivel.perfectlib.Cancelable;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;

import java.util.Collection;

/**
 * The Cancelable of a download task: cancel stops the subscriptions and downloads handed to it,
 * at once for those added later, and makes the task's next step end with SkipCallbackException.
 */
public class DownloadTaskCancelable implements Cancelable {
    /**
     * For tasks that start nothing to cancel: it is never canceled, whoever calls cancel.
     */
    public static final DownloadTaskCancelable NOP = new DownloadTaskCancelable("NOP") {
        @Override
        public void cancel() {
        }
    };

    private final String name;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private volatile boolean canceled;

    public DownloadTaskCancelable(String name) {
        this.name = name;
    }

    public static Disposable toDisposable(DownloadHandle handle) {
        return Disposables.fromAction(handle::cancel);
    }

    @Override
    public void cancel() {
        canceled = true;
        disposables.dispose();
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void throwIfCanceled() {
        if (canceled) {
            throw new SkipCallbackException("Task \"" + name + "\" had been canceled.");
        }
    }

    public void addDisposables(Disposable disposable) {
        disposables.add(disposable);
    }

    public void addDisposables(Collection<? extends Disposable> disposableList) {
        for (Disposable disposable : disposableList) {
            disposables.add(disposable);
        }
    }

    public void addDownloadHandles(Collection<? extends DownloadHandle> handles) {
        for (DownloadHandle handle : handles) {
            disposables.add(toDisposable(handle));
        }
    }
}

package com.renvivel.perfectlib.hc.kernelctrl.networktaskmanager;

import android.text.TextUtils;

import com.renvivel.common.network.DownloadTask;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.perfectlib.Configuration;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.NetworkTaskManagerHolder;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;

/**
 * Downloads the images (thumbnails) of SKUs and looks into the image folder, and tells where an
 * image is shown from.
 */
public final class DownloadImageHelper {

    private DownloadImageHelper() {
    }

    /**
     * The image of the url: its file in the image folder when images are files, else the url.
     */
    public static String getImagePath(Configuration.ImageSource imageSource, String url) {
        if (imageSource != Configuration.ImageSource.FILE || TextUtils.isEmpty(url)) {
            return url;
        }
        return DownloadFolderHelper.getImagePath() + URI.create(url).getPath();
    }

    /**
     * Downloads the images one after another and emits their files in the same order. Disposing
     * through the cancelable stops it.
     */
    public static Observable<List<File>> getDownloadImageObservable(Collection<DownloadComponent> components, NetworkTaskManager.TaskPriority priority, DownloadTaskCancelable cancelable) {
        return Observable.fromIterable(components)
                .concatMapSingle(component -> Single.fromFuture(NetworkTaskManagerHolder.get().downloadFuture(
                        new DownloadTask.Builder(URI.create(component.getUrl()), new File(getImagePath(Configuration.ImageSource.FILE, component.getUrl())))
                                .setPriority(priority)
                                .build())))
                .toList()
                .toObservable()
                .doOnSubscribe(cancelable::addDisposables)
                .subscribeOn(Schedulers.io());
    }

    /**
     * An image to download.
     */
    public static final class DownloadComponent {
        private final String url;

        public DownloadComponent(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}

/*
 * Supplies an Rx transformer that subscribes upstream on the IO scheduler and delivers its
 * emissions on the Android main thread.
 */
package cn.ixmetia.wisdom.community.util;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxUtils {

    /**
     * 在io线程执行, 在主线程接收结果
     */
    public static <T> ObservableTransformer<T, T> io2Main() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}

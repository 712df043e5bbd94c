/*
 * Prepares each Robolectric test: reset clears the HikVision SDK singleton and reroutes RxJava so
 * io work runs inline on the calling thread and computation timers wait on a TestScheduler. idle
 * drains the main looper, where the player stub posts its callbacks. startFlutter builds the
 * activity through its full lifecycle. call invokes a method channel as Dart would and gathers the
 * Java side's answers in a Reply.
 */
package cn.ixmetia.wisdom.community;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.ixmetia.wisdom.community.activity.MyFlutterActivity;

import com.hikvision.cloud.sdk.CloudOpenSDK;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared set-up: a new process's SDK state, Rx's io work at once and its timers on a test clock;
 * Dart is played here.
 */
public final class TestSupport {
    /**
     * Replaced on every reset; advancing it, for example with advanceTimeBy, fires
     * computation-scheduler delays and intervals without real waiting.
     */
    public static TestScheduler clock;

    public static void reset() {
        ReflectionHelpers.setStaticField(CloudOpenSDK.class, "instance", null);
        clock = new TestScheduler();
        // Dropping all earlier handlers first keeps hooks left by a previous test out of this one.
        RxJavaPlugins.reset();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MyFlutterActivity startFlutter() {
        return Robolectric.buildActivity(MyFlutterActivity.class).setup().get();
    }

    /** A Dart-side Result that keeps what Java replied; "notImplemented" when it was not. */
    public static final class Reply implements MethodChannel.Result {
        public final List<Object> values = new ArrayList<>();

        @Override
        public void success(Object result) {
            values.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            values.add("error " + errorCode);
        }

        @Override
        public void notImplemented() {
            values.add("notImplemented");
        }
    }

    public static Reply call(DartExecutor dart, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The Java handler may answer at once or later; values stays empty until it does, so a
        // test may need idle() before reading it.
        dart.invokeMethodFromDart(channel, method, arguments, reply);
        return reply;
    }
}

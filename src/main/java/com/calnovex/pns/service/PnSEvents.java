/*
 * Lets callers register listeners for connection, state, error, IO-status, link and log events,
 * and lets package code fire those events. Each fire* method builds a text and a severity, then
 * submits one log task per log listener. It then builds an immutable event object and submits one
 * task per typed listener. All tasks go onto one static single-thread executor and run in
 * submission order across all instances. Listener exceptions and submission failures are
 * swallowed, so firing never throws back to its caller.
 */
package com.calnovex.pns.service;

import com.calnovex.pns.enums.PnSState;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * 六条事件流的订阅入口。listener 回调分发到共享的守护线程池 {@code pns-events} 上执行，
 * 不阻塞触发方。
 *
 * <ul>
 *   <li>{@link #addConnectedChangedListener}：主站连接状态变化（粗粒度 bool）</li>
 *   <li>{@link #addStateChangedListener}：运行态迁移（如 Stopped→Running）</li>
 *   <li>{@link #addErrorOccurredListener}：错误码 + 文本</li>
 *   <li>{@link #addIoStatusChangedListener}：IOPS BAD 计数变化</li>
 *   <li>{@link #addLinkChangedListener}：物理链路 Up/Down</li>
 *   <li>{@link #addLoggedListener}：日志文本，三档严重度</li>
 * </ul>
 *
 * <p>多次订阅会重复追加，不去重；无 unsubscribe API。</p>
 */
public final class PnSEvents {
    /** 后台回调线程，单个具名守护线程，按触发顺序执行回调。 */
    private static final ExecutorService executor =
        Executors.newSingleThreadExecutor(new ThreadFactory() {
            // The executor is static, so it serves every PnSEvents instance. Its one thread runs
            // callbacks in the order they were fired, so a blocking callback delays the later ones.
            @Override
            public Thread newThread(Runnable r) {
                // The thread name makes callback activity easy to spot in thread dumps. Daemon
                // status means a pending or running callback does not keep the JVM from exiting.
                Thread t = new Thread(r, "pns-events");
                t.setDaemon(true);
                return t;
            }
        });

    /**
     * Copy-on-write lists let registration run while events are firing. Each fire loop iterates a
     * snapshot, so a listener added mid-fire is called only from the next event on.
     */
    private final CopyOnWriteArrayList<Consumer<ConnectedChanged>> connectedListeners =
        new CopyOnWriteArrayList<Consumer<ConnectedChanged>>();
    private final CopyOnWriteArrayList<Consumer<StateChanged>> stateListeners =
        new CopyOnWriteArrayList<Consumer<StateChanged>>();
    private final CopyOnWriteArrayList<Consumer<ErrorOccurred>> errorListeners =
        new CopyOnWriteArrayList<Consumer<ErrorOccurred>>();
    private final CopyOnWriteArrayList<Consumer<IoStatusChanged>> ioStatusListeners =
        new CopyOnWriteArrayList<Consumer<IoStatusChanged>>();
    private final CopyOnWriteArrayList<Consumer<LinkChanged>> linkListeners =
        new CopyOnWriteArrayList<Consumer<LinkChanged>>();
    private final CopyOnWriteArrayList<BiConsumer<PnSEventLevel, String>> logListeners =
        new CopyOnWriteArrayList<BiConsumer<PnSEventLevel, String>>();

    PnSEvents() { /* package-private — 仅包内构造 */ }

    /** 订阅主站连接状态变化。*/
    public void addConnectedChangedListener(Consumer<ConnectedChanged> listener) {
        // A null listener is ignored silently; the same listener added twice is called twice per
        // event.
        if (listener != null) connectedListeners.add(listener);
    }

    /** 订阅运行态迁移。 */
    public void addStateChangedListener(Consumer<StateChanged> listener) {
        if (listener != null) stateListeners.add(listener);
    }

    /** 订阅错误码。 */
    public void addErrorOccurredListener(Consumer<ErrorOccurred> listener) {
        if (listener != null) errorListeners.add(listener);
    }

    /** 订阅 IOPS BAD 计数变化。 */
    public void addIoStatusChangedListener(Consumer<IoStatusChanged> listener) {
        if (listener != null) ioStatusListeners.add(listener);
    }

    /** 订阅物理链路状态变化。 */
    public void addLinkChangedListener(Consumer<LinkChanged> listener) {
        if (listener != null) linkListeners.add(listener);
    }

    /** 订阅日志（三档严重度）。 */
    public void addLoggedListener(BiConsumer<PnSEventLevel, String> listener) {
        if (listener != null) logListeners.add(listener);
    }

    // ————————————————— 以下 fire* 供包内调用 —————————————————

    /**
     * 主站连接状态变化时触发。
     *
     * @param connected    是否处于连接状态
     * @param everConnected 是否曾经连上过
     */
    void fireConnectedChanged(final boolean connected, final boolean everConnected) {
        // When connected is true, everConnected has no effect. When disconnected, everConnected
        // only picks the wording: (false, true) reports a drop, while (false, false) reports not
        // yet connected.
        final String text = connected
            ? "主站已连接，周期数据交换已启动"
            : (everConnected ? "主站未连接（掉线）" : "主站未连接");
        // Severity follows the connection alone: Info when connected, Warn for both disconnected
        // cases.
        PnSEventLevel level = connected ? PnSEventLevel.Info : PnSEventLevel.Warn;
        // The log entry is submitted before the typed event, so listeners see it first.
        log(level, text);
        final ConnectedChanged evt = new ConnectedChanged(connected, everConnected, level);
        // Each listener call is its own task, run after the tasks of earlier events.
        for (Consumer<ConnectedChanged> cb : connectedListeners) dispatch(cb, evt);
    }

    void fireStateChanged(final PnSState oldState, final PnSState newState) {
        // Concatenation uses the enums' default toString, i.e. constant names such as STOPPED and
        // RUNNING, so renaming a constant changes the log text. A null state prints as null.
        log(PnSEventLevel.Info, "运行态 " + oldState + " → " + newState);
        final StateChanged evt = new StateChanged(oldState, newState, PnSEventLevel.Info);
        for (Consumer<StateChanged> cb : stateListeners) dispatch(cb, evt);
    }

    void fireErrorOccurred(final int errorCode, final String message) {
        // A null message is normalized before both the log text and the event are built. With an
        // empty message the log line carries only the code, e.g. fireErrorOccurred(-5, null) logs
        // just code -5.
        String msg = message == null ? "" : message;
        log(PnSEventLevel.Warn,
            "错误码 " + errorCode + (msg.isEmpty() ? "" : " — " + msg));
        final ErrorOccurred evt = new ErrorOccurred(errorCode, msg, PnSEventLevel.Warn);
        for (Consumer<ErrorOccurred> cb : errorListeners) dispatch(cb, evt);
    }

    void fireIoStatusChanged(final int iopsBad) {
        // Severity depends only on the sign: 0 or any negative count is Info, and 1 or more is
        // Warn.
        PnSEventLevel level = iopsBad > 0 ? PnSEventLevel.Warn : PnSEventLevel.Info;
        log(level, "IOPS BAD: " + iopsBad);
        final IoStatusChanged evt = new IoStatusChanged(iopsBad, level);
        for (Consumer<IoStatusChanged> cb : ioStatusListeners) dispatch(cb, evt);
    }

    void fireLinkChanged(final boolean linkUp) {
        // Link Up is Info and Down is Warn, the same convention as the connection event.
        PnSEventLevel level = linkUp ? PnSEventLevel.Info : PnSEventLevel.Warn;
        log(level, linkUp ? "链路 Up" : "链路 Down");
        final LinkChanged evt = new LinkChanged(linkUp, level);
        for (Consumer<LinkChanged> cb : linkListeners) dispatch(cb, evt);
    }

    private void log(PnSEventLevel level, String message) {
        // The early return skips building tasks when no one listens to logs; the caller has
        // already built the message string by this point.
        if (logListeners.isEmpty()) return;
        for (BiConsumer<PnSEventLevel, String> cb : logListeners) {
            dispatchLog(cb, level, message);
        }
    }

    /**
     * Static because it needs only the shared executor; each call captures the listener and the
     * event in a fresh Runnable.
     */
    private static <T> void dispatch(final Consumer<T> cb, final T evt) {
        // Submission is guarded too: if execute throws, e.g. RejectedExecutionException, the event
        // is dropped for this listener and the fire* caller still returns normally.
        try {
            executor.execute(new Runnable() {
                public void run() {
                    // Catching Throwable keeps a failing listener's error, Errors included, from
                    // reaching the executor. The error is discarded here without any trace.
                    try { cb.accept(evt); } catch (Throwable ignored) { /* 吞掉 listener 异常 */ }
                }
            });
        } catch (Throwable ignored) { /* 提交失败时忽略 */ }
    }

    /**
     * Same pattern as dispatch, but with a BiConsumer so that level and text travel as two
     * separate arguments.
     */
    private static void dispatchLog(final BiConsumer<PnSEventLevel, String> cb,
                                    final PnSEventLevel level, final String message) {
        try {
            executor.execute(new Runnable() {
                public void run() {
                    try { cb.accept(level, message); } catch (Throwable ignored) { /* 吞掉 listener 异常 */ }
                }
            });
        } catch (Throwable ignored) { /* 提交失败时忽略 */ }
    }

    // ————————————————— Event args —————————————————

    /** 主站连接状态变化事件。 */
    public static final class ConnectedChanged {
        private final boolean connected;
        private final boolean everConnected;
        private final PnSEventLevel level;

        /**
         * Every event type has a package-private constructor and only final fields. Only fire*
         * methods create events, and the single instance handed to each listener can't be changed
         * by any of them.
         */
        ConnectedChanged(boolean connected, boolean everConnected, PnSEventLevel level) {
            this.connected = connected;
            this.everConnected = everConnected;
            this.level = level;
        }

        /** 是否已连接 */
        public boolean connected() { return connected; }
        /** 是否曾经连上过 */
        public boolean everConnected() { return everConnected; }
        /**
         * Carries the same severity that the matching log entry used.
         */
        public PnSEventLevel level() { return level; }
    }

    /** 运行态迁移事件。 */
    public static final class StateChanged {
        private final PnSState oldState;
        private final PnSState newState;
        private final PnSEventLevel level;

        StateChanged(PnSState oldState, PnSState newState, PnSEventLevel level) {
            this.oldState = oldState;
            this.newState = newState;
            this.level = level;
        }

        public PnSState oldState() { return oldState; }
        public PnSState newState() { return newState; }
        public PnSEventLevel level() { return level; }
    }

    /** 错误事件。 */
    public static final class ErrorOccurred {
        private final int errorCode;
        private final String message;
        private final PnSEventLevel level;

        ErrorOccurred(int errorCode, String message, PnSEventLevel level) {
            this.errorCode = errorCode;
            // Ensures message() never returns null, whatever the caller passes.
            this.message = message == null ? "" : message;
            this.level = level;
        }

        public int errorCode() { return errorCode; }
        public String message() { return message; }
        public PnSEventLevel level() { return level; }
    }

    /** IOPS BAD 计数变化事件。 */
    public static final class IoStatusChanged {
        /**
         * The count is passed through unchanged from fireIoStatusChanged; its level comes from the
         * sign of the count, as in that method.
         */
        private final int iopsBad;
        private final PnSEventLevel level;

        IoStatusChanged(int iopsBad, PnSEventLevel level) {
            this.iopsBad = iopsBad;
            this.level = level;
        }

        public int iopsBad() { return iopsBad; }
        public PnSEventLevel level() { return level; }
    }

    /** 物理链路状态变化事件。 */
    public static final class LinkChanged {
        private final boolean linkUp;
        private final PnSEventLevel level;

        LinkChanged(boolean linkUp, PnSEventLevel level) {
            this.linkUp = linkUp;
            this.level = level;
        }

        public boolean linkUp() { return linkUp; }
        public PnSEventLevel level() { return level; }
    }
}

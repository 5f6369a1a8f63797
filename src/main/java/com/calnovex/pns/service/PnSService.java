/*
 * Connects to a local or remote PnS service over two channels: an HTTP WebAPI for status, start
 * and stop, alarms, I&M data, diagnostics and records, and a shared-memory section mapped through
 * ntdll whose buffer region carries Out bytes and whose area region carries In bytes. The
 * no-argument constructor sets autoLaunch, so start() runs sc, takes the exclusive named
 * semaphore, maps and validates the image, reads IO lengths from /api/io and only then POSTs
 * /api/start; the (host, port) constructor attaches over HTTP after probing /api/info. Reads pass
 * through refreshIoBuffers, which copies both regions into outputBuffer and inputBuffer, while
 * writes patch outputBuffer, widen the dirty range and flush it at once through
 * SharedImage.writeBytes. Static methods share a 20 ms status cache and a last-error pair guarded
 * by LOCK. statusEx feeds updateStatus, which compares against the previous read and fires
 * PnSEvents.
 */
package com.calnovex.pns.service;

import com.calnovex.pns.PnSDiagSnapshot;
import com.calnovex.pns.PnSIoStatus;
import com.calnovex.pns.ProcessData;
import com.calnovex.pns.enums.PnSErr;
import com.calnovex.pns.enums.PnSRuntimeErrorCode;
import com.calnovex.pns.enums.PnSState;
import com.calnovex.pns.utils.ProcessDataCodec;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.VarHandle;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * PnS 服务实例。实时 IO 通过共享内存映像直接交换。
 *
 * <p>实时连接通过命名信号量在进程间独占; 已被另一实例占用时 {@link #start()} 抛
 * {@link PnSServiceException}。WebAPI 实例 ({@link #PnSService(String, int)}) 不占用信号量。
 */
public final class PnSService implements AutoCloseable {

    /** 命名信号量, 实时独占锁。 */
    private static final String SEMAPHORE_NAME = "Global\\CalnovexPnS_RealtimeClient";

    /**
     * Path of the kernel section object that SharedImage.open passes to NtOpenSection; its length
     * in UTF-16 units sizes the UNICODE_STRING built there.
     */
    private static final String DEVICE_NAME = "\\Device\\CalnovexRT_PnS_GlobalIO";
    public static final int DEFAULT_PORT = 18840;

    private static final int BUFFER_SIZE = 8192;
    /**
     * Lifetime of the static status cache in whole milliseconds: elapsed nanoseconds are divided
     * by 1,000,000 before the comparison, so an entry 19.9 ms old counts as 19 and is reused.
     */
    public static final int IO_SNAPSHOT_CACHE_MS = 20;
    public static final int FLUSH_INTERVAL_MS = 20;

    /**
     * Connect and read timeout of requestQuick and fetchStatusJson, and the connect timeout of the
     * post-stop status check, so these calls give up after about half a second when the service is
     * silent.
     */
    private static final int QUICK_TIMEOUT_MS = 500;
    /**
     * Static monitor shared by every instance; it guards the last-error pair and the three
     * status-cache fields, which are process-wide rather than per instance.
     */
    private static final Object LOCK = new Object();
    /**
     * Written only by setLastError, which replaces a null or empty message with a fixed not-ready
     * text, so this never becomes empty again once an error is recorded; across instances the last
     * writer wins.
     */
    private static String lastErrorMessage = "";
    private static PnSErr lastErrorEnum = PnSErr.OK;

    /**
     * Starts as the unavailable placeholder with cacheValid false, so the first static status call
     * always performs an HTTP fetch.
     */
    private static CachedStatus cachedStatus = CachedStatus.unavailable();
    private static long cacheTimeNanos;
    private static boolean cacheValid;

    /**
     * Host used by send for every WebAPI URL; close() and the (host, port) constructor empty it
     * before connect() sets it again.
     */
    private String hostName;
    private int portNumber;
    /**
     * Gate checked by requireAttached before any HTTP request or IO access; start() and both
     * connect forms set it, and close() or a failed start() clears it.
     */
    private boolean attachedFlag;
    private boolean startedFlag;
    /**
     * Set only by the no-argument constructor; when true, start() launches the local service,
     * takes the semaphore and maps the image before it asks the service to start.
     */
    private boolean autoLaunch;

    /**
     * Handle returned by CreateSemaphoreW, kept while semaphoreHeld is true; releaseSemaphore
     * clears both before the native calls, so a second release does nothing.
     */
    private WinNT.HANDLE semaphoreHandle;
    private boolean semaphoreHeld;

    /** 共享内存映像。 */
    private SharedImage sharedImage;

    /** IO snapshot 缓存(双缓冲)。index 0 = Out (可写), index 1 = In。 */
    private byte[] outputBuffer = new byte[0];

    /**
     * Area-region snapshot with its leading bytes stripped by countPadding; refreshIoBuffers
     * replaces it on every call and nothing here writes into it.
     */
    private byte[] inputBuffer = new byte[0];

    private boolean ioLoaded;

    private long lastIoRefreshNanos;
    /**
     * True while outputBuffer holds bytes in the dirty range that have not reached the mapping;
     * while it is set, refreshIoBuffers keeps the local buffer instead of overwriting it, as long
     * as the region size is unchanged.
     */
    private boolean outputDirty;
    /**
     * Half-open range [dirtyStart, dirtyEnd) in outputBuffer, with -1 meaning empty: 2 bytes
     * written at offset 4 give [4, 6), and a still-pending 2-byte write at offset 10 widens it to
     * [4, 12).
     */
    private int dirtyStart = -1;
    private int dirtyEnd = -1;

    /**
     * Lengths reported by /api/io, here and on the next line; 0 means unknown, and clampLength
     * then falls back to the full snapshot length.
     */
    private int inputLength;
    private int outputLength;

    /**
     * Sum of bad status bytes from the last /api/io reply, or -1 before the first reply, which
     * only sets the baseline in updateIoCount.
     */
    private int lastIopsSum = -1;

    /** 服务事件队列。 */
    private final PnSEvents eventQueue = new PnSEvents();

    /**
     * Diagnostics view bound to this instance when the instance is built.
     */
    private final PnSDiagnostics diagnosticsView = new PnSDiagnostics(this);

    /** 状态缓存, 用于事件差异检测。 */
    private boolean statusKnown;

    /**
     * Previous status values that updateStatus compares against to choose which events to fire;
     * close() resets them, so the next status read becomes a fresh baseline.
     */
    private PnSState lastState;
    private boolean lastConnected;
    private int lastErrorCodeValue;
    /**
     * Stays false until a status read carries a non-empty linkUp value, so the first known link
     * state is recorded without firing fireLinkChanged.
     */
    private boolean linkUpKnown;
    private boolean linkUp;

    /**
     * Real-time form: local host, DEFAULT_PORT and autoLaunch are set, but nothing is attached,
     * locked or mapped until start() or connect() runs.
     */
    public PnSService() {
        this.hostName = "127.0.0.1";
        this.portNumber = DEFAULT_PORT;
        this.autoLaunch = true;
    }

    /**
     * WebAPI form: hostName is emptied and connect(host, port) validates the address and probes
     * /api/info; if that throws, connect restores the empty host and the exception leaves the
     * constructor. autoLaunch stays false and the semaphore is never taken.
     */
    public PnSService(final String host, final int port) {
        this.hostName = "";
        this.portNumber = DEFAULT_PORT;
        this.connect(host, port);
    }

    /**
     * Returns the process-wide message stored by setLastError, which is empty only before any
     * error has been recorded.
     */
    public static String lastError() {
        synchronized (LOCK) {
            return lastErrorMessage == null ? "" : lastErrorMessage;
        }
    }

    public static PnSErr lastErrorCode() {
        synchronized (LOCK) {
            return lastErrorEnum == null ? PnSErr.OK : lastErrorEnum;
        }
    }

    /**
     * Readiness means startLocalService returned. For the local host on Windows that runs sc start
     * and waits up to 10 s for the WebAPI port; on other systems it returns at once, so this
     * reports true. A failure is recorded as NOT_AVAILABLE with the exception text.
     */
    public static boolean isServiceReady() {
        try {
            startLocalService("127.0.0.1");
            return true;
        } catch (final RuntimeException ex) {
            final String reason = ex.getMessage();
            setLastError(PnSErr.NOT_AVAILABLE,
                    reason == null || reason.isEmpty() ? "服务未能启动。" : reason);
            return false;
        }
    }

    public static boolean serviceConnected() {
        return fetchCachedStatus().connected;
    }

    public static PnSState serviceState() {
        return fetchCachedStatus().state;
    }

    /**
     * Preference runs wait reason, then status message, then a fixed not-ready text; a connected
     * reply with both texts empty ends at the fixed text.
     */
    public static String serviceWaitReason() {
        final CachedStatus status = fetchCachedStatus();
        if (status.waitReason != null && !status.waitReason.isEmpty()) {
            return status.waitReason;
        }
        if (status.statusMessage != null && !status.statusMessage.isEmpty()) {
            return status.statusMessage;
        }
        return "服务未就绪";
    }

    /**
     * Same cached data as serviceWaitReason with the preference reversed: status message first,
     * then wait reason.
     */
    public static String serviceStatusMessage() {
        final CachedStatus status = fetchCachedStatus();
        if (status.statusMessage != null && !status.statusMessage.isEmpty()) {
            return status.statusMessage;
        }
        if (status.waitReason != null && !status.waitReason.isEmpty()) {
            return status.waitReason;
        }
        return "服务未就绪";
    }

    public String host() {
        return hostName;
    }

    public int port() {
        return portNumber;
    }

    /** 主站与从站的实时会话是否已建立。 */
    public boolean isConnected() {
        return this.connected();
    }

    /**
     * With a mapped image this reads the connected word of the shared header directly, with no
     * HTTP. Without a mapping, an attached instance calls statusEx, which issues GET /api/status,
     * may fire events and throws if the request fails.
     */
    public boolean connected() {
        if (this.sharedImage != null && this.sharedImage.isMapped()) {
            return this.sharedImage.isConnected();
        }
        if (!this.attachedFlag) {
            return false;
        }
        return this.statusEx().connected();
    }

    /** 当前实例是否已建立至服务的连接。 */
    public boolean isAttached() {
        return this.attachedFlag;
    }

    public boolean attached() {
        return this.attachedFlag;
    }

    /** IO 交换是否已启动。 */
    public boolean isStarted() {
        return startedFlag;
    }

    /**
     * A detached instance reports the last recorded error. On the mapped path statusEx returns
     * empty texts, so the result comes from connected(): empty when connected, otherwise the fixed
     * not-connected text. Any failure falls back to the last error.
     */
    public String waitReason() {
        if (!this.attachedFlag) {
            final String error = lastError();
            return error.isEmpty() ? "会话未建立" : error;
        }
        try {
            final ServiceStatus status = this.statusEx();
            if (status.waitReasonText != null && !status.waitReasonText.isEmpty()) {
                return status.waitReasonText;
            }
            if (status.statusText != null && !status.statusText.isEmpty()) {
                return status.statusText;
            }
            return this.connected() ? "" : "主站未连接";
        } catch (final RuntimeException ignored) {
            final String error = lastError();
            return error.isEmpty() ? "主站未连接" : error;
        }
    }

    public String lastServiceError() {
        return lastError();
    }

    /**
     * Taken from statusEx, so it is always 0 while a mapping exists; only the HTTP path parses
     * errorCode.
     */
    public int errorCodeRaw() {
        return this.statusEx().errorCode();
    }

    public PnSRuntimeErrorCode errorCodeEnum() {
        return this.statusEx().errorCodeEnum();
    }

    /**
     * Translates the raw code through PnSRuntimeErrorCode.messageOf; each call performs its own
     * status read.
     */
    public String errorMessage() {
        return PnSRuntimeErrorCode.messageOf(this.errorCodeRaw());
    }

    /**
     * Like criticalAlarmCount and everConnected, this returns 0 or false whenever a mapping
     * exists, because the mapped snapshot carries no alarm data.
     */
    public int alarmCount() {
        return this.statusEx().alarmCount();
    }

    public int criticalAlarmCount() {
        return this.statusEx().criticalAlarmCount();
    }

    public boolean everConnected() {
        return this.statusEx().everConnected();
    }

    /** 当前 IO 启用状态(WebAPI /api/io)。 */
    public PnSIoStatus ioStatus() {
        // Needs both attachment and a started exchange. Otherwise, or when the 500 ms request or
        // hex decoding throws, the empty status is returned. updateIoCount runs before the result
        // is built, and outputValid reads false while local output bytes are still pending.
        if (!this.attachedFlag || !this.startedFlag) {
            return PnSIoStatus.empty();
        }
        try {
            final String json = this.requestQuick("GET", "api/io", null);
            this.updateIoCount(json);
            return new PnSIoStatus(
                    fromHex(jsonField(json, "inputIopsHex")),
                    fromHex(jsonField(json, "inputIocsHex")),
                    fromHex(jsonField(json, "outputIopsHex")),
                    fromHex(jsonField(json, "outputIocsHex")),
                    "true".equals(jsonField(json, "inputValid")),
                    "true".equals(jsonField(json, "outputValid")) && !this.outputDirty);
        } catch (final RuntimeException ignored) {
            return PnSIoStatus.empty();
        }
    }

    /** 过程数据访问器 (In/Out IO 地址空间)。 */
    public ProcessData processData() {
        // Builds a new ProcessData wrapper on every call; all wrappers read and write through this
        // instance.
        return new ProcessData(this);
    }

    /**
     * 尝试以共享映像视图方式获取指定方向的最新承载字节。
     *
     * @param output {@code true} 取输出 (可写) 区, {@code false} 取输入区
     * @param outPtr 长度 1, 接收共享视图指针
     * @param outLen 长度 1, 接收承载字节数
     */
    public boolean tryGetLiveIoPayload(final boolean output, final Pointer[] outPtr,
                                       final int[] outLen) {
        if (outPtr == null || outPtr.length < 1 || outLen == null || outLen.length < 1) {
            return false;
        }
        // Outputs are cleared first, so a false return always leaves a null pointer and a length
        // of 0.
        outPtr[0] = null;
        outLen[0] = 0;
        // Only a mapped instance can return true, and there is no HTTP fallback. output=true
        // exposes the buffer region after its 3-byte header, and false exposes the area region
        // after its leading bytes.
        if (this.sharedImage != null && this.sharedImage.isMapped()) {
            final Pointer view = this.sharedImage.shareView(output, outLen);
            if (view != null && outLen[0] > 0) {
                outPtr[0] = view;
                return true;
            }
            outLen[0] = 0;
        }
        return false;
    }

    /**
     * Once started, later calls return at once. The auto-launch steps keep a fixed order: the
     * service must answer before the section is opened, the semaphore is taken before mapping so
     * one process holds the real-time image, and attachedFlag is set before refreshIoLengths
     * because send requires attachment.
     */
    public void start() {
        if (this.startedFlag) {
            return;
        }
        if (this.autoLaunch) {
            try {
                startLocalService(this.hostName);
                if (!this.semaphoreHeld) {
                    this.acquireSemaphore();
                }
                if (this.sharedImage == null || !this.sharedImage.isMapped()) {
                    this.openSharedImage();
                }
                this.attachedFlag = true;
                this.refreshIoLengths();
            } catch (final RuntimeException ex) {
                // On any failure the mapping and semaphore are released and the instance detached
                // before the exception is rethrown, so a later start() repeats every step from the
                // beginning.
                final String reason = ex.getMessage();
                setUnknownError(reason != null && !reason.isEmpty() ? reason : ex.getClass().getSimpleName());
                this.closeSharedImage();
                this.releaseSemaphore();
                this.attachedFlag = false;
                throw ex;
            }
        }
        // An instance without autoLaunch must already be attached through connect(). A mapped
        // image is required either way, because the exchange runs only through shared memory.
        this.requireAttached();
        if (this.sharedImage == null || !this.sharedImage.isMapped()) {
            setUnknownError("过程数据未就绪, 无法启用 IO");
            throw new PnSServiceException("过程数据未就绪, 无法启用 IO");
        }
        // The service decides whether IO starts. A reply without ok=true throws with its message,
        // which postAction has already replaced by the raw reply body when the service gave none.
        final CallResult result = this.postAction("api/start");
        if (!result.ok) {
            final String reason = result.message == null || result.message.isEmpty()
                    ? "服务未能启动。" : result.message;
            setUnknownError(reason);
            throw new PnSServiceException(reason);
        }
        // Set only after the service accepts, so a failed start leaves the instance attached but
        // not started.
        this.startedFlag = true;
    }

    /**
     * Void form of stopChecked that clears startedFlag even when stopService reports a failure;
     * the reason is then available only from lastServiceError.
     */
    public void stop() {
        this.stopService();
        this.startedFlag = false;
    }

    /**
     * 停止 IO 交换, 返回成功与否; 失败时调用 {@link #lastServiceError} 获取原因。
     *
     * <p>以下条件全部满足才返回 {@code true}:
     * <ol>
     *   <li>提交过程影像;</li>
     *   <li>POST {@code /api/stop} 应答 {@code ok=true};</li>
     *   <li>POST 完成后 GET {@code /api/status} 报告 {@link PnSState#STOPPED} 或
     *       {@link PnSState#UNKNOWN} 且 {@code connected=false} (状态回读失败时不判定)。</li>
     * </ol>
     *
     * <p>{@link #stop()} 是本法的空返回包装 ({@code void} 形式), 适合不关心结果的调用方。
     */
    public boolean stopChecked() {
        // startedFlag stays true on failure, so a retry runs all three steps again instead of
        // returning true at once.
        final boolean ok = this.stopService();
        if (ok) {
            this.startedFlag = false;
        }
        return ok;
    }

    /**
     * Returns true with no I/O when not started. Steps 1 and 2 run even if an earlier step failed,
     * while step 3 runs only when both succeeded; each failure overwrites the last error, so the
     * reported reason comes from the latest failing step.
     */
    private boolean stopService() {
        if (!this.startedFlag) {
            return true;
        }
        boolean ok = true;

        // 1. 提交过程影像
        try {
            // Pushes any pending output bytes before the service is told to stop. It throws only
            // when bytes are pending and the mapping is gone, or when the shared write rejects the
            // range.
            this.flushOutput();
        } catch (final PnSServiceException ex) {
            setUnknownError("stop 提交脏写失败: " + ex.getMessage());
            ok = false;
        }

        // 2. POST /api/stop
        try {
            // Uses the long request timeouts (3 s to connect, 15 s to read); a transport failure
            // becomes a failed result here instead of propagating.
            final CallResult result = this.postAction("api/stop");
            if (!result.ok) {
                setUnknownError(result.message == null || result.message.isEmpty()
                        ? "服务端停止从站失败" : result.message);
                ok = false;
            }
        } catch (final RuntimeException ex) {
            final String reason = ex.getMessage();
            setUnknownError(reason != null && !reason.isEmpty()
                    ? "POST /api/stop 失败: " + reason
                    : "POST /api/stop 失败");
            ok = false;
        }

        // 3. 验证服务端已不再运行
        if (ok) {
            // null means the service is confirmed stopped or its state could not be read; any text
            // becomes the recorded error.
            final String stillRunning = this.runningStateError();
            if (stillRunning != null) {
                setUnknownError(stillRunning);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * 验证停止后服务端真实状态是否非运行态。返回非空字符串表示服务端仍报告非停止状态或仍连接。
     */
    private String runningStateError() {
        final String stateText;
        final boolean connected;
        try {
            // The read timeout is 1 s, shorter than a normal request, so a slow status reply
            // counts as unreadable and leaves the result unchanged.
            final String json = this.send("GET", "api/status", null, QUICK_TIMEOUT_MS, 1000);
            stateText = jsonField(json, "state");
            connected = "true".equals(jsonField(json, "connected"));
        } catch (final RuntimeException ex) {
            // 状态回读失败: 无法判定真实状态, 不改变原调用结果
            return null;
        }
        // An absent state field gives an empty string, which parseState maps to UNKNOWN. For
        // example, state "Stopped" with connected false returns null, while "DataExchange" returns
        // the still-running message.
        final PnSState state = parseState(stateText);
        if ((state == PnSState.STOPPED || state == PnSState.UNKNOWN) && !connected) {
            return null;
        }
        return "服务端应答 ok 但仍报告运行中 (state=" + (stateText.isEmpty() ? "Unknown" : stateText)
                + ", connected=" + connected + ")";
    }

    /** 服务事件队列。 */
    public PnSEvents events() {
        return this.eventQueue;
    }

    /** 服务诊断视图。 */
    public PnSDiagnostics diagnostics() {
        return this.diagnosticsView;
    }

    public void connect() {
        if (this.semaphoreHeld) {
            if (this.sharedImage == null || !this.sharedImage.isMapped()) {
                // 信号量已由本实例持有; 重新打开共享映像。
                if (this.hostName == null || this.hostName.isEmpty()) {
                    this.hostName = "127.0.0.1";
                }
                try {
                    // A failure closes the image and detaches but keeps the semaphore, so the
                    // instance still owns the real-time slot and can call connect() again.
                    this.openSharedImage();
                    this.attachedFlag = true;
                    this.refreshIoLengths();
                } catch (final RuntimeException ex) {
                    this.closeSharedImage();
                    this.attachedFlag = false;
                    throw ex;
                }
                return;
            }
            this.attachedFlag = true;
            return;
        }
        this.connect("127.0.0.1", DEFAULT_PORT);
    }

    /**
     * Refused while this instance holds the semaphore; a WebAPI session needs a separate instance.
     */
    public void connect(final String host, final int port) {
        if (this.semaphoreHeld) {
            throw new PnSServiceException(
                    "实时实例已占用实时连接, WebAPI 请另建 new PnSService(host, port)");
        }
        final String targetHost = host == null || host.trim().isEmpty()
                ? "127.0.0.1" : host.trim();
        if (port <= 0 || port > 65535) {
            throw new PnSServiceException("服务端口无效: " + port);
        }
        // Host, port and attachment are applied before the probe because request reads them and
        // requires attachment; the saved values come back only when a PnSServiceException escapes.
        final String savedHost = this.hostName;
        final int savedPort = this.portNumber;
        final boolean savedAttached = this.attachedFlag;
        this.hostName = targetHost;
        this.portNumber = port;
        this.attachedFlag = true;
        try {
            // startLocalService acts only on local host names under Windows; remote hosts go
            // straight to the /api/info request.
            startLocalService(this.hostName);
            final String info = this.request("GET", "api/info", null);
            // A reply without a serviceName value is treated as coming from some other HTTP server
            // and is rejected.
            final String serviceName = jsonField(info, "serviceName");
            if (serviceName.isEmpty()) {
                throw new PnSServiceException(
                        "连接服务失败: " + this.hostName + ":" + this.portNumber
                                + " (非 Quillon PnS 服务响应, 缺少 serviceName 字段)");
            }
        } catch (final PnSServiceException ex) {
            this.hostName = savedHost;
            this.portNumber = savedPort;
            this.attachedFlag = savedAttached;
            final String reason = ex.getMessage();
            setUnknownError(reason != null && !reason.isEmpty() ? reason : "连接服务失败");
            throw ex;
        }
    }

    @Override
    public void close() {
        try {
            this.flushOutput();
        } catch (final PnSServiceException ignored) {
            // 关闭阶段不阻塞进程退出
        }
        if (this.sharedImage != null && this.sharedImage.isMapped()) {
            // 关闭前清零共享映像的可写区。
            try {
                this.sharedImage.clearBufferRegion();
            } catch (final RuntimeException ignored) {
                // 关闭阶段不阻塞进程退出
            }
        }
        this.closeSharedImage();
        this.releaseSemaphore();
        this.attachedFlag = false;
        this.startedFlag = false;
        this.hostName = "";
        this.statusKnown = false;
        this.lastState = null;
        this.lastConnected = false;
        this.lastErrorCodeValue = 0;
        this.linkUpKnown = false;
        this.linkUp = false;
        this.resetIoState();
    }

    /**
     * Each call performs a full status read through statusEx.
     */
    public PnSState status() {
        return this.statusEx().state;
    }

    public ServiceStatus statusEx() {
        this.requireAttached();
        // With a mapping, status comes from the shared header only. The snapshot then has empty
        // wait and status texts, error code 0 (the header holds none), zero alarm counts and
        // everConnected=false; those fields are filled only on the HTTP path.
        if (this.sharedImage != null && this.sharedImage.isMapped()) {
            final boolean connectedNow = this.sharedImage.isConnected();
            final PnSState liveState = mapState(this.sharedImage.getStateCode(), connectedNow);
            final int errorCode = 0;
            // The event path gets lastConnected || connectedNow as everConnect, so
            // fireConnectedChanged reports true when the session was connected at the previous
            // read or is connected now.
            this.updateStatus(
                    liveState,
                    connectedNow,
                    errorCode,
                    this.lastConnected || connectedNow,
                    "",
                    this.sharedImage.isLinkUp() ? "true" : "false");
            return new ServiceStatus(liveState, connectedNow, errorCode);
        }
        // HTTP path with the long request timeouts; a non-200 reply or a transport error throws
        // PnSServiceException.
        final String json = this.request("GET", "api/status", null);
        final PnSState liveState = parseState(jsonField(json, "state"));
        final boolean connectedNow = "true".equals(jsonField(json, "connected"));
        // A missing or non-numeric errorCode counts as 0, which updateStatus never reports as an
        // error event.
        int errorCode = 0;
        final String errorText = jsonField(json, "errorCode");
        if (!errorText.isEmpty()) {
            try {
                errorCode = Integer.parseInt(errorText);
            } catch (final NumberFormatException ignored) {
                // 解析失败时按 0 处理
            }
        }
        final boolean everConnect = "true".equals(jsonField(json, "everConnected"));
        final String statusMessage = jsonField(json, "statusMessage");
        final String waitReason = jsonField(json, "waitReason");
        // Missing or malformed alarm counts default to 0.
        final int alarmCount = parseIntOr(jsonField(json, "alarmCount"), 0);
        final int criticalAlarmCount = parseIntOr(jsonField(json, "criticalAlarmCount"), 0);
        this.updateStatus(liveState, connectedNow, errorCode, everConnect, statusMessage, jsonField(json, "linkUp"));
        return new ServiceStatus(
                liveState, connectedNow, errorCode, waitReason, statusMessage,
                alarmCount, criticalAlarmCount, everConnect);
    }

    /** 服务状态快照。 */
    public static final class ServiceStatus {

        /**
         * Fields of the snapshot are fixed by the constructors, and its texts are never null.
         */
        final PnSState state;

        final boolean connectedFlag;

        final int errorCodeValue;

        final String waitReasonText;

        final String statusText;

        final int alarmTotal;

        final int criticalAlarms;

        final boolean everConnectedFlag;

        /**
         * Short form used by the mapped path: empty texts, zero alarm counts and everConnected
         * false.
         */
        ServiceStatus(final PnSState st, final boolean connected, final int code) {
            this(st, connected, code, "", "", 0, 0, false);
        }

        /**
         * Null texts are stored as empty strings; every other value is kept as given.
         */
        ServiceStatus(final PnSState st, final boolean connected, final int code,
                      final String waitReason, final String statusMsg,
                      final int alarmTotal, final int criticalCount, final boolean everCon) {
            this.state = st;
            this.connectedFlag = connected;
            this.errorCodeValue = code;
            this.waitReasonText = waitReason == null ? "" : waitReason;
            this.statusText = statusMsg == null ? "" : statusMsg;
            this.alarmTotal = alarmTotal;
            this.criticalAlarms = criticalCount;
            this.everConnectedFlag = everCon;
        }

        public PnSState state() {
            return this.state;
        }

        public boolean connected() {
            return this.connectedFlag;
        }

        public int errorCode() {
            return this.errorCodeValue;
        }

        /** 错误码对应的枚举。 */
        public PnSRuntimeErrorCode errorCodeEnum() {
            // Converts the stored raw code through PnSRuntimeErrorCode.fromValue on every call.
            return PnSRuntimeErrorCode.fromValue(this.errorCodeValue);
        }

        public String waitReason() {
            return this.waitReasonText;
        }

        public String statusMessage() {
            return this.statusText;
        }

        public int alarmCount() {
            return this.alarmTotal;
        }

        public int criticalAlarmCount() {
            return this.criticalAlarms;
        }

        public boolean everConnected() {
            return this.everConnectedFlag;
        }
    }

    /** GET /api/alarms 单项报警 / 条目。 */
    public static final class AlarmItem {

        final String id;

        final String severity;

        final String message;

        /**
         * Null when the reply has no occurredAt or its text does not parse as an OffsetDateTime.
         */
        final OffsetDateTime occurredAt;

        /**
         * parseAlarms sets this to 1 when the reply omits count or its value is not an integer.
         */
        final int count;

        final String source;

        /**
         * Stores values unchanged; from parseAlarms the text fields are empty rather than null
         * when missing, since jsonField never returns null.
         */
        AlarmItem(final String id, final String severity, final String message,
                  final OffsetDateTime occurredAt, final int count, final String source) {
            this.id = id;
            this.severity = severity;
            this.message = message;
            this.occurredAt = occurredAt;
            this.count = count;
            this.source = source;
        }

        public String id() {
            return this.id;
        }

        public String severity() {
            return this.severity;
        }

        public String message() {
            return this.message;
        }

        public OffsetDateTime occurredAt() {
            return this.occurredAt;
        }

        public int count() {
            return this.count;
        }

        public String source() {
            return this.source;
        }
    }

    /** IM 识别数据。 */
    public static final class ImData {

        final int vendorId;

        final int deviceId;

        final String orderId;

        final String serialNumber;

        final String hardwareRevision;

        final String softwareRevision;

        final String stationName;

        final String productName;

        final String imSupported;

        /**
         * True only when the reply holds the literal true.
         */
        final boolean im14Supported;

        final String imNote;

        final String im1TagFunction;

        final String im1TagLocation;

        final String im2Date;

        final String im3Descriptor;

        final String im4SignatureHex;

        final String projectOrderNumber;

        final String projectHardwareRelease;

        final String projectSoftwareRelease;

        /**
         * Only the im1 to im4 texts are turned from null into empty strings; other strings are
         * kept as given, which from getImData means empty when the field is absent.
         */
        ImData(final int vendorId, final int deviceId,
               final String orderId, final String serialNumber,
               final String hardwareRevision, final String softwareRevision,
               final String stationName, final String productName,
               final String imSupported, final boolean im14Supported,
               final String imNote, final String im1TagFunction,
               final String im1TagLocation, final String im2Date,
               final String im3Descriptor, final String im4SignatureHex,
               final String projectOrderNumber, final String projectHardwareRelease,
               final String projectSoftwareRelease) {
            this.vendorId = vendorId;
            this.deviceId = deviceId;
            this.orderId = orderId;
            this.serialNumber = serialNumber;
            this.hardwareRevision = hardwareRevision;
            this.softwareRevision = softwareRevision;
            this.stationName = stationName;
            this.productName = productName;
            this.imSupported = imSupported;
            this.im14Supported = im14Supported;
            this.imNote = imNote;
            this.im1TagFunction = im1TagFunction == null ? "" : im1TagFunction;
            this.im1TagLocation = im1TagLocation == null ? "" : im1TagLocation;
            this.im2Date = im2Date == null ? "" : im2Date;
            this.im3Descriptor = im3Descriptor == null ? "" : im3Descriptor;
            this.im4SignatureHex = im4SignatureHex == null ? "" : im4SignatureHex;
            this.projectOrderNumber = projectOrderNumber;
            this.projectHardwareRelease = projectHardwareRelease;
            this.projectSoftwareRelease = projectSoftwareRelease;
        }

        public int vendorId() {
            return this.vendorId;
        }

        public int deviceId() {
            return this.deviceId;
        }

        public String orderId() {
            return this.orderId;
        }

        public String serialNumber() {
            return this.serialNumber;
        }

        public String hardwareRevision() {
            return this.hardwareRevision;
        }

        public String softwareRevision() {
            return this.softwareRevision;
        }

        public String stationName() {
            return this.stationName;
        }

        public String productName() {
            return this.productName;
        }

        public String imSupported() {
            return this.imSupported;
        }

        public boolean im14Supported() {
            return this.im14Supported;
        }

        public String imNote() {
            return this.imNote;
        }

        public String im1TagFunction() {
            return this.im1TagFunction;
        }

        public String im1TagLocation() {
            return this.im1TagLocation;
        }

        public String im2Date() {
            return this.im2Date;
        }

        public String im3Descriptor() {
            return this.im3Descriptor;
        }

        public String im4SignatureHex() {
            return this.im4SignatureHex;
        }

        public String projectOrderNumber() {
            return this.projectOrderNumber;
        }

        public String projectHardwareRelease() {
            return this.projectHardwareRelease;
        }

        public String projectSoftwareRelease() {
            return this.projectSoftwareRelease;
        }
    }

    /** 解析后的过程数据地址。 */
    public static final class Address {

        /**
         * Always INPUT or OUTPUT when produced by parseAddress.
         */
        public final PnSServiceArea area;
        /**
         * parseAddress fixes slot and subslot at 1.
         */
        public final int slot;
        public final int subslot;
        public final int byteOffset;
        /**
         * Bit number 0-7 for bit addresses, and -1 for byte, word and double-word addresses.
         */
        public final int bit;
        /**
         * Bytes covered: 1 for bit and byte addresses, 2 for W and 4 for D.
         */
        public final int length;

        Address(final PnSServiceArea area, final int slot, final int subslot,
                final int byteOffset, final int bit, final int length) {
            this.area = area;
            this.slot = slot;
            this.subslot = subslot;
            this.byteOffset = byteOffset;
            this.bit = bit;
            this.length = length;
        }
    }

    /** 过程数据地址区域。 */
    public enum PnSServiceArea {
        /**
         * parseAddress produces only INPUT and OUTPUT, and the read and write paths refuse any
         * other value.
         */
        UNKNOWN,
        INPUT,
        OUTPUT,
        MEMORY,
        DB
    }

    /**
     * 解析 S7 风格地址字符串:
     * <ul>
     *   <li>位地址: {@code I0.0} / {@code Q124.0}</li>
     *   <li>字节 / 字 / 双字: {@code IB0} / {@code QW124} / {@code IDn}</li>
     * </ul>
     * 区域 / 格式 / 数值范围校验在此统一处理; 位号须在 0-7 之间, 偏移与位号不超过 65535。
     */
    public static Address parseAddress(final String address) {
        // Traced examples: "I0.0" gives INPUT, byte 0, bit 0, length 1. "QW124" gives OUTPUT,
        // offset 124, bit -1, length 2. Only the area letter ignores case, so "qw124" fails as an
        // illegal offset. "IB" fails with a missing offset.
        if (address == null || address.trim().isEmpty()) {
            throw new PnSServiceException("地址不能为空");
        }
        final String text = address.trim();
        PnSServiceArea area;
        // The two-letter DB check runs first, so "DB1" is refused here, while a lone D falls to
        // the unsupported-area branch.
        if (text.length() >= 2 && (text.charAt(0) == 'D' || text.charAt(0) == 'd')
                && (text.charAt(1) == 'B' || text.charAt(1) == 'b')) {
            throw new PnSServiceException("不支持 DB 地址: " + text);
        } else {
            final char first = Character.toUpperCase(text.charAt(0));
            if (first == 'I') {
                area = PnSServiceArea.INPUT;
            } else if (first == 'Q') {
                area = PnSServiceArea.OUTPUT;
            } else if (first == 'M') {
                throw new PnSServiceException("不支持 M 地址: " + text);
            } else {
                throw new PnSServiceException("不支持的地址区域: " + text);
            }
        }

        // 位地址形如 "字节偏移.位号", 长度固定 1 字节。
        String rest = text.substring(1);
        // Any dot makes this a bit address. A dot at either end fails, and so do a size mark
        // before the offset ("IB0.1") and a second dot in the bit part, because both parts must be
        // plain digits.
        final int dot = rest.indexOf('.');
        if (dot >= 0) {
            if (dot == 0 || dot == rest.length() - 1) {
                throw new PnSServiceException("地址格式非法 (位地址应为 I0.0 形式): " + text);
            }
            final int byteOffset = parseBoundedInt(rest.substring(0, dot), "字节偏移", text);
            // The bit part is first bounded to 65535 like an offset and then to 0-7, so "I0.8" and
            // "I0.99" both fail the bit check.
            final int bit = parseBoundedInt(rest.substring(dot + 1), "位号", text);
            if (bit < 0 || bit > 7) {
                throw new PnSServiceException("位号必须在 0-7 之间: " + text);
            }
            return new Address(area, 1, 1, byteOffset, bit, 1);
        }

        // Only uppercase B, W and D count as size marks; no mark or B both give a one-byte
        // address.
        char sizeMark = 0;
        if (!rest.isEmpty() && (rest.charAt(0) == 'B' || rest.charAt(0) == 'W' || rest.charAt(0) == 'D')) {
            sizeMark = rest.charAt(0);
            rest = rest.substring(1);
        }
        if (rest.isEmpty()) {
            throw new PnSServiceException("地址缺少偏移量: " + text);
        }
        // Offsets above 65535 fail here; whether the address fits the image is checked only when
        // it is read or written.
        final int byteOffset = parseBoundedInt(rest, "字节偏移", text);
        return switch (sizeMark) {
            case 'D' -> new Address(area, 1, 1, byteOffset, -1, 4);
            case 'W' -> new Address(area, 1, 1, byteOffset, -1, 2);
            default -> new Address(area, 1, 1, byteOffset, -1, 1);
        };
    }

    /** 读位。 */
    public boolean readBool(final String address) {
        // Rejects non-bit addresses, reads the single byte and tests the bit: "I3.5" reads input
        // byte 3 and tests mask 0x20.
        final Address addr = parseAddress(address);
        if (addr.bit < 0) {
            throw new PnSServiceException("位地址必须带位号: " + address);
        }
        final byte[] bytes = this.readAddressBytes(addr);
        return (bytes[0] & (1 << addr.bit)) != 0;
    }

    /** 读 2 字节有符号整数。 */
    public short readInt16(final String address) {
        final Address addr = parseAddress(address);
        if (addr.bit >= 0 || addr.length != 2) {
            throw new PnSServiceException("字地址必须为 2 字节且非位寻址: " + address);
        }
        final byte[] bytes = this.readAddressBytes(addr);
        // Byte order comes from ProcessDataCodec.readUInt16; the cast turns an unsigned 65535 into
        // -1.
        return (short) ProcessDataCodec.readUInt16(bytes, 0);
    }

    /** 读 4 字节有符号整数。 */
    public int readInt32(final String address) {
        final Address addr = parseAddress(address);
        if (addr.bit >= 0 || addr.length != 4) {
            throw new PnSServiceException("双字地址必须为 4 字节且非位寻址: " + address);
        }
        final byte[] bytes = this.readAddressBytes(addr);
        // The cast keeps the low 32 bits, so an unsigned 4294967295 reads as -1.
        return (int) ProcessDataCodec.readUInt32(bytes, 0);
    }

    /** 写位。 */
    public void writeBool(final String address, final boolean value) {
        final Address addr = parseAddress(address);
        if (addr.bit < 0) {
            throw new PnSServiceException("位地址必须带位号: " + address);
        }
        // 读改写: 仅位发生变化
        byte current = this.readAddressBytes(addr)[0];
        // Setting bit 3 on 0x01 gives 0x09, and clearing bit 0 of 0x09 gives 0x08. An input
        // address passes the read but is refused by writeAddressBytes.
        if (value) {
            current |= (byte) (1 << addr.bit);
        } else {
            current &= (byte) ~(1 << addr.bit);
        }
        this.writeAddressBytes(addr, new byte[]{current});
    }

    /** 写 2 字节有符号整数。 */
    public void writeInt16(final String address, final short value) {
        final Address addr = parseAddress(address);
        if (addr.bit >= 0 || addr.length != 2) {
            throw new PnSServiceException("字地址必须为 2 字节且非位寻址: " + address);
        }
        // The value is encoded by ProcessDataCodec.uInt16 and reaches shared memory before this
        // returns.
        this.writeAddressBytes(addr, ProcessDataCodec.uInt16(value));
    }

    /** 写 4 字节有符号整数。 */
    public void writeInt32(final String address, final int value) {
        final Address addr = parseAddress(address);
        if (addr.bit >= 0 || addr.length != 4) {
            throw new PnSServiceException("双字地址必须为 4 字节且非位寻址: " + address);
        }
        // Encoded by ProcessDataCodec.uInt32 and flushed to shared memory before returning, as for
        // 16-bit writes.
        this.writeAddressBytes(addr, ProcessDataCodec.uInt32(value));
    }

    /**
     * 进程数据条目。
     *
     * <p>{@link PnSService#in(int)} 得到输入区视图(只读, 写入抛异常);
     * {@link PnSService#out(int)} 得到输出区视图(可读写)。
     */
    public final class ProcessDataItem {

        /**
         * Byte offset into the chosen region. Only its sign is checked at creation; the upper
         * bound is checked on each access.
         */
        private final int offset;

        /**
         * true selects the output (buffer) region and allows writes; false selects the input
         * (area) region.
         */
        private final boolean output;

        ProcessDataItem(final int offset, final boolean output) {
            this.offset = offset;
            this.output = output;
        }

        private void checkWritable() {
            if (!this.output) {
                throw new PnSServiceException("In 只读 I (控制器→设备); 写请用 out(offset)");
            }
        }

        /**
         * Every read goes through readArea, which refreshes both regions from shared memory, so
         * two getters on one item can return different data if the service updates the image
         * between them.
         */
        private byte[] readBytes(final int length) {
            final PnSServiceArea area = this.output ? PnSServiceArea.OUTPUT : PnSServiceArea.INPUT;
            return readArea(area, this.offset, length);
        }

        /**
         * writeArea also refuses INPUT, but checkWritable fails first with a message that points
         * to out(offset); every write is flushed at once.
         */
        private void writeBytes(final byte[] value) {
            this.checkWritable();
            writeArea(PnSServiceArea.OUTPUT, this.offset, value);
        }

        public byte getContent() {
            return this.readBytes(1)[0];
        }

        public void setContent(final byte value) {
            this.writeBytes(new byte[]{value});
        }

        // ---- bool / bit / 整数 / 浮点 ----

        public byte asInt8() { return this.getContent(); }

        public void asInt8(final byte value) { this.setContent(value); }

        /**
         * Masks to 0-255, so a stored 0xFF reads as 255 here and as -1 from asInt8.
         */
        public int asUInt8() { return this.getContent() & 0xFF; }

        /**
         * Keeps only the low 8 bits, so 300 is stored as 44.
         */
        public void asUInt8(final int value) { this.setContent((byte) (value & 0xFF)); }

        public short asInt16() {
            return (short) ProcessDataCodec.readUInt16(this.readBytes(2), 0);
        }

        public void asInt16(final short value) {
            this.writeBytes(ProcessDataCodec.uInt16(value));
        }

        public int asUInt16() { return ProcessDataCodec.readUInt16(this.readBytes(2), 0); }

        public void asUInt16(final int value) { this.writeBytes(ProcessDataCodec.uInt16(value)); }

        public int asInt32() {
            return (int) ProcessDataCodec.readUInt32(this.readBytes(4), 0);
        }

        public void asInt32(final int value) {
            this.writeBytes(ProcessDataCodec.uInt32(value));
        }

        /**
         * Returns the unsigned value widened to long, 0 to 4294967295.
         */
        public long asUInt32() { return ProcessDataCodec.readUInt32(this.readBytes(4), 0); }

        public void asUInt32(final long value) { this.writeBytes(ProcessDataCodec.uInt32(value)); }

        public float asFloat() { return ProcessDataCodec.readFloat(this.readBytes(4), 0); }

        public void asFloat(final float value) { this.writeBytes(ProcessDataCodec.float32(value)); }

        /**
         * Uses the same bytes and decoder as asUInt64, so both return the same long, including its
         * sign.
         */
        public long asInt64() { return ProcessDataCodec.readUInt64(this.readBytes(8), 0); }

        public void asInt64(final long value) { this.writeBytes(ProcessDataCodec.uInt64(value)); }

        public long asUInt64() { return ProcessDataCodec.readUInt64(this.readBytes(8), 0); }

        public void asUInt64(final long value) { this.writeBytes(ProcessDataCodec.uInt64(value)); }

        public double asDouble() { return ProcessDataCodec.readDouble(this.readBytes(8), 0); }

        public void asDouble(final double value) { this.writeBytes(ProcessDataCodec.float64(value)); }

        /**
         * Reads the byte through ProcessDataCodec.boolBit0. The setter below writes the whole byte
         * as 0 or 1, clearing bits 1-7, unlike setBit.
         */
        public boolean asBool() {
            return ProcessDataCodec.boolBit0(this.getContent());
        }

        /** 写 0 / 1。 */
        public void asBool(final boolean value) {
            this.setContent(value ? (byte) 1 : (byte) 0);
        }

        /** 取指定位 (0-7)。 */
        public boolean getBit(final int bit) {
            // Works on input and output items alike; the range check comes before the read.
            if (bit < 0 || bit > 7) {
                throw new PnSServiceException("位索引必须在 0-7 之间: " + bit);
            }
            return (this.getContent() & (1 << bit)) != 0;
        }

        /** 写指定位, 仅修改该位。 */
        public void setBit(final int bit, final boolean value) {
            // Writability is checked before the range and before any read; the byte is then read,
            // changed and written back, so other bits keep their values.
            this.checkWritable();
            if (bit < 0 || bit > 7) {
                throw new PnSServiceException("位索引必须在 0-7 之间: " + bit);
            }
            byte b = this.getContent();
            if (value) {
                b |= (byte) (1 << bit);
            } else {
                b &= (byte) ~(1 << bit);
            }
            this.setContent(b);
        }
    }

    /** 获取输入过程影像视图。 */
    public ProcessDataItem in(final int offset) {
        // Only the lower bound is checked here; an offset past the image fails later in readArea
        // or writeArea.
        if (offset < 0) {
            throw new PnSServiceException("偏移不能为负: " + offset);
        }
        return new ProcessDataItem(offset, false);
    }

    /** 获取输出过程影像视图。 */
    public ProcessDataItem out(final int offset) {
        if (offset < 0) {
            throw new PnSServiceException("偏移不能为负: " + offset);
        }
        return new ProcessDataItem(offset, true);
    }

    /**
     * 取两方向完整快照。
     *
     * @return {@code byte[2][]}: index 0 = Out 区 (可写), 1 = In 区 (只读)。
     */
    public byte[][] getIo() {
        this.requireAttached();
        if (this.sharedImage == null || !this.sharedImage.isMapped()) {
            throw new PnSServiceException("过程数据未就绪, 无法读写 IO");
        }
        // Index 0 is the buffer region (readBufferRegion) and index 1 the area region with its
        // leading bytes stripped (readAreaRegion). Neither goes through the length clamp used by
        // readArea.
        return new byte[][]{
                this.sharedImage.readBufferRegion(),
                this.sharedImage.readAreaRegion()};
    }

    /** 读完整 In 区快照。 */
    public byte[] read() {
        // Returns the area region from getIo, which skips clampLength, so it can be longer than
        // the inputLength reported by /api/io.
        final byte[][] all = this.getIo();
        return all[1] == null ? new byte[0] : all[1];
    }

    /** 写 Out 区。 */
    public void write(final byte[] io) {
        // Writes from offset 0 of the output region. Bytes beyond data.length keep their values,
        // and data longer than the clamped output length throws before anything changes.
        this.writeArea(PnSServiceArea.OUTPUT, 0, io);
    }

    /** 写单字节 Out[offset]。 */
    public void setByte(final int offset, final int value) {
        // Only the low 8 bits of value are kept: 0x1FF is written as 0xFF.
        this.writeArea(PnSServiceArea.OUTPUT, offset, new byte[]{(byte) value});
    }

    /** 当前活动报警列表。 */
    public List<AlarmItem> getAlarms() {
        this.requireAttached();
        // Uses the long request timeouts; the reply must be a JSON array.
        final String json = this.request("GET", "api/alarms", null);
        return parseAlarms(json, "/api/alarms");
    }

    /** 历史报警列表。 */
    public List<AlarmItem> getAlarmHistory() {
        this.requireAttached();
        final String json = this.request("GET", "api/alarms/history", null);
        return parseAlarms(json, "/api/alarms/history");
    }

    /**
     * Checks only that the reply starts with '['. Each outermost object found by splitJsonObjects
     * becomes one item, so "[]" gives an empty list.
     */
    private List<AlarmItem> parseAlarms(final String json, final String path) {
        final var trimmed = json.trim();
        if (!trimmed.startsWith("[")) {
            throw new PnSServiceException("服务返回 " + path + " 响应不是 JSON 数组: " + json);
        }
        final List<AlarmItem> result = new ArrayList<>();
        for (final String obj : splitJsonObjects(json)) {
            result.add(new AlarmItem(
                    jsonField(obj, "id"),
                    jsonField(obj, "severity"),
                    jsonField(obj, "message"),
                    parseTime(jsonField(obj, "occurredAt")),
                    parseIntOr(jsonField(obj, "count"), 1),
                    jsonField(obj, "source")));
        }
        return result;
    }

    /** 确认单条报警。 */
    public void ackAlarm(final String id) {
        this.requireAttached();
        if (id == null || id.trim().isEmpty()) {
            throw new PnSServiceException("报警 ID 不能为空");
        }
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled; a"b becomes a\"b. Other characters are sent unchanged.
        final var safeId = id
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
        final var body = "{\"id\":\"" + safeId + "\"}";
        final String json = this.request("POST", "api/alarms/ack", body);
        // Acceptance requires ok to be literally true; the error text falls back to the raw reply
        // when there is no message.
        if (!"true".equals(jsonField(json, "ok"))) {
            final var msg = jsonField(json, "message");
            throw new PnSServiceException("服务拒绝确认报警: " + (msg.isEmpty() ? json : msg));
        }
    }

    /** 一次确认所有活动报警, 返回确认条数。 */
    public int ackAllAlarms() {
        this.requireAttached();
        final String json = this.request("POST", "api/alarms/ack-all", null);
        // A missing or non-numeric count gives 0.
        return parseIntOr(jsonField(json, "acknowledgedCount"), 0);
    }

    /** 从站 IM 识别数据 (Identification&Maintenance)。 */
    public ImData getImData() {
        this.requireAttached();
        final String json = this.request("GET", "api/im", null);
        return new ImData(
                parseIntOr(jsonField(json, "vendorId"), 0),
                parseIntOr(jsonField(json, "deviceId"), 0),
                jsonField(json, "orderId"),
                jsonField(json, "serialNumber"),
                jsonField(json, "hardwareRevision"),
                jsonField(json, "softwareRevision"),
                jsonField(json, "stationName"),
                jsonField(json, "productName"),
                jsonField(json, "imSupported"),
                "true".equals(jsonField(json, "im14Supported")),
                jsonField(json, "imNote"),
                jsonField(json, "im1TagFunction"),
                jsonField(json, "im1TagLocation"),
                jsonField(json, "im2Date"),
                jsonField(json, "im3Descriptor"),
                jsonField(json, "im4SignatureHex"),
                jsonField(json, "projectOrderNumber"),
                jsonField(json, "projectHardwareRelease"),
                jsonField(json, "projectSoftwareRelease"));
    }

    /** 从站维护复位。 */
    public void resetDevice(final String mode) {
        this.requireAttached();
        if (mode == null || mode.trim().isEmpty()) {
            throw new PnSServiceException("复位模式不能为空 (communication/factory)");
        }
        // The mode is trimmed and lowercased with the root locale before the check, so " Factory "
        // is accepted and sent as factory; only these two words reach the request body.
        final String m = mode.trim().toLowerCase(Locale.ROOT);
        if (!"communication".equals(m) && !"factory".equals(m)) {
            throw new PnSServiceException("复位模式必须为 communication/factory: " + mode);
        }
        final String body = "{\"mode\":\"" + m + "\"}";
        final String json = this.request("POST", "api/reset", body);
        if (!"true".equals(jsonField(json, "ok"))) {
            final var msg = jsonField(json, "message");
            throw new PnSServiceException("服务拒绝复位从站: " + (msg.isEmpty() ? json : msg));
        }
    }

    /**
     * 取运行时诊断快照 (WebAPI /api/diag)。
     */
    public PnSDiagSnapshot getDiag() {
        this.requireAttached();
        // Numeric fields that are missing or not whole numbers become 0, and boolean fields are
        // true only for the literal true.
        final String json = this.request("GET", "api/diag", null);
        final PnSDiagSnapshot snapshot = new PnSDiagSnapshot();
        snapshot.fill(
                "true".equals(jsonField(json, "ok")),
                "true".equals(jsonField(json, "sharedMemoryMapped")),
                jsonField(json, "message"),
                jsonField(json, "state"),
                "true".equals(jsonField(json, "linkUp")),
                "true".equals(jsonField(json, "connected")),
                parseLongOr(jsonField(json, "activeIocrCount"), 0),
                parseLongOr(jsonField(json, "iocrActive"), 0),
                parseLongOr(jsonField(json, "iocrHealthy"), 0),
                parseLongOr(jsonField(json, "heartbeat"), 0),
                parseLongOr(jsonField(json, "cycleCounter"), 0),
                parseLongOr(jsonField(json, "lastError"), 0),
                parseLongOr(jsonField(json, "rxFrames"), 0),
                parseLongOr(jsonField(json, "txFrames"), 0),
                parseLongOr(jsonField(json, "rxRtFrames"), 0),
                parseLongOr(jsonField(json, "txRtFrames"), 0),
                parseLongOr(jsonField(json, "droppedFrames"), 0),
                parseLongOr(jsonField(json, "invalidFrames"), 0),
                parseLongOr(jsonField(json, "watchdogTrips"), 0),
                parseLongOr(jsonField(json, "lastRxTsc"), 0),
                parseLongOr(jsonField(json, "lastTxTsc"), 0),
                parseLongOr(jsonField(json, "inputAreaLength"), 0),
                parseLongOr(jsonField(json, "outputAreaLength"), 0),
                parseLongOr(jsonField(json, "stackCycles"), 0),
                parseLongOr(jsonField(json, "stackFramesRx"), 0),
                parseLongOr(jsonField(json, "stackFramesTx"), 0),
                parseLongOr(jsonField(json, "stackMissedTicks"), 0),
                parseLongOr(jsonField(json, "stackMaxJitterUs"), 0),
                parseLongOr(jsonField(json, "stackAlarmRxCount"), 0),
                parseLongOr(jsonField(json, "stackAlarmTxAckOk"), 0),
                parseLongOr(jsonField(json, "stackAlarmTxAckFail"), 0),
                parseLongOr(jsonField(json, "stackAlarmAckPending"), 0),
                parseLongOr(jsonField(json, "stackAlarmMaintState"), 0),
                parseLongOr(jsonField(json, "stackAlarmLastArep"), 0),
                parseLongOr(jsonField(json, "stackAlarmLastSlot"), 0),
                parseLongOr(jsonField(json, "stackAlarmLastSubslot"), 0),
                parseLongOr(jsonField(json, "stackAlarmLastType"), 0),
                parseLongOr(jsonField(json, "stackAlarmLastSeq"), 0),
                parseLongOr(jsonField(json, "stackAlarmLastUsi"), 0),
                parseLongOr(jsonField(json, "stackAlarmLastLen"), 0),
                parseIntOr(jsonField(json, "errorCode"), 0),
                jsonField(json, "timestamp"));
        return snapshot;
    }

    /** {@link #getDiag()} 的命名变体。 */
    public PnSDiagSnapshot diagSnapshot() {
        return this.getDiag();
    }

    /** 用户级记录。 */
    public static final class UserRecord {

        final int slot;

        final int subslot;

        final int index;

        final int length;

        final String dataHex;

        UserRecord(final int slot, final int subslot, final int index,
                   final int length, final String dataHex) {
            this.slot = slot;
            this.subslot = subslot;
            this.index = index;
            this.length = length;
            this.dataHex = dataHex == null ? "" : dataHex;
        }

        public int slot() {
            return this.slot;
        }

        public int subslot() {
            return this.subslot;
        }

        public int index() {
            return this.index;
        }

        public int length() {
            return this.length;
        }

        public String dataHex() {
            return this.dataHex;
        }
    }

    /** GET /api/records 全量返回。 */
    public static final class UserRecords {

        final UserRecord[] records;

        /**
         * Taken from the reply's count field, independent of how many records were parsed.
         */
        final int count;

        final String timestamp;

        UserRecords(final UserRecord[] records, final int count, final String ts) {
            // A null record array becomes empty and a null timestamp an empty string; count is
            // kept as given and need not match the array length.
            this.records = records == null ? new UserRecord[0] : records;
            this.count = count;
            this.timestamp = ts == null ? "" : ts;
        }

        public UserRecord[] records() {
            return this.records;
        }

        public int count() {
            return this.count;
        }

        public String timestamp() {
            return this.timestamp;
        }
    }

    /** 用户级记录。 */
    public UserRecords getRecords() {
        this.requireAttached();
        final String json = this.request("GET", "api/records", null);
        final List<UserRecord> rows = new ArrayList<>();
        // Records are read from the first '[' through the last ']' in the reply; without such a
        // pair the list is empty, but count and timestamp are still read.
        final int arrStart = json.indexOf('[');
        final int arrEnd = json.lastIndexOf(']');
        final var arr = arrStart >= 0 && arrEnd > arrStart
                ? json.substring(arrStart, arrEnd + 1) : "[]";
        for (final String obj : splitJsonObjects(arr)) {
            rows.add(new UserRecord(
                    parseIntOr(jsonField(obj, "slot"), 0),
                    parseIntOr(jsonField(obj, "subslot"), 0),
                    parseIntOr(jsonField(obj, "index"), 0),
                    parseIntOr(jsonField(obj, "length"), 0),
                    jsonField(obj, "dataHex")));
        }
        return new UserRecords(rows.toArray(new UserRecord[0]),
                parseIntOr(jsonField(json, "count"), 0),
                jsonField(json, "timestamp"));
    }

    /**
     * 读整个区域的有效字节。
     */
    public byte[] readArea(final PnSServiceArea area) {
        // Returns a copy of the valid prefix: with a reported length of 10 and a 64-byte snapshot
        // it returns 10 bytes, and with 0 or 100 reported it returns all 64.
        this.requireAttached();
        if (area != PnSServiceArea.INPUT && area != PnSServiceArea.OUTPUT) {
            throw new PnSServiceException("区域非法: " + area);
        }
        final byte[][] data = this.refreshIoBuffers();
        final byte[] buf = area == PnSServiceArea.INPUT ? data[1] : data[0];
        final int valid = area == PnSServiceArea.INPUT ? inputLength : outputLength;
        final int len = clampLength(valid, buf.length);
        final byte[] result = new byte[len];
        System.arraycopy(buf, 0, result, 0, len);
        return result;
    }

    /** 读片段区域字节。 */
    public byte[] readArea(final PnSServiceArea area, final int offset, final int length) {
        this.requireAttached();
        if (area != PnSServiceArea.INPUT && area != PnSServiceArea.OUTPUT) {
            throw new PnSServiceException("区域非法: " + area);
        }
        if (offset < 0 || length < 0) {
            throw new PnSServiceException("offset / length 不能为负");
        }
        // Bounds use the same clamped length; offset plus length may equal it, and length 0
        // returns an empty copy.
        final byte[][] data = this.refreshIoBuffers();
        final byte[] buf = area == PnSServiceArea.INPUT ? data[1] : data[0];
        final int valid = area == PnSServiceArea.INPUT ? inputLength : outputLength;
        final int bufLen = clampLength(valid, buf.length);
        if (offset + length > bufLen) {
            throw new PnSServiceException("区域越界: 偏移 " + offset + " + 长度 " + length
                    + " 超出过程映像区 " + bufLen + " 字节");
        }
        final byte[] result = new byte[length];
        System.arraycopy(buf, offset, result, 0, length);
        return result;
    }

    /** 写全量区域字节。 */
    public void writeArea(final PnSServiceArea area, final byte[] data) {
        this.writeArea(area, 0, data);
    }

    /** 写片段区域字节。 */
    public void writeArea(final PnSServiceArea area, final int offset, final byte[] data) {
        this.requireAttached();
        if (area == PnSServiceArea.INPUT) {
            throw new PnSServiceException("I 区 (控制器 -> 设备) 只读, 不支持写");
        }
        if (area != PnSServiceArea.OUTPUT) {
            throw new PnSServiceException("区域非法: " + area);
        }
        if (data == null || data.length == 0) {
            throw new PnSServiceException("写数据不能为空");
        }
        if (offset < 0) {
            throw new PnSServiceException("offset 不能为负");
        }
        // Refreshing first loads the current output region, unless pending local writes are kept,
        // so the copy below patches the latest image.
        this.refreshIoBuffers();
        final byte[] buf = this.outputBuffer;
        final int bufLen = clampLength(this.outputLength, buf.length);
        final int end = offset + data.length;
        if (end > bufLen) {
            throw new PnSServiceException("区域越界: 偏移 " + offset + " + 长度 " + data.length
                    + " 超出过程映像区 " + bufLen + " 字节");
        }
        System.arraycopy(data, 0, buf, offset, data.length);
        // The dirty range normally covers only this write because flushOutput runs right after; it
        // grows only when an earlier flush threw and left bytes pending.
        if (this.dirtyStart < 0) {
            this.dirtyStart = offset;
            this.dirtyEnd = end;
        } else {
            this.dirtyStart = Math.min(this.dirtyStart, offset);
            this.dirtyEnd = Math.max(this.dirtyEnd, end);
        }
        this.outputDirty = true;
        // Writes straight through to shared memory, so a normal return means the bytes and the
        // write flag are in the mapping.
        this.flushOutput();
    }

    /** POST 动作应答的内部表示, 调用方据此决定成功或失败原因。 */
    private static final class CallResult {

        /**
         * True only when the reply's ok field is literally true.
         */
        boolean ok;

        /**
         * The reply's message, or the whole reply body when ok is false and no message was given.
         */
        String message;

        int errorCode;
    }

    /**
     * Sends an empty-bodied POST with the long timeouts; transport errors and non-200 replies
     * throw instead of returning a result.
     */
    private CallResult postAction(final String route) {
        final String json = this.request("POST", route, null);
        final CallResult result = new CallResult();
        result.ok = "true".equals(jsonField(json, "ok"));
        result.message = jsonField(json, "message");
        result.errorCode = parseIntOr(jsonField(json, "errorCode"), 0);
        if (!result.ok && result.message.isEmpty()) {
            result.message = json;
        }
        return result;
    }

    /**
     * send calls this too, so every HTTP call, including status and diagnostics, needs an attached
     * instance.
     */
    private void requireAttached() {
        if (!this.attachedFlag) {
            throw new PnSServiceException("会话未建立 (请先 start() 或 WebAPI connect)");
        }
    }

    private static void setUnknownError(final String message) {
        setLastError(PnSErr.UNKNOWN, message);
    }

    /**
     * A null or empty message becomes the fixed not-ready text and a null code becomes UNKNOWN;
     * both fields change together under LOCK, so a reader never pairs one call's message with
     * another call's code.
     */
    private static void setLastError(final PnSErr code, final String message) {
        final String msg = message == null || message.isEmpty() ? "服务未就绪" : message;
        synchronized (LOCK) {
            lastErrorMessage = msg;
            lastErrorEnum = code == null ? PnSErr.UNKNOWN : code;
        }
    }

    // ================================================================
    // 静态服务状态
    // ================================================================

    /** 静态调用结果缓存，避免每次命令都访问服务状态端点。 */
    private static CachedStatus fetchCachedStatus() {
        // A call at 0 ms fetches, one at 15 ms returns the cached entry and one at 25 ms fetches
        // again. The HTTP fetch runs outside LOCK, so concurrent callers may each fetch and the
        // last to finish sets the cache; failures are cached too, as the unavailable placeholder.
        final long now = System.nanoTime();
        synchronized (LOCK) {
            if (cacheValid && (now - cacheTimeNanos) / 1_000_000 < IO_SNAPSHOT_CACHE_MS) {
                return cachedStatus;
            }
        }
        CachedStatus fresh;
        try {
            final String json = fetchStatusJson();
            if (json == null) {
                setUnknownError("服务未就绪");
                fresh = CachedStatus.unavailable();
            } else {
                fresh = parseStatus(json);
                if (fresh == null) {
                    setUnknownError("服务未就绪");
                    fresh = CachedStatus.unavailable();
                }
            }
        } catch (final RuntimeException ex) {
            setUnknownError("服务未就绪");
            fresh = CachedStatus.unavailable();
        }
        synchronized (LOCK) {
            cachedStatus = fresh;
            // The time is taken after the fetch, so the window starts when the data arrived rather
            // than when the call began.
            cacheTimeNanos = System.nanoTime();
            cacheValid = true;
        }
        return fresh;
    }

    /**
     * Returns null only for null or empty input. A disconnected reply with neither text gets the
     * fixed not-ready text in both; otherwise an empty wait reason takes the status message.
     */
    private static CachedStatus parseStatus(final String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        final PnSState state = parseState(jsonField(json, "state"));
        final boolean connected = "true".equals(jsonField(json, "connected"));
        String statusMessage = jsonField(json, "statusMessage");
        String waitReason = jsonField(json, "waitReason");
        if ((statusMessage == null || statusMessage.isEmpty())
                && (waitReason == null || waitReason.isEmpty())
                && !connected) {
            statusMessage = "服务未就绪";
            waitReason = "服务未就绪";
        }
        if (waitReason == null || waitReason.isEmpty()) {
            waitReason = statusMessage;
        }
        return new CachedStatus(state, connected, waitReason, statusMessage);
    }

    private static String fetchStatusJson() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) URI
                    .create("http://127.0.0.1:" + DEFAULT_PORT + "/api/status")
                    .toURL()
                    .openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(QUICK_TIMEOUT_MS);
            connection.setReadTimeout(QUICK_TIMEOUT_MS);
            final int code = connection.getResponseCode();
            try (InputStream stream = code >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream()) {
                final String raw = stream == null
                        ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                return code == 200 ? raw : null;
            }
        } catch (final IOException ex) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Case-sensitive mapping of service state names: two names give STARTING and three give
     * RUNNING, while an empty or unknown name gives UNKNOWN. "Ready" gives RUNNING and "ready"
     * gives UNKNOWN.
     */
    private static PnSState parseState(final String text) {
        if (text == null) {
            return PnSState.UNKNOWN;
        }
        return switch (text) {
            case "Stopped" -> PnSState.STOPPED;
            case "Initialized", "Connecting" -> PnSState.STARTING;
            case "Parameterized", "Ready", "DataExchange" -> PnSState.RUNNING;
            case "Aborted" -> PnSState.ERROR;
            case "ConfigError" -> PnSState.CONFIG_ERROR;
            default -> PnSState.UNKNOWN;
        };
    }

    /**
     * Immutable status used by the static query methods; its texts are never null.
     */
    private static final class CachedStatus {

        final PnSState state;

        final boolean connected;

        final String waitReason;

        final String statusMessage;

        CachedStatus(final PnSState state,
                     final boolean connected,
                     final String waitReason,
                     final String statusMessage) {
            this.state = state;
            this.connected = connected;
            this.waitReason = waitReason == null ? "" : waitReason;
            this.statusMessage = statusMessage == null ? "" : statusMessage;
        }

        static CachedStatus unavailable() {
            return new CachedStatus(PnSState.UNKNOWN, false, "服务未就绪", "服务未就绪");
        }
    }

    // ================================================================
    // 服务定位
    // ================================================================

    private static boolean isWindows() {
        // Looks for "win" in the lowercased os.name property, using an empty default when the
        // property is unset.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Null or blank counts as local; otherwise only these four literal forms match, so any other
     * host name counts as remote and skips the launch.
     */
    private static boolean isLocalHost(final String host) {
        if (host == null || host.trim().isEmpty()) {
            return true;
        }
        final var h = host.trim();
        return h.equalsIgnoreCase("127.0.0.1")
                || h.equalsIgnoreCase("localhost")
                || h.equalsIgnoreCase("::1")
                || h.equalsIgnoreCase("0.0.0.0");
    }

    /** 本地 Windows 目标时用 sc 启动服务, 并等待 WebAPI 端口可连接。 */
    private static void startLocalService(final String host) {
        // Remote hosts and non-Windows systems return at once without probing anything.
        if (!isLocalHost(host)) {
            return;
        }
        if (!isWindows()) {
            return;
        }
        // 依次尝试启动服务, 失败忽略。
        final var names = new String[]{ServiceControl.WINDOWS_SERVICE_NAME};
        // Each sc start call waits for its process to exit; the exit code and any exception are
        // ignored, because the port probe below detects a service that was already running.
        for (final String name : names) {
            try {
                final Process proc = new ProcessBuilder(ServiceControl.SC_EXE, "start", name)
                        .redirectErrorStream(true).start();
                proc.waitFor();
            } catch (Exception ignored) {
            }
        }
        // 轮询 WebAPI 端口, 最多 10 秒。
        final long deadline = System.currentTimeMillis() + 10000;
        Exception last = null;
        while (System.currentTimeMillis() < deadline) {
            try (final Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", DEFAULT_PORT), 400);
                return;
            } catch (Exception e) {
                last = e;
            }
            try {
                // An interrupt restores the thread's interrupt flag and ends polling early, which
                // then throws with the last connect error.
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The message carries the last connect error; if no attempt was made, the generic text is
        // used.
        throw new PnSServiceException(last == null ? "服务未能启动。" : "服务未能启动: " + last.getMessage());
    }

    // ================================================================
    // 命名信号量（实时独占锁）
    // ================================================================

    private interface SemaphoreLibrary extends StdCallLibrary {

        /**
         * Binds kernel32 through JNA with the stdcall convention when the interface is first used.
         */
        SemaphoreLibrary INSTANCE = Native.load("kernel32", SemaphoreLibrary.class);

        /**
         * For a name that already exists, CreateSemaphoreW opens that semaphore and ignores the
         * counts, so every process shares one object.
         */
        WinNT.HANDLE CreateSemaphoreW(Pointer attrs, int initialCount, int maxCount,
                                      WString name);

        boolean ReleaseSemaphore(WinNT.HANDLE handle, int releaseCount, IntByReference previous);
    }

    /**
     * 命名信号量持有操作 ({@code WaitForSingleObject(timeout=0)}):
     *
     * <ol>
     *   <li>{@code CreateSemaphore(initial=1, max=1, name=SEMAPHORE_NAME)};</li>
     *   <li>{@code WaitForSingleObject(handle, 0)};信号量已被其他持有者占有时立即返回
     *       {@code WAIT_TIMEOUT} (0x102), 本法映射为 {@link PnSServiceException};</li>
     *   <li>成功后 handle 与持有标记保留到 {@link #close()}。</li>
     * </ol>
     */
    private void acquireSemaphore() {
        if (!isWindows()) {
            throw new PnSServiceException("PnSService 实时连接仅支持 Windows");
        }
        final Kernel32 k32 = Kernel32.INSTANCE;
        // max count 1, initial 1 → 仅持有者可 WaitFor 成功
        final WinNT.HANDLE handle = SemaphoreLibrary.INSTANCE.CreateSemaphoreW(
                null, 1, 1, new WString(SEMAPHORE_NAME));
        // A null handle means creating or opening failed; the Win32 error code goes into the
        // message.
        if (handle == null) {
            final int err = k32.GetLastError();
            throw new PnSServiceException("CreateSemaphore 失败 (系统错误码 " + err + ")");
        }
        // A zero timeout makes the wait a non-blocking test: success takes the only count, so
        // other callers' waits fail until it is released. Any other result closes the handle and
        // throws.
        final int waitResult = k32.WaitForSingleObject(handle, 0);
        if (waitResult != WinNT.WAIT_OBJECT_0) {
            k32.CloseHandle(handle);
            throw new PnSServiceException(
                    "PnS 实时连接已被另一个实例占用; 请先断开已有实例");
        }
        // Kept until releaseSemaphore, which close() and a failed start() call.
        this.semaphoreHandle = handle;
        this.semaphoreHeld = true;
    }

    private void releaseSemaphore() {
        if (!this.semaphoreHeld) {
            return;
        }
        // Flags are cleared before the native calls, so the release and close run at most once per
        // acquired handle.
        this.semaphoreHeld = false;
        final WinNT.HANDLE handle = this.semaphoreHandle;
        this.semaphoreHandle = null;
        if (handle == null) {
            return;
        }
        final Kernel32 k32 = Kernel32.INSTANCE;
        // Returning the count lets the next caller's zero-timeout wait succeed; a failed release
        // is not reported, and the handle is closed either way.
        if (!SemaphoreLibrary.INSTANCE.ReleaseSemaphore(handle, 1, null)) {
            // 释放失败不抛出。句柄总是关闭。
            if (k32.GetLastError() != WinNT.ERROR_TOO_MANY_POSTS) {
            }
        }
        k32.CloseHandle(handle);
    }

    // ================================================================
    // 共享内存映像打开 / 关闭
    // ================================================================

    private void openSharedImage() {
        // Reuses an existing SharedImage object when there is one; an image that is already mapped
        // returns at once.
        if (this.sharedImage != null && this.sharedImage.isMapped()) {
            return;
        }
        final SharedImage image = this.sharedImage != null ? this.sharedImage : new SharedImage();
        image.open();
        // 首次访问验证映像存在且输入 / 输出长度已知
        final var header = image.readHeader();
        // A length of 0 in either region means the service has not published the IO sizes yet; the
        // mapping is released and the error thrown, so start() or connect() fails.
        if (header.areaLength == 0 || header.bufferLength == 0) {
            image.release();
            throw new PnSServiceException("过程映像长度为 0 (Q=" + header.areaLength
                    + " I=" + header.bufferLength + "; 服务尚未下发 IO 尺寸)");
        }
        // Assigned only after validation, so a failed open leaves the previous value, which the
        // callers' failure paths then close.
        this.sharedImage = image;
    }

    private void closeSharedImage() {
        // The field is cleared before release, so later IO calls find no mapping and throw instead
        // of touching an unmapped view.
        final SharedImage image = this.sharedImage;
        this.sharedImage = null;
        if (image != null) {
            image.release();
        }
    }

    /**
     * A connected header always gives RUNNING. Otherwise codes 3 and 4 give STARTING, 5 gives
     * ERROR, and every other code, 0 included, gives STOPPED.
     */
    private static PnSState mapState(final int innerState, final boolean connected) {
        if (connected) {
            return PnSState.RUNNING;
        }
        return switch (innerState) {
            case 3, 4 -> PnSState.STARTING;
            case 5 -> PnSState.ERROR;
            default -> PnSState.STOPPED;
        };
    }

    // ================================================================
    // 终结兜底
    // ================================================================

    @Override
    protected void finalize() {
        // Runs close() if the collector finalizes the object and drops runtime exceptions, so an
        // instance never closed explicitly still releases the mapping and semaphore when
        // finalization happens.
        try {
            this.close();
        } catch (final RuntimeException ignored) {
            // 终结阶段忽略异常
        }
    }

    // ================================================================
    // 地址级读写
    // ================================================================

    /** 读单地址整字节串。 */
    private byte[] readAddressBytes(final Address addr) {
        this.requireAttached();
        // MEMORY, DB and UNKNOWN are refused. The bound uses the clamped valid length: with 12
        // valid output bytes, QW10 ends at 12 and succeeds, while QW11 ends at 13 and throws.
        if (addr.area != PnSServiceArea.INPUT && addr.area != PnSServiceArea.OUTPUT) {
            throw new PnSServiceException("不支持 M/DB 地址");
        }
        final byte[][] data = this.refreshIoBuffers();
        final byte[] buf = addr.area == PnSServiceArea.INPUT ? data[1] : data[0];
        final int valid = addr.area == PnSServiceArea.INPUT ? inputLength : outputLength;
        final int len = clampLength(valid, buf.length);
        if (addr.byteOffset + addr.length > len) {
            throw new PnSServiceException("地址越界: 偏移 " + addr.byteOffset + " + 长度 "
                    + addr.length + " 超出过程映像区 " + len + " 字节");
        }
        final byte[] result = new byte[addr.length];
        System.arraycopy(buf, addr.byteOffset, result, 0, addr.length);
        return result;
    }

    /** 写单地址字节串。 */
    private void writeAddressBytes(final Address addr, final byte[] data) {
        this.requireAttached();
        // Input is refused before the generic area check so callers get the read-only message; the
        // bound uses data.length rather than addr.length.
        if (addr.area == PnSServiceArea.INPUT) {
            throw new PnSServiceException("I 区 (控制器 -> 设备) 只读, 不支持写");
        }
        if (addr.area != PnSServiceArea.OUTPUT) {
            throw new PnSServiceException("不支持 M/DB 地址");
        }
        // Refresh, patch, dirty-range merge and flush follow the same sequence as writeArea.
        this.refreshIoBuffers();
        final byte[] buf = this.outputBuffer;
        final int limit = clampLength(this.outputLength, buf.length);
        final int end = addr.byteOffset + data.length;
        if (end > limit) {
            throw new PnSServiceException("地址越界: 偏移 " + addr.byteOffset + " + 长度 "
                    + data.length + " 超出过程映像区 " + limit + " 字节");
        }
        System.arraycopy(data, 0, buf, addr.byteOffset, data.length);
        if (this.dirtyStart < 0) {
            this.dirtyStart = addr.byteOffset;
            this.dirtyEnd = end;
        } else {
            this.dirtyStart = Math.min(this.dirtyStart, addr.byteOffset);
            this.dirtyEnd = Math.max(this.dirtyEnd, end);
        }
        this.outputDirty = true;
        this.flushOutput();
    }

    // ================================================================
    // 刷新
    // ================================================================

    /** 刷新双缓冲; 返回 {@code [out, in]}; 共享映像不可用时抛异常。 */
    private byte[][] refreshIoBuffers() {
        // Each call re-reads both regions from the mapping, with no caching here. The buffer
        // region (readBufferRegion) becomes outputBuffer and the area region (readAreaRegion)
        // becomes inputBuffer. The returned pair is therefore [buffer region, area region], and
        // callers take index 1 for INPUT and index 0 for OUTPUT.
        if (this.sharedImage == null || !this.sharedImage.isMapped()) {
            throw new PnSServiceException("过程数据未就绪, 无法读写 IO");
        }
        final byte[] areaPayload = this.sharedImage.readAreaRegion();
        final byte[] bufferPayload = this.sharedImage.readBufferRegion();
        // When the output region has changed size, the new snapshot replaces the local copy even
        // if writes were pending.
        if (this.outputDirty && outputBuffer.length == bufferPayload.length) {
            // 本地输出脏数据优先，避免刷新覆盖尚未写回共享内存输出区。
        } else {
            this.outputBuffer = bufferPayload;
        }
        // Input is always replaced, because nothing writes to it locally.
        this.inputBuffer = areaPayload;
        this.ioLoaded = true;
        this.lastIoRefreshNanos = System.nanoTime();
        return new byte[][]{this.outputBuffer, this.inputBuffer};
    }

    /** 把 Out 脏片段写回共享内存映像。 */
    private void flushOutput() {
        // Returns without touching memory when nothing is pending.
        if (!this.outputDirty || this.dirtyStart < 0) {
            return;
        }
        if (this.sharedImage == null || !this.sharedImage.isMapped()) {
            throw new PnSServiceException("过程数据未就绪, 无法提交 IO");
        }
        // A dirty range [4, 8) copies outputBuffer[4..7] and writes those 4 bytes at payload
        // offset 4.
        final int length = this.dirtyEnd - this.dirtyStart;
        final byte[] slice = new byte[length];
        System.arraycopy(this.outputBuffer, this.dirtyStart, slice, 0, length);
        this.sharedImage.writeBytes(this.dirtyStart, slice);
        // Pending state is cleared only after writeBytes returns, so a throw leaves the range for
        // the next flush.
        this.outputDirty = false;
        this.dirtyStart = -1;
        this.dirtyEnd = -1;
    }

    /**
     * Zero lengths make clampLength use the full snapshot lengths until refreshIoLengths runs
     * again.
     */
    private void resetIoState() {
        this.outputBuffer = new byte[0];
        this.inputBuffer = new byte[0];
        this.ioLoaded = false;
        this.lastIoRefreshNanos = 0;
        this.outputDirty = false;
        this.dirtyStart = -1;
        this.dirtyEnd = -1;
        this.lastIopsSum = -1;
        this.inputLength = 0;
        this.outputLength = 0;
    }

    // ================================================================
    // 长度辅助
    // ================================================================

    /** 服务报告的长度有效 (大于 0 且小于缓冲长度) 时取之, 否则取缓冲长度。 */
    private static int clampLength(final int valid, final int bufferLen) {
        // Valid 10 with a 64-byte buffer gives 10; valid 0, -1, or 64 and above give 64.
        return valid <= 0 || valid >= bufferLen ? bufferLen : valid;
    }

    /** 拉取过程映像长度 (/api/io);失败不阻塞连接。 */
    private void refreshIoLengths() {
        // Lengths are zeroed before the request, so a failed or partial reply leaves them unknown
        // rather than stale; the 500 ms quick timeouts apply.
        this.inputLength = 0;
        this.outputLength = 0;
        try {
            final String json = this.requestQuick("GET", "api/io", null);
            this.inputLength = parseIntOr(jsonField(json, "inputLength"), 0);
            this.outputLength = parseIntOr(jsonField(json, "outputLength"), 0);
        } catch (final RuntimeException ignored) {
            // 长度缺失不阻塞连接
        }
    }

    // ================================================================
    // 事件差异检测
    // ================================================================

    /**
     * 比较服务状态变更并发射 {@link PnSEvents} 事件,调用点为 {@link #statusEx()}。
     * 首次调用仅记录基线。
     */
    private void updateStatus(final PnSState state, final boolean connected,
                              final int errorCode, final boolean everConnect,
                              final String statusMessage, final String linkUpText) {
        // Previous values are captured before the fields are overwritten, and the new values are
        // stored even on the first call, which becomes the baseline.
        final var first = !this.statusKnown;
        final var prevState = this.lastState;
        final var prevConnected = this.lastConnected;
        final var prevError = this.lastErrorCodeValue;
        final var prevLinkUp = this.linkUp;
        final var prevLinkUpKnown = this.linkUpKnown;
        this.statusKnown = true;
        this.lastState = state;
        this.lastConnected = connected;
        this.lastErrorCodeValue = errorCode;
        // An empty linkUp text leaves the stored link state alone, so a reply without the field
        // neither updates it nor fires.
        if (!linkUpText.isEmpty()) {
            this.linkUp = "true".equals(linkUpText);
            this.linkUpKnown = true;
        }
        if (first) {
            return;
        }
        // Events fire in the order connection, state, error, link; for example connected going
        // from false to true fires fireConnectedChanged(true, everConnect).
        if (prevConnected != connected) {
            this.eventQueue.fireConnectedChanged(connected, everConnect);
        }
        if (prevState != state) {
            this.eventQueue.fireStateChanged(prevState, state);
        }
        // Only a change to a non-zero code fires, so clearing an error back to 0 is silent; the
        // status message is passed with the code.
        if (prevError != errorCode && errorCode != 0) {
            this.eventQueue.fireErrorOccurred(errorCode, statusMessage);
        }
        // Link events need a previously known value, so the first known link state only sets the
        // baseline.
        if (!linkUpText.isEmpty() && prevLinkUpKnown && prevLinkUp != this.linkUp) {
            this.eventQueue.fireLinkChanged(this.linkUp);
        }
    }

    /**
     * 比较 IO 字节计数变更并发射 {@link PnSEvents#fireIoStatusChanged}。以输入 + 输出计数总和为
     * 差异源,首次快照仅记录基线,后续总数发生变化时发射事件。
     */
    private void updateIoCount(final String json) {
        final var inputHex = jsonField(json, "inputIopsHex");
        final var outputHex = jsonField(json, "outputIopsHex");
        // A reply carrying neither hex field leaves the baseline untouched.
        if (inputHex.isEmpty() && outputHex.isEmpty()) {
            return;
        }
        // fromHex throws on odd-length text, which reaches the catch in ioStatus. Totals of 0 and
        // then 2 fire fireIoStatusChanged(2); a further 2 fires nothing.
        final var total = countBadBytes(fromHex(inputHex)) + countBadBytes(fromHex(outputHex));
        final var first = this.lastIopsSum < 0;
        final var prev = this.lastIopsSum;
        this.lastIopsSum = total;
        if (first || prev == total) {
            return;
        }
        this.eventQueue.fireIoStatusChanged(total);
    }

    /**
     * Null or empty input counts 0; every other byte is tested with PnSIoStatus.isGood.
     */
    private static int countBadBytes(final byte[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        var count = 0;
        for (var i = 0; i < data.length; i++) {
            // 统计不等于 0x80 的字节
            if (!PnSIoStatus.isGood(data[i])) {
                count++;
            }
        }
        return count;
    }

    // ================================================================
    // 字符串解析辅助
    // ================================================================

    private static boolean isDigits(final String text) {
        // Accepts only ASCII digits; signs, spaces and the empty string fail.
        if (text.isEmpty()) {
            return false;
        }
        for (var i = 0; i < text.length(); i++) {
            final var ch = text.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * The limit is checked after each digit, so "65536" fails on its last digit and a long run of
     * digits fails before the accumulator can overflow; leading zeros are accepted, so "0007"
     * gives 7.
     */
    private static int parseBoundedInt(final String digits, final String label, final String text) {
        if (!isDigits(digits)) {
            throw new PnSServiceException(label + "非法: " + text);
        }
        var value = 0L;
        for (var i = 0; i < digits.length(); i++) {
            value = value * 10L + (digits.charAt(i) - '0');
            if (value > 65535) {
                throw new PnSServiceException(label + "超出范围: " + text);
            }
        }
        return (int) value;
    }

    private static String toHex(final byte[] data) {
        final StringBuilder sb = new StringBuilder(data.length * 2);
        for (final byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * "0A80" gives bytes 0x0A and 0x80, which is -128 as a Java byte. Odd length throws
     * PnSServiceException, while a non-hex pair throws NumberFormatException from
     * Integer.parseInt.
     */
    private static byte[] fromHex(final String hex) {
        if (hex == null || hex.isEmpty()) {
            return new byte[0];
        }
        if ((hex.length() & 1) != 0) {
            throw new PnSServiceException("十六进制文本长度必须为偶数: " + hex);
        }
        final var result = new byte[hex.length() / 2];
        for (var i = 0; i < result.length; i++) {
            final var byteHex = hex.substring(i * 2, i * 2 + 2);
            result[i] = (byte) Integer.parseInt(byteHex, 16);
        }
        return result;
    }

    /**
     * Returns each outermost object in order and skips the text between them, such as array
     * brackets and commas; nested objects stay inside their parent. [{"a":{"b":1}},{"c":"}"}]
     * yields {"a":{"b":1}} and {"c":"}"}.
     */
    private static List<String> splitJsonObjects(final String json) {
        final List<String> result = new ArrayList<>();
        var pos = 0;
        while (pos < json.length()) {
            final var start = json.indexOf('{', pos);
            if (start < 0) {
                break;
            }
            var depth = 0;
            var end = -1;
            // 字符串内的括号与转义字符不参与深度计数。
            var inStr = false;
            for (var i = start; i < json.length(); i++) {
                final var ch = json.charAt(i);
                if (inStr) {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // string.
                    if (ch == '\\') {
                        i++;
                        continue;
                    }
                    if (ch == '"') {
                        inStr = false;
                    }
                    continue;
                }
                if (ch == '"') {
                    inStr = true;
                    continue;
                }
                if (ch == '{') {
                    depth++;
                } else if (ch == '}') {
                    depth--;
                    if (depth == 0) {
                        end = i;
                        break;
                    }
                }
            }
            // An object without a closing brace ends the scan; the complete objects before it are
            // still returned.
            if (end < 0) {
                break;
            }
            result.add(json.substring(start, end + 1));
            pos = end + 1;
        }
        return result;
    }

    /**
     * Accepts ISO-8601 date-times with an offset or Z; empty or unparseable text gives null.
     */
    private static OffsetDateTime parseTime(final String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return OffsetDateTime.parse(text);
        } catch (final DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * "12.5", "abc" and values outside the int range give the fallback; "-3" parses normally.
     */
    private static int parseIntOr(final String text, final int fallback) {
        if (text == null || text.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(text);
        } catch (final NumberFormatException ignored) {
            return fallback;
        }
    }

    private static long parseLongOr(final String text, final long fallback) {
        if (text == null || text.isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(text);
        } catch (final NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Finds the first occurrence of the quoted key anywhere in the text, nested objects included.
     * A quoted value runs to the next quote with escapes left undecoded; any other value runs to a
     * comma, brace or whitespace. {"ok": true} gives "true", {"n":5} gives "5", and a missing key
     * gives "".
     */
    private static String jsonField(final String json, final String name) {
        final var needle = "\"" + name + "\"";
        final var keyPos = json.indexOf(needle);
        if (keyPos < 0) {
            return "";
        }
        // The colon is searched for after the key, so whitespace between key and colon is allowed.
        final int colon = json.indexOf(':', keyPos + needle.length());
        if (colon < 0) {
            return "";
        }
        var p = colon + 1;
        while (p < json.length() && Character.isWhitespace(json.charAt(p))) {
            p++;
        }
        if (p < json.length() && json.charAt(p) == '"') {
            final int end = json.indexOf('"', p + 1);
            if (end < 0) {
                return "";
            }
            return json.substring(p + 1, end);
        }
        var endPos = p;
        while (endPos < json.length()
                && json.charAt(endPos) != ','
                && json.charAt(endPos) != '}'
                && !Character.isWhitespace(json.charAt(endPos))) {
            endPos++;
        }
        return json.substring(p, endPos);
    }

    // ================================================================
    // WebAPI HTTP 客户端
    // ================================================================

    private String request(final String method, final String route, final String body) {
        // Normal calls wait 3 s to connect and 15 s to read.
        return this.send(method, route, body, 3000, 15000);
    }

    /**
     * Half-second connect and read timeouts, used for /api/io polling.
     */
    private String requestQuick(final String method, final String route, final String body) {
        return this.send(method, route, body, QUICK_TIMEOUT_MS, QUICK_TIMEOUT_MS);
    }

    private String send(final String method, final String route, final String body,
                        final int connectTimeout, final int readTimeout) {
        this.requireAttached();
        HttpURLConnection connection = null;
        try {
            final var connectUri = URI.create("http://" + this.hostName + ":"
                    + this.portNumber + "/" + route);
            connection = (HttpURLConnection) connectUri.toURL().openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                final var bytes = body == null
                        ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // 以固定长度流式发送请求体。
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.getOutputStream().write(bytes);
            }

            final var code = connection.getResponseCode();
            final String text;
            // Error statuses use the error stream, which may be null and then yields empty text.
            try (var stream = code >= 400
                    ? connection.getErrorStream() : connection.getInputStream()) {
                text = stream == null
                        ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (code != 200) {
                throw new PnSServiceException("服务返回 HTTP " + code
                        + (text.isEmpty() ? "" : ": " + text));
            }
            return text;
        } catch (final PnSServiceException ex) {
            throw ex;
        } catch (final IOException ex) {
            throw new PnSServiceException("无法连接服务 " + this.hostName + ":"
                    + this.portNumber + " (" + ex + ")");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 共享内存过程映像 (共 3104 字节) 的映射与访问。
     */
    private static final class SharedImage {

        /**
         * Must equal the int at image offset 4; validateHeader checks it.
         */
        static final int VERSION = 0x00010000;
        /**
         * Cap applied to region lengths read from the header; the image has room for two regions
         * of this size after the prefix.
         */
        static final int MAX_IO_LENGTH = 1440;
        static final int PREFIX_SIZE = 224;
        /**
         * 224 + 2 × 1440 = 3104. The header's size word must equal it, and every read must stay
         * inside it.
         */
        static final int TOTAL_SIZE = PREFIX_SIZE + 2 * MAX_IO_LENGTH; // 3104 字节

        static final int OFFSET_STATE = 16;          // Int32
        static final int OFFSET_LINK_UP = 20;        // Int32 linkUp
        static final int OFFSET_CONNECTED = 24;      // Int32 connected2
        static final int OFFSET_TIMESTAMP = 48;      // Int64
        static final int OFFSET_AREA_OFFSET = 128;   // Int32 offset
        static final int OFFSET_AREA_LENGTH = 132;   // Int32
        static final int OFFSET_BUFFER_OFFSET = 136; // Int32
        static final int OFFSET_BUFFER_LENGTH = 140; // Int32
        /**
         * Set to 1 after each payload write; nothing in this class clears it.
         */
        static final int OFFSET_WRITE_FLAG = 148;    // Int32

        static final int SECTION_ACCESS_MASK = 0x0006;
        static final int OBJ_CASE_INSENSITIVE = 0x40;
        static final int PAGE_READWRITE = 0x04;
        static final int VIEW_SHARE = 1;

        /** 缓冲区前 3 字节为头部, 快照与写入均跳过。 */
        static final int HEADER_LEN = 3;

        /** 输出过程影像允许统计的填充字节起始索引。 */
        static final int PADDING_START = 2;

        /** 输出过程影像允许连续剥离的填充字节上限。 */
        static final int MAX_PADDING = 4;

        /**
         * Section handle from NtOpenSection; release() closes it.
         */
        private Pointer sectionHandle;
        /**
         * Base of the mapped view; it is non-null exactly while the image counts as mapped.
         */
        private Pointer mappedView;

        boolean isMapped() {
            return this.mappedView != null;
        }

        /**
         * Returns at once if already mapped. Otherwise it builds the UNICODE_STRING name, opens
         * the section, maps a view into this process, checks the view size and validates the size
         * and version words; each failure undoes the earlier steps before throwing.
         */
        void open() {
            if (this.isMapped()) {
                return;
            }
            if (!isWindows()) {
                throw new PnSServiceException("过程数据通道仅 Windows 可用");
            }

            // 构造 UNICODE_STRING（NtOpenSection 需要）
            final Memory nameBuf = new Memory(2L * (DEVICE_NAME.length() + 1));
            nameBuf.setWideString(0, DEVICE_NAME);
            final UnicodeString uName = new UnicodeString();
            // Length counts bytes without the terminator and MaximumLength with it: an n-character
            // name gives 2n and 2n + 2.
            uName.Length = (short) (DEVICE_NAME.length() * 2);
            uName.MaximumLength = (short) (2 * (DEVICE_NAME.length() + 1));
            uName.Buffer = nameBuf;
            // write() copies the Java fields into native memory before the structure's pointer is
            // handed to native code.
            uName.write();

            final ObjectAttributes oa = new ObjectAttributes();
            // The structure's own size goes into Length.
            oa.Length = oa.size();
            oa.RootDirectory = null;
            oa.ObjectName = uName.getPointer();
            oa.Attributes = OBJ_CASE_INSENSITIVE;
            oa.SecurityDescriptor = null;
            oa.SecurityQualityOfService = null;
            oa.write();

            final PointerByReference phSection = new PointerByReference();
            final int openRc = NtdllLibrary.INSTANCE.NtOpenSection(
                    phSection, SECTION_ACCESS_MASK, oa);
            // Any non-zero NTSTATUS counts as failure and is reported in hex.
            if (openRc != 0) {
                throw new PnSServiceException("过程数据通道打开失败 NTSTATUS=0x"
                        + Integer.toHexString(openRc)
                        + " (驱动未加载 / 非管理员 / 服务未启动)");
            }
            final Pointer section = phSection.getValue();

            // 映射到本进程
            final PointerByReference pBase = new PointerByReference();
            // A view size of 0 asks for the whole section from offset 0; the call writes back the
            // size actually mapped.
            final LongByReference pViewSize = new LongByReference(0L);
            final LongByReference pSectionOffset = new LongByReference(0L);
            final Pointer currentProcess = Kernel32.INSTANCE.GetCurrentProcess().getPointer();
            final int mapRc = NtdllLibrary.INSTANCE.NtMapViewOfSection(
                    section, currentProcess,
                    pBase, new NativeLong(0L), new NativeLong(0L),
                    pSectionOffset, pViewSize,
                    VIEW_SHARE, 0, PAGE_READWRITE);
            final var view = pBase.getValue();
            if (mapRc != 0 || view == null) {
                NtdllLibrary.INSTANCE.NtClose(section);
                throw new PnSServiceException("过程数据通道映射失败 NTSTATUS=0x"
                        + Integer.toHexString(mapRc));
            }
            final var viewSize = pViewSize.getValue();
            // A reported size below TOTAL_SIZE is rejected after unmapping and closing; a reported
            // 0 is accepted.
            if (viewSize != 0 && viewSize < TOTAL_SIZE) {
                NtdllLibrary.INSTANCE.NtUnmapViewOfSection(currentProcess, view);
                NtdllLibrary.INSTANCE.NtClose(section);
                throw new PnSServiceException("过程数据通道尺寸不符: 实际 " + viewSize
                        + " < 契约 " + TOTAL_SIZE);
            }
            // Fields are set before validateHeader because it reads through mappedView, and
            // release needs both to clean up.
            this.sectionHandle = section;
            this.mappedView = view;

            // 快速验证契约布局
            try {
                this.validateHeader();
            } catch (final PnSServiceException ex) {
                this.release();
                throw ex;
            }
        }

        /**
         * Each resource is released once and its field cleared, so repeated calls do nothing.
         */
        void release() {
            final var currentProcess = Kernel32.INSTANCE.GetCurrentProcess().getPointer();
            if (this.mappedView != null) {
                NtdllLibrary.INSTANCE.NtUnmapViewOfSection(
                        currentProcess, this.mappedView);
                this.mappedView = null;
            }
            if (this.sectionHandle != null) {
                NtdllLibrary.INSTANCE.NtClose(this.sectionHandle);
                this.sectionHandle = null;
            }
        }

        /**
         * Reads fresh values from shared memory on each call, so isConnected, isLinkUp and
         * getStateCode each take their own snapshot. Offsets are capped at TOTAL_SIZE and lengths
         * at 1440, so a published buffer length of 2000 reads as 1440.
         */
        Header readHeader() {
            this.requireMapped();
            final Header h = new Header();
            h.size = this.mappedView.getInt(0);
            h.version = this.mappedView.getInt(4);
            h.state = this.mappedView.getInt(OFFSET_STATE);
            h.linkUp = this.mappedView.getInt(OFFSET_LINK_UP);
            h.connected = this.mappedView.getInt(OFFSET_CONNECTED);
            h.timestamp = this.mappedView.getLong(OFFSET_TIMESTAMP);
            h.areaOffset = clampOffset(this.mappedView.getInt(OFFSET_AREA_OFFSET));
            h.areaLength = clampIoLength(this.mappedView.getInt(OFFSET_AREA_LENGTH));
            h.bufferOffset = clampOffset(this.mappedView.getInt(OFFSET_BUFFER_OFFSET));
            h.bufferLength = clampIoLength(this.mappedView.getInt(OFFSET_BUFFER_LENGTH));
            return h;
        }

        boolean isConnected() {
            return this.readHeader().connected != 0;
        }

        boolean isLinkUp() {
            return this.readHeader().linkUp != 0;
        }

        int getStateCode() {
            return this.readHeader().state;
        }

        /** Timestamp 字段的低 32 位。 */
        int getCycleCounter() {
            return (int) this.readHeader().timestamp;
        }

        /** 缓冲区 (可写区) 快照, 跳过头部字节。 */
        byte[] readBufferRegion() {
            // Lengths of 3 or less give an empty array. Otherwise, with offset 224 and length 67
            // for example, the snapshot is the 64 bytes at 227 through 290.
            final var h = this.readHeader();
            if (h.bufferLength <= HEADER_LEN) {
                return new byte[0];
            }
            return this.readBytes(h.bufferOffset + HEADER_LEN, h.bufferLength - HEADER_LEN);
        }

        /** 区域快照, 剥离前导字节。 */
        byte[] readAreaRegion() {
            final var h = this.readHeader();
            // readBytes throws when offset plus length passes TOTAL_SIZE.
            final var raw = this.readBytes(h.areaOffset, h.areaLength);
            final var padding = countPadding(raw);
            if (padding <= 0) {
                return raw;
            }
            // If every byte is stripped the result is empty; otherwise the copy starts right after
            // the counted bytes.
            if (padding >= raw.length) {
                return new byte[0];
            }
            final var trimmed = new byte[raw.length - padding];
            System.arraycopy(raw, padding, trimmed, 0, trimmed.length);
            return trimmed;
        }

        /**
         * 前导字节长度: 固定跳过索引 0-1, 再从索引 2 起跳过至多 4 个连续 0x80 字节。
         */
        static int countPadding(final byte[] bytes) {
            if (bytes == null || bytes.length == 0) {
                return 0;
            }
            // The first two bytes are skipped whatever their value. Examples: {a, b, 0x80, 0x80,
            // c} returns 4, and {a, b} followed by six 0x80 bytes returns 6, the maximum. A 2-byte
            // array returns 2, so readAreaRegion yields an empty array.
            var i = PADDING_START;
            // A 1-byte array restarts the scan at index 0, so {0x80} gives 1 and any other single
            // byte gives 0.
            if (i > bytes.length) {
                i = 0;
            }
            var scanned = 0;
            while (scanned < MAX_PADDING
                    && i < bytes.length
                    && ((bytes[i] & 0xFF) == 0x80)) {
                i++;
                scanned++;
            }
            return i;
        }

        /** 直接共享映像视图，字节不复制。 */
        Pointer shareView(final boolean buffer, final int[] outLen) {
            // The returned pointer addresses mapped memory directly and stays valid only until
            // release unmaps the view; a null return with length 0 means no usable window.
            if (outLen == null || outLen.length < 1) {
                return null;
            }
            outLen[0] = 0;
            if (!this.isMapped()) {
                return null;
            }
            final var h = this.readHeader();
            final int start;
            final int length;
            final int skip;
            // The buffer side skips its fixed 3-byte header, while the area side first checks its
            // window against TOTAL_SIZE and then reads it to count the leading bytes.
            if (buffer) {
                start = h.bufferOffset;
                length = h.bufferLength;
                skip = HEADER_LEN;
            } else {
                start = h.areaOffset;
                length = h.areaLength;
                if (start < 0 || ((long) start + length) > TOTAL_SIZE) {
                    return null;
                }
                skip = countPadding(this.readBytes(start, length));
            }
            // A region no longer than its skipped bytes has no payload and gives null.
            if (length <= skip) {
                return null;
            }
            final var outOffset = (long) start + skip;
            final var outLength = length - skip;
            // The final window must lie inside the image; the long arithmetic keeps the sum from
            // overflowing.
            if (outOffset < 0 || outOffset + outLength > TOTAL_SIZE) {
                return null;
            }
            outLen[0] = outLength;
            return this.mappedView.share(outOffset);
        }

        /** 局部提交 Out 片段；释放屏障后设置 WriteFlag。 */
        void writeBytes(final int offset, final byte[] data) {
            if (data == null) {
                throw new PnSServiceException("写数据不能为空");
            }
            final var h = this.readHeader();
            // The payload region is computed exactly as in readBufferRegion, so offset 0 here is
            // index 0 of the readBufferRegion snapshot.
            final int region = h.bufferLength > HEADER_LEN ? h.bufferLength - HEADER_LEN : 0;
            final var baseOffset = h.bufferOffset + HEADER_LEN;

            // The offset may equal the region size, but a non-empty array then fails below because
            // no byte fits.
            if (offset < 0 || offset > region) {
                throw new PnSServiceException("偏移越界: " + offset);
            }
            var writeLen = data.length;
            // Data that runs past the region is cut to fit: with a 64-byte region, 8 bytes at
            // offset 60 write only 4.
            if (offset + writeLen > region) {
                writeLen = region - offset;
            }
            if (writeLen < 0) {
                writeLen = 0;
            }
            if (writeLen <= 0 && data.length > 0) {
                throw new PnSServiceException("地址越界: 偏移 " + offset + " + 长度 "
                        + data.length + " 超出过程映像净荷区 " + region + " 字节");
            }
            // An empty array writes nothing, yet the write flag is still set.
            if (writeLen > 0) {
                this.mappedView.write(baseOffset + offset, data, 0, writeLen);
            }
            // 数据先于写标志可见。
            VarHandle.releaseFence();
            this.mappedView.setInt(OFFSET_WRITE_FLAG, 1);
        }

        /** 把缓冲净荷区整体清零。 */
        void clearBufferRegion() {
            // Zeros the whole payload after the 3-byte header in one writeBytes call, which also
            // sets the write flag; an empty region does nothing.
            final var h = this.readHeader();
            final var region = h.bufferLength > HEADER_LEN ? h.bufferLength - HEADER_LEN : 0;
            if (region <= 0) {
                return;
            }
            this.writeBytes(0, new byte[region]);
        }

        /**
         * The size word at offset 0 must equal 3104 and the version word at offset 4 must equal
         * VERSION.
         */
        private void validateHeader() {
            final var size = this.mappedView.getInt(0);
            final var ver = this.mappedView.getInt(4);
            if (size != TOTAL_SIZE) {
                throw new PnSServiceException("过程数据通道头 Size 不符: 实际 " + size
                        + ", 契约 " + TOTAL_SIZE);
            }
            if (ver != VERSION) {
                throw new PnSServiceException("过程数据通道头 Version 不符: 实际 0x"
                        + Integer.toHexString(ver));
            }
        }

        /**
         * The sum is computed in long so large values cannot wrap; a zero or negative length gives
         * an empty array after the bound check.
         */
        private byte[] readBytes(final int offset, final int length) {
            if (((long) offset + length) > TOTAL_SIZE) {
                throw new PnSServiceException("过程数据区窗口越界 offset=" + offset
                        + " length=" + length);
            }
            if (length <= 0) {
                return new byte[0];
            }
            return this.mappedView.getByteArray(offset, length);
        }

        private void requireMapped() {
            if (this.mappedView == null) {
                throw new PnSServiceException("过程数据未就绪");
            }
        }

        /**
         * Caps at 1440 only; smaller values pass unchanged.
         */
        private static int clampIoLength(final int rawLength) {
            return rawLength > MAX_IO_LENGTH ? MAX_IO_LENGTH : rawLength;
        }

        /**
         * Caps at TOTAL_SIZE only; smaller values pass unchanged.
         */
        private static int clampOffset(final int rawOffset) {
            return rawOffset > TOTAL_SIZE ? TOTAL_SIZE : rawOffset;
        }

        /** 映像头字段快照。 */
        static final class Header {

            int size;

            int version;

            int state;

            int linkUp;

            int connected;

            long timestamp;

            /**
             * This offset and the length fields after it hold the values readHeader has already
             * capped.
             */
            int areaOffset;

            int areaLength;

            int bufferOffset;

            int bufferLength;
        }

        /**
         * The field order gives JNA the native layout of UNICODE_STRING: two 16-bit byte lengths
         * followed by the buffer pointer.
         */
        @Structure.FieldOrder({"Length", "MaximumLength", "Buffer"})
        public static class UnicodeString extends Structure {

            public short Length;

            public short MaximumLength;

            public Pointer Buffer;
        }

        /**
         * Mirrors OBJECT_ATTRIBUTES in native field order; open() fills only the size, the name
         * pointer and the case-insensitive attribute.
         */
        @Structure.FieldOrder({"Length", "RootDirectory", "ObjectName",
                "Attributes", "SecurityDescriptor", "SecurityQualityOfService"})
        public static class ObjectAttributes extends Structure {

            public int Length;

            public Pointer RootDirectory;

            public Pointer ObjectName;

            public int Attributes;

            public Pointer SecurityDescriptor;

            public Pointer SecurityQualityOfService;
        }

        /**
         * Binds ntdll functions through JNA; each returns an NTSTATUS, with 0 meaning success.
         */
        interface NtdllLibrary extends Library {

            NtdllLibrary INSTANCE = Native.load("ntdll", NtdllLibrary.class);

            int NtOpenSection(PointerByReference sectionHandle, int desiredAccess,
                              ObjectAttributes objectAttributes);

            /**
             * The base address, section offset and view size are in-out parameters; open() passes
             * zero for all three and reads back the base and the size.
             */
            int NtMapViewOfSection(Pointer sectionHandle, Pointer processHandle,
                                   PointerByReference baseAddress,
                                   NativeLong zeroBits, NativeLong commitSize,
                                   LongByReference sectionOffset,
                                   LongByReference viewSize,
                                   int inheritDisposition, int allocationType,
                                   int win32Protect);

            int NtUnmapViewOfSection(Pointer processHandle, Pointer baseAddress);

            int NtClose(Pointer handle);
        }
    }
}

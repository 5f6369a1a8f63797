/*
 * Starts or stops this service through the host's service manager and reports the outcome as a
 * CommandResult rather than throwing. start and stop pass an action to execute, which gets a fixed
 * argument list from buildCommand, launches it without a shell, and has two StreamDrainer threads
 * read stdout and stderr while it waits up to 20 seconds. Success is decided from the exit code,
 * and on failure the lowercased output is matched by containsAny against two marker lists to flag
 * permission-denied or missing-service cases.
 */
package com.calnovex.pns.service;

import com.calnovex.pns.NativeCoreLibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 服务进程内触发本机 service manager (Linux: systemctl, Windows: sc.exe) 启停本服务。
 *
 * <p><b>Fail-closed</b>: 任一环节失败 (二进制缺失 / 超时 / 非零退出 / 中断) 均返回未成功 {@link CommandResult},
 * 不抛出异常。
 *
 * <p><b>安全</b>: 服务名为硬编码常量, 不接受外部传入。子进程经 {@link ProcessBuilder} 以参数列表启动 (不经 shell);
 * stdout/stderr 并发清排 (防管道填满死锁), 超时后强制销毁进程。
 */
final class ServiceControl {

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private ServiceControl() {
    }

    /** 启停动作 (verb 即传给 systemctl/sc.exe 的动词) */
    enum ServiceAction {
        /**
         * Each verb is passed verbatim as the second argument to systemctl or sc.exe.
         */
        START("start"), STOP("stop");

        private final String verb;

        ServiceAction(final String verb) {
            this.verb = verb;
        }

        String getVerb() {
            return verb;
        }
    }

    /** systemd unit 名 (常量). */
    static final String SERVICE_NAME = "calnovex-pns";

    /** Windows SCM service name (常量). */
    static final String WINDOWS_SERVICE_NAME = "CalnovexPnSService";

    /** 内部固定平台命令名. */
    static final String SYSTEMCTL = "systemctl";
    static final String SC_EXE = "sc.exe";

    /** 子进程硬超时 (秒) */
    static final long COMMAND_TIMEOUT_SECONDS = 20L;

    /**
     * These are matched against lowercased output, so entries must stay lowercase; a match sets
     * permissionDenied only when the command failed.
     */
    private static final String[] PERMISSION_DENIED_MARKERS = {
            "access denied", "access is denied", "interactive authentication required",
            "authentication required", "permission denied", "must be root", "operation not permitted"
    };

    /**
     * Also lowercase; the bus and systemd entries cover hosts where the service manager itself
     * cannot be reached.
     */
    private static final String[] NOT_FOUND_MARKERS = {
            "not found", "no such file or directory", "does not exist", "unknown service",
            "not booted with systemd", "failed to connect to bus"
    };

    /** sc.exe 退出码: 服务已在运行 */
    private static final int ALREADY_RUNNING_CODE = 1056;

    /** sc.exe 退出码: 服务未运行 */
    private static final int NOT_ACTIVE_CODE = 1062;

    /**
     * 命令执行结果快照 (不可变).
     *
     * @param success          退出码=0 (或启动时 1056 / 停止时 1062) 视为成功
     * @param exitCode         进程退出码 (超时/启动失败/中断为 -1)
     * @param command          实际执行的命令行 (按空格拼接, 仅用于日志/结果消息)
     * @param stdout           标准输出 (已 trim)
     * @param stderr           标准错误
     * @param permissionDenied 失败且输出命中权限拒绝特征
     * @param notFound         失败且输出命中未安装/service manager 不可达特征, 或命令无法启动
     */
    static final class CommandResult {
        /**
         * Besides exit code 0, exit 1056 counts as success for START and 1062 for STOP.
         */
        final boolean success;
        final int exitCode;
        final String command;
        final String stdout;
        final String stderr;
        final boolean permissionDenied;
        final boolean notFound;

        CommandResult(final boolean success, final int exitCode, final String command,
                      final String stdout, final String stderr,
                      final boolean permissionDenied, final boolean notFound) {
            this.success = success;
            this.exitCode = exitCode;
            this.command = command;
            // Null output becomes an empty string, so combinedOutput and callers can test with
            // isEmpty.
            this.stdout = stdout == null ? "" : stdout;
            this.stderr = stderr == null ? "" : stderr;
            this.permissionDenied = permissionDenied;
            this.notFound = notFound;
        }

        /** 拼接后的完整输出 (stdout + stderr), 失败消息与排障用. */
        String combinedOutput() {
            // An empty side is left out; stdout "ok" with stderr "warn" gives "ok | warn".
            if (stderr.isEmpty()) {
                return stdout;
            }
            if (stdout.isEmpty()) {
                return stderr;
            }
            return stdout + " | " + stderr;
        }
    }

    /**
     * 启动本机服务. 已在运行 (sc.exe 退出码 1056) 视为成功.
     */
    static CommandResult start() {
        return execute(ServiceAction.START);
    }

    /**
     * 停止本机服务. 未运行 (sc.exe 退出码 1062) 视为成功.
     */
    static CommandResult stop() {
        return execute(ServiceAction.STOP);
    }

    /**
     * 执行 systemctl/sc.exe 并收集 stdout/stderr (并发清排, 防管道死锁) + 硬超时.
     */
    private static CommandResult execute(final ServiceAction action) {
        final List<String> command = buildCommand(action);
        // The arguments are joined only for messages; an argument containing spaces would not be
        // quoted.
        final String commandLine = String.join(" ", command);
        final Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (final IOException startError) {
            // A launch failure, such as the binary not being found, is reported as notFound with
            // exit code -1 and the exception text as stderr.
            return new CommandResult(false, -1, commandLine, "",
                    startError.getClass().getName() + ": " + startError.getMessage(), false, true);
        }
        final StreamDrainer stdoutDrainer = new StreamDrainer(process.getInputStream());
        final StreamDrainer stderrDrainer = new StreamDrainer(process.getErrorStream());
        // Both drainers start before the wait, so a child that fills a pipe buffer is not left
        // blocked while this thread waits.
        stdoutDrainer.start();
        stderrDrainer.start();
        try {
            if (!process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // Kills the child, gives it 5 seconds to exit, then waits a bounded time for the
                // drainers before building the timeout result.
                process.destroyForcibly();
                process.waitFor(5, TimeUnit.SECONDS);
                stdoutDrainer.join(2000);
                stderrDrainer.join(2000);
                return new CommandResult(false, -1, commandLine,
                        "命令超时 (" + COMMAND_TIMEOUT_SECONDS + " 秒) 未返回"
                                + "\n" + stdoutDrainer.getOutput(),
                        stderrDrainer.getOutput(), false, false);
            }
            // Each join is bounded at 2 seconds; a drainer that has not reached end of stream by
            // then still reports an empty string.
            stdoutDrainer.join(2000);
            stderrDrainer.join(2000);
            final String stdoutText = stdoutDrainer.getOutput();
            final String stderrText = stderrDrainer.getOutput();
            // waitFor returned true, so the process has exited and exitValue does not throw.
            final int exitValue = process.exitValue();
            boolean ok = exitValue == 0;
            // Example: sc.exe start on a service that is already running exits with 1056, so ok
            // becomes true and neither failure flag is set.
            if (!ok && action == ServiceAction.START && exitValue == ALREADY_RUNNING_CODE) {
                ok = true;
            }
            if (!ok && action == ServiceAction.STOP && exitValue == NOT_ACTIVE_CODE) {
                ok = true;
            }
            // Locale.ROOT keeps the lowercasing independent of the JVM's default locale before the
            // marker match.
            final String lower = (stdoutText + "\n" + stderrText).toLowerCase(Locale.ROOT);
            return new CommandResult(ok, exitValue, commandLine, stdoutText, stderrText,
                    !ok && containsAny(lower, PERMISSION_DENIED_MARKERS),
                    !ok && containsAny(lower, NOT_FOUND_MARKERS));
        } catch (final InterruptedException interrupted) {
            // Kills the child and restores the interrupt flag so callers still see the
            // interruption; the drainers are not joined, so stdout may be empty.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return new CommandResult(false, -1, commandLine, stdoutDrainer.getOutput(),
                    "命令被中断: " + interrupted.getClass().getName(), false, false);
        }
    }

    /**
     * 构造命令: Windows 为 {@code sc.exe start|stop CalnovexPnSService}, 其他为 {@code systemctl start|stop calnovex-pns}.
     * 服务名为硬编码常量, 不依赖任何外部输入.
     */
    static List<String> buildCommand(final ServiceAction action) {
        // The platform check picks sc.exe with the Windows service name, and every other platform
        // gets systemctl with the unit name.
        if (NativeCoreLibrary.isWindows()) {
            return Arrays.asList(SC_EXE, action.getVerb(), WINDOWS_SERVICE_NAME);
        }
        return Arrays.asList(SYSTEMCTL, action.getVerb(), SERVICE_NAME);
    }

    /** 返回文本是否包含任一特征子串 (文本为 null 时返回 false). */
    static boolean containsAny(final String haystack, final String[] markers) {
        // Both flags can be true at once, because the two marker lists are checked independently.
        if (haystack == null) {
            return false;
        }
        for (final String marker : markers) {
            if (haystack.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /** 子进程 stdout/stderr 并发清排线程 (防管道填满阻塞子进程死锁; 清排完成后输出可见). */
    private static final class StreamDrainer extends Thread {
        private final InputStream stream;
        private volatile String output = "";

        StreamDrainer(final InputStream stream) {
            this.stream = stream;
            // Daemon threads, so a drainer still blocked on a stream does not keep the JVM alive.
            setDaemon(true);
            setName("pnsservice-stream-drain");
        }

        @Override
        public void run() {
            try {
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                final byte[] chunk = new byte[4096];
                int read;
                // read returns -1 at end of stream, which ends the loop.
                while ((read = stream.read(chunk)) > 0) {
                    buffer.write(chunk, 0, read);
                }
                // Output is published once, at end of stream; the volatile field makes the write
                // visible to the thread that calls getOutput.
                output = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
            } catch (final IOException ioe) {
                output = "读取命令输出失败: " + ioe.getClass().getName() + ": " + ioe.getMessage();
            } finally {
                try {
                    // Closing in finally releases the pipe on both the end-of-stream path and the
                    // error path.
                    stream.close();
                } catch (final IOException ignored) {
                    // 关闭失败不影响产物
                }
            }
        }

        /** 已清排完成的输出 (run 返回 = 对应流 EOF 后可见). */
        String getOutput() {
            return output;
        }
    }
}

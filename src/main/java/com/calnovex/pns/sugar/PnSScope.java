package com.calnovex.pns.sugar;

import com.calnovex.pns.service.PnSService;
import com.calnovex.pns.service.PnSServiceException;

/**
 * 自动管理 PnS 会话生命周期的容器。
 *
 * <h2>用法</h2>
 * <pre>{@code
 * try (PnSScope scope = PnSScope.of(service)) {
 *     // 会话已 start
 *     PnSService s = scope.getService();
 *     // ...
 * }   // close() 自动调用 service.stopChecked()
 * }</pre>
 *
 * <h2>注意事项</h2>
 * <ul>
 *   <li>{@link #of} 在内部已调用 {@code service.start()}，外部<b>不要</b>重复 start</li>
 *   <li>本类<b>不负责</b>关闭 service 持有的其他资源；若 service 自身可关闭请单独管理</li>
 * </ul>
 */
public final class PnSScope implements AutoCloseable {

    private final PnSService service;
    private volatile boolean closed;

    private PnSScope(PnSService service) {
        this.service = service;
    }

    /**
     * 工厂方法：调用 {@code service.start()} 并返回一个 {@link PnSScope}。
     *
     * @param service PnSService 实例；不能为 null
     * @return 进入会话状态的 scope
     * @throws IllegalArgumentException service 为 null
     */
    public static PnSScope of(PnSService service) {
        if (service == null) {
            throw new IllegalArgumentException("service == null");
        }
        // The scope is built before start() runs, so if start() throws, no scope reaches the
        // caller and stopChecked() is never called for that attempt.
        PnSScope scope = new PnSScope(service);
        service.start();
        return scope;
    }

    /**
     * 取出被管理的 service。
     */
    public PnSService getService() {
        return service;
    }

    /**
     * 关闭会话；内部调用 {@code service.stopChecked()}。
     * <p>幂等：多次 close 只第一次生效。</p>
     *
     * @throws PnSServiceException stopChecked 返回 false
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        // The flag is set before stopping, so a failed stop throws once and a second close()
        // returns quietly without retrying.
        closed = true;
        if (!service.stopChecked()) {
            // An empty last error falls back to a fixed message, so the exception text is never
            // blank.
            String lastError = PnSService.lastError();
            throw new PnSServiceException(
                    lastError.isEmpty() ? "stop 失败 (lastError 未给出原因)" : lastError);
        }
    }
}

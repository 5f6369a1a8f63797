package com.calnovex.pns.service;

/**
 * 事件附带的严重度：
 * <ul>
 *     <li>{@link #Info} — 正常状态变化（连上、运行态迁移、链路 Up 等）</li>
 *     <li>{@link #Warn} — 可恢复异常（掉线、链路 Down、IOPS BAD、错误码）</li>
 *     <li>{@link #Error} — 严重错误</li>
 * </ul>
 */
public enum PnSEventLevel {
    /**
     * PnSEvents assigns only Info and Warn.
     */
    Info,
    Warn,
    Error
}

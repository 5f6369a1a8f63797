/*
 * Exposes the read-only diagnostic queries of PnSService through a separate object. It stores no
 * state of its own, so each call goes back to the service and returns whatever the service yields
 * at that moment.
 */
package com.calnovex.pns.service;

import com.calnovex.pns.PnSDiagSnapshot;
import com.calnovex.pns.PnSIoStatus;

import java.util.List;

/**
 * 诊断只读视图，所有调用直接委托给 {@link PnSService}。
 */
public final class PnSDiagnostics {
    private final PnSService service;

    /**
     * Package-private, so only code in this package can bind a view to a service.
     */
    PnSDiagnostics(PnSService service) {
        this.service = service;
    }

    /** @see PnSService#diagSnapshot() */
    public PnSDiagSnapshot snapshot() {
        return service.diagSnapshot();
    }

    /** @see PnSService#ioStatus() */
    public PnSIoStatus ioStatus() {
        return service.ioStatus();
    }

    /** @see PnSService#getAlarms() */
    public List<PnSService.AlarmItem> getAlarms() {
        return service.getAlarms();
    }

    /** @see PnSService#getAlarmHistory() */
    public List<PnSService.AlarmItem> getAlarmHistory() {
        return service.getAlarmHistory();
    }

    /** @see PnSService#getRecords() */
    public PnSService.UserRecords getRecords() {
        return service.getRecords();
    }
}

/*
 * Names the value types with no numeric codes attached; only the declaration order gives each
 * constant an ordinal.
 */
package com.calnovex.pns.enums;

/**
 * 数据类型。
 */
public enum PnSDataType {
    BOOL,
    INTEGER8,
    INTEGER16,
    INTEGER32,
    INTEGER64,
    UNSIGNED8,
    UNSIGNED16,
    UNSIGNED32,
    UNSIGNED64,
    REAL32,
    REAL64,
    BYTE,
    WORD,
    DWORD,
    LWORD
}

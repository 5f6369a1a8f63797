/*
 * Holds one immutable description of a process-data variable: its name, address and bit-address
 * strings, data type, service area, slot and subslot, plus offset, length and image offset,
 * exposed through getters.
 */
package com.calnovex.pns;

import com.calnovex.pns.enums.PnSDataType;
import com.calnovex.pns.service.PnSService;

/**
 * 一个 I/O 变量，描述一段过程数据的名称、地址、类型与位置。
 */
public final class PnSVariable {
    /**
     * Every field is final and set once by the constructor, with no null checks, so a null name or
     * address flows through to the getters and toString.
     */
    private final String name;
    private final String address;
    private final String bitAddress;
    private final PnSDataType dataType;
    private final PnSService.PnSServiceArea area;
    private final int slot;
    private final int subslot;
    private final int offset;
    private final int length;
    /**
     * This is stored separately from offset, and this class does not relate the two values.
     */
    private final int imageOffset;

    /**
     * Package-private, so only classes in com.calnovex.pns create variables. Values are stored
     * without checks; offset, length and imageOffset are whatever the creator computed.
     */
    PnSVariable(String name, String address, String bitAddress, PnSDataType dataType,
                PnSService.PnSServiceArea area, int slot, int subslot, int offset,
                int length, int imageOffset) {
        this.name = name;
        this.address = address;
        this.bitAddress = bitAddress;
        this.dataType = dataType;
        this.area = area;
        this.slot = slot;
        this.subslot = subslot;
        this.offset = offset;
        this.length = length;
        this.imageOffset = imageOffset;
    }

    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getBitAddress() { return bitAddress; }
    public PnSDataType getDataType() { return dataType; }
    public PnSService.PnSServiceArea getArea() { return area; }
    public int getSlot() { return slot; }
    public int getSubslot() { return subslot; }
    public int getOffset() { return offset; }
    public int getLength() { return length; }
    public int getImageOffset() { return imageOffset; }

    @Override
    public String toString() {
        // The output shows only name and address; for example, name "In1" with address "I0.0"
        // prints "In1 = I0.0", and a null name prints as "null".
        return name + " = " + address;
    }
}

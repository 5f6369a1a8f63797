/*
 * Gives access to a PnSService's input and output process images in four ways. It reads and writes
 * whole arrays, exposes per-offset typed bytes through DataArray and DataItem, encodes and decodes
 * big-endian Packed structures, and maps JNA structures or ByteBuffers directly onto the live
 * native image. Every operation asks the service again, with no caching, so results reflect the
 * image at call time. The input side is kept read-only: DataItem setters throw for input offsets,
 * and the mapped input ByteBuffer is a read-only view. Output data is read back as the first array
 * returned by getIo.
 */
package com.calnovex.pns;

import com.calnovex.pns.enums.PnSDataType;
import com.calnovex.pns.service.PnSService;
import com.calnovex.pns.service.PnSServiceException;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ProcessData {
    private final PnSService service;
    private final DataArray inData;
    private final DataArray outData;

    public ProcessData(PnSService service) {
        if (service == null) {
            throw new NullPointerException("PnSService 不能为 null");
        } else {
            this.service = service;
            // The boolean selects the image for each array: false for input, true for output.
            // DataItem's write checks rely on this same flag.
            this.inData = new DataArray(service, false);
            this.outData = new DataArray(service, true);
        }
    }

    public DataArray in() {
        return this.inData;
    }

    public DataArray out() {
        return this.outData;
    }

    /**
     * A null result from the service is turned into an empty array, so callers can always use
     * length.
     */
    public byte[] inputs() {
        byte[] data = this.service.read();
        return data == null ? new byte[0] : data;
    }

    public byte[] outputs() {
        byte[][] io = this.service.getIo();
        // Only the first array from getIo is the output image here. A null or empty result yields
        // an empty array.
        byte[] data = io != null && io.length != 0 ? io[0] : null;
        return data == null ? new byte[0] : data;
    }

    /**
     * Copies as many bytes as fit and returns that count. For example, a 10-byte input area into a
     * 4-byte destination copies 4 bytes and returns 4. An empty source or destination copies
     * nothing and returns 0.
     */
    public int copyInputsTo(byte[] dest) {
        if (dest == null) {
            throw new NullPointerException("destination 不能为 null");
        } else {
            byte[] src = this.service.read();
            if (src != null && src.length != 0 && dest.length != 0) {
                int min = Math.min(src.length, dest.length);
                System.arraycopy(src, 0, dest, 0, min);
                return min;
            } else {
                return 0;
            }
        }
    }

    /**
     * The return value is the source length, not a count reported by the service. An empty source
     * is not passed to the service.
     */
    public int copyToOutputs(byte[] src) {
        if (src == null) {
            throw new NullPointerException("source 不能为 null");
        } else if (src.length == 0) {
            return 0;
        } else {
            this.service.write(src);
            return src.length;
        }
    }

    /**
     * size 0 returns an empty array without reading, because readStruct(byte[]) returns early for
     * an empty destination.
     */
    public byte[] readStruct(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("size 不能为负: " + size);
        } else {
            byte[] buffer = new byte[size];
            this.readStruct(buffer);
            return buffer;
        }
    }

    /**
     * Fills dest from the start of the input area and rejects short areas instead of padding. With
     * an 8-byte area, a 6-byte dest gets the first 6 bytes, while a 12-byte dest throws
     * PnSServiceException.
     */
    public int readStruct(byte[] dest) {
        if (dest == null) {
            throw new NullPointerException("dest 不能为 null");
        } else if (dest.length == 0) {
            return 0;
        } else {
            byte[] src = this.service.read();
            if (src.length < dest.length) {
                throw new PnSServiceException("I 区 " + src.length + " 字节不足结构体 " + dest.length + " 字节");
            } else {
                System.arraycopy(src, 0, dest, 0, dest.length);
                return dest.length;
            }
        }
    }

    /**
     * Reads exactly packedSize bytes and hands them to unpack as a big-endian buffer positioned at
     * 0. The same object is returned so calls can be chained.
     */
    public <T extends Packed> T readStruct(T packed) {
        if (packed == null) {
            throw new NullPointerException("dest 不能为 null");
        } else {
            int packedSize = packed.packedSize();
            if (packedSize < 0) {
                throw new IllegalArgumentException("packedSize 不能为负: " + packedSize);
            } else {
                packed.unpack(ByteBuffer.wrap(this.readStruct(packedSize)).order(ByteOrder.BIG_ENDIAN));
                return packed;
            }
        }
    }

    public void writeStruct(byte[] data) {
        if (data == null) {
            throw new NullPointerException("packed 不能为 null");
        } else if (data.length == 0) {
            return;
        } else {
            this.service.write(data);
        }
    }

    /**
     * ByteBuffer.allocate zero-fills, so if pack writes fewer than packedSize bytes the rest are
     * sent as zeros. The whole backing array is written whatever the buffer's position.
     */
    public void writeStruct(Packed packed) {
        if (packed == null) {
            throw new NullPointerException("src 不能为 null");
        } else {
            int packedSize = packed.packedSize();
            if (packedSize < 0) {
                throw new IllegalArgumentException("packedSize 不能为负: " + packedSize);
            } else if (packedSize == 0) {
                // A zero size sends nothing, and pack is not called.
                return;
            } else {
                ByteBuffer buffer = ByteBuffer.allocate(packedSize).order(ByteOrder.BIG_ENDIAN);
                packed.pack(buffer);
                this.writeStruct(buffer.array());
            }
        }
    }

    public <T extends Structure> T inputsMapping(Class<T> type) {
        return this.mapStructure(type, false);
    }

    public ByteBuffer inputsMapping() {
        return this.mapBuffer(false);
    }

    public <T extends Structure> T outputsMapping(Class<T> type) {
        return this.mapStructure(type, true);
    }

    public ByteBuffer outputsMapping() {
        return this.mapBuffer(true);
    }

    /**
     * Asks the service for the live image pointer and length through one-element out arrays. The
     * structure is built over that native memory rather than a copy. It is rejected when its size
     * is 0 or larger than the image, for example a 16-byte structure over a 12-byte image. read()
     * then loads the current bytes into the Java fields.
     */
    private <T extends Structure> T mapStructure(Class<T> type, boolean output) {
        if (type == null) {
            throw new NullPointerException("type 不能为 null");
        } else {
            Pointer[] pointers = new Pointer[1];
            int[] lengths = new int[1];
            if (this.service.tryGetLiveIoPayload(output, pointers, lengths) && pointers[0] != null && pointers[0] != Pointer.NULL && lengths[0] > 0) {
                T structure = Structure.newInstance(type, pointers[0]);
                // Turns on JNA auto-synchronisation for the structure.
                structure.setAutoSynch(true);
                int size = structure.size();
                if (size > 0 && size <= lengths[0]) {
                    structure.read();
                    return structure;
                } else {
                    throw new IllegalStateException(output ? "结构体大于输出过程映像" : "结构体大于输入过程映像");
                }
            } else {
                throw new IllegalStateException(output ? "过程数据输出映像不可用" : "过程数据输入映像不可用");
            }
        }
    }

    /**
     * Returns a ByteBuffer over the native image itself, lengths[0] bytes long, so its contents
     * change as the image changes. The buffer is requested again on every call.
     */
    private ByteBuffer mapBuffer(boolean output) {
        Pointer[] pointers = new Pointer[1];
        int[] lengths = new int[1];
        if (this.service.tryGetLiveIoPayload(output, pointers, lengths) && pointers[0] != null && pointers[0] != Pointer.NULL && lengths[0] > 0) {
            if (Pointer.nativeValue(pointers[0]) == 0L) {
                throw new IllegalStateException(output ? "过程数据输出映像不可用" : "过程数据输入映像不可用");
            } else {
                ByteBuffer byteBuffer = pointers[0].getByteBuffer(0L, lengths[0]);
                if (byteBuffer == null) {
                    throw new IllegalStateException(output ? "过程数据输出映像不可用" : "过程数据输入映像不可用");
                } else {
                    byteBuffer.order(ByteOrder.BIG_ENDIAN);
                    // The input view is made read-only so writes through it raise
                    // ReadOnlyBufferException. Its order is set explicitly instead of being taken
                    // from the source buffer.
                    if (!output) {
                        byteBuffer = byteBuffer.asReadOnlyBuffer();
                        byteBuffer.order(ByteOrder.BIG_ENDIAN);
                    }

                    return byteBuffer;
                }
            }
        } else {
            throw new IllegalStateException(output ? "过程数据输出映像不可用" : "过程数据输入映像不可用");
        }
    }

    /**
     * Contract for fixed-size encoding. packedSize gives the byte count. pack writes into a
     * big-endian buffer of exactly that capacity, and unpack reads from one of that length, both
     * starting at position 0.
     */
    public interface Packed {
        int packedSize();

        void pack(ByteBuffer buffer);

        void unpack(ByteBuffer buffer);
    }

    /**
     * One byte offset in the input or output image. The service item for that offset is fetched
     * once, at construction. Reads work on either side, but every setter calls checkWritable
     * first, so input items reject all writes.
     */
    public static final class DataItem {
        private final PnSService.ProcessDataItem item;
        private final int offset;
        private final boolean output;

        DataItem(PnSService service, int offset, boolean output) {
            this.offset = offset;
            this.output = output;
            this.item = output ? service.out(offset) : service.in(offset);
        }

        public int offset() {
            return this.offset;
        }

        public byte getContent() {
            return this.item.getContent();
        }

        public void setContent(byte value) {
            this.checkWritable();
            this.item.setContent(value);
        }

        public byte asInt8() {
            return this.item.asInt8();
        }

        public void asInt8(byte value) {
            this.checkWritable();
            this.item.asInt8(value);
        }

        public int asUInt8() {
            return this.item.asUInt8();
        }

        public void asUInt8(int value) {
            this.checkWritable();
            this.item.asUInt8(value);
        }

        public boolean asBool() {
            return this.item.asBool();
        }

        public void asBool(boolean value) {
            this.checkWritable();
            this.item.asBool(value);
        }

        public short asInt16() {
            return this.item.asInt16();
        }

        public void asInt16(short value) {
            this.checkWritable();
            this.item.asInt16(value);
        }

        public int asUInt16() {
            return this.item.asUInt16();
        }

        public void asUInt16(int value) {
            this.checkWritable();
            this.item.asUInt16(value);
        }

        public int asInt32() {
            return this.item.asInt32();
        }

        public void asInt32(int value) {
            this.checkWritable();
            this.item.asInt32(value);
        }

        public long asUInt32() {
            return this.item.asUInt32();
        }

        public void asUInt32(long value) {
            this.checkWritable();
            this.item.asUInt32(value);
        }

        public float asFloat() {
            return this.item.asFloat();
        }

        public void asFloat(float value) {
            this.checkWritable();
            this.item.asFloat(value);
        }

        public long asInt64() {
            return this.item.asInt64();
        }

        public void asInt64(long value) {
            this.checkWritable();
            this.item.asInt64(value);
        }

        public long asUInt64() {
            return this.item.asUInt64();
        }

        public void asUInt64(long value) {
            this.checkWritable();
            this.item.asUInt64(value);
        }

        public double asDouble() {
            return this.item.asDouble();
        }

        public void asDouble(double value) {
            this.checkWritable();
            this.item.asDouble(value);
        }

        /**
         * Routes each data type to the matching getter and boxes the result. Unsigned 8- and
         * 16-bit types come back as Integer, 32-bit unsigned as Long, and BOOL as Boolean.
         */
        public Object asValue(PnSDataType type) {
            if (type == null) {
                throw new NullPointerException("type 不能为 null");
            } else {
                switch (type) {
                    case BYTE:
                    case UNSIGNED8:
                        return this.asUInt8();
                    case WORD:
                    case UNSIGNED16:
                        return this.asUInt16();
                    case DWORD:
                    case UNSIGNED32:
                        return this.asUInt32();
                    case LWORD:
                    case UNSIGNED64:
                        return this.asUInt64();
                    case INTEGER8:
                        return this.asInt8();
                    case INTEGER16:
                        return this.asInt16();
                    case INTEGER32:
                        return this.asInt32();
                    case INTEGER64:
                        return this.asInt64();
                    case REAL32:
                        return this.asFloat();
                    case REAL64:
                        return this.asDouble();
                    case BOOL:
                        return this.asBool();
                    default:
                        throw new IllegalArgumentException("不受支持的过程数据类型: " + type);
                }
            }
        }

        /**
         * Accepts any Number and narrows it through the standard Number conversions. For example,
         * Double 3.9 written as INTEGER16 stores 3. A non-Number value for a numeric type fails
         * with ClassCastException.
         */
        public void writeValue(PnSDataType type, Object value) {
            if (type == null) {
                throw new NullPointerException("type 不能为 null");
            } else if (value == null) {
                throw new NullPointerException("value 不能为 null");
            } else {
                switch (type) {
                    case BYTE:
                    case UNSIGNED8:
                        this.asUInt8(((Number)value).intValue());
                        break;
                    case WORD:
                    case UNSIGNED16:
                        this.asUInt16(((Number)value).intValue());
                        break;
                    case DWORD:
                    case UNSIGNED32:
                        this.asUInt32(((Number)value).longValue());
                        break;
                    case LWORD:
                    case UNSIGNED64:
                        this.asUInt64(((Number)value).longValue());
                        break;
                    case INTEGER8:
                        this.asInt8(((Number)value).byteValue());
                        break;
                    case INTEGER16:
                        this.asInt16(((Number)value).shortValue());
                        break;
                    case INTEGER32:
                        this.asInt32(((Number)value).intValue());
                        break;
                    case INTEGER64:
                        this.asInt64(((Number)value).longValue());
                        break;
                    case REAL32:
                        this.asFloat(((Number)value).floatValue());
                        break;
                    case REAL64:
                        this.asDouble(((Number)value).doubleValue());
                        break;
                    case BOOL:
                        this.asBool(toBoolean(value));
                        break;
                    default:
                        throw new IllegalArgumentException("不受支持的过程数据类型: " + type);
                }

            }
        }

        /**
         * Numbers count as true when their long value is non-zero, so 0.5 becomes false because
         * longValue truncates it to 0.
         */
        private static boolean toBoolean(Object value) {
            if (value instanceof Boolean) {
                return (Boolean)value;
            } else if (value instanceof Number) {
                return ((Number)value).longValue() != 0L;
            } else {
                throw new IllegalArgumentException("无法转为布尔: " + value.getClass().getName());
            }
        }

        /**
         * Bits are limited to 0 to 7, matching the single byte at this offset.
         */
        public boolean getBit(int bit) {
            if (bit >= 0 && bit <= 7) {
                return this.item.getBit(bit);
            } else {
                throw new IllegalArgumentException("位索引必须在 0-7 之间: " + bit);
            }
        }

        /**
         * Writability is checked before the bit range, so an input item with bit 9 throws
         * UnsupportedOperationException, not IllegalArgumentException.
         */
        public void setBit(int bit, boolean value) {
            this.checkWritable();
            if (bit >= 0 && bit <= 7) {
                this.item.setBit(bit, value);
            } else {
                throw new IllegalArgumentException("位索引必须在 0-7 之间: " + bit);
            }
        }

        private void checkWritable() {
            if (!this.output) {
                throw new UnsupportedOperationException("In 只读 (控制器→设备); 写请用 out().get(i).setContent");
            }
        }
    }

    /**
     * Lightweight view of one image, keeping only the service and direction. get creates a new
     * DataItem on every call.
     */
    public static final class DataArray {
        private final PnSService service;
        private final boolean output;

        DataArray(PnSService service, boolean output) {
            this.service = service;
            this.output = output;
        }

        /**
         * The output length comes from the first array returned by getIo, and the input length
         * from the current read.
         */
        public int length() {
            if (this.output) {
                byte[][] io = this.service.getIo();
                return io[0] == null ? 0 : io[0].length;
            } else {
                return this.service.read().length;
            }
        }

        /**
         * Only negative offsets are rejected here. Offsets past the end are left to the service.
         */
        public DataItem get(int index) {
            if (index < 0) {
                throw new IndexOutOfBoundsException("偏移不能为负: " + index);
            } else {
                return new DataItem(this.service, index, this.output);
            }
        }

        /**
         * Goes through setContent, so calling set on the input array throws
         * UnsupportedOperationException.
         */
        public void set(int i, byte b) {
            this.get(i).setContent(b);
        }
    }
}

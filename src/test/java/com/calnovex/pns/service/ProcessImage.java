package com.calnovex.pns.service;

import com.sun.jna.Memory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Test helper: a contract-shaped process image (SharedImage's layout, 3104 bytes) placed into a
 * PnSService by reflection, since the driver's shared section exists only on Windows.
 */
public final class ProcessImage {

    static final int TOTAL_SIZE = 3104;
    static final int AREA_OFFSET = 224;
    static final int BUFFER_OFFSET = AREA_OFFSET + 1440;
    static final int BUFFER_HEADER = 3;
    static final int OFFSET_WRITE_FLAG = 148;

    final Memory memory = new Memory(TOTAL_SIZE);
    private final PnSService service;
    private final int outputLength;

    private ProcessImage(final PnSService service, final int outputLength) {
        this.service = service;
        this.outputLength = outputLength;
    }

    /** Maps {@code area} as the area region and {@code outputLength} payload bytes after the buffer's header. */
    public static ProcessImage attach(final PnSService service, final byte[] area, final int outputLength)
            throws ReflectiveOperationException {
        final ProcessImage image = new ProcessImage(service, outputLength);
        final Memory m = image.memory;
        m.clear();
        m.setInt(0, TOTAL_SIZE);
        m.setInt(4, 0x00010000);
        m.setInt(128, AREA_OFFSET);
        m.setInt(132, area.length);
        m.setInt(136, BUFFER_OFFSET);
        m.setInt(140, BUFFER_HEADER + outputLength);
        m.write(AREA_OFFSET, area, 0, area.length);

        final Class<?> type = Class.forName(PnSService.class.getName() + "$SharedImage");
        final Constructor<?> ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        final Object shared = ctor.newInstance();
        field(type, "mappedView").set(shared, m);
        field(PnSService.class, "sharedImage").set(service, shared);
        field(PnSService.class, "attachedFlag").set(service, true);
        return image;
    }

    /** The output payload as it stands in the image. */
    public byte[] output() {
        return this.memory.getByteArray(BUFFER_OFFSET + BUFFER_HEADER, this.outputLength);
    }

    /** Takes the image out again; SharedImage.release() would call Kernel32, which Linux lacks. */
    public void detach() throws ReflectiveOperationException {
        field(PnSService.class, "sharedImage").set(this.service, null);
    }

    private static Field field(final Class<?> type, final String name) throws NoSuchFieldException {
        final Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

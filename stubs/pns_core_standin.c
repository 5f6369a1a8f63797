/*
 * Stand-in for the PnS native core library (libdarrapnetcore.so), which is the maker's and is not
 * in this repository. It holds only the process-data byte codec that ProcessDataCodec calls
 * (the pns_codec_* symbols of NativeCoreLibrary.LINUX_SYMBOLS). Process data is big-endian.
 * The build compiles it to target/libdarrapnetcore.so; point CALNOVEX_PNS_CORE at that file.
 */
#include <stdint.h>
#include <string.h>

static uint64_t read_be(const unsigned char *data, int offset, int size)
{
    uint64_t value = 0;
    for (int i = 0; i < size; i++) {
        value = (value << 8) | data[offset + i];
    }
    return value;
}

static void write_be(uint64_t value, unsigned char *data, int offset, int size)
{
    for (int i = size - 1; i >= 0; i--) {
        data[offset + i] = (unsigned char) (value & 0xff);
        value >>= 8;
    }
}

int16_t pns_codec_read_u16(const unsigned char *data, int offset)
{
    return (int16_t) read_be(data, offset, 2);
}

int32_t pns_codec_read_u32(const unsigned char *data, int offset)
{
    return (int32_t) read_be(data, offset, 4);
}

int64_t pns_codec_read_u64(const unsigned char *data, int offset)
{
    return (int64_t) read_be(data, offset, 8);
}

float pns_codec_read_f32(const unsigned char *data, int offset)
{
    const uint32_t bits = (uint32_t) read_be(data, offset, 4);
    float value;
    memcpy(&value, &bits, sizeof value);
    return value;
}

double pns_codec_read_f64(const unsigned char *data, int offset)
{
    const uint64_t bits = read_be(data, offset, 8);
    double value;
    memcpy(&value, &bits, sizeof value);
    return value;
}

void pns_codec_write_u16(int16_t value, unsigned char *data, int offset)
{
    write_be((uint16_t) value, data, offset, 2);
}

void pns_codec_write_u32(int32_t value, unsigned char *data, int offset)
{
    write_be((uint32_t) value, data, offset, 4);
}

void pns_codec_write_u64(int64_t value, unsigned char *data, int offset)
{
    write_be((uint64_t) value, data, offset, 8);
}

void pns_codec_write_f32(float value, unsigned char *data, int offset)
{
    uint32_t bits;
    memcpy(&bits, &value, sizeof bits);
    write_be(bits, data, offset, 4);
}

void pns_codec_write_f64(double value, unsigned char *data, int offset)
{
    uint64_t bits;
    memcpy(&bits, &value, sizeof bits);
    write_be(bits, data, offset, 8);
}

int pns_codec_to_bool_bit0(int8_t value)
{
    return value & 1;
}

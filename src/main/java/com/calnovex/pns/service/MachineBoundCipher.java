/*
 * Seals and opens byte payloads with AES-256-GCM under a key derived per purpose from this host's
 * machine identity. encrypt and decrypt each take caller-supplied master material or read it
 * through machineIdentity, which tries /etc/machine-id, then a machine-id file under the state
 * directory, then a fixed label. deriveKey feeds that material to hkdf with a fixed salt and the
 * purpose as info, and buildInfo turns the same purpose into the GCM associated data. A package
 * therefore opens only with the same identity bytes and the exact same purpose string, and each
 * derived key is zeroed once its cipher call ends.
 */
package com.calnovex.pns.service;

import com.calnovex.pns.enums.PnSErr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Linux 机器绑定密文包 (PnS 服务内部组件)。
 *
 * <ul>
 *   <li>机器标识来源: {@code /etc/machine-id}, 否则持久状态目录下的 {@code machine-id};
 *       两者皆不可用时退回固定域标签 (密文只防跨用途替换与损坏, 不再绑定本机), 并在 stderr 告警</li>
 *   <li>密钥派生: {@code key = HKDF-SHA256(ikm=机器标识, salt=KDF_SALT_LABEL, info=purpose, 输出 32 字节)}</li>
 *   <li>加密: AES-256-GCM, AAD = {@code INFO_PREFIX + purpose}, nonce 12 字节随机 (每条密文独立)</li>
 *   <li>密文格式: {@code 版本(1) | nonce(12) | tag(16) | ciphertext(剩余)}</li>
 * </ul>
 */
final class MachineBoundCipher {

    /** 密文格式版本号 */
    static final byte FORMAT_VERSION = 1;

    /** 派生密钥长度 (AES-256) */
    static final int KEY_LENGTH = 32;

    /** GCM nonce 长度 (12 字节) */
    static final int NONCE_LENGTH = 12;

    /** GCM 认证标签长度 (128 位 = 16 字节) */
    static final int TAG_LENGTH = 16;

    /** HKDF salt: 本地机器绑定数据保护的域分隔常量 */
    static final String KDF_SALT_LABEL = "Acme.PnS.LinuxDataProtection.v1";

    /** AAD 前缀: 与具体 purpose 拼接形成完整 AAD */
    static final String INFO_PREFIX = KDF_SALT_LABEL + "|";

    /**
     * 机器标识不可用时的固定机器标签:
     * 密文仍可读, 但仅提供篡改检测/跨用途替换防护, 不再绑定本机。
     */
    static final String FALLBACK_MACHINE_LABEL = "acme-pns-fixed-machine-label-v1";

    /** systemd 标准 machine-id 位置 */
    static final String MACHINE_ID_PATH = "/etc/machine-id";

    /** 持久状态目录环境变量 */
    static final String STATE_DIR_ENV = "CALNOVEX_PNS_STATE_DIR";

    /** 默认持久状态目录 */
    static final String DEFAULT_STATE_DIR = "/var/lib/calnovex/pns";

    /** 持久 machine-id 在状态目录下的文件名 */
    static final String MACHINE_ID_NAME = "machine-id";

    /**
     * With NoPadding, Java's GCM puts the tag after the ciphertext on encrypt and expects it there
     * on decrypt, so both methods move bytes around the header.
     */
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final String AES_ALGORITHM = "AES";
    /**
     * 16 bytes times 8 gives the 128-bit tag size, because GCMParameterSpec takes its tag length
     * in bits.
     */
    private static final int GCM_TAG_BITS = TAG_LENGTH * 8;

    /** 密文头长度 = 版本(1) + nonce(12) + tag(16) */
    static final int HEADER_LENGTH = 1 + NONCE_LENGTH + TAG_LENGTH;

    /**
     * One generator is shared by every encrypt call and supplies a fresh 12-byte nonce per
     * package, so two encryptions of the same plaintext and purpose still differ.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private MachineBoundCipher() {
    }

    // ─────────────────────────────── 解密 ───────────────────────────────

    /**
     * 解密本主机自加密密文。
     * 用 {@link #machineIdentity()} 派生密钥 (与 {@link #encrypt(byte[], String)} 对称)。
     */
    static byte[] decrypt(final byte[] encrypted, final String purpose) {
        // The machine files are read again on each call, so this opens a package only while the
        // identity chain still yields the bytes used when it was sealed.
        return decrypt(encrypted, purpose, machineIdentity());
    }

    /**
     * 用给定主密钥材料解密密文包 {@code 版本 | nonce | tag | ciphertext}。
     */
    static byte[] decrypt(final byte[] encrypted, final String purpose, final byte[] masterSecret) {
        // A blank or whitespace-only purpose is rejected, but any other purpose is used untrimmed,
        // so " a" and "a" give different keys and different associated data.
        if (purpose == null || purpose.trim().isEmpty()) {
            throw new PnSServiceException(PnSErr.INVALID_PARAM,
                    "Linux 数据保护解密失败: 用途标签不能为空");
        }
        final int len = encrypted == null ? 0 : encrypted.length;
        // Input shorter than the 29-byte header cannot hold version, nonce and tag; an input of
        // exactly 29 bytes passes and opens to an empty array.
        if (encrypted == null || len < HEADER_LENGTH) {
            throw new PnSServiceException(PnSErr.INVALID_PARAM,
                    "Linux 数据保护解密失败 (purpose=" + purpose + "): 密文长度不足 ("
                            + (encrypted == null ? "null" : String.valueOf(encrypted.length)) + " < " + HEADER_LENGTH + ")");
        }
        // The version is checked before any key derivation, so an unknown format fails with
        // NOT_AVAILABLE without doing HKDF work.
        if (encrypted[0] != FORMAT_VERSION) {
            throw new PnSServiceException(PnSErr.NOT_AVAILABLE,
                    String.format("Linux 数据保护解密失败 (purpose=%s): 不支持的密文版本 0x%02X",
                            purpose, encrypted[0] & 0xFF));
        }
        // The key exists only from here until the finally block that zeroes it.
        final byte[] key = deriveKey(masterSecret, purpose);
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // The nonce is read in place from bytes 1 through 12 of the package, with no copy
            // made.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, AES_ALGORITHM),
                    new GCMParameterSpec(GCM_TAG_BITS, encrypted, 1, NONCE_LENGTH));
            // The associated data must be supplied before doFinal and must match what encrypt used
            // byte for byte, or the tag check fails.
            cipher.updateAAD(buildInfo(purpose));
            // 重组为 Java GCM 期望的 密文||标签
            final byte[] combined = new byte[encrypted.length - HEADER_LENGTH + TAG_LENGTH];
            // For a 34-byte package, combined has 34 - 29 + 16 = 21 bytes: the 5 ciphertext bytes
            // at offset 29 go to offset 0, then the 16 tag bytes stored at offset 13 go to offset
            // 5.
            System.arraycopy(encrypted, HEADER_LENGTH, combined, 0, encrypted.length - HEADER_LENGTH);
            System.arraycopy(encrypted, 1 + NONCE_LENGTH, combined, encrypted.length - HEADER_LENGTH, TAG_LENGTH);
            // doFinal checks the tag before it returns any plaintext and throws
            // AEADBadTagException on a mismatch.
            return cipher.doFinal(combined);
        } catch (final AEADBadTagException bad) {
            // A different machine identity, a different purpose, or any altered byte all end up
            // here, because each one breaks the tag check.
            throw new PnSServiceException(PnSErr.NOT_AVAILABLE,
                    "Linux 数据保护解密失败 (purpose=" + purpose + ", 长度=" + encrypted.length + "): "
                            + "机器标识不匹配或密文被改动"
                            + " (" + bad.getClass().getName() + ": " + bad.getMessage() + ")");
        } catch (final GeneralSecurityException gse) {
            throw new PnSServiceException(PnSErr.NOT_AVAILABLE,
                    "Linux 数据保护解密失败 (purpose=" + purpose + ", 长度=" + encrypted.length + "): "
                            + gse.getClass().getName() + ": " + gse.getMessage());
        } finally {
            // Runs on success and on every exception path, so the derived key does not outlive
            // this call.
            Arrays.fill(key, (byte) 0);
        }
    }

    // ─────────────────────────────── 加密 ───────────────────────────────

    /**
     * 用本主机自加密密文格式包裹数据。
     * 用 {@link #machineIdentity()} 派生密钥 (与 {@link #decrypt(byte[], String)} 对称)。
     */
    static byte[] encrypt(final byte[] plain, final String purpose) {
        // Packages made here open through decrypt only on a host whose identity chain yields the
        // same bytes.
        return encrypt(plain, purpose, machineIdentity());
    }

    /**
     * 用给定主密钥材料加密明文, 返回密文包 {@code 版本 | nonce | tag | ciphertext}。
     */
    static byte[] encrypt(final byte[] plain, final String purpose, final byte[] masterSecret) {
        // An empty plaintext is allowed and produces a 29-byte package that holds only the header.
        if (plain == null) {
            throw new PnSServiceException(PnSErr.INVALID_PARAM, "Linux 数据保护加密失败: 明文为 null");
        }
        if (purpose == null || purpose.trim().isEmpty()) {
            throw new PnSServiceException(PnSErr.INVALID_PARAM,
                    "Linux 数据保护加密失败: 用途标签不能为空");
        }
        final byte[] key = deriveKey(masterSecret, purpose);
        final byte[] nonce = new byte[NONCE_LENGTH];
        // A new random nonce is drawn for each call, so a key and nonce pair is not reused across
        // packages.
        RANDOM.nextBytes(nonce);
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, AES_ALGORITHM),
                    new GCMParameterSpec(GCM_TAG_BITS, nonce));
            cipher.updateAAD(buildInfo(purpose));
            // doFinal returns the ciphertext followed by the 16-byte tag; for a 5-byte plaintext
            // that is 21 bytes, so ctLen is 5 and the result is 29 + 5 = 34 bytes.
            final byte[] combined = cipher.doFinal(plain);
            final int ctLen = combined.length - TAG_LENGTH;
            final byte[] result = new byte[HEADER_LENGTH + ctLen];
            result[0] = FORMAT_VERSION;
            System.arraycopy(nonce, 0, result, 1, NONCE_LENGTH);
            // The tag moves from the end of combined into header offsets 13 through 28, and the
            // ciphertext goes after the header at offset 29, the exact layout decrypt takes apart.
            System.arraycopy(combined, ctLen, result, 1 + NONCE_LENGTH, TAG_LENGTH);
            System.arraycopy(combined, 0, result, HEADER_LENGTH, ctLen);
            return result;
        } catch (final GeneralSecurityException gse) {
            throw new PnSServiceException(PnSErr.NOT_AVAILABLE,
                    "Linux 数据保护加密失败 (purpose=" + purpose + "): "
                            + gse.getClass().getName() + ": " + gse.getMessage());
        } finally {
            // Zeroes the key on success and on failure alike.
            Arrays.fill(key, (byte) 0);
        }
    }

    // ─────────────────────────────── 密钥派生 (HKDF-SHA256) ───────────────────────────────

    /**
     * 按 {@code key = HKDF-SHA256(ikm=机器标识, salt=KDF_SALT_LABEL.UTF8, info=purpose.UTF8, 32)} 派生数据密钥。
     */
    static byte[] deriveKey(final byte[] machineSecret, final String purpose) {
        // The same blank-purpose rule as in encrypt and decrypt, since deriveKey can also be
        // called directly.
        if (purpose == null || purpose.trim().isEmpty()) {
            throw new PnSServiceException(PnSErr.INVALID_PARAM,
                    "Linux 数据保护密钥派生失败: 用途标签不能为空");
        }
        // A 32-byte request needs a single HKDF expand round.
        return hkdf(machineSecret,
                KDF_SALT_LABEL.getBytes(StandardCharsets.UTF_8),
                purpose.getBytes(StandardCharsets.UTF_8),
                KEY_LENGTH);
    }

    /** 构造 GCM AAD 字节串 = {@code INFO_PREFIX + purpose} (UTF-8) */
    static byte[] buildInfo(final String purpose) {
        // The prefix keeps the associated data distinct from the bare purpose used as HKDF info.
        return (INFO_PREFIX + purpose).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * HKDF-SHA256 (RFC 5869) 提取+扩展。
     */
    static byte[] hkdf(final byte[] ikm, final byte[] salt, final byte[] info, final int length) {
        if (ikm == null) {
            throw new PnSServiceException(PnSErr.INVALID_PARAM, "HKDF 派生失败: 输入密钥材料为 null");
        }
        // RFC 5869 上限: 255 * HashLen(32)=8160
        if (length <= 0 || length > 255 * 32) {
            throw new PnSServiceException(PnSErr.INVALID_PARAM,
                    "HKDF 派生失败: 输出长度非法 (" + length + ", 允许 1..8160)");
        }
        try {
            final Mac hmac = Mac.getInstance(HMAC_ALGORITHM);
            // Extract: PRK = HMAC-SHA256(salt, ikm)
            final byte[] effectiveSalt = (salt == null || salt.length == 0) ? new byte[32] : salt;
            hmac.init(new SecretKeySpec(effectiveSalt, HMAC_ALGORITHM));
            // The pseudorandom key is 32 bytes and keys every expand round.
            final byte[] prk = hmac.doFinal(ikm);
            try {
                // Expand: T(1) = HMAC-SHA256(prk, info || 0x01); T(n) = HMAC-SHA256(prk, T(n-1) || info || n)
                hmac.init(new SecretKeySpec(prk, HMAC_ALGORITHM));
                final byte[] okm = new byte[length];
                byte[] t = new byte[0];
                int produced = 0;
                int counter = 1;
                // Each round yields 32 bytes; a request for 40 runs counters 1 and 2 and copies 32
                // then 8 bytes. The 8160 cap keeps the counter at 255 or below, so its byte cast
                // never wraps.
                while (produced < length) {
                    // reset clears any partial input but keeps the PRK key set by init.
                    hmac.reset();
                    // In the first round t is empty, so T(1) hashes only info and the counter.
                    hmac.update(t);
                    if (info != null && info.length > 0) {
                        hmac.update(info);
                    }
                    hmac.update((byte) counter);
                    t = hmac.doFinal();
                    final int copy = Math.min(t.length, length - produced);
                    System.arraycopy(t, 0, okm, produced, copy);
                    produced += copy;
                    counter++;
                }
                return okm;
            } finally {
                // The PRK is zeroed even when an exception is thrown; the returned okm belongs to
                // the caller.
                Arrays.fill(prk, (byte) 0);
            }
        } catch (final GeneralSecurityException gse) {
            throw new PnSServiceException(PnSErr.NOT_AVAILABLE,
                    "HKDF-SHA256 派生失败: " + gse.getClass().getName() + ": " + gse.getMessage());
        }
    }

    /**
     * 读取本机标识作为派生密钥原文。
     * 顺序: {@code /etc/machine-id} -> 持久 {@code <stateDir>/machine-id} -> 固定域标签。
     */
    static byte[] machineIdentity() {
        // Both files are read on every call, even when /etc/machine-id is usable; machineLabel
        // picks the first non-blank one.
        final String stateDir = stateDir();
        return machineLabel(readMachineId(MACHINE_ID_PATH), readMachineId(stateDir + "/" + MACHINE_ID_NAME),
                stateDir + "/" + MACHINE_ID_NAME);
    }

    /**
     * 机器标识退回链:
     * {@code /etc/machine-id} 非空 -> 持久 {@code <stateDir>/machine-id} 非空 -> 固定域标签。
     */
    static byte[] machineLabel(final String etcId, final String persistentId, final String persistentPath) {
        // The value is trimmed, so a trailing newline in the file does not change the derived key.
        if (etcId != null && !etcId.trim().isEmpty()) {
            return etcId.trim().getBytes(StandardCharsets.UTF_8);
        }
        if (persistentId != null && !persistentId.trim().isEmpty()) {
            return persistentId.trim().getBytes(StandardCharsets.UTF_8);
        }
        // This warning is printed on every call that falls back, not once per process.
        System.err.println("PnS Linux 数据保护: 机器标识不可用 (/etc/machine-id 与 "
                + (persistentPath == null ? MACHINE_ID_NAME : persistentPath)
                + " 均读不到), 退回固定域标签 (密文只防跨用途替换与损坏, 不再绑定本机)");
        // The fallback label is the same on every host, so packages made under it open on any
        // other host that also falls back.
        return FALLBACK_MACHINE_LABEL.getBytes(StandardCharsets.UTF_8);
    }

    /** 持久状态目录: {@code CALNOVEX_PNS_STATE_DIR} (非空时) > 默认目录 */
    static String stateDir() {
        final String env = System.getenv(STATE_DIR_ENV);
        // The variable's value is trimmed, and a blank value counts as unset.
        return env == null || env.trim().isEmpty() ? DEFAULT_STATE_DIR : env.trim();
    }

    /**
     * 读取 machine-id 文件内容 (剥离 BOM)。文件不存在或读取异常时返回 null (异常记录到 stderr),
     * 交由 {@link #machineLabel} 走退回链。
     */
    private static String readMachineId(final String pathString) {
        try {
            final Path path = Paths.get(pathString);
            // A missing file or a non-regular path returns null without writing anything to
            // stderr.
            if (!Files.isRegularFile(path)) {
                return null;
            }
            final String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            // Only one leading U+FEFF is removed here; whitespace is trimmed later in
            // machineLabel.
            return (!content.isEmpty() && content.charAt(0) == '\uFEFF') ? content.substring(1) : content;
        } catch (final RuntimeException re) {
            System.err.println("PnS Linux 数据保护: 读取机器标识失败 (path=" + pathString + "): "
                    + re.getClass().getName() + ": " + re.getMessage());
            return null;
        } catch (final IOException io) {
            System.err.println("PnS Linux 数据保护: 读取机器标识失败 (path=" + pathString + "): "
                    + io.getClass().getName() + ": " + io.getMessage());
            return null;
        }
    }
}

/*
 * Wraps one status byte with the request number n it answered, masked to 0 to 255, and reads
 * single bits from it. Several checks test the same bit, so each result only means what its name
 * says for the matching n; isPaperOut and isPaperNearEnd switch on n themselves.
 */
package com.lorbevex.printer.esc;

/**
 * ESC/POS 实时状态解析结果（DLE EOT n）。
 * 说明：bit 编号均为 0-7（bit0 为 LSB）。
 */
public final class EscPosStatus {
    private final int type;
    private final int raw;

    private EscPosStatus(int type, int raw) {
        this.type = type;
        // Masking turns a byte read as -128 into 128, so the right shifts in isBitSet never see
        // sign-extended bits.
        this.raw = raw & 0xFF;
    }

    /**
     * 解析 DLE EOT n 的返回字节。
     */
    public static EscPosStatus fromDleEot(int type, int raw) {
        return new EscPosStatus(type, raw);
    }

    public int getType() {
        return type;
    }

    public int getRaw() {
        return raw;
    }

    public boolean isBitSet(int bit) {
        return ((raw >> bit) & 0x1) == 1;
    }

    /**
     * 离线状态：bit3=1 离线。
     */
    public boolean isOffline() {
        return isBitSet(3);
    }

    /**
     * 缺纸状态：
     * - type=4：bit6=1 纸耗尽。
     * - 其他类型：bit5=1 缺纸。
     */
    public boolean isPaperOut() {
        if (type == 4) {
            return isBitSet(6);
        }
        return isBitSet(5);
    }

    /**
     * 错误标志：bit6=1。
     */
    public boolean isError() {
        return isBitSet(6);
    }

    /**
     * 过热标志：bit6=1 过热。
     */
    public boolean isOverheat() {
        return isBitSet(6);
    }

    /**
     * 盖子打开：bit2=1。
     */
    public boolean isCoverOpen() {
        return isBitSet(2);
    }

    /**
     * 纸将尽（仅 type=4，bit2/bit3）。
     */
    public boolean isPaperNearEnd() {
        if (type != 4) {
            return false;
        }
        // For example raw 0x08 gives 0x08 & 0x0C = 8, so near-end is reported.
        return (raw & 0x0C) != 0;
    }

    /**
     * 不可恢复错误：bit5=1。
     */
    public boolean isUnrecoverableError() {
        return isBitSet(5);
    }

    /**
     * 切刀错误：bit3=1。
     */
    public boolean isCutterError() {
        return isBitSet(3);
    }
}

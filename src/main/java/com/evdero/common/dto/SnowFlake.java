/*
 * Generates 64-bit ids by packing the milliseconds since a fixed epoch, a 5-bit data center id, a
 * 5-bit machine id and a 12-bit sequence into one long. The constructor rejects ids outside 0..31.
 * The synchronized nextId reads the clock and updates the shared sequence and lastTimestamp
 * fields, calling waitNextMillis once the sequence runs out within one millisecond.
 */
package com.evdero.common.dto;

import lombok.Data;

@Data
public class SnowFlake {
    /**
     * 起始时间戳
     */
    private final static long EPOCH = 1704067200000L;

    /**
     * 数据中心ID所占的位数
     */
    private final static long DATA_CENTER_ID_BITS = 5L;

    /**
     * 工作机器ID所占的位数
     */
    private final static long MACHINE_ID_BITS = 5L;

    /**
     * 序列所占的位数
     */
    private final static long SEQUENCE_BITS = 12L;

    /**
     * 数据中心ID最大值
     */
    private final static long MAX_DATA_CENTER_ID = ~(-1L << DATA_CENTER_ID_BITS);

    /**
     * 工作机器ID最大值
     */
    private final static long MAX_MACHINE_ID = ~(-1L << MACHINE_ID_BITS);

    /**
     * 序列最大值
     */
    private final static long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    /**
     * 工作机器ID左边的位数
     */
    private final static long MACHINE_ID_SHIFT = SEQUENCE_BITS;

    /**
     * 数据中心ID左边的位数
     */
    private final static long DATA_CENTER_ID_SHIFT = SEQUENCE_BITS + MACHINE_ID_BITS;

    /**
     * 时间戳左边的位数
     */
    private final static long TIMESTAMP_SHIFT = SEQUENCE_BITS + MACHINE_ID_BITS + DATA_CENTER_ID_BITS;

    /**
     * 数据中心ID
     */
    private int dataCenterId;

    /**
     * 工作机器ID
     */
    private int machineId;

    /**
     * Counter within the current millisecond. It restarts at 0 whenever the millisecond changes.
     */
    private long sequence = 0L;

    /**
     * Starts at -1 so the first call never matches the current time and takes the reset branch.
     */
    private long lastTimestamp = -1L;

    public SnowFlake(int dataCenterId, int machineId) {
        if (dataCenterId > MAX_DATA_CENTER_ID || dataCenterId < 0) {
            throw new IllegalArgumentException("data center id can't be greater than %d or less than 0".formatted(MAX_DATA_CENTER_ID));
        }
        if (machineId > MAX_MACHINE_ID || machineId < 0) {
            throw new IllegalArgumentException("machine id can't be greater than %d or less than 0".formatted(MAX_MACHINE_ID));
        }
        this.dataCenterId = dataCenterId;
        this.machineId = machineId;
    }

    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();

        // Reusing an earlier millisecond could repeat ids already issued, so a backwards clock
        // fails the call.
        if (timestamp < lastTimestamp) {
            throw new RuntimeException("Clock moved backwards. Refusing to generate id for %d milliseconds".formatted(lastTimestamp - timestamp));
        }

        if (timestamp == lastTimestamp) {
            // Addition binds tighter than &, so this is (sequence + 1) masked to 12 bits. For
            // example, 4095 + 1 = 4096 masks to 0, meaning 4096 ids were already issued in this
            // millisecond.
            sequence = sequence + 1 & SEQUENCE_MASK;
            if (sequence == 0L) {
                // The sequence stays 0 and the id moves to the next millisecond.
                timestamp = waitNextMillis(lastTimestamp);
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;

        // Example: 1000 ms after EPOCH with data center 1, machine 2 and sequence 3 gives 1000<<22
        // | 1<<17 | 2<<12 | 3 = 4194443267.
        return ((timestamp - EPOCH) << TIMESTAMP_SHIFT)
                | ((long) dataCenterId << DATA_CENTER_ID_SHIFT)
                | ((long) machineId << MACHINE_ID_SHIFT)
                | sequence;
    }


    /**
     * Busy-spins on the clock until it is strictly past the given millisecond.
     */
    private long waitNextMillis(long lastTimestamp) {
        long s = System.currentTimeMillis();
        while (s <= lastTimestamp) {
            s = System.currentTimeMillis();
        }
        return s;
    }
}

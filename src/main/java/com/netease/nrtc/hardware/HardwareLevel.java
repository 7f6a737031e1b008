/*
 * Rates the device once, using CPUInfo and MemoryInfo, and maps the rating to a level from 1 to
 * 10. computeScore builds a CPU score from core count, maximum frequency and, for some CPU
 * families, a table score for the core part. It scores total memory separately, keeps the larger
 * of the two, and caches the result in static state. getLevel is the only public entry point and
 * reads that cache on every later call.
 */
package com.netease.nrtc.hardware;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.device.CPUInfo;
import com.netease.nrtc.base.device.MemoryInfo;

/**
 * 计算机型评分。
 */
public class HardwareLevel {

    /**
     * Cached score; it is valid only once scoreComputed is true.
     */
    private static int point;
    private static boolean scoreComputed = false;

    /**
     * 机型评分.
     * <p>
     * 根据以下项目打分
     * <ul>
     * <li>CPU得分(核心数 + 单核频率，部分架构再加上型号得分)</li>
     * <li>内存总量打分</li>
     * <li>注意取较大值为结果</li>
     * </ul>
     */
    private static int computeScore() {
        // The flag is checked again inside the lock so that only one thread computes and stores
        // the score.
        if (!scoreComputed) {
            synchronized (HardwareLevel.class) {
                if (!scoreComputed) {
                    // CPU评分。不同CPU架构有不同的评分标准
                    int cpu;
                    // The family value chooses the formula. Family 4, or family 1 with bit 1 of
                    // the feature mask, adds cpuModelScore. Families 5 and 6 add a fixed 25.
                    // Families 0, 2 and 3 use cpuScore. Any other family scores 0, leaving memory
                    // to decide.
                    switch (CPUInfo.getCpuFamily()) {
                        case 0:
                            cpu = cpuScore();
                            break;

                        case 1:
                        case 4:
                            if (CPUInfo.getCpuFamily() == 4
                                    || (CPUInfo.getCpuFeatures() & 1) != 0) {
                                cpu = cpuModelScore() + coreScore() + frequencyScore();
                            } else {
                                cpu = coreScore() + frequencyScore();
                            }
                            break;

                        case 2:
                        case 3:
                            cpu = cpuScore();
                            break;

                        case 5:
                        case 6:
                            cpu = coreScore() + 25 + frequencyScore();
                            break;
                        default:
                            cpu = 0;
                            break;
                    }
                    Trace.info("HardwareLevel_J", "cpu point ->" + cpu);

                    // 内存打分
                    int mem = 0;
                    final long totalMemory = MemoryInfo.getTotalMemory();
                    // A total of 0 or less leaves the memory score at 0.
                    if (totalMemory > 0) {
                        if (totalMemory <= 512 * 1024 * 1024) {
                            // 0.5G
                            mem = 30;
                        } else if (totalMemory <= 1024 * 1024 * 1024) {
                            // 1G
                            mem = 40;
                        } else if (totalMemory <= 1536 * 1024 * 1024) {
                            // 1.5G
                            mem = 45;
                        } else if (totalMemory <= 2048L * 1024 * 1024) {
                            // 2G
                            mem = 50;
                        } else {
                            // The 2048L literal keeps the product in long arithmetic; 2048 * 1024
                            // * 1024 is 2^31 and would overflow int, while the 1536 threshold
                            // still fits.
                            mem = 60;
                        }
                    }
                    Trace.info("HardwareLevel_J", "mem point ->" + mem);

                    // Example: 4 cores (20) + 17 + a 2,000,000 maximum frequency (10) gives a CPU
                    // score of 47; 3 GiB of memory gives 60; the score is 60 and getLevel returns
                    // 7.
                    point = Math.max(mem, cpu);
                    scoreComputed = true;
                    Trace.info("HardwareLevel_J", "point ->" + point);
                }
            }
        }
        return point;
    }

    /**
     * 机型分级。
     */
    public static int getLevel() {
        final int score = computeScore();
        // The levels are bands of ten points: a score of 47 gives level 5, anything below 10 gives
        // 1, and 90 or more gives 10.
        if (score < 10) {
            // 最低端
            return 1;
        } else if (score < 20) {
            // 超低端
            return 2;
        } else if (score < 30) {
            // 极低端
            return 3;
        } else if (score < 40) {
            return 4;
        } else if (score < 50) {
            return 5;
        } else if (score < 60) {
            return 6;
        } else if (score < 70) {
            return 7;
        } else if (score < 80) {
            return 8;
        } else if (score < 90) {
            return 9;
        } else {
            // 最高端
            return 10;
        }
    }

    private static int cpuScore() {
        // The fixed 17 matches the fallback that cpuModelScore uses for families other than 4.
        return coreScore() + 17 + frequencyScore();
    }

    private static int cpuModelScore() {
        // 处理特殊CPU上评估
        final int cpuPart = CPUInfo.getCpuPart();
        final int cpuImplementer = CPUInfo.getCpuImplementer();
        final int cpuFamily = CPUInfo.getCpuFamily();

        // 按核心型号打分
        int partScore;
        switch (cpuPart) {
            case 3077:
                partScore = 11;
                break;
            case 3079:
            case 3080:
                partScore = 15;
                break;
            case 3081:
                partScore = 17;
                break;
            case 3084:
                partScore = 19;
                break;
            case 3086:
            case 3087:
                partScore = 25;
                break;
            case 3331:
                partScore = 16;
                break;
            case 3335:
                partScore = 37;
                break;
            case 3336:
                partScore = 45;
                break;
            case 3337:
                partScore = 54;
                break;
            default:
                partScore = 0;
                break;
        }

        int score;
        // For implementer 81, its own part table takes precedence; parts it does not list fall
        // back to the general table.
        if (cpuImplementer == 81) {
            // 该厂商的核心型号单独打分
            switch (cpuPart) {
                case 15:
                    score = 10;
                    break;
                case 45:
                    score = 16;
                    break;
                case 77:
                    score = 19;
                    break;
                case 111:
                    score = 24;
                    break;
                case 517:
                    score = 48;
                    break;
                default:
                    score = partScore;
                    break;
            }
        } else {
            score = partScore;
        }
        // A part found in neither table gets 17, or 37 for family 4.
        if (score == 0) {
            // 正常CPU上评估
            score = (cpuFamily != 4) ? 17 : 37;
        }
        return score;
    }

    private static int frequencyScore() {
        long frequency = CPUInfo.getMaxFrequency();
        // Only the amount above 1,500,000 counts, at 2 points per 100,000. For example, 1,800,000
        // gives (300,000 << 1) / 100,000 = 6, and 1,500,000 or less gives 0.
        if (frequency > 1500000l) {
            frequency = (frequency - 1500000l) << 1;
        } else {
            frequency = 0;
        }
        return (int) (frequency / 100000l);
    }

    private static int coreScore() {
        int score = 0;
        final int cpuCores = CPUInfo.getCoreCount();
        // Four or more cores give 20, two or three give 10, and fewer, including a returned 0,
        // give 0.
        if (cpuCores >= 4) {
            score = 20;
        } else if (cpuCores >= 2) {
            score = 10;
        }
        return score;
    }
}

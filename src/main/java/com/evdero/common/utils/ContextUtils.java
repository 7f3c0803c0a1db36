package com.evdero.common.utils;

/**
 * 上下文工具类，用于管理当前上下文（线程）的状态
 */
public class ContextUtils {
    // 使用 ThreadLocal 存储当前线程的关闭状态
    private static final ThreadLocal<Boolean> isClosing = ThreadLocal.withInitial(() -> false);

    /**
     * 检查当前线程是否正在关闭
     * @return 如果正在关闭返回 true，否则返回 false
     */
    public static boolean isClosing() {
        return isClosing.get();
    }

    /**
     * 设置当前线程的关闭状态
     * @param closing 是否正在关闭
     */
    public static void setClosing(boolean closing) {
        isClosing.set(closing);
    }
}

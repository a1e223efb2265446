package com.zallatix.app.core;

/**
 * 界面文字入口。中文是应用自身的语言，且没有其它语言表，所以原样返回。
 */
public final class T {

    private T() {}

    /** 界面文字。 */
    public static String tr(String s) {
        return s;
    }

    /** 模型层（校验提示等）文字。 */
    public static String translate(String s) {
        return s;
    }
}

/*
 * Clamps the paper width (type 0) or copy count (other types) after each edit and saves
 * preferences. Out-of-range values are rewritten to 1 or the maximum, 80 for width and 10 for
 * copies, and unparsable values to 1. A width change also discards the cached processed bitmap and
 * rescales, so prints and previews match the new width. Empty text is ignored, so the field can be
 * cleared while typing.
 */
package printer.ui.callback;

import android.text.Editable;
import android.text.TextWatcher;

import com.pelterio.tool.printer.ui.page.PrintImageActivity;

/**
 * 范围限制的文本监听器。
 * 根据指定的类型处理文本变化，对输入的数值进行范围限制和验证。
 * 支持纸张宽度和打印份数两种不同类型的输入。
 */
public final class RangeTextWatcher implements TextWatcher {
    public final PrintImageActivity activity;
    public final int type;

    /**
     * 构造函数。
     *
     * @param activity 打印图片Activity实例
     * @param type     监听器类型，用于区分不同的输入框
     */
    public RangeTextWatcher(PrintImageActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        PrintImageActivity activity = this.activity;
        switch (type) {
            case 0:
                // Empty text skips everything: no clamp, no save and no rescale.
                if (s.length() > 0) {
                    try {
                        // 尝试将输入的字符串转换为整数
                        int value = Integer.parseInt(s.toString());
                        // 根据类型进行范围限制
                        if (value < 1) {
                            // 如果值小于最小允许值，则设置为最小值
                            activity.setPaperWidthText(String.valueOf(1));
                        } else if (value > 80) {
                            // 如果值大于最大允许值，则设置为最大值
                            activity.setPaperWidthText(String.valueOf(80));
                        }
                        // 保存当前设置到首选项中
                        activity.savePreferences();

                        // 纸张宽度变化时，需要重新缩放图片并标记需要更新
                        if (activity.sourceBitmap != null) {
                            // 清除之前处理过的位图缓存
                            if (activity.processedBitmap != null && !activity.processedBitmap.isRecycled()) {
                                activity.processedBitmap.recycle();
                                activity.processedBitmap = null;
                            }
                            // 重新缩放图片以反映新的纸张宽度
                            activity.rescaleImage();
                        }
                    } catch (NumberFormatException e) {
                        // 如果输入的字符串无法转换为整数，则重置为最小值（仅当输入不为空时）
                        activity.setPaperWidthText(String.valueOf(1));
                    }
                }
                break;
            default:
                // Copy count does not affect the image, so this branch neither drops the cache nor
                // rescales.
                if (s.length() > 0) {
                    try {
                        // 尝试将输入的字符串转换为整数
                        int value = Integer.parseInt(s.toString());
                        // 根据类型进行范围限制
                        if (value < 1) {
                            // 如果值小于最小允许值，则设置为最小值
                            activity.setCopiesText(String.valueOf(1));
                        } else if (value > 10) {
                            // 如果值大于最大允许值，则设置为最大值
                            activity.setCopiesText(String.valueOf(10));
                        }
                        // 保存当前设置到首选项中
                        activity.savePreferences();
                    } catch (NumberFormatException e) {
                        // 如果输入的字符串无法转换为整数，则重置为最小值（仅当输入不为空时）
                        activity.setCopiesText(String.valueOf(1));
                    }
                }
                break;
        }
    }

    /**
     * 在文本改变之前调用。
     *
     * @param s     改变前的文本
     * @param start 开始位置
     * @param count 被替换的字符数
     * @param after 新增的字符数
     */
    @Override
    public final void beforeTextChanged(
            CharSequence s,
            int start,
            int count,
            int after) {
        /* 不需要处理 */
        int type = this.type;
    }

    /**
     * 在文本改变时调用。
     *
     * @param s      改变后的文本
     * @param start  开始位置
     * @param before 被替换的字符数
     * @param count  新增的字符数
     */
    @Override
    public final void onTextChanged(
            CharSequence s,
            int start,
            int before,
            int count) {
        /* 不需要处理 */
        int type = this.type;
    }
}

package com.ralvalor.common.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（用于按拼音排序）
 */
public class PinYin4j {

    /**
     * Each Chinese character becomes its lower-case pinyin without tone (the first reading of a
     * character with several); any other character is kept as it is. For example "张三a" gives
     * "zhangsana".
     */
    public static String converterToSpell(String chines) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        StringBuilder rst = new StringBuilder();
        try {
            for (char c : chines.toCharArray()) {
                String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (pinyins != null && pinyins.length > 0) {
                    rst.append(pinyins[0]);
                } else {
                    rst.append(c);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new IllegalStateException(e);
        }
        return rst.toString();
    }
}

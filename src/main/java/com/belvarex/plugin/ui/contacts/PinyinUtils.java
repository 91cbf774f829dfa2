package com.belvarex.plugin.ui.contacts;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/** Pinyin of contact names: the sort letters of the contacts list and the first_word column. */
public class PinyinUtils {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	private static String pinyinOf(char c) {
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			return readings == null || readings.length == 0 ? null : readings[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
	}

	/** the initials of the text: a Chinese character gives its pinyin's first letter, upper case; others stay */
	public static String converterToFirstSpell(String text) {
		StringBuilder initials = new StringBuilder();
		for (char c : text.toCharArray()) {
			String pinyin = pinyinOf(c);
			initials.append(pinyin == null ? c : Character.toUpperCase(pinyin.charAt(0)));
		}
		return initials.toString();
	}

	/** the whole pinyin of the text, Chinese characters without tones; others stay */
	public static String getPingYin(String text) {
		StringBuilder pinyin = new StringBuilder();
		for (char c : text.toCharArray()) {
			String reading = pinyinOf(c);
			pinyin.append(reading == null ? String.valueOf(c) : reading);
		}
		return pinyin.toString();
	}
}

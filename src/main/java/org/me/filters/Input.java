/*
 * Text cleanup helpers and Android InputFilter sets for edit fields. The static methods strip
 * characters with a regex and then trim. The nested filters are consulted on each edit and either
 * accept the change (null), drop it (empty string) or return a replacement. The ready-made arrays
 * pair a content filter with a length cap, so a field given PIN_FILTER or PORT_FILTER accepts only
 * digits, up to 32 or 5 characters.
 */
package org.me.filters;

import android.text.InputFilter;
import android.text.Spanned;

public class Input {

	/**
	 * Negated class that matches every character other than plus, ASCII letters and digits, so
	 * replacing matches with empty keeps only those.
	 */
	public static final String LETTER_DIGIT = "[^\\+A-Za-z0-9]";
	/**
	 * Matches any character outside 0x00 to 0x7F, so removing the matches leaves pure ASCII.
	 */
	public static final String ASCII = "[^\\x00-\\x7F]";
	public static final String EMPTY_STRING = "";

	public static String filter(String text) {
		return text.replaceAll(LETTER_DIGIT, EMPTY_STRING).trim();
	}

	public static String asciiFlter(String text) {
		return text.replaceAll(ASCII, EMPTY_STRING).trim();
	}

	public static class CustomLetterFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			boolean keepOriginal = true;

			// An empty source, as in a deletion, is always accepted.
			if (end > start) {
				if (!valid(source, start, end))
					keepOriginal = false;
			}

			return keepOriginal ? null : EMPTY_STRING;
		}

		private boolean valid(CharSequence source, int start, int end) {

			for (int i = start; i < end; i++) {

				char character = source.charAt(i);

				// Letters, digits and space characters pass; any other character rejects the whole
				// inserted chunk, not just that character.
				if ((!Character.isLetter(character)) && (!Character.isDigit(character))
						&& (!Character.isSpaceChar(character))) {
					return false;
				}
			}
			return true;
		}
	}

	public static class CustomDigitFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			boolean keepOriginal = true;

			if (end > start) {
				if (!valid(source, start, end))
					keepOriginal = false;
			}

			return keepOriginal ? null : EMPTY_STRING;
		}

		private boolean valid(CharSequence source, int start, int end) {

			for (int i = start; i < end; i++) {

				if (!Character.isDigit(source.charAt(i))) {
					return false;
				}
			}
			return true;
		}
	}

	public static class CustomFilter implements InputFilter {

		private final int mMax;

		public CustomFilter(int Max) {
			mMax = Max;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// Room left after the edit is the max minus the text that stays. With max 32, a
			// 30-char field and a pure insertion (dend equals dstart), keep is 2.
			int keep = mMax - (dest.length() - (dend - dstart));

			boolean valid = valid(source, start, end);

			if (keep <= 0)
				return EMPTY_STRING;
			else if (keep >= end - start && valid)
				return null;
			else if (!valid) {
				// Uses the whole source length, so a single rejected keystroke is dropped
				// outright.
				if (source.length() == 1)
					return "";
				// Cleaning reuses LETTER_DIGIT, so a plus sign survives here even though valid
				// rejected it; "a-bc" becomes "abc" and is then cut to keep characters.
				String clean = source.subSequence(start, end).toString().replaceAll(LETTER_DIGIT, "");
				return clean.length() > keep ? clean.substring(0, keep) : clean;
			} else {
				return source.subSequence(start, start + keep);
			}
		}

		private boolean valid(CharSequence source, int start, int end) {

			for (int i = start; i < end; i++) {

				if (!Character.isLetterOrDigit(source.charAt(i))) {
					return false;
				}
			}
			return true;
		}
	}

	public static InputFilter[] FILTER = new InputFilter[] { new CustomFilter(
			32) };

	public static InputFilter[] PIN_FILTER = new InputFilter[] {
			new CustomDigitFilter(), new InputFilter.LengthFilter(32) };

	public static InputFilter[] DIGIT_LETER_FILTER = new InputFilter[] { new CustomFilter(
			32) };

	public static InputFilter[] PORT_FILTER = new InputFilter[] {
			new CustomDigitFilter(), new InputFilter.LengthFilter(5) };

	public static InputFilter[] SPACIAL_FILTER = new InputFilter[] { new InputFilter.LengthFilter(
			1) };

}

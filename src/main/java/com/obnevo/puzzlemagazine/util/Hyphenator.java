package com.obnevo.puzzlemagazine.util;

import java.util.Vector;

/**
 * Splits a word into syllable-like pieces at the places where it may be hyphenated, by simple
 * rules on vowels and consonants (made for Russian, usable for Latin letters). The pieces join
 * back to the word; a word that cannot be split comes back as one piece. The word is also split
 * after each '-' it holds, so such a piece ends in '-'.
 */
public class Hyphenator {
	private static final String VOWELS = "аеёиоуыэюяaeiouyäöüõàáâèéêìíîòóôùúû";
	private static final String SPECIALS = "йьъ";

	public Vector<String> hyphenateWord(String word) {
		Vector<String> result = new Vector<String>();
		if (word == null || word.length() == 0) {
			result.add(word == null ? "" : word);
			return result;
		}
		int start = 0;
		for (int i = 0; i < word.length(); i++) {
			if (word.charAt(i) == '-' && i < word.length() - 1) {
				splitPart(word.substring(start, i + 1), result);
				start = i + 1;
			}
		}
		splitPart(word.substring(start), result);
		return result;
	}

	/**
	 * A break before position k is allowed when only letters meet there, both sides keep a vowel
	 * and two or more characters, the right side does not start with й, ь or ъ, and the letters
	 * around it read vowel-consonant-vowel, vowel-vowel, consonant-consonant, or й, ь, ъ and
	 * anything. Breaks are taken from the left, so a consonant cluster splits at its first fit.
	 */
	private void splitPart(String part, Vector<String> result) {
		int len = part.length();
		int last = 0;
		for (int k = 2; k <= len - 2; k++) {
			char a = Character.toLowerCase(part.charAt(k - 1));
			char b = Character.toLowerCase(part.charAt(k));
			if (!Character.isLetter(a) || !Character.isLetter(b) || SPECIALS.indexOf(b) >= 0)
				continue;
			if (k - last < 2 || !hasVowel(part, last, k) || !hasVowel(part, k, len))
				continue;
			boolean allowed;
			if (SPECIALS.indexOf(a) >= 0)
				allowed = true;
			else if (isVowel(a))
				allowed = isVowel(b) || isVowel(Character.toLowerCase(part.charAt(k + 1)));
			else
				allowed = !isVowel(b);
			if (!allowed)
				continue;
			result.add(part.substring(last, k));
			last = k;
		}
		result.add(part.substring(last));
	}

	private boolean hasVowel(String s, int from, int to) {
		for (int i = from; i < to; i++)
			if (isVowel(Character.toLowerCase(s.charAt(i))))
				return true;
		return false;
	}

	private boolean isVowel(char c) {
		return VOWELS.indexOf(c) >= 0;
	}
}

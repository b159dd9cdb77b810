package kr.co.pelsanex.utility;

/**
 * Splits Hangul syllables into their jamo, so that a partly typed syllable can be matched by
 * prefix: "안도" becomes "ㅇㅏㄴㄷㅗ", a prefix of "안동" = "ㅇㅏㄴㄷㅗㅇ".
 */
public class UnicodeKorean {
    private static final int SYLLABLE_FIRST = 0xAC00;
    private static final int SYLLABLE_LAST = 0xD7A3;

    private static final char[] INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".toCharArray();
    private static final char[] MEDIALS = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ".toCharArray();
    /**
     * Index 0 is a syllable without a final consonant.
     */
    private static final char[] FINALS = "\0ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ".toCharArray();

    /**
     * Each Hangul syllable becomes its initial, medial and (if any) final jamo; every other
     * character is kept as it is. Null gives null.
     */
    public static String separatedKorean(String text) {
        if (text == null) return null;

        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < SYLLABLE_FIRST || c > SYLLABLE_LAST) {
                builder.append(c);
                continue;
            }

            int index = c - SYLLABLE_FIRST;
            builder.append(INITIALS[index / (21 * 28)]);
            builder.append(MEDIALS[(index % (21 * 28)) / 28]);
            if (index % 28 > 0) {
                builder.append(FINALS[index % 28]);
            }
        }

        return builder.toString();
    }
}

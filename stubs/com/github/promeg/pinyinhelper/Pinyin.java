// Stand-in for TinyPinyin (com.github.promeg:tinypinyin, not served): only the member the app
// calls. It carries no pinyin dictionary, so a Chinese character is returned as it is (searches
// and sorting then work on the characters themselves); any other character is returned unchanged,
// as the library does.
package com.github.promeg.pinyinhelper;

public final class Pinyin {

    private Pinyin() {
    }

    /**
     * Always the character itself: 'a' gives "a", and a Chinese character also comes back
     * unchanged, unlike TinyPinyin, which gives its uppercase pinyin.
     */
    public static String toPinyin(char c) {
        return String.valueOf(c);
    }
}

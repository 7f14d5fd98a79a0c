/*
 * Input filter that lets a name hold only ASCII letters, digits, underscore, hyphen and characters
 * within the CJK_RANGES bounds, dropping anything else from typed or pasted text.
 */
package com.ss.android.sdk.app;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class UserNameFilter implements InputFilter {
    
    /**
     * Pairs of inclusive start and end bounds, sorted ascending; the early stop in ok relies on
     * this order.
     */
    private static final char[] CJK_RANGES = {
            (char) 0x2E80, (char) 0x2FDF,
            (char) 0x3190, (char) 0x319F,
            (char) 0x31C0, (char) 0x31EF,
            (char) 0x3400, (char) 0x4DBF,
            (char) 0x4E00, (char) 0x9FFF,
            (char) 0xF900, (char) 0xFAFF
    };

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Search for bad character
        int i = start;
        while (i < end && ok(source.charAt(i))) {
            ++i;
        }
        // null keeps the input as it is; a single bad character is rejected outright with an empty
        // result.
        if (i == end) {
            return null;
        } else if ((end - start) == 1) {
            return "";
        }

        // Remove
        SpannableStringBuilder result = new SpannableStringBuilder(source, start, end);
        i -= start;
        end -= start;
        // Deletes from the end back to the first bad index so earlier indices stay valid; for
        // "ab#c" the scan stops at 2 and the result is "abc".
        for(int j = end - 1; j >= i; --j){
            if(!ok(source.charAt(j + start)))
                result.delete(j, j + 1);
        }
        return result;
    }
    
    private boolean ok(char c){
        if(c == '_' || c == '-')
            return true;
        else if(c >= '0' && c <= '9')
            return true;
        else if(c >= 'a' && c <= 'z')
            return true;
        else if(c >= 'A' && c <= 'Z')
            return true;
        
        // ranges are sorted, so stop once c lies below a range start
        for(int i = 0, l = CJK_RANGES.length - 1; i < l && c >= CJK_RANGES[i]; i += 2){
            if(c <= CJK_RANGES[i+1])
                return true;
        }
        return false;
    }
}

// Stand-in for the MaskedEditText library (br.com.sapereaude), which no registry here serves: an
// EditText whose input is fitted into a mask, with only the members the app calls.
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * In the mask each '#' is a slot for one digit and any other character is shown as it is. The
 * text is always the whole mask: typed digits fill the slots from the left and the slots not yet
 * filled show '_', so getText() returns e.g. "+7 (912) 345-__-__". Without a mask the field is a
 * plain EditText. The mask comes from setMask or from the layout's "mask" attribute (app:mask,
 * which the app's resources declare as a string attr).
 */
public class MaskedEditText extends AppCompatEditText {

    private String mask;
    // The digits filled in so far, in slot order.
    private StringBuilder digits = new StringBuilder();
    private boolean formatting;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(watcher);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("mask".equals(attrs.getAttributeName(i))) {
                setMask(attrs.getAttributeValue(i));
            }
        }
    }

    /** Sets the mask and refits the digits of the present text into it. */
    public void setMask(String mask) {
        this.mask = mask;
        digits.setLength(0);
        digits.append(slotDigits(getText().toString()));
        format();
    }

    // A separate watcher, as TextView has an onTextChanged of its own with the same signature.
    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (formatting || mask == null) return;
            // The filled slots before the changed range stay, those inside it are dropped, and the
            // digits typed are put in their place.
            int filled = digits.length();
            int from = Math.min(slotsBefore(start), filled);
            int to = Math.min(slotsBefore(start + before), filled);
            // Deleting only a fixed character (a bracket, a dash) deletes the digit before it.
            if (count == 0 && before > 0 && from == to && from > 0) from--;
            String typed = slotDigits(s.subSequence(start, start + count).toString());
            digits.replace(from, to, typed);
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (formatting || mask == null) return;
            format();
        }
    };

    /** Rewrites the text as the mask filled with the digits, and puts the cursor at the first free slot. */
    private void format() {
        if (mask == null) return;
        StringBuilder text = new StringBuilder();
        int next = 0;
        int cursor = -1;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == '#') {
                if (next < digits.length()) {
                    text.append(digits.charAt(next++));
                } else {
                    if (cursor < 0) cursor = i;
                    text.append('_');
                }
            } else {
                text.append(mask.charAt(i));
            }
        }
        digits.setLength(next);
        if (cursor < 0) cursor = text.length();
        formatting = true;
        Editable editable = getText();
        if (!editable.toString().contentEquals(text)) editable.replace(0, editable.length(), text);
        formatting = false;
        setSelection(Math.min(cursor, getText().length()));
    }

    private int slotsBefore(int position) {
        int slots = 0;
        for (int i = 0; i < position && i < mask.length(); i++) {
            if (mask.charAt(i) == '#') slots++;
        }
        return slots;
    }

    /**
     * The digits of a piece of input. Text that is a whole masked text (as set back when a view's
     * state is restored) gives only the digits in its slots, so digits of the mask itself are not
     * taken as input.
     */
    private String slotDigits(String input) {
        boolean masked = mask != null && input.length() == mask.length();
        for (int i = 0; masked && i < mask.length(); i++) {
            if (mask.charAt(i) != '#' && mask.charAt(i) != input.charAt(i)) masked = false;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isDigit(c) && (!masked || mask.charAt(i) == '#')) result.append(c);
        }
        return result.toString();
    }
}

/*
 * Puts the platform ic_menu_add drawable at the right end of the field. The one-argument
 * constructor delegates with null attributes, so both code and inflation get the icon.
 */
package co.raldalin.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

// Phone number field with a contact icon on its right; RechargeActivity opens the contact
// picker on taps over that icon.
public class PhoneNumberEdit extends EditText {

    public PhoneNumberEdit(Context context) {
        this(context, null);
    }

    public PhoneNumberEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_add, 0);
    }
}

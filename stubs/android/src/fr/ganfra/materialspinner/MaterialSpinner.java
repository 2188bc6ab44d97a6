// Stand-in for fr.ganfra:material-spinner (MaterialSpinner), which no registry here serves: the app
// calls only what every Spinner has, so this is a plain Spinner that a layout can declare.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

public class MaterialSpinner extends AppCompatSpinner {

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

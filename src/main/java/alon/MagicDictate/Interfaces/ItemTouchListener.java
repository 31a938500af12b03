/*
 * List item callbacks: a click carries a Bundle describing the item plus its view, while a long
 * click carries nothing.
 */
package alon.MagicDictate.Interfaces;

import android.os.Bundle;
import android.view.View;

public interface ItemTouchListener {
    void itemClick(Bundle bundle, View view);

    void itemLongClick();
}

/*
 * Contract for filling a view with the data of one item.
 */
package com.evveto.smoothplayer;

import android.view.View;

public interface ItemBinder {
    void bind(View view, Object item);
}

/*
 * Callback contract for reacting to a click on a list item at a position.
 */
package com.rallato.rallato.Listener;

import android.view.View;

public interface RecyclerViewClickListener {
    void onClick(View view , int position);
}

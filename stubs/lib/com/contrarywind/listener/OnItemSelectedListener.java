/*
 * Stand-in for the wheel picker library's listener (not served by any registry): called with the
 * index the wheel came to rest on.
 */
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}

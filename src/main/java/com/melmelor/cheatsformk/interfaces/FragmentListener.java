/*
 * Declares a single callback, changeFragment, that takes a fragment tag, a back-stack flag, a
 * title and a screen tag.
 */
package com.melmelor.cheatsformk.interfaces;

public interface FragmentListener {
    void changeFragment(String tag, boolean addToBackStack, String title, String screenTag);
}

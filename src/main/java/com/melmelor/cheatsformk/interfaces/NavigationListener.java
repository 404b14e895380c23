/*
 * Declares a single callback that opens a screen by its tag and says whether it is a root screen.
 */
package com.melmelor.cheatsformk.interfaces;

public interface NavigationListener {

    void openScreen(String screenTag, boolean isRoot);

}

/*
 * Declares a single callback, displayElement, which takes no arguments and returns nothing.
 */
package com.melmelor.cheatsformk.interfaces;

public interface IDisplayElement {

    void displayElement();
}

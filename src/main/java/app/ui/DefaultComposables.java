/*
 * Builds three shared f_2 values once, at class initialization, each from a fixed integer key, a
 * content object and false: the host and default menu items, and the set_back back icon.
 */
package app.ui;

import app.composition.f_2;

public abstract class DefaultComposables {
    public static final f_2 kindOne;
    public static final f_2 kindThree;
    public static final f_2 kindTwo;

    static {
        MenuItemContent menuItemContent = MenuItemContent.hostItem;
        kindOne = new f_2(-804630371, menuItemContent, false);
        MenuItemContent menuItemContent2 = MenuItemContent.defaultItem;
        kindTwo = new f_2(-1663473589, menuItemContent2, false);
        BackButtonComposable backButtonComposable = BackButtonComposable.setBack;
        kindThree = new f_2(920272833, backButtonComposable, false);
    }
}

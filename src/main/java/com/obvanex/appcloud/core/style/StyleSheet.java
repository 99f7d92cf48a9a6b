package com.obvanex.appcloud.core.style;

/**
 * Type of the style a layout may report (Layout.getStyleSheet). It carries no values of its own.
 */
public class StyleSheet {

}

package com.belnonex.webprinter.desktop.api.v1_0_0;

/**
 * The print client's message dialogs.
 */
public interface MessageBox {

}

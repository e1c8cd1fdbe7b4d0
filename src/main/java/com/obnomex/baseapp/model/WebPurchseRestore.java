/*
 * Declares an empty public class with no fields and no methods beyond the implicit constructor.
 */
package com.obnomex.baseapp.model;

public class WebPurchseRestore {
}

/*
 * Empty type with no fields or methods.
 */
package com.lt.app.c;

public class AliPayOrder {
}

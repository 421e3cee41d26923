/*
 * Declares an empty public class with no fields or methods.
 */
package com.obsazo.Bluetooth.Server;

public class AndroidBridge
{
}

/*
 * Stand-in for the POS terminal's printer SDK (com.pos.sdk.printer), which no registry serves.
 * One line of a print job; BitmapPrintLine is the only kind the app queues.
 */
package com.pos.sdk.printer.models;

public abstract class PrintLine {
}

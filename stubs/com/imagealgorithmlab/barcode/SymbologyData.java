/*
 * Stand-in for a barcode found by the camera barcode engine (com.imagealgorithmlab.barcode),
 * which no registry serves. The app only passes it on; without a licence none is ever found.
 */
package com.imagealgorithmlab.barcode;

public class SymbologyData {
}

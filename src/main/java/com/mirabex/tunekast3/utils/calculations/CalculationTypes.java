/*
 * Measurement kind for UiCalculations.get, which returns the height whatever value is passed.
 */
package com.mirabex.tunekast3.utils.calculations;

public enum CalculationTypes {
	Height
}

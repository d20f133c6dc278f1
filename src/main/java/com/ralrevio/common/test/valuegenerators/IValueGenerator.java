/*
 * Defines a single function from a double x to a simulated double value, so value generators can
 * be swapped behind one call.
 */
package com.ralrevio.common.test.valuegenerators;

/**
 * A function of x (a time in ms for the SIM devices) giving a simulated value.
 */
public interface IValueGenerator {

    double get(double x);
}

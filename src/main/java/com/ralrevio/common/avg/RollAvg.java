/*
 * Running average over the last size values, kept as a circular buffer plus a sum adjusted in
 * constant time on each add.
 */
package com.ralrevio.common.avg;

public class RollAvg {

    private final int size;
    
    private double sum = 0;
    
    private int index = 0;
    
	private final double[] window;
	
	public RollAvg(int size) {
		this.size = size;
		this.window = new double[size];
		for (int ii = 0; ii < size; ii++) {
			this.window[ii] = 0;
		}
	}
	
	public RollAvg add(double value) {
		sum -= window[index];
		window[index] = value;
		sum += value;
		index++;
		if (index == size) {
			index = 0;
		}
		return this;
	}
	
	public double avg() {
		// Divides by full size, so unfilled slots count as zero.
		return sum / size;
	}

}

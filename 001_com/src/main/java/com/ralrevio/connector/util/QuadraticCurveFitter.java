package com.ralrevio.connector.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Quadratic Curve Fitter class - fits a dataset to calculate a best fit of the form y = a*x*x + b * x + c
 */
public class QuadraticCurveFitter {
	
	/**
	 * Private class to represent a data point of type (x,y)
	 */
	private static class DataPoint {
		/**
		 * Immutable pair; points can only be added, never changed or removed.
		 */
		private final double xValue;
		private final double yValue;
		
		private DataPoint(double x , double y) {
			this.xValue = x;
			this.yValue = y;
		}
	}
	
	//The dataset that we need to fit
	private final List<DataPoint> points = new ArrayList<DataPoint>();
	
	/**
	 * The only interface available for public is adding data points one at a time
	 * 
	 * @param xValue The x value of the data point
	 * 
	 * @param yValue The y value of the data point
	 */
	public void addPointWithXValue(double xValue, double yValue) {
		// Every point added since construction takes part in every later fit.
		points.add(new DataPoint(xValue, yValue));
	}
	
	/**
	 * Holds the calculated curve parameters and the coefficient of determination.
	 */
	public static class CurveParams {
		private final double a, b, c;
		private final double rsq;
		
		public CurveParams(double a, double b, double c, double rSq) {
			this.a = a;
			this.b = b;
			this.c = c;
			this.rsq = rSq;
		}
		
		public double getA() {
			return a;	
		}
		public double getB() {
			return b;
		}
		public double getC() {
			return c;
		}
		public double getRsq() {
			return rsq;
		}
		public double getY(double x) {
			// Evaluates the stored curve; with the all-zero result from too few points this is
			// always 0.
			return a * x * x + b * x + c;
		}	
		
		@Override
		public String toString() {
			return "CurveParams [mA=" + a + ", mB=" + b + ", mC=" + c + ", mRsq=" + rsq + "]";
		}			
	}
	
	/**
	 * The main method that is available for computing the curve fit from the added data
	 * 
	 * @returns CurveParams Object that has all the details about the curve, or all zero parameters if you didn't have enough points.
	 */
	public CurveParams computeCurveParameterAOut() {
		
		// Three coefficients need at least three points. With fewer, every field, including rsq,
		// comes back as zero rather than an exception being thrown.
		if (points.size() < 3) {
			return new CurveParams(0,0,0,0);
		}
		
		// Worked example: points (0,1), (1,2) and (2,5) give a = 1, b = 0, c = 1, because y = x*x
		// + 1 passes through all three exactly, so rsq is 1.
		double a, b, c;
		// Each solver recomputes every sum over the whole list, so one fit makes many passes over
		// the points.
		a = solveA();
		b = solveB();
		c = solveC();
		double rsq;
		// When every y value is equal, the total sum of squares is zero, and this double division
		// yields NaN or an infinity rather than throwing.
		rsq = 1 - (sumSquaredResiduals(a, b, c) / totalSumOfSquares());
		CurveParams params = new CurveParams(a, b, c, rsq);
		return params;
	}
	
	/**
	 * Calculate the best fit curve parameter a using Kramer's Rule.
	 * 
	 * @return value of a
	 */
	private double solveA() {
		
		// Repeats the caller's guard so each solver also stands on its own with fewer than three
		// points.
		if (points.size() < 3) {
			return 0;
		}
		
		double a;
		
		double sumX4 = sumX4();
		double sumX3 = sumX3();
		double sumX2 = sumX2();
		double sumX =  sumX();
		// Each product pairs this int with a double, so it is promoted to double and cannot
		// overflow as an int.
		int numerOfPoints = points.size();   //not using 1.0 * points.size()
		double sumX2Y = sumX2Y();
		double sumXY = sumXY();
		double sumY = sumY();
		
		// This solution is obtained from Kramer's Rule using three sets of equations with three unknowns
		
		a = sumX2Y * (sumX2 * numerOfPoints - (sumX * sumX)) - sumXY * (sumX3 * numerOfPoints - (sumX * sumX2)) +
				sumY * (sumX3 * sumX - (sumX2 * sumX2));
		// The divisor is the determinant of the normal-equation matrix
		// [[Sx4,Sx3,Sx2],[Sx3,Sx2,Sx],[Sx2,Sx,n]], shared by a, b and c. It is zero when the
		// points have fewer than three distinct x values, and the coefficients then come out NaN
		// or infinite.
		a = a / (sumX4 * (sumX2 * numerOfPoints - (sumX * sumX)) - sumX3 * (sumX3 * numerOfPoints - (sumX * sumX2)) +
				sumX2 * (sumX3 * sumX - (sumX2 * sumX2)));
		
		return a;
	}
	
	/**
	 * Calculate the best fit curve parameter b using Kramer's Rule.
     * 
	 * @return value of b
	 */	
	private double solveB() {
		
		if (points.size() < 3) {
			return 0;
		}
		
		double b;
		
		double sumX4 = sumX4();
		double sumX3 = sumX3();
		double sumX2 = sumX2();
		double sumX = sumX();
		int numerOfPoints = points.size();   //not using 1.0 * points.size()
		double sumX2Y = sumX2Y();
		double sumXY = sumXY();
		double sumY = sumY();
		
		// This solution is obtained from Kramer's Rule using three sets of equations with three unknowns
		
		b = sumX4 * (sumXY * numerOfPoints - (sumY * sumX)) - sumX3 * (sumX2Y * numerOfPoints - (sumY * sumX2)) +
				sumX2 * (sumX2Y * sumX - (sumXY * sumX2));
		b = b / (sumX4 * (sumX2 * numerOfPoints - (sumX * sumX)) - sumX3 * (sumX3 * numerOfPoints - (sumX * sumX2)) +
				sumX2 * (sumX3 * sumX - (sumX2 * sumX2)));		
		
		return b;
	}
	
	/**
	 * Calculate the best fit curve parameter c using Kramer's Rule.
     * 
	 * @return value of c
	 */
	private double solveC() {
		
		if (points.size() < 3) {
			return 0;
		}
		
		double c;
		
		double sumX4 = sumX4();
		double sumX3 = sumX3();
		double sumX2 = sumX2();
		double sumX = sumX();
		int numerOfPoints = points.size();   //not using 1.0 * points.size()
		double sumX2Y = sumX2Y();
		double sumXY = sumXY();
		double sumY = sumY();
		
		// This solution is obtained from Kramer's Rule using three sets of equations with three unknowns
		
		c = sumX4 * (sumX2 * sumY - (sumX * sumXY)) - sumX3 * (sumX3 * sumY - (sumX * sumX2Y)) +
				sumX2 * (sumX3 * sumXY - (sumX2 * sumX2Y));
		c = c / (sumX4 * (sumX2 * numerOfPoints - (sumX * sumX)) - sumX3 * (sumX3 * numerOfPoints - (sumX * sumX2)) +
				sumX2 * (sumX3 * sumX - (sumX2 * sumX2)));		
		
		return c;
	}
	
	private double sumX() {
		double sum = 0;
		for (DataPoint data : points) {
			sum += data.xValue;
		}
		return sum;
	}
	
	private double sumY() {
		double sum = 0;
		for (DataPoint data : points) {
			sum += data.yValue;
		}
		return sum;
	}
	
	private double sumX2() {
		double sum = 0;
		for (DataPoint data : points) {
			sum += Math.pow(data.xValue, 2);
		}
		return sum;
	}
	
	private double sumX3() {
		double sum = 0;
		for (DataPoint data : points) {
			sum += Math.pow(data.xValue, 3);
		}
		return sum;
	}
	
	private double sumX4() {
		double sum = 0;
		for (DataPoint data : points) {
			sum += Math.pow(data.xValue, 4);
		}
		return sum;
	}
	
	private double sumXY() {
		double sum = 0;
		for (DataPoint data : points) {
			sum += data.xValue * data.yValue;
		}
		return sum;	
	}
	
	private double sumX2Y() {
		double sum = 0;
		for (DataPoint data : points) {
			sum += Math.pow(data.xValue, 2) * data.yValue;
		}
		return sum;
	}
	
	/**
	 * Mean of the y values of the data points.
	 * 
	 * @return the mean y value
	 */
	private double meanY() {
		// Only reached after the three-point guard, so the size is never zero here.
		return sumY() / points.size();	
	}
	
	/**
	 * Calculate the SStot := Sum of the squares of the differences of the dependent variable from its mean.
	 * 
	 * @return the totalSumOfSquares
	 */
	private double totalSumOfSquares() {
		double sum = 0;
		double meanYValue = meanY();
		for (DataPoint point : points) {
			sum += Math.pow((point.yValue - meanYValue), 2);
		}
		return sum;
	}
	
	private double sumSquaredResiduals(double a, double b, double c) {
		double sum =0;
		
		for (DataPoint point : points) {
			double predictedY = evaluateQuadratic(point.xValue, a, b, c);
			sum += Math.pow((point.yValue - predictedY), 2);
		}
		return sum;
	}
	   
	private double evaluateQuadratic(double x, double a, double b, double c) {   
    	return ( a * Math.pow(x, 2)   + (b * x) + c );
    }	
}

package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * Methods for calculating calories from Heart Rate
 */
public class CalorieHelper {
	
	/*
	 * Harris-Benedict equation
	 * 
	 * Men: BMR (kcal/day) = 66 + (13.7 x Weight in kg) + (5 x Height in cm) - (6.8 x Age in years) 
	 * Women: BMR (kcal/day) = 655 + (9.6 x Weight in kg) + (1.8 x Height in cm) - (4.7 x Age in years) 
	 */
	public static double calcBmr(boolean male, double weightKg, double heightCm, double ageYears) {
		// Result is kcal per day.
		if (male)
			return 66.0 + (13.7 * weightKg) + (5.0 * heightCm) - (6.8 * ageYears);
		else
			return 655.0 + (9.6 * weightKg) + (1.8 * heightCm) - (4.7 * ageYears);
	}
	
	/*
	 * Select an activity level from:
	 * (0) Bed rest    - Total calories per day = BMR × 1.2, typically used for bed-ridden patients
	 * (1) Sedentary   - Total calories per day = BMR × 1.375, typically used for office workers who avoid exercise
	 * (2) Light       - Total calories per day = BMR × 1.55, typically used for light exercise a few days per week
	 * (3) Moderate    - Total calories per day = BMR × 1.725, typically used for moderate exercise throughout the week
	 * (4) High        - Total calories per day = BMR × 1.9, typically used for hard training four to five times each week
	 */
	public static double calcCaloriesPerDay(int level, double BMR) {
		// Any level outside 0..4 is reported to Logger.assert_ and then falls back to the level 2
		// multiplier of 1.55.
		switch(level){
		case 0: // 1.2 × BMR: Bed Rest (Basal level of exertion)
			return 1.2*BMR;
		case 1: // 1.375 × BMR: Sedentary Activity (Little exercise)
			return 1.375*BMR;
		case 2: // 1.55 × BMR: Light Activity (Light exercise/sports 1-3 days/week)
			return 1.55*BMR;
		case 3: // 1.725 × BMR: Moderate Activity (Moderate exercise/sports 3-5 days/week)
			return 1.725*BMR;
		case 4: //1.9 × BMR: Very Active (Hard exercise/sports 6-7 days a week)
			return 1.9*BMR;
		}
		Logger.assert_(level);
		return 1.55*BMR;
	}
	
	public static double calcFoodCalPerMinFromHeartrateBpm(double heartrateBpm, @NonNull IUserInfo user) {
		final double maxHeartrateBpm = user.getUserHrMax();
		final boolean male = user.isUserMale();
		final double weightKg = user.getUserWeight().asKg();
		final double heightCm = user.getUserHeight().asCm();
		final double ageYears = user.getUserAgeYears();
		final int lifestyle = user.getUserLifestyle();
		return calcFoodCalPerMinFromHeartrateBpm(heartrateBpm, maxHeartrateBpm, male, weightKg, heightCm, ageYears, lifestyle);
	}
	
	/**
	 * Heart rates above 64% of max use the exercise formula. At or below it, the BMR-based rate
	 * applies. With a max of 0, any positive heart rate takes the formula.
	 */
	public static double calcFoodCalPerMinFromHeartrateBpm(double heartrateBpm, double maxHeartrateBpm, boolean male, double weightKg, double heightCm, double ageYears, int lifestyle) {
		/*
		 * A simple formula to calculate the number of calories you are burning while exercising:
		 * 
		 * For men: Calories per minute = (-55.0969 + (0.6309 x heart rate) + (0.09036 x weight) + (0.2017 x age))/4.184
		 * For women: Calories per minute = (-20.4022 + (0.4472 x heart rate) - (0.05741 x weight) + (0.074 x age))/4.184
		 */
		if (heartrateBpm > 0.64 * maxHeartrateBpm) {
			// The formula is fed pounds: 70 kg is about 154.32 lb. For a man at 150 bpm, 70 kg and
			// 30 years this gives 59.53 / 4.184, about 14.23 kcal/min.
			final double weightLbs = weightKg * 2.20462262;
			// Math.abs turns a negative formula result, possible at low heart rates, into its
			// magnitude.
			if (male)
				return Math.abs((-55.0969 + (0.6309 * heartrateBpm) + (0.09036 * weightLbs) + (0.2017 * ageYears))/4.184);
			else
				return Math.abs((-20.4022 + (0.4472 * heartrateBpm) - (0.05741 * weightLbs) + (0.074 * ageYears))/4.184);
		}
		
		/*
		 * Below the threshold, fall back to the BMR-based daily requirement for the
		 * given lifestyle, spread over the minutes of a day.
		 */
		final double BMR = calcBmr(male, weightKg, heightCm, ageYears);
		final double CalPerDay = calcCaloriesPerDay(lifestyle, BMR);
		// 1440 minutes per day: a BMR of 1700 at level 2 gives 2635 kcal/day, about 1.83 kcal/min.
		final double calCM = CalPerDay/1440.0;
		return calCM;
	}
}

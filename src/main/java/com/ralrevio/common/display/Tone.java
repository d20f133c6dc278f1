/*
 * Lists musical notes from octave 0 to 8, each holding its pitch frequency, plus four extra
 * entries P, Beep, Vibrate and BeepVibrate holding 0 to 3. fromName parses a note name, accepting
 * '#' for sharps, and falls back to P.
 */
package com.ralrevio.common.display;

/**
 * INTERNAL USE.
 */
enum Tone {

    /**
     * Each octave doubles the frequency of the one below, e.g. A4 is 440.0 and A5 is 880.0; flats
     * exist only as Eb and Bb, so the other accidentals are named as sharps (Cs, Fs, Gs).
     */
    C0(16.35), 
    C1(32.7), 
    C2(65.41), 
    C3(130.8), 
    C4(261.6), 
    C5(523.3), 
    C6(1047), 
    C7(2093), 
    C8(4186), 
    Cs0(17.32), 
    Cs1(34.65), 
    Cs2(69.3), 
    Cs3(138.6), 
    Cs4(277.2), 
    Cs5(554.4), 
    Cs6(1109), 
    Cs7(2217), 
    Cs8(4435), 
    D0(18.35), 
    D1(36.71), 
    D2(73.42), 
    D3(146.8), 
    D4(293.7), 
    D5(587.3), 
    D6(1175), 
    D7(2349), 
    D8(4699), 
    Eb0(19.45), 
    Eb1(38.89), 
    Eb2(77.78), 
    Eb3(155.6), 
    Eb4(311.1), 
    Eb5(622.3), 
    Eb6(1245), 
    Eb7(2489), 
    Eb8(4978), 
    E0(20.60), 
    E1(41.20), 
    E2(82.41), 
    E3(164.8), 
    E4(329.6), 
    E5(659.3), 
    E6(1319), 
    E7(2637), 
    E8(5274), 
    F0(21.83), 
    F1(43.65), 
    F2(87.31), 
    F3(174.6), 
    F4(349.2), 
    F5(698.5), 
    F6(1397), 
    F7(2794), 
    F8(5588), 
    Fs0(23.12), 
    Fs1(46.25), 
    Fs2(92.50), 
    Fs3(185.0), 
    Fs4(370.0), 
    Fs5(740.0), 
    Fs6(1480), 
    Fs7(2960), 
    Fs8(5920), 
    G0(24.50), 
    G1(49.00), 
    G2(98.00), 
    G3(196.0), 
    G4(392.0), 
    G5(784.0), 
    G6(1568), 
    G7(3136), 
    G8(6272), 
    Gs0(25.96), 
    Gs1(51.91), 
    Gs2(103.8), 
    Gs3(207.7), 
    Gs4(415.3), 
    Gs5(830.6), 
    Gs6(1661), 
    Gs7(3322), 
    Gs8(6645), 
    A0(27.50), 
    A1(55.00), 
    A2(110.0), 
    A3(220.0), 
    A4(440.0), 
    A5(880.0), 
    A6(1760), 
    A7(3520), 
    A8(7040), 
    Bb0(29.14), 
    Bb1(58.27), 
    Bb2(116.5), 
    Bb3(233.1), 
    Bb4(466.2), 
    Bb5(932.3), 
    Bb6(1865), 
    Bb7(3729), 
    Bb8(7459), 
    B0(30.87), 
    B1(61.74), 
    B2(123.5), 
    B3(246.9), 
    B4(493.9), 
    B5(987.8), 
    B6(1976), 
    B7(3951), 
    B8(7902), 
    /**
     * These four reuse the frequency field with the small values 0 to 3 instead of a pitch.
     */
    P(0), 
    Beep(1), 
    Vibrate(2), 
    BeepVibrate(3);

    private final double frequency;

    private Tone(double frequency) {
        this.frequency = frequency;
    }

    public double getFrequency() {
        return frequency;
    }

    /**
     * valueOf is exact and case-sensitive, so "c4" or "Db4" yields P; a null name throws
     * NullPointerException from replace, which runs before the try.
     */
    public static Tone fromName(String name) {
        // Sharps written with '#' map to the 's' names, e.g. "C#4" -> "Cs4"
        final String replaced = name.replace('#', 's');

        try {
            return Tone.valueOf(replaced);
        } catch (Exception e) {
            return P;
        }
    }
}

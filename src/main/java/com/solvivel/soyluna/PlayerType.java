package com.solvivel.soyluna;

/**
 * How tracks are played; the screens send its ordinal as the PLAYER_TYPE extra (0 = STREAM).
 */
public enum PlayerType
{
    /**
     * The ordinal is what is sent, so a constant added ahead of STREAM changes what a sent 0
     * means.
     */
    STREAM
}

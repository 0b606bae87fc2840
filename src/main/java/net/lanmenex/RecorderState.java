package net.lanmenex;

/***********************************************************************************************
 * Enumerations
 **********************************************************************************************/
/**
 * Possible states inside the audiorecorder
 */
enum RecorderState {
    /**
     * The recorder is in exactly one of these states at a time.
     */
    STOPPED, // idle state
    PLAYING,
    RECORDING
}

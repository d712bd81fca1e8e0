package com.mivorio.dev483435.app943993;

/**
 * How the audio is played; stored with name().
 */
enum PlayerType
{
    /**
     * This is the only kind, so valueOf on any other stored name throws IllegalArgumentException.
     */
    STREAM
}

package com.mivorio.dev540217.app691273;

/** How the audio pages play their tracks. */
public enum PlayerType {
    STREAM
}

package com.calvitia.core.engine;

// Stand-in for the positioning engine's AssistPosInputType enum (the maker's native library can't be had here).
public enum AssistPosInputType {
    USER_SELECTED
}

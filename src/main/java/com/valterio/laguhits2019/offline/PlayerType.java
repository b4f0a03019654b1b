package com.valterio.laguhits2019.offline;

// Player implementations; the screens stream through AudioService.
public enum PlayerType {
    STREAM
}

package com.drarolix.core;

public final class R {

    private R() {
    }
}

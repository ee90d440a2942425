package com.drarolix.ui;

public final class R {

    private R() {
    }
}

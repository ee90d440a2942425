package com.drarolix.ui.showcase

/** Outcome of a finished legacy suspension test, carried by the test screen's Result state. */
class SuspensionResult

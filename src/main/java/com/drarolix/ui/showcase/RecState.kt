/*
 * The three states a recorder can be in: idle, recording or transcribing.
 */
package com.drarolix.ui.showcase

enum class RecState { Idle, Recording, Transcribing }

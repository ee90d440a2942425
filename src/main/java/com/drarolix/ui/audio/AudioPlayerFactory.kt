/*
 * Supplies new AudioPlayer instances through create, so callers need no concrete player type.
 */
package com.drarolix.ui.audio

interface AudioPlayerFactory { fun create(): AudioPlayer }

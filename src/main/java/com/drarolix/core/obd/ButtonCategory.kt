/*
 * Fixed set of categories a button can belong to.
 */
package com.drarolix.core.obd

enum class ButtonCategory { WINDOW, MIRROR, TRUNK, LIGHT, LOCK, OTHER }

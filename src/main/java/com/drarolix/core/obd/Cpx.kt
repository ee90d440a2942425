/*
 * Immutable complex number; each operation returns a new value.
 */
package com.drarolix.core.obd

import kotlin.math.sqrt

/** Мини-комплексное число. */
data class Cpx(val re: Double, val im: Double) {
    fun add(o: Cpx) = Cpx(re + o.re, im + o.im)
    fun sub(o: Cpx) = Cpx(re - o.re, im - o.im)
    /**
     * For example, (1+2i)(3+4i) = -5+10i.
     */
    fun mul(o: Cpx) = Cpx(re * o.re - im * o.im, re * o.im + im * o.re)
    fun norm(): Double = sqrt(re * re + im * im)
}

/*
 * Holds one point as a pair of x and y floats.
 */
package com.galnebex.app

data class Keypoint(val x: Float, val y: Float)

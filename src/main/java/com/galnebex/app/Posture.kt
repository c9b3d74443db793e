/*
 * Lists the four body postures: standing, sitting, lying and half body.
 */
package com.galnebex.app

enum class Posture { STANDING, SITTING, LYING, HALF_BODY }

/*
 * Chart entry that keeps its source profile point, plotting distance against elevation.
 */
package com.raltaren.android.widget

import com.github.mikephil.charting.data.Entry

class ProfileEntry(val profilePoint: ProfilePoint) : Entry(profilePoint.dist, profilePoint.elevation)

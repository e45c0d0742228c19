/*
 * Declares the rating data a rateable object exposes: rating references, overall and published
 * counts and averages, and published counts per star.
 */
package com.melvonix.tpg.packages.ratings

import com.melvonix.firmament.objectmodel.OMObjectProtocol
import com.melvonix.firmament.objectmodel.OMReference

interface Rateable : OMObjectProtocol {
    var ratings: List<OMReference<SrrRating>>
    var ratingsCount: Int
    var ratingsAverage: Double
    var ratingsPublishedCount: Int
    var ratingsPublishedAverage: Double
    var ratingsPublishedCountByStar: MutableMap<Int, Int>

}

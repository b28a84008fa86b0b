/*
 * Turns a distance in meters into a display value and unit name using stages ordered by minimum
 * distance. Stages come from the preset DEFAULT or from Builder, which sorts them. convert picks
 * the last stage the distance reaches, then scales, rounds and formats the value.
 */
package io.prinedex.mapbox.library

import kotlin.math.pow
import kotlin.math.roundToInt

class UnitConversion private constructor(
        private val stageList: List<UnitStage>
) {

    companion object {
        val DEFAULT = UnitConversion(listOf(
                UnitStage("meters", 1.0, 0.0, 0),
                UnitStage("kilometers", 0.001, 800.0, 1),
                UnitStage("kilometers", 0.001, 2000.0, 0)
        ))
    }

    fun convert(distanceInMeters: Double): ConversionResult {

        // findLast needs ascending order: with DEFAULT, 1500 m reaches the 0 and 800 stages, so
        // kilometers with one decimal wins.
        val conversionStage = stageList.findLast { it.minValueInMeters <= distanceInMeters }

        return if (conversionStage != null) {
            val sourceValue  = distanceInMeters * conversionStage.unitConversionToMeters
            // 1234 m at one decimal gives 1.234, then 12.34, then 12, then 1.2.
            val resultValue = (sourceValue * 10.0.pow(conversionStage.decimals)).roundToInt() / (10.0.pow(conversionStage.decimals))
            ConversionResult(
                    sourceValue,
                    resultValue,
                    "%.${conversionStage.decimals}f".format(sourceValue),
                    conversionStage.unitName
            )
        } else {
            // A distance below every stage's minimum, or any distance when no stages were added,
            // is handled by DEFAULT.
            DEFAULT.convert(distanceInMeters)
        }

    }

    class Builder {

        private val list = mutableListOf<UnitStage>()

        fun addStage(unitName: String, unitConversionToMeters: Double, minimumInMeters: Double = 0.0, decimalPoints: Int = 0): Builder {
            list.add(UnitStage(
                    unitName,
                    unitConversionToMeters,
                    minimumInMeters,
                    decimalPoints
            ))
            return this
        }

        /**
         * sortedBy is stable, so stages with equal minimums keep insertion order and convert uses
         * the one added last.
         */
        fun build(): UnitConversion {
            return UnitConversion(
                list.sortedBy { it.minValueInMeters }
            )
        }

    }

    data class UnitStage(
            val unitName: String,
            val unitConversionToMeters: Double,
            val minValueInMeters: Double,
            val decimals: Int
    )

    data class ConversionResult(
            val value: Double,
            val valueRounded: Double,
            val valueString: String,
            val unitName: String
    )

}
